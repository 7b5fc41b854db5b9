/*
 * Reads a playvod reply: the status attribute of the playvod_resp Command sets the error code, and
 * each node element builds a fresh VodInfo that becomes the result, so a reply with several nodes
 * yields only the last.
 */
package com.cyvolio.walkbox.protocol.walkbox;

import com.cyvolio.walkbox.tools.XMLLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VodInfoParser extends XMLLoaderParser {

	private static final String TAG = "VodInfoParser"; //$NON-NLS-1$
	private VodInfo mInfo;
	/**
	 * This default is kept unless a playvod_resp Command carries a status attribute.
	 */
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
			if (type != null && type.equals("playvod_resp")) {
				String err = atts.getValue("status");
				if (err != null)
					mError = Integer.parseInt(err);
			}
		} else if (localName.equals("node")) {
			mInfo = new VodInfo();
			mInfo.mPath = atts.getValue("path");
			// Missing numeric attributes fall back to -1 for status and trans_state but to 0 for
			// size, video_time, bit_rate and fram_rate; values that are present but not numbers
			// throw NumberFormatException.
			mInfo.mStatus = atts.getValue("status") == null ? -1 : Integer
					.parseInt(atts.getValue("status"));
			mInfo.mGcid = atts.getValue("gcid");
			mInfo.mCid = atts.getValue("cid");
			mInfo.mSize = atts.getValue("size") == null ? 0 : Long
					.parseLong(atts.getValue("size"));
			mInfo.mVodUrl = atts.getValue("vod_url");
			// Entities still present in the value, such as &amp;, are turned back into characters.
			mInfo.mVodUrl = WalkboxProtocol.xml2Normal(mInfo.mVodUrl);
			Util.log(TAG, "vod url=" + mInfo.mVodUrl);
			mInfo.mVideoTime = atts.getValue("video_time") == null ? 0 : Long
					.parseLong(atts.getValue("video_time"));
			mInfo.mTransState = atts.getValue("trans_state") == null ? -1
					: Integer.parseInt(atts.getValue("trans_state"));
			mInfo.mBitRate = atts.getValue("bit_rate") == null ? 0 : Integer
					.parseInt(atts.getValue("bit_rate"));
			mInfo.mFramRate = atts.getValue("fram_rate") == null ? 0 : Integer
					.parseInt(atts.getValue("fram_rate"));
		}
	}

}
