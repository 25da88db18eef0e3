/*
 * Builds an RSSFeed from RSS or Atom XML as a SAX content handler. startElement picks a capture
 * state and resets the matching buffer, characters appends text to that buffer or stores dates
 * directly, and endElement copies the buffer into the current RSSItem and adds finished items to
 * the feed. Nothing is stored until a channel or feed element opens; before that only a link
 * element's text is kept as realFeedLink. Parsing ends early by throwing a SAXException once
 * MAX_INDEX items are counted or a date older than timeStamp appears, and getFeed returns null
 * unless a channel was found.
 */
package com.jv.minimalreader.rss;

import android.text.TextUtils;
import android.util.Log;

import com.jv.minimalreader.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler{
	 //	 Feed and Article objects to use for temporary storage
	
    public StringBuffer sf, sflink, sfdesc, sfcontent;
    /**
     * Set when a channel or feed element opens; it gates all item capture and makes getFeed return
     * the feed.
     */
    public boolean bFoundChannel=false;
    public String realFeedLink="";
    /**
     * Items added since the last channel or feed start; compared with MAX_INDEX in endElement.
     */
    public int index=0;
    public int MAX_INDEX=10;
    /**
     * Set by characters when a pubDate, updated or date value is earlier than timeStamp; it stops
     * parsing at a later endElement.
     */
    public boolean oldItemReached=false;
    /**
     * Cutoff in the units Utils.stringToDate returns; the constructor's 0 turns the age check off.
     */
    public Long timeStamp;
	RSSFeed _feed;
	RSSItem _item;
	String _lastElementName="";
	
    /**
     * Values of currentstate, where 0 means text is ignored; RSS_CATEGORY collects content:encoded
     * or content text, which is stored as the item's category.
     */
    final int RSS_TITLE=1;
    final int RSS_LINK=2;
    final int RSS_DESCRIPTION=3;
    final int RSS_CATEGORY=4;
    final int RSS_PUBDATE=5;
    final int REAL_RSS_FEED=6;
    final int ATOM_UPDATE=7;
    /**
     * HTML for the current image enclosure, cleared on each start tag inside a channel that no
     * earlier branch handles, and appended to the description when the enclosure closes.
     */
    public String sfimgURL="";
    int depth = 0;
    int currentstate = 0; 
    
	public Long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	
   RSSHandler()
   {
	   
	   timeStamp= Long.valueOf(0); 
   }
   
   /**
    * Returns null when no channel or feed element appeared, as for an HTML page.
    */
   RSSFeed getFeed(){
	   if (isbFoundChannel())
		   return _feed;
	   else
		   return null;
   }
   
   public boolean isbFoundChannel() {
		return bFoundChannel;
	}

	public void setbFoundChannel(boolean bFoundChannel) {
		this.bFoundChannel = bFoundChannel;
	}
	
 
	public String getRealFeedLink() {
		return realFeedLink;
	}
	public void setRealFeedLink(String realFeedLink) {
		this.realFeedLink = realFeedLink;
	}
	public int getMAX_INDEX() {
		return MAX_INDEX;
	}
	public void setMAX_INDEX(int mAX_INDEX) {
		MAX_INDEX = mAX_INDEX;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
	   // New objects per document, so a reused handler carries no items over; _item exists before
	   // the first item so channel-level title and date are captured into it.
	   this._feed = new RSSFeed();
	   this._item = new RSSItem();
	}
	
	@Override
	public void endDocument() throws SAXException
	{
	   // Nothing to do
	}
	
	@Override
	public void startElement(String namespaceURI,
						     String localName, 
						     String qName, 
						     Attributes atts) throws SAXException
	{	
		this.depth++;
		
		// Each channel or feed start resets the item count, so several channels in one document
		// are counted separately.
		if (localName.equals("channel") || localName.equals("feed")){
  		   this.index=0;
		   this.currentstate = 0;
		   setbFoundChannel(true);
		   return;
		} 
		else if (localName.equals("html")){
			this.currentstate = 0;
			Log.i("RSSHandler", "Not a valid RSS feed");
			return;
		}
		 
		else if (this.isbFoundChannel())
		{
 
			// When one of these elements opens, whatever title and date _item holds then is copied
			// to the feed as its own; before the first item that is the channel's title and date.
			if ( localName.equals("generator") || localName.equals("subtitle") || localName.equals("image") ||localName.equals("language") || localName.equals("copyright")) {
					_feed.setTitle(_item.getTitle());
					_feed.setPubDate(_item.getPubDate());
					
				}
			
			if (localName.equals("item") || localName.equals("entry") )
			{
			    this._item = new RSSItem();
			    return;
			}
			else if (localName.equals("title") && !qName.startsWith("media")){
			 		 sf = new StringBuffer();
				     this.currentstate = RSS_TITLE;
				     return;
			}
			else if (localName.equals("description") || localName.equals("summary")){
			 		 sfdesc = new StringBuffer();
				     this.currentstate = RSS_DESCRIPTION;
				     return;
			}
			else if (localName.equals("link") ){
			 		
					int len=atts.getLength();
					String AtomURL="";
					boolean ispublic=true;
					
					// Atom links carry the URL in href when rel="alternate" or no rel is given;
					// another rel (replies, self...) leaves the entry's link as it is
					for (int i=0;i<len;i++) {
						String qname=atts.getQName(i);
						String avalue=atts.getValue(i);
						if( qname.equals("rel") && !avalue.equals("alternate") ){
							ispublic=false;
						}
					}
					
					if (ispublic) {
						for (int i=0;i<len;i++) {
							String qname=atts.getQName(i);
							String avalue=atts.getValue(i);
							 if( qname.equals("href")){
									AtomURL=avalue;
								}
						}
					}
					
					// For a non-alternate rel the buffer starts from the item's existing link and
					// nothing is appended, so closing the element leaves the link unchanged; an
					// alternate or rel-less link starts empty.
					sflink = new StringBuffer(ispublic || _item.getLink() == null ? "" : _item.getLink());
					// A found href ends the capture here; only a link with no href and no other
					// rel switches to RSS_LINK so its text content is collected.
					if (!ispublic || !AtomURL.equals("")) {
						sflink.append(AtomURL);
						return;
					}
				 
				     this.currentstate = RSS_LINK;
				     
				     return;
			}
			else if (qName.equals("content:encoded") || qName.equals("content")){
			 		 sfcontent = new StringBuffer();
				     this.currentstate = RSS_CATEGORY;
				     return;
			}
			
			else if (localName.equals("pubDate") ){
				this.currentstate = RSS_PUBDATE;
				return;
			}
			else if (localName.equals("updated") ||  localName.equals("date")) {
				this.currentstate = ATOM_UPDATE;
				return;
			}
			
			// Example: an enclosure with type image/jpeg and a url gives a linked img tag with the
			// HTML-escaped url; other types leave this empty.
			sfimgURL="";
			if (localName.equals("enclosure")){
				int len=atts.getLength();
				String imgURL="";
				boolean ispublic=false;
				
				for (int i=0;i<len;i++) {
					String qname=atts.getQName(i);
					String avalue=atts.getValue(i);
					
					if( qname.equals("type") && avalue.startsWith("image/")){
						ispublic=true;
					}
				}
				
				if (ispublic) {
					for (int i=0;i<len;i++) {
						String qname=atts.getQName(i);
						String avalue=atts.getValue(i);
						 if( qname.equals("url")){
							 imgURL=TextUtils.htmlEncode(avalue);
								sfimgURL="<br/><a href=\""+imgURL+"\"><img src=\""+imgURL+"\"/></a><br/>";

							}
					}
					
				}
				return;
			}
		}
		else if (localName.equals("link")){
			currentstate=REAL_RSS_FEED;
			    
			 return;
		}
		
	    // An element no branch handles stops text capture, so its text is not appended to the
	    // previous buffer.
	    this.currentstate = 0;
	}
	
	@Override
	public void endElement(String namespaceURI,
						   String localName,
						   String qName) throws SAXException
	{
	   this.depth--;
	   // outside a channel or feed (a web page) there is nothing to store
	   if (!isbFoundChannel()) return;
	   if (localName.equals("title") && !qName.startsWith("media")) {
	     
	        this._item.setTitle( sf.toString());
	        this.currentstate = 0;
	   }
	   else if (localName.equals("link") ){
		  _item.setLink( sflink.toString());
	       this.currentstate = 0;
	   }
	   else if (localName.equals("description") || localName.equals("summary")){
	   		       this._item.setDescription( sfdesc.toString());
		
			       this.currentstate = 0;
		}
	   else if (qName.equals("content:encoded") || qName.equals("content")){
  		       this._item.setCategory( sfcontent.toString());
	
		       this.currentstate = 0;
	   }
	   else if (localName.equals("enclosure") && !sfimgURL.equals("") ){
		       this._item.setDescription(this._item.getDescription()+sfimgURL);
	
		       this.currentstate = 0;
	   }
	   else if (localName.equals("item") || localName.equals("entry")){
	  		   this._feed.addItem( _item);
	  		   index++ ;
 
	   }
	   else if (this.index==this.MAX_INDEX || this.oldItemReached) {
		   // Stops the parser early; the caller treats this message as success
		   throw new SAXException("ParsingDone");
	   }

	}
	
	@Override
	public void characters(char ch[], 
						   int start,
						   int length)
	{
	   String theString = new String(ch, start, length);
	  
	   // characters may be called several times for one text run; buffered states append each
	   // chunk, while the date and real-link states keep one chunk and reset to 0.
	   switch (this.currentstate){
	     case RSS_TITLE:
	         sf.append( theString);
	         
	         break;
	     case RSS_LINK:
	    	 sflink.append(theString);
	         break;
	     case RSS_DESCRIPTION:
	    	 sfdesc.append( theString);
	         break;
	     case RSS_CATEGORY:
	    	 sfcontent.append(theString);
	         break;
	     case RSS_PUBDATE:
	         _item.setPubDate(theString);
	         
             // Example: with timeStamp 1000 and a date parsing to 900 the item is marked old; the
             // closing pubDate tag then reaches the stop branch in endElement, so this item is not
             // added.
             if (timeStamp>0) {
            	 Long currentAtom = Utils.stringToDate(theString,false); //set to false for RSS dates
 

		           if (currentAtom<timeStamp) {	
		        	   this.oldItemReached=true; 
					 
				}

             }

	         	this.currentstate = 0;
	        
	         break;
	     case REAL_RSS_FEED:
		         this.setRealFeedLink(theString);
		         this.currentstate = 0;
		         break;
	   case ATOM_UPDATE:
	         _item.setAtomupdate(theString);
             
	         if (timeStamp>0) {
	        
	        	 Long currentAtom = Utils.stringToDate(theString,true); //set to true for Atom elements

	    
	           if (currentAtom<timeStamp) {	
			        this.oldItemReached=true; 
				 
			}

	        }
	         
	         
	         this.currentstate = 0;
	        
	         break;
	  }
	}
}
