/*
 * Static helpers that open the cloud video or audio player for a result, passing the chosen file
 * and the playlist as parcelables in the intent extras. The result code constants are the values
 * the caller's onActivityResult receives.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvolio.walkbox.protocol.file.File;

import java.util.ArrayList;

public class VodController {
	
	/**
	 * Bundle keys under which both start methods store the chosen file and the playlist.
	 */
	public final static String CLOUD_FILE_INDEX="CLOUD_FILE";
	public final static String PLAY_FILE_LIST="PLAY_FILE_LIST";
	
	/**正常播放结束**/
	public final static int RESULT_CODE_PLAY_COMPLETED=0x00;
	/**播放错误**/
	public final static int RESULT_CODE_PLAY_ERROR=0x01;
	/**播放过程退出**/
	public final static int RESULT_CODE_PLAY_CANCEL=0x02;
	/**播放转码未完成**/
	public final static int RESULT_CODE_NOT_TRANSPORT_COMPLETED=-1;
	
	/**
	 * Here requestCode comes before the video list, while startCloudAudioPlay takes the list
	 * first.
	 */
	public static void startCloudVideoPlay(Activity context,File file,int requestCode,ArrayList<File> videoList){
		Intent i=new Intent(context,CloudVideoActivity.class);
		Bundle b=new Bundle();
        b.putParcelable(CLOUD_FILE_INDEX,file);
        b.putParcelableArrayList(PLAY_FILE_LIST, videoList);
        i.putExtras(b);
        // The player's result arrives in the caller's onActivityResult with this requestCode.
        context.startActivityForResult(i,requestCode);
	}
	
	/**
	 * The argument order differs from startCloudVideoPlay: the list comes before requestCode.
	 */
	public static void startCloudAudioPlay(Activity context,File file,ArrayList<File> audioList,int requestCode){
		Intent i=new Intent(context,CloudAudioActivity.class);
		  
		Bundle b=new Bundle();
        b.putParcelable(CLOUD_FILE_INDEX,file);
        b.putParcelableArrayList(PLAY_FILE_LIST, audioList);
        i.putExtras(b);
     
        context.startActivityForResult(i,requestCode);
	}

}
