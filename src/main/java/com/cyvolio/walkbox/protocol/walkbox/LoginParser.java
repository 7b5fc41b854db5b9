/*
 * Reads a login reply: the status attribute of a Command whose type is login_resp becomes the
 * error code, and the sessionid attribute of the Response element becomes the result.
 */
package com.cyvolio.walkbox.protocol.walkbox;

import com.cyvolio.walkbox.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoginParser extends XMLLoaderParser {
	private String mSessionId;
	/**
	 * This default is kept when no login_resp Command carries a status attribute.
	 */
	private int mError = 200000006;

	@Override
	public Object getResult() {
		return mSessionId;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (localName.equals("Command")) {
			String type = atts.getValue("type");
			if (type != null && type.equals("login_resp")) {
				String err = atts.getValue("status");
				if (err != null)
					mError = Integer.parseInt(err);
			}
		} else if (localName.equals("Response")) {
			mSessionId = atts.getValue("sessionid");
		}
	}

}
