/*
 * Runs the second guide screen: it fetches a menu of items from FeedBox and shows them in a
 * three-column grid, and the user toggles each item on or off. mList and mFlagList are
 * index-aligned by grid position, and mHashMap maps each position to the last icon view bound to
 * it. mHandler receives both the menu reply (message 1309) and icon loads (CALLBACK_MSG).
 * goNextStep packs the chosen items into CodeNameInfo objects and forwards them with the incoming
 * extras to the third screen. A RESULT_OK from the third screen is passed back up so the earlier
 * guide screen closes too.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.waterfall.NoviceGuideMenuItem;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserGuideSecondActivity extends Activity{
	
	public static final String TAG = "UserGuideSecondActivity";
	private Button mBtnNextStep;//下一步
	private Button mBtnPreStep;//上一步
	/**
	 * Request code for starting the third screen; only a RESULT_OK under this code closes this
	 * screen.
	 */
	public static final int ACTIVITYRESULT_EXIT = 100;//返回结果是结束当前界面
	private  GridView mGridView;
	private MyAdapter mAdapter;
	/**
	 * Menu items in grid order; mFlagList holds one selection flag per position.
	 */
	private List<NoviceGuideMenuItem> mList=new ArrayList<NoviceGuideMenuItem>();
	private DownLoadManager mDownLoadManager;
	private ImageLoader mImageLoader;
	/**
	 * Reused across Next clicks and cleared each time, so it holds only the current selection.
	 */
	private ArrayList<CodeNameInfo> mIntentInfo=new ArrayList<CodeNameInfo>();
   private TextView mEmptyView;
   /**
    * what value for icon-load messages, kept apart from the menu reply code handled in the same
    * handler.
    */
   public static final int CALLBACK_MSG = 202;
   private UserInfo mUserinfo;
   /**
    * Besides being shown, this text acts as a guard: clicks on the empty view are ignored while it
    * is displayed.
    */
   public static final String LOADDING_TEXT="正在加载...";
   
   //记录栏目的选中与否
   private ArrayList<Boolean> mFlagList=new ArrayList<Boolean>();
   
   /**
    * Position to the ImageView last bound for it; recycled views can sit under several positions,
    * so onGetIcon checks the view's tag before drawing.
    */
   private LinkedHashMap<Integer, ImageView> mHashMap = new LinkedHashMap<Integer, ImageView>();
   public Map<Integer, Integer> taskidMap=new LinkedHashMap<Integer, Integer>();
   private FeedBox mFeedBox;
   
   /**
    * Built on the main thread, so both icon results and the menu reply are handled on the UI
    * thread.
    */
   private Handler mHandler= new Handler(){
		public void handleMessage(android.os.Message msg)
		{
			switch(msg.what)
			{
				case CALLBACK_MSG:
				Bitmap bitmap = (Bitmap) msg.obj;			
				// arg1 carries the adapter position that the icon was requested for.
				onGetIcon(bitmap, msg.arg1);
				break;
				
				// menu result
				case 1309:
				Util.log(TAG, "FeedBox.ACTION_GET_MENU");
				// On failure the empty view, which the grid shows while mList is empty, becomes a
				// clickable retry prompt.
				if(msg.arg1 !=0)
				{
					mEmptyView.setClickable(true);
					mEmptyView.setText("加载失败，请点击重新加载");
				}
				else
				{
					// A successful reply with no list is ignored and the current empty view text
					// stays.
					if (msg.obj != null)
						onGetMenu((List<NoviceGuideMenuItem>)msg.obj);
					
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Util.log(TAG, "onCreate");
		// get mFeedBox
		mFeedBox= FeedBox.getInstance();
		Util.log(TAG, "mFeedBox.getMenu");
		// init ui
		initUI();
		mDownLoadManager = new DownLoadManager(this);
		mImageLoader = new ImageLoader(mHandler, mDownLoadManager, 5, 6);	
		mAdapter=new MyAdapter(this);
		mGridView.setAdapter(mAdapter);	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
		// The menu is fetched only while mList is empty, so the first onResume after onCreate
		// loads it and returning from the third screen does not fetch it again.
		if(mList.size()==0)
			mFeedBox.getNoviceGuideMenu(mHandler,null);
	}
	
	private void initUI() {
		setContentView(R.layout.guide_second);
		mBtnNextStep = (Button)findViewById(R.id.guide_second_next_step);
		mBtnPreStep = (Button)findViewById(R.id.guide_second_pre_step);
		mEmptyView= (TextView) findViewById(R.id.guide_grid_empty);
		mEmptyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry runs only when no load is in progress, and it disables clicks until a
				// failure enables them again.
				if(!mEmptyView.getText().toString().equals(LOADDING_TEXT))
				{
					Util.log(TAG, "empty view click");
					mEmptyView.setClickable(false);
					mEmptyView.setText(LOADDING_TEXT);
					mList.clear();
					mFeedBox.getNoviceGuideMenu(mHandler, null);
				}
			}
		});
		
		mGridView = (GridView)findViewById(R.id.guide_bestfolder_gridview);
		mGridView.setEmptyView(mEmptyView);		
		mGridView.setNumColumns(3);
		mGridView.setScrollingCacheEnabled(true);
		//不可以点击
		mGridView.setClickable(false);
		//点击进入第三个页面
		mBtnNextStep.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {			
				goNextStep();				
			}
		});
		//点击第二个页面的上一步，关闭第二个页面
		mBtnPreStep.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{	
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
                {
		    	   Util.log(TAG, String.valueOf(position));
		    	   // Depends on the guide_folder_item layout: the root LinearLayout's first child
		    	   // is a FrameLayout whose second child is the selection mark. The mark and
		    	   // mFlagList are toggled together so a redraw in getView shows the same state.
		    	   LinearLayout f=(LinearLayout)view;
		    	   FrameLayout fc=(FrameLayout)f.getChildAt(0);
		    	   View v=fc.getChildAt(1);
		    	   
		    	   if(mFlagList.get(position))
					{
						v.setVisibility(View.INVISIBLE);
						mFlagList.set(position, false);
					}
					else{
						v.setVisibility(View.VISIBLE);
						mFlagList.set(position, true);
					}
                }
		});
		
	}
	
	private void goNextStep() {
		
		//将用户选中的栏目的名称和对应的特征码，放入intent中
		mIntentInfo.clear();	
		// Example: flags [false, true, true] give two CodeNameInfo objects for items 1 and 2, in
		// grid order.
		for(int i=0;i<mFlagList.size();i++){
			if(mFlagList.get(i) ==true)
			{	                 	
				CodeNameInfo cni=new CodeNameInfo();
				cni.mName=mList.get(i).mName;
				cni.mThemecode=mList.get(i).mCode;

				mIntentInfo.add(cni);
			}
		}
		
		Intent intent = new Intent(this,UserGuideThirdActivity.class);		
		//把intent带进来的所有数据放到新启动的intent里面
		Bundle b = getIntent().getExtras();
		// The list is written into the incoming extras bundle, and all of it is then copied to the
		// new intent.
		b.putParcelableArrayList("data_code_name", mIntentInfo);
		
		intent.putExtras(b);		
		//带此请求码启动intent后，通过对方返回的结果码判断是否要退出
		startActivityForResult(intent, ACTIVITYRESULT_EXIT);
		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		Util.log(TAG, "---------------onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		//如果从第三个页面传回的结果码是OK，则需要在第二个页面退出		
		if(requestCode==ACTIVITYRESULT_EXIT&&resultCode==RESULT_OK){
			//将第三个页面传回的结果，再传回给第一个页面
			Intent intent = new Intent();
			// The empty result intent with RESULT_OK makes UserGuideFirstActivity's
			// onActivityResult close that screen as well.
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		// After super.onDestroy the loader's pending work and cache are dropped and the download
		// manager released, and the runtime is then asked to clear soft references, run finalizers
		// and collect garbage.
		mImageLoader.cancelAll();
		mImageLoader.clearCache();
		mDownLoadManager.release();
		final VMRuntime runtime = dalvik.system.VMRuntime.getRuntime();
		runtime.gcSoftReferences();
		runtime.runFinalizationSync();
		System.gc();

	}
	
	
	/**
	 * Reads the outer mList and mFlagList directly; getItem returns the position rather than the
	 * menu item.
	 */
	public class MyAdapter extends BaseAdapter
	{			
		private Context mContext;
		
		public MyAdapter(Context ctx) 
		{
			mContext = ctx;
		}

		@Override
		public int getCount() 
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Copied into a final local so the load callback can report which position it belongs
			// to.
			final int k = position;
			ViewHolder holder;
     	
			// A new row is inflated only when there is no view to recycle; holders are kept in the
			// view tag.
			if (convertView == null)
			{
			    convertView = LayoutInflater.from(mContext).inflate(R.layout.guide_folder_item, null);
				holder = new ViewHolder();
				holder.mIcon = (ImageView)convertView.findViewById(R.id.guide_folder_item_icon);
				holder.mText = (TextView)convertView.findViewById(R.id.guide_folder_item_text);
				holder.mSelectIcon=(ImageView)convertView.findViewById(R.id.guide_folder_item_selecticon);
				convertView.setTag(holder);
			}
			else
			{
				Util.log(TAG, "getview reuse");
				holder = (ViewHolder)convertView.getTag();
			}
			// Sizing and default images are applied on every bind, so a recycled view never keeps
			// the last item's icon.
			setIconSize(holder.mIcon,holder.mSelectIcon,holder.mText);
			holder.mIcon.setBackgroundResource(R.drawable.bestfolder_item_bg);
			holder.mIcon.setImageResource(R.drawable.bestfolder_default_icon);
			holder.mText.setText(mList.get(position).mName);
			// The map entry and the view tag are both set to this position; a late icon for a
			// position the view no longer holds then fails the tag check in onGetIcon.
			mHashMap.put(k, holder.mIcon);
			holder.mIcon.setTag(k);
			
			if(!mFlagList.get(position)){
				holder.mSelectIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.mSelectIcon.setVisibility(View.VISIBLE);	
			}
		
			final String url = mList.get(position).mImage;
			if ( url != null )
			{
				// A bitmap returned at once is shown directly; otherwise the callback later
				// delivers it as a CALLBACK_MSG with the position in arg1.
				Bitmap cache_bitmap = mImageLoader.loadThumbImg(url, mHandler, null, new ImageLoader.ImageLoadCallback() {
					
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						Util.log(TAG, "call back");
						//this method is called in the work message
						Message msg = new Message();
						msg.what = CALLBACK_MSG;
						msg.arg1 = k;
						msg.obj = bitmap;
						mHandler.sendMessage(msg);
					}
				});
				if ( cache_bitmap != null )
				{
					holder.mIcon.setImageBitmap(cache_bitmap);
				}
			}		
			return convertView;
		}
		

	}
	
	/**
	 * Holds a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView mIcon;
		ImageView mSelectIcon;
		TextView mText;
	}
	
	
	/**
	 * The reply list replaces mList, and one false flag is appended per item. The grid is
	 * refreshed only if no entry is null.
	 */
	private void onGetMenu(List<NoviceGuideMenuItem> List)
	{
		mList= List;
		Boolean flag=true;
		//记录栏目的选中与否状态
		for(int i=0;i<mList.size();i++){
			mFlagList.add(false);	
			if(mList.get(i)==null)
			{
				flag= false;
				Util.log(TAG, i+": the item in mList is null");
			}
			else
			{
				Util.log(TAG, i+": "+mList.get(i).mName);
				Util.log(TAG, i+": "+mList.get(i).mImage);
			}
		}
		
		if(flag)
			mAdapter.notifyDataSetChanged();
	}
	
	private void onGetIcon(Bitmap b, int i)
	{
		// Looks up the view last bound to this position.
		ImageView iv= mHashMap.get(i);
		// The view may have been rebound to another position since the load started.
		if (!Integer.valueOf(i).equals(iv.getTag()))
			return;
		// A null bitmap, meaning the load gave no image, restores the default icon.
		if ( b == null )
			iv.setImageResource(R.drawable.bestfolder_default_icon);
		else
			iv.setImageBitmap(b);
	}
	
	
	//重设栏目显示样式
	public void setIconSize(ImageView icon, ImageView selectIcon,TextView text) 
	{
		// Only screens taller than 800 px and at least 600 px wide are resized; on others the
		// layout sizes stay. Example at density 2 with width 1200: 1200/3 = 400 px is 200 dip,
		// less 20 gives 180 dip, or 360 px wide, and 180 - 15 = 165 dip gives 330 px high.
		int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		if ((screenHeight>800)&& (screenWidth>=600))
		{
			int iconWidth = Util.dip2px(this, (Util.px2dip(this, screenWidth / 3) - 20));
			int iconHeight = Util.dip2px(this, Util.px2dip(this, iconWidth) - 15);
			icon.getLayoutParams().width = iconWidth;
			icon.getLayoutParams().height = iconHeight;
			selectIcon.getLayoutParams().width = iconHeight/2;
			selectIcon.getLayoutParams().height = Util.dip2px(this, Util.px2dip(this, iconHeight/2)-5);
			text.setTextSize(20.0f);
		}
					
	}
	
	/**
	 * Parcelable pair of item code and name passed to the third screen; writeToParcel and
	 * createFromParcel must keep the same field order: code first, then name.
	 */
	public static class CodeNameInfo implements Parcelable{
	    public String mThemecode;
	    public String mName;
	    
	    @Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {			
			dest.writeString(mThemecode);
			dest.writeString(mName);
		}
		
		public static final Creator<CodeNameInfo> CREATOR = new Creator<CodeNameInfo>(){
			@Override
			public CodeNameInfo createFromParcel(Parcel source) {
				CodeNameInfo cni = new CodeNameInfo();
				cni.mThemecode = source.readString();
				cni.mName=source.readString();
				return cni;
			}
			@Override
			public CodeNameInfo[] newArray(int size){
				// Parcelable needs this to create typed arrays when it unparcels a list.
				return new CodeNameInfo[size];
			}
		};
}
	
}
