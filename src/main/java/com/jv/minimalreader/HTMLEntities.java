package com.jv.minimalreader;

import org.jsoup.parser.Parser;

/**
 * Turns the HTML entities of a title (&amp;amp;, &amp;#39;, &amp;eacute;...) into characters.
 */
public class HTMLEntities {
	public static String decode(String s) {
		return s == null ? null : Parser.unescapeEntities(s, false);
	}
}
