/*
 * Asks the server, over an HTTP GET, for data about a file name and reports the parsed result to a
 * listener. getAdapter builds the query around the encoded name and hands a FileAdapterDataParser
 * to a JSONLoader. When the load completes, the error code is remapped and the listener's
 * onCompleted receives the parsed data.
 */
package com.cyvolio.walkbox.protocol.fileadapter;

import android.net.Uri;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

public class FileAdapterProtocol extends Protocol {
	
	public static final int GET_ADAPTER_SUCCEED = 0;
	public static final int GET_ADAPTER_BASE_ERROR = 10000;
	
	public interface GetAdapterListener{
		public void onCompleted(int error, FileAdapterData data, Protocol p);
	}
	
	public static String getErrorMessage(int errorNumber){
		return ProtocolInfo.getErrInfo(errorNumber);
	}
	
	private GetAdapterListener mGetAdapterListener;
	
	/**
	 * Each call replaces the stored listener, so when two requests overlap, both completions
	 * report to the latest listener.
	 */
	public void getAdapter(String fileName, GetAdapterListener getAdapterListener){
		mGetAdapterListener = getAdapterListener;
		
		StringBuilder sb = new StringBuilder();
		sb.append("http://svr.xlpan.com/adapt/recmdApp?");
		// Uri.encode escapes the name so spaces, ampersands and non-ASCII characters cannot break
		// the query string.
		sb.append("fileName").append("=").append(Uri.encode(fileName));
		sb.append("&onlyjson=1");
		sb.append("&type=android");
		sb.append("&protocol=");
		String url = sb.toString();
		
		FileAdapterData.FileAdapterDataParser parser = new FileAdapterData.FileAdapterDataParser();
		JSONLoader loader = new JSONLoader(parser);
		loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object object, DataLoader loader) {
				// With no listener set, the result is dropped.
				if(mGetAdapterListener != null){
					// errors unknown to ProtocolInfo are shifted into this protocol's range
					if(error != 0 && !ProtocolInfo.isErrorInProtocolInfo(error)){
						// For example, a loader error 5 unknown to ProtocolInfo reaches the
						// listener as 10005, while zero and known codes pass through unchanged.
						error += GET_ADAPTER_BASE_ERROR;
					}
					
					FileAdapterData data = (FileAdapterData)object;
					mGetAdapterListener.onCompleted(error, data, FileAdapterProtocol.this);
				}
			}
		});
	}
}
