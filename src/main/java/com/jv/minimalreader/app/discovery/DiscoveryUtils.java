/*
 * Builds a fixed, hard-coded list of four promoted blogs as RSSItem objects, with no network or
 * database access. Each entry reuses the item's fields for display text: title holds the blog
 * name, category a short description, img a picture URL, source a reader-count label and pubdate a
 * topic word.
 */
package com.jv.minimalreader.app.discovery;

import com.jv.minimalreader.rss.RSSItem;

import java.util.ArrayList;

public class DiscoveryUtils {
  /**
   * Returns a new list on every call, so a caller may change it without affecting other callers.
   * The order of the add calls is the order in which the blogs appear.
   */
  public static ArrayList<RSSItem> getPromotedBlogs() {
    ArrayList<RSSItem> array = new ArrayList<RSSItem>();
    
    RSSItem ljdg = new RSSItem();
    ljdg.set_title("Le Journal du Geek");
    ljdg.set_category("Le Journal du Geek se veut seulement et simplement un petit espace dans Internet vous permettant de partager la passion de la hi-tech sous tous les angles et qui touche notre sensibilit\u00e9.");
    ljdg.set_img("https://lh5.googleusercontent.com/-Dmg4zcmJc58/AAAAAAAAAAI/AAAAAAAAADk/Z-VhHTXSbPY/photo.jpg?sz=116");
    // source carries a reader-count label rather than a feed address, and pubdate carries a topic
    // label rather than a date. Code that reads these fields must expect free text.
    ljdg.set_source("750.000 lecteurs");
    ljdg.set_pubdate("Geek");
    array.add(ljdg);
    
    RSSItem droid = new RSSItem();
    droid.set_title("FrAndroid");
    droid.set_category("La communaut\u00e9 mobile Android Francophone : Actualit\u00e9s, Tests, Applications, Jeux ... Retrouvez toutes l'actualit\u00e9 d'Android en Fran\u00e7ais!");
    droid.set_img("https://lh3.googleusercontent.com/-d_w4umPzLrU/AAAAAAAAAAI/AAAAAAAAAR0/GbV82rtpV_Y/photo.jpg?sz=116");
    droid.set_source("300.000 lecteurs");
    droid.set_pubdate("Android");
    array.add(droid);
    
    RSSItem w3sh = new RSSItem();
    w3sh.set_title("W3sh Magazine");
    w3sh.set_category("w3sh s\u2019efforce (avec plaisir) d\u2019\u00eatre le point de rencontre entre la mode et le design, la musique et l\u2019\u00e9dition, la beaut\u00e9 et l\u2019hi-tech, d\u2019\u00eatre un espace de d\u00e9couvertes et de d\u00e9tente. C\u2019est un endroit de vie, en constant renouvellement.");
    w3sh.set_img("https://si0.twimg.com/profile_images/1292426506/w3sh_profil.jpg");
    w3sh.set_source("250.000 lecteurs");
    w3sh.set_pubdate("Lifestyle");
    array.add(w3sh);
    
    RSSItem pcitron = new RSSItem();
    pcitron.set_title("Presse Citron");
    pcitron.set_category("Blog sur tous les bons plans du web, tendances d'internet, les buzz, le high tech, les mobiles, le streaming, les logiciels qui cartonnent en telechargement, les gadgets, les videos.");
    pcitron.set_img("https://si0.twimg.com/profile_images/1088768249/post-thumbnail-135.png");
    pcitron.set_source("180.000 lecteurs");
    pcitron.set_pubdate("Tech");
    array.add(pcitron);
    
    return array;
  }
}
