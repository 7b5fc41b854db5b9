/*
 * Reads a playmusic reply: the status attribute of the playmusic_resp Command sets the error code,
 * and each node element builds a fresh MusicInfo that becomes the result, so a reply with several
 * nodes yields only the last.
 */
package com.cyvolio.walkbox.protocol.walkbox;

import com.cyvolio.walkbox.tools.XMLLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MusicInfoParser extends XMLLoaderParser {

	private static final String TAG = "MusicInfoParser"; //$NON-NLS-1$
	private MusicInfo mInfo;
	private int mError = 200000006;

	@Override
	public Object getResult() {
		return mInfo;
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
			if (type != null && type.equals("playmusic_resp")) {
				String err = atts.getValue("status");
				// A status that is not a number throws NumberFormatException out of this SAX
				// callback.
				if (err != null)
					mError = Integer.parseInt(err);
			}
		} else if (localName.equals("node")) {
			mInfo = new MusicInfo();
			mInfo.mPath = atts.getValue("path");
			// A missing status is stored as -1, and entities left in the url are turned back into
			// plain characters before it is used.
			mInfo.mStatus = atts.getValue("status") == null ? -1 : Integer
					.parseInt(atts.getValue("status"));
			mInfo.mUrl = atts.getValue("url");
			mInfo.mUrl = WalkboxProtocol.xml2Normal(mInfo.mUrl);
			Util.log(TAG, "music url=" + mInfo.mUrl);
		}
	}

}
