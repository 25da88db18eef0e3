/*
 * Loads a feed in one of two ways and returns an RSSFeed, or null on failure. getFeed requests
 * JSON from a remote reader stream service, by label, full reading list, starred items or a single
 * feed address, optionally authorized with a token and limited to items newer than updateTime, and
 * hands the page text to parse, which turns up to numitems entries into RSSItems. doTheJob instead
 * streams the XML at an address through a caller-supplied RSSHandler, sniffing the declared
 * encoding first, and returns that handler's feed.
 */
package com.jv.minimalreader.rss;

import android.text.TextUtils;
import android.util.Log;

import com.jv.minimalreader.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.CharBuffer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSReader {
	private static final String _AUTHPARAMS="GoogleLogin auth=";
	/**
	 * Holds the last parsed response; each parse call overwrites it.
	 */
	private JSONObject jObject;

	   public final String tag = "RSSReader";
	   public final boolean _log = false;
	   
	   public RSSReader(){	
	   }
	   
	   public RSSFeed getFeed(String rssResourceName, int numitems, String lastTitle, long updateTime, String readerType, String tokenPref) 
	   {
		   
		   
		   try {
			rssResourceName = URLEncoder.encode(rssResourceName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.i("TEST", "UNSUPPORTED ENCODING");
			e1.printStackTrace();
		}
		   // URLEncoder writes spaces as +, which is swapped for %20 so a space reads correctly
		   // inside a path.
		   rssResourceName=rssResourceName.replace("+", "%20");
		   String timeStamp="";
		   // updateTime is in milliseconds and ot takes seconds, e.g. 1500000 ms gives &ot=1500.
		   if (updateTime>0)
			   timeStamp="&ot="+updateTime/1000;
		   
		   RSSFeed _feed;
		   
		   Document doc;
		try {
			   // The label request drops the first eight characters of the encoded name; all three
			   // token branches need a non-empty token, otherwise the unauthorized single-feed
			   // request is made.
			   if (readerType.equals("label") && !tokenPref.equals("")) {
				 doc = Jsoup.connect("https://www.google.com/reader/api/0/stream/contents/user/-/label/"+rssResourceName.substring(8)+"?r=n&xt=user/-/state/com.google/read&n="+numitems+timeStamp+"&client=MinimalReaderPro")
					        .header("Authorization", "GoogleLogin auth="+tokenPref).userAgent("Minimal Reader Pro").timeout(8000).get();
			   }
			   else if (readerType.equals("all")&& !tokenPref.equals("")) {
					   
					   doc = Jsoup.connect("https://www.google.com/reader/api/0/stream/contents/user/-/state/com.google/reading-list?r=n&xt=user/-/state/com.google/read&n="+numitems+timeStamp+"&client=MinimalReaderPro")
						        .header("Authorization", "GoogleLogin auth="+tokenPref).userAgent("Minimal Reader Pro").timeout(8000).get();
					}
			   else if (readerType.equals("favourites") && !tokenPref.equals("")) {
				   
				    doc = Jsoup.connect("https://www.google.com/reader/api/0/stream/contents/user/-/state/com.google/starred?n="+numitems+timeStamp+"&client=MinimalReaderPro")
					        .header("Authorization", "GoogleLogin auth="+tokenPref).userAgent("Minimal Reader Pro").timeout(8000).get();
			   }
			   else {
				    doc = Jsoup.connect("https://www.google.com/reader/api/0/stream/contents/feed/" + rssResourceName + "?n="+numitems)
						   .userAgent("Minimal Reader Pro").timeout(4000).get();
				  
			   }
		   
	
		    // doc.text() yields the body text, which is the JSON reply; any failure in fetching or
		    // parsing makes this method return null.
		    _feed = parse(doc.text(),numitems,lastTitle, updateTime);
	   
		} catch (Exception e) { 
			e.printStackTrace();
			_feed = null;
		}
		  
		   return _feed;
	   }
	   
 
	/**
	 * A missing title or crawlTimeMsec leaves an empty string; Long.valueOf on an empty crawl time
	 * throws, and that exception propagates out of parse.
	 */
	private RSSFeed parse(String jString,int numitems, String lastTitle, long updateTime) throws Exception {
		jObject = new JSONObject(jString);
		//parse main element (title)
		RSSFeed feed = new RSSFeed();
		
		String attributeValue="";
		attributeValue = jObject.getString("title");
		System.out.println(attributeValue);
		
		feed.setTitle(attributeValue);
		
		//parse all items of menu
	 
		JSONArray menuitemArray = jObject.getJSONArray("items");
		
		
		// Clamped to the array length, e.g. asking for 20 when 7 entries came back loops 7 times.
		if (numitems>menuitemArray.length())
			numitems=menuitemArray.length();
		
		for(int i=0;i<numitems;i++){
			
			  String title="";
			  try {
				  title = menuitemArray.getJSONObject(i).getString("title");
			  } catch (Exception e) { 
				   
			  }
			  String pubdate="";
			  try {
				  pubdate = menuitemArray.getJSONObject(i).getString("crawlTimeMsec");
			  } catch (Exception e) { 
				   
			  }
			  
			  
			    // The loop stops at the first entry whose title equals lastTitle or whose crawl
			    // time is not after updateTime, skipping every later entry even if it would pass.
			    if ( (!title.equals(lastTitle) && Long.valueOf(pubdate) > updateTime) ) {
			    	  
			    	  RSSItem item = new RSSItem();
						
						String googleId=menuitemArray.getJSONObject(i).getString("id");
						
						item.set_googleId(googleId);
						
						String source="";
						String feedId="";
						try {
							JSONObject contentObject=menuitemArray.getJSONObject(i).getJSONObject("origin");
							 source=contentObject.getString("title");
							
							 feedId=contentObject.getString("streamId");
							
							
						} catch (Exception e) { 
							   
						}
						
						item.set_source(source);
						item.set_feedId(feedId);
						item.setTitle(title);
						item.setPubDate(pubdate);
						String content="";
						
						// The body comes from content.content, falling back to summary.content,
						// with tabs removed; with neither, only enclosure HTML ends up in the
						// description.
						try {
							JSONObject contentObject=menuitemArray.getJSONObject(i).getJSONObject("content");
							content=contentObject.getString("content");
							content=content.replaceAll("\\t", "");
							
						} catch (Exception e) { 
							try {
								 JSONObject contentObject=menuitemArray.getJSONObject(i).getJSONObject("summary");
								 content=contentObject.getString("content");
								 content=content.replaceAll("\\t", "");
							} catch (Exception e2) { 
								   
							}
							   
						}
						
						
						String linkEnclosure="";
						
						boolean noEnclosure=true;
						
						//ENCLOSURE PARSING
						try {
							  // Each enclosure overwrites the previous one, so only the last href
							  // is kept as image and HTML; one without href ends the loop but
							  // keeps earlier values.
							  JSONArray enclosureArray = menuitemArray.getJSONObject(i).getJSONArray("enclosure");
		  
							  for(int h=0;h<enclosureArray.length();h++){
							
								linkEnclosure=(enclosureArray.getJSONObject(h)).getString("href");
								item.set_img(linkEnclosure);
								
								noEnclosure=false;
								
								
								String encodedEnclosure=TextUtils.htmlEncode(linkEnclosure);
								linkEnclosure="<br/><a href=\""+encodedEnclosure+"\"><img src=\""+encodedEnclosure+"\"/></a><br/>";

							
							}
						} catch (Exception e) { 
							   
						}
						
						// ALTERNATE LINK URL
						JSONArray linksArray = menuitemArray.getJSONObject(i).getJSONArray("alternate");
						// Only the href of the last alternate entry is kept as the item link.
						String link="";
						for(int j=0;j<linksArray.length();j++){

							link=(linksArray.getJSONObject(j)).getString("href");
			  
						
						}
						// ---------- end links

						if (noEnclosure) 
							item.set_img(Utils.extractImgSrc(content));
						
						// Enclosure HTML, if any, is appended after the body text.
						item.setDescription(content+linkEnclosure);
						
					  	item.setLink(link);
					  	feed.addItem(item);
				}
				  else
					  break; 
			 
		}
		
		return feed;
	}

/**
 * The caller supplies a handler set up with timeStamp and MAX_INDEX; the address is opened twice,
 * once to read the encoding declaration and once for parsing.
 */
public RSSFeed doTheJob(RSSHandler theRssHandler, String rssResourceName) 
   {
	   RSSFeed _feed;
	   InputSource is = null;
	   InputStreamReader isr = null;
	   try
	   {
	    // Create the connection to the given resource
	    URL url = new URL(rssResourceName);
	 
	    // Get a SAXParser from the SAXPArserFactory
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // RSSHandler matches elements by their local names
	    spf.setNamespaceAware(true);
	    SAXParser sp = spf.newSAXParser();
	 
	    // Get the XMLReader of the SAXParser we created
	    XMLReader xr = sp.getXMLReader();
	    
	    // Never fetch external entities referenced by the feed
	    xr.setEntityResolver(new EntityResolver() {
	    	@Override
	    	public InputSource resolveEntity(String publicId, String systemId) {
	    		return new InputSource(new StringReader(""));
	    	}
	    });
	 
	    // Set the ContentHandler of the XMLReader
	    xr.setContentHandler(theRssHandler);
 
	    // InputSource used for the actual parsing
	    is = new InputSource(url.openStream());
	    
	    // Second stream, only read to sniff the declared encoding
	    InputSource tmpSrc = new InputSource(url.openStream());
	    
	    isr = new InputStreamReader(tmpSrc.getByteStream());
	    // The encoding is found only if its declaration lies within the characters returned by
	    // this single read of at most 49.
	    char[] buffer = new char[50];
	    isr.read(buffer,0,49);
	    CharBuffer buf = CharBuffer.wrap(buffer);
	    String encoding="";
	    String tmp=buf.toString();
	 
	    // pos+10 skips encoding= and the opening quote, e.g. encoding="UTF-8" yields UTF-8; a
	    // value not closed by a double quote within the buffer is ignored.
	    int pos=tmp.indexOf("encoding=");
	    if (pos>0){
	         tmp=tmp.substring(pos+10);
	         int x = tmp.indexOf('"');
	         if (x>0){
	           encoding=tmp.substring(0,x);
	         }
	    }
	    
	    // Windows code pages are parsed as ISO-8859-1
	    if (encoding.equalsIgnoreCase("Windows-1250") || encoding.equalsIgnoreCase("Windows-1252") ) {
	    	is.setEncoding("ISO-8859-1");
	    	} 
	    else if (!encoding.equals("")) {
	    		is.setEncoding(encoding);
	    }
	    
	    
	    //Parsing the xml file
	    xr.parse(is);
	    
	    // Null when no channel or feed element was met.
	    _feed = theRssHandler.getFeed();
	   }
	   
	   catch (IOException e)
	   {
	    Log.e("RSSReader", e.getMessage());
	    e.printStackTrace();
	    _feed = null;
	   }
	   catch (SAXException ee)
	   {
		   	// The handler's early-stop message returns the feed collected so far; any other SAX
		   	// error returns null.
		   	if (ee.getMessage().equals("ParsingDone"))
		   	{
		    _feed = theRssHandler.getFeed();
		    
		    
		   	} else {
		    Log.i("CLEANWIDGET","PROB CONNECTION ");
		    Log.e("RSSReader", ee.getMessage());
		    _feed = null;
		   	}
	   }
	   
	   catch (ParserConfigurationException e)
	   {
	    Log.i("RSSReader", "ParserConfigurationException");
	    e.printStackTrace();
	    _feed = null;
	   }
	   finally
	   {
		   // Both streams opened on the feed's address are closed, whatever the outcome.
		   try {
			   if (is != null) is.getByteStream().close();
			   if (isr != null) isr.close();
		   } catch (IOException e) {
		   }
	   }
 
	   return _feed;
	  }
	
}
