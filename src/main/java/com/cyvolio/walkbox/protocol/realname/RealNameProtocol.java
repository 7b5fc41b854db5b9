/*
 * Looks up detail information for a resource identified by a gcid, using two chained GET requests
 * to the resource-info service. getRealNameInfoByGcid stores the listener, and getResourceIdByGcid
 * then asks with cmd 100 for the resource's "rid". On success, getRealNameInfo asks with cmd 101
 * for music details parsed by MusicRealNameInfoParser. Both steps share the listener field, so a
 * new lookup started before an earlier one finishes redirects the earlier result to the newer
 * listener.
 */
package com.cyvolio.walkbox.protocol.realname;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameProtocol extends Protocol{
	
	private static final String TAG = "RealNameProtocol";

	public interface GetRealNameInfoListener {
		public abstract void onCompleted(int err, RealNameInfo info, RealNameProtocol caller);
	}
	
	private GetRealNameInfoListener mGetRealNameInfoListener;
	public RealNameProtocol()
	{
		mGetRealNameInfoListener = null;
	}
	public static String getErrorMessage(int error) {
		return ProtocolInfo.getErrInfo(error);
	}
	private void getRealNameInfo(String type, String id, GetRealNameInfoListener listener)
	{
		// Only type "101" is handled; any other type sends nothing and never calls the listener.
		if ("101".equals(type)) //music type
		{
			mGetRealNameInfoListener = listener;
			String url= "http://resource-info.example/resource_info" + "?cmd=" + type +"&"+ "id=" + id + "&charset=utf8";
			JSONLoader loader=new JSONLoader(new MusicRealNameInfoParser());
			loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener(){
				@Override
				public void loadCompleted(int rtn, Object result, DataLoader dataLoader) 
				{
					if(mGetRealNameInfoListener != null)	
						mGetRealNameInfoListener.onCompleted(rtn, (MusicRealNameInfo)result, RealNameProtocol.this);
				}
			});
		}
	}
	
	
	/**
	 * When called directly rather than through getRealNameInfoByGcid, it reports to whatever
	 * listener is stored, possibly none.
	 */
	public void getResourceIdByGcid(String gcid)
	{
		
		String url= "http://resource-info.example/resource_info" + "?cmd=" + 100 +"&"+ "id=" + gcid + "&charset=utf8";
		JSONLoader loader=new JSONLoader(new JSONLoaderParser(){
			@SuppressWarnings("unchecked")
			@Override
			public void parse(JSONObject json) 
			{
				Iterator<String> it=json.keys();
				// If the reply has no keys, mResult stays null, so getError gives 200000005.
				if(it!=null&&it.hasNext())
				{
					String key=it.next();
					try {
						JSONObject jsonValue=json.getJSONObject(key);
						// The rid is taken from the object under the reply's first key; for
						// example, {"k": {"rid": "r1"}} yields "r1".
						mResult=jsonValue.getString("rid");
					} catch (JSONException e) {
						mResult=null;
					}
				}
			}

			private Object mResult;
			
			@Override
			public Object getResult() {
				return mResult;
			}

			@Override
			public int getError() {
				return mResult==null?200000005:0;
			}
			
		});
		loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener(){
			@Override
			public void loadCompleted(int rtn, Object result, DataLoader dataLoader) 
			{
				if(rtn == 0)
				{
					// Passing the stored listener back in leaves it in place, since
					// getRealNameInfo writes it to the same field again.
					getRealNameInfo("101", (String)result, mGetRealNameInfoListener);
				}
				else
				{
					// A failure in the first step reports the error with a null info and makes no
					// second request.
					if(mGetRealNameInfoListener != null)
						mGetRealNameInfoListener.onCompleted(rtn, null, RealNameProtocol.this);
				}
			}
		});
	}
	
	public void getRealNameInfoByGcid(String gcid,GetRealNameInfoListener listener)
	{
		mGetRealNameInfoListener = listener;
		getResourceIdByGcid(gcid);
	}
}
