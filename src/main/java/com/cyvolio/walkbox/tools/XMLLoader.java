/*
 * A DataLoader whose parse runs the reply body through a namespace-aware SAX parser. The given
 * XMLLoaderParser acts as content handler, and parse returns that handler's result and error code.
 */
package com.cyvolio.walkbox.tools;

import com.cyvolio.walkbox.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLLoader extends DataLoader {
	private static final String TAG = "XMLLoader";
	
	private XMLLoaderParser mParser;
	
	public XMLLoader (XMLLoaderParser parser) {
		Util.log (TAG, "New a XMLLoader Object");
		
		mParser = parser;
	}
	
	public Object parse (byte[] b) {
		Object o = null;
		if (b == null) {
			mError = 200000004;
		} else if (b.length == 0){
			mError = 0;
		} else {
			InputStream is = new ByteArrayInputStream (b);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Element names are read as localName, which a parser only fills when namespace aware.
			factory.setNamespaceAware(true);
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				// external entities resolve to empty input
				xmlReader.setEntityResolver(new EntityResolver () {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource (new StringReader (""));
					}
				});
				// The same handler object serves every call of parse on this loader.
				xmlReader.setContentHandler(mParser);
				xmlReader.parse(new InputSource (is));
			} catch (ParserConfigurationException e1) {
				mError = 200000004;
				return o;
			} catch (SAXException e) {
				mError = 200000004;
				return o;
			} catch (IOException e) {
				mError = 200000004;
				return o;
			}
			// Read only after parse returns normally, so the handler has seen the whole document.
			o = mParser.getResult();
			mError = mParser.getError ();
		}
		
		return o;
	}
}
