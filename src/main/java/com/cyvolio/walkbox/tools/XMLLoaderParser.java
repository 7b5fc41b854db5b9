/*
 * SAX content handler whose result and error XMLLoader reads after parsing.
 */
package com.cyvolio.walkbox.tools;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLLoaderParser extends DefaultHandler implements DataLoaderParser {
	
}
