/*
 * Maps theme and header preference numbers to concrete colours, drawables and layout rules for
 * activities and widgets. Activities call setHeader and setMainBg while building their screens,
 * and setBg styles a background plus a decoration image together. Typefaces keeps a process-wide
 * cache of fonts loaded from assets. The remaining helpers read a per-feed colour from preferences
 * or return fixed colour and drawable tables.
 */
package com.jv.minimalreader.app.style;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jv.minimalreader.R;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;

import java.util.Hashtable;

public class StyleUtils {

    /**
     * The header preference is parsed, so a non-numeric value throws, but the returned id is
     * always actionbar_bg_repeat whatever the preference says.
     */
    public static int setHeader(Context ctx) {
        int selectedHeader = Integer.valueOf(ReaderPreferenceActivity.getThemeReaderHeaderPref(ctx));
        int headerId = R.drawable.actionbar_bg_repeat;

        return headerId;
    }

    public static void setMainBg(Context ctx, RelativeLayout bg, int theme) {

        int bgColor;

        // Colours are ARGB with full alpha: theme 1 gives 0xffe6e6e6, and 2 or any other value
        // gives 0xff181818.
        switch (theme) {
            case 1:

                bgColor = 0xffe6e6e6;

                break;
            case 2:

                bgColor = 0xff181818;

                break;

            default:
                bgColor = 0xff181818;
                break;
        }

        bg.setBackgroundColor(bgColor);

    }

    public static void setBg(Context ctx, RelativeLayout bg, ImageView bgDeco) {

        int bgColor;
        int align;
        // Themes 1, 5, 8 and any unknown value give a light background, while 2, 3, 4, 6 and 7
        // give a dark one. Themes 1 to 5 align the decoration to the parent's left, and 6, 7, 8
        // and unknown values to its right. For example, theme 6 gives 0xff181818 with the image on
        // the right.
        int theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(ctx));
        int bgId = 0;
        // The cast requires bgDeco to sit directly inside a RelativeLayout, otherwise a
        // ClassCastException is thrown.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bgDeco.getLayoutParams();

        switch (theme) {
            case 1:
                bgColor = 0xfff4f4f4;
                align = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 2:
                bgColor = 0xff181818;
                align = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 3:
                bgColor = 0xff181818;
                align = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 4:
                bgColor = 0xff181818;
                align = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 5:
                bgColor = 0xfff4f4f4;
                align = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 6:
                bgColor = 0xff181818;
                align = RelativeLayout.ALIGN_PARENT_RIGHT;

                break;
            case 7:
                bgColor = 0xff181818;
                align = RelativeLayout.ALIGN_PARENT_RIGHT;

                break;
            case 8:
                bgColor = 0xfff4f4f4;
                align = RelativeLayout.ALIGN_PARENT_RIGHT;

                break;
            default:
                bgColor = 0xfff4f4f4;
                align = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
        }

        bg.setBackgroundColor(bgColor);
        // addRule modifies the view's existing params, and setLayoutParams is needed so the view
        // picks up the changed rule.
        params.addRule(align);
        bgDeco.setLayoutParams(params);

        if (bgId != 0) bgDeco.setImageResource(bgId);

    }

    /**
     * Each asset path is loaded once per process and the same Typeface instance is returned
     * afterwards. The context is only used on that first load.
     */
    public static class Typefaces {
        private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        public static Typeface get(Context c, String assetPath) {
            // Locking on the cache makes the contains-load-put sequence atomic, so two threads
            // cannot both create the same font.
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                }
                return cache.get(assetPath);
            }
        }
    }

    public static int[] getGlowDrawable(Context context) {

        // There are eight colours in a fixed order, so callers index them 0 to 7, for example
        // index 2 is holo_red.
        int[] disabled = {
                context.getResources().getColor(R.color.holo_blue),
                context.getResources().getColor(R.color.holo_green),
                context.getResources().getColor(R.color.holo_red),
                context.getResources().getColor(R.color.holo_orange),
                context.getResources().getColor(R.color.holo_purple),
                context.getResources().getColor(R.color.holo_lightblue),
                context.getResources().getColor(R.color.holo_white),
                context.getResources().getColor(R.color.holo_grey),

        };
        return disabled;
    }

    public static int getColorForFeed(SharedPreferences pref, String url) {
        // The key is the feed URL prefixed with "color_", and 0 is returned when no colour has
        // been stored for that URL.
        String prefName = "color_" + url;
        int color = pref.getInt(prefName, 0);
        return color;
    }

    public static int setWidgetHeader(int widgetHeaderPref) {
        int headerId;
        // Preference values 0 to 6 each select one header drawable, and any other value returns 0,
        // which callers must treat as no drawable.
        switch (widgetHeaderPref) {
            case 0:
                headerId = R.drawable.abs__ab_stacked_solid_dark_holo;
                break;
            case 1:
                headerId = R.drawable.abs__ab_stacked_solid_inverse_holo;
                break;
            case 2:
                headerId = R.drawable.actionbar_bg_repeat;
                break;
            case 3:
                headerId = R.drawable.abs__cab_background_top_holo_dark;
                break;
            case 4:
                headerId = R.drawable.abs__ab_stacked_transparent_dark_holo;
                break;
            case 5:
                headerId = R.drawable.abs__ab_stacked_transparent_light_holo;
                break;
            case 6:
                headerId = R.drawable.abs__ab_transparent_dark_holo;
                break;
            default:
                headerId = 0;

        }
        return headerId;

    }
}
