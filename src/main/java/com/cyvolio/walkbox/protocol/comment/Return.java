/*
 * Groups the per-node comment count type with the parser for a getCounts reply, whose data is a
 * JSON array of objects that each carry nodeId and count.
 */
package com.cyvolio.walkbox.protocol.comment;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Return {
	static public class Count {
		private static final String TAG = "Count";
		public String mNodeId;
		public int mCount;

		public static Count createCountFromJSONObject(JSONObject obj) {
			Count count = new Count();

			// Both keys are required; if either is missing the factory returns null.
			try {
				count.mNodeId = obj.getString("nodeId");
				count.mCount = obj.getInt("count");
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				count = null;
			}

			return count;
		}
	}

	static public class CountListParser extends JSONLoaderParser {
		private static final String TAG = "CountListParser";
		private List<Count> mCountList;
		private int mError;

		@Override
		public Object getResult() {
			return mCountList;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject obj) {
			try {
				mError = obj.getInt("rtn");

				if (mError == 0) {
					JSONArray arr = obj.getJSONArray("data");
					mCountList = new ArrayList<Count>();

					// Elements missing a key are skipped, so the list can be shorter than the
					// array. A non-object element throws instead and discards the whole list with
					// error 200000005.
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject obj1 = arr.getJSONObject(i);
						Count c = Count.createCountFromJSONObject(obj1);
						if (c != null) {
							mCountList.add(c);
						}
					}
				}

			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mCountList = null;
			}
		}
	}

}
