/*
 * Shows a grid menu of popular categories in a sliding panel above a waterfall list of popular
 * files. onCreate builds the UI, starts the waterfall on its unfiltered popular feed and asks
 * FeedBox for the menu. The reply arrives on mHandler, which rebuilds mList with a leading
 * catch-all entry and refreshes the adapter. Tapping a grid cell reloads the waterfall, either
 * unfiltered or by the item's code, and toggles the panel. mList is shared by the handler, the
 * adapter and the click listener, so a grid position is also an index into mList.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.waterfall.PopularMenuItem;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.EasingType;
import com.cyvolio.walkbox.view.ExpoInterpolator;
import com.cyvolio.walkbox.view.Panel;
import com.cyvolio.walkbox.view.WaterfallFileList;

import java.util.ArrayList;
import java.util.List;

public class PopularActivity extends Activity implements Panel.OnPanelListener  {
	
	private static final String TAG = "PopularActivity";

	private GridView mGridView;
	private MyAdapter myAdapter;
    private Panel panel;
    
    /**
     * Backing list for the grid; it stays empty until the first successful menu reply, and
     * onResume uses that emptiness to retry the request.
     */
    private List<PopularMenuItem> mList = new ArrayList<PopularMenuItem>();

	private FeedBox mFeedBox;
	
	public WaterfallFileList mWaterfallView;
	
	/**
	 * Only a reply with arg1 0 and a non-null list updates the menu; any other outcome keeps the
	 * current list.
	 */
	private Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
			// popular menu result
			case 1307 :
				Util.log(TAG,"FeedBox.ACTION_GET_POPULAR_MENU ");
				if( 0 == msg.arg1 && msg.obj != null){
					getMenu((List<PopularMenuItem>)msg.obj);
				}
				break;
			default:
				break;
			}

    	}

    };

    /**
     * Replaces the whole menu: first a synthetic item carrying only the sentinel name, then the
     * server items, so a reply of 5 items gives 6 grid cells. A null list leaves the menu
     * unchanged.
     */
    private void getMenu(List<PopularMenuItem> list){
    	if(list != null){
    		mList.clear();
    		PopularMenuItem popularMenuItem = new PopularMenuItem();
    		popularMenuItem.mName = "全部";
    		mList.add(popularMenuItem);
    		mList.addAll(list);
    		myAdapter.notifyDataSetChanged();
    	}
    }
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();
        initUI();
        ReportProtocol.reportAllLike();
        mFeedBox.getPopularMenu(mHandler, null);
    }


	private void initUI() {
        setContentView(R.layout.act_popular);
        
        mGridView = (GridView) findViewById(R.id.panelContent);
        
        // The grid height is picked from the display's pixel height in three bands; for example,
        // an 800-pixel display is below 1000 and gets 330 dip, converted to pixels by Util.dip2px.
        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );      
		Display  play = wm.getDefaultDisplay();
		int mScreenHeight = play.getHeight();
		ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
		if(mScreenHeight < 500){
			layoutParams.height = Util.dip2px(this, 260);
		}else if(mScreenHeight < 1000){
			layoutParams.height = Util.dip2px(this, 330);
		}else{
			layoutParams.height = Util.dip2px(this, 420);
		}
		mGridView.setLayoutParams(layoutParams);
		
        panel = (Panel) findViewById(R.id.topPanel);
        panel.setOnPanelListener(this);
        
        panel.setInterpolator(new ExpoInterpolator(EasingType.Type.OUT));
        
        
         mGridView.setNumColumns(3);
         mGridView.setScrollingCacheEnabled(false);
         myAdapter = new MyAdapter(this);
         // The adapter reads mList directly, so notifyDataSetChanged in getMenu is enough to show
         // a new menu.
         mGridView.setAdapter(myAdapter);
         mGridView.setSelection(0);
         
         mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mList, including the synthetic first entry; the sentinel name
				// decides between the unfiltered load and a load by mCode.
				PopularMenuItem menuItem = mList.get(position);
				if(menuItem.mName.equals("全部")){
					mWaterfallView.loadPopular();
				}else{
					mWaterfallView.loadCode(menuItem.mCode);
				}
				
				// Toggles the panel after each choice, so picking a category flips its open state.
				panel.setOpen(! panel.isOpen(), false);
			}
         	
         });
         
         mWaterfallView = (WaterfallFileList) findViewById(R.id.pop_waterlayout);
         mWaterfallView.setContext(getParent());
         // Each column's starting Y offset is set to the hp_tabheight dimension in pixels, so all
         // columns begin at the same height.
         for( int i = 0; i < mWaterfallView.mStartY.length; i++){
        	 mWaterfallView.mStartY[i] = getResources().getDimensionPixelSize(R.dimen.hp_tabheight);
         }
         // The initial load is unfiltered, matching the synthetic first menu entry.
         mWaterfallView.loadPopular();
        
         
    }



	@Override
	public void onPanelClosed(Panel panel) {
		
	}


	@Override
	public void onPanelOpened(Panel panel) {
		
	}
	
    public class MyAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public MyAdapter(Context c) {
			mContext = c;
		}
		

		public int getCount() {
			return mList.size();
		}


		public Object getItem(int position) {
			return null;		
		}


		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up and cached in a ViewHolder tag only for a newly inflated
			// row; recycled rows reuse the tag instead of calling findViewById again.
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);		 
				convertView = mInflater.inflate(R.layout.popular_menu_item, null);
				holder = new ViewHolder();
				holder.mText = (TextView) convertView.findViewById(R.id.popular_item_text);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.popular_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			PopularMenuItem menuItem = mList.get(position);
			holder.mText.setText(menuItem.mName);

			return convertView;
		}
		
	}
    
    static class ViewHolder {
    	ImageView mIcon;
    	TextView mText;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Work on the waterfall is cancelled and paused here; onResume calls resume to restart it.
		mWaterfallView.cancel();
		mWaterfallView.pause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When MainTabJumper reports a jump, the activity finishes at once and skips both the menu
		// retry and the waterfall resume.
		if( MainTabJumper.isJumping(this)){
			finish();
			return ;
		}
		// The menu is fetched again only if no successful reply has filled mList yet.
		if( mList.size() == 0){
			mFeedBox.getPopularMenu(mHandler, null);
		}
		
		mWaterfallView.resume();
	}
	
	
	
}
