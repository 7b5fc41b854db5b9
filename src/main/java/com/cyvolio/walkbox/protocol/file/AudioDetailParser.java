/*
 * Parses an audio-detail reply into an AudioDetail and keeps the reply's rtn code, exposing both
 * through getResult and getError.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioDetailParser  extends JSONLoaderParser{
	private final String TAG = "AudioDetailParser";

	private AudioDetail mAudioDetail;
	private int mError;
	
	@Override
	public Object getResult() {
		return mAudioDetail;
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public void parse(JSONObject json) {
		try {
			mError = json.getInt("rtn");
			// A detail is built only when rtn is 0; otherwise the result keeps whatever an earlier
			// parse left.
			if(0==mError){
				mAudioDetail = new AudioDetail();
				JSONObject data = json.getJSONObject("data");
				mAudioDetail.mAudioUrl = data.getString("audioUrl");
				if(!mAudioDetail.mAudioUrl.trim().startsWith("http://")){
					mAudioDetail.mStatus = AudioDetail.STATUS_FAIL;
				}else{
					mAudioDetail.mStatus = AudioDetail.STAUTS_SUCCESS;
				}
			}
		} catch (JSONException e) {
			// A missing or mistyped key, rtn included, sets this fixed code and drops the result.
			mError = 200000005;
			mAudioDetail = null;
		}
	}
}
