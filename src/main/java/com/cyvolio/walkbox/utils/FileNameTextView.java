/*
 * Displays file names shortened to a character budget while keeping the extension, and returns the
 * full name from getText. initSize sets the budget from the host activity type and the exact
 * screen size. setText spends it, counting CJK ideographs as two units and every other character
 * as one, and inserts "..." before the extension when the base name was cut.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.FolderActivity;

//组件的作用是将过长的文字以显示...的方式进行处理

public class FileNameTextView extends TextView{
	private int mMaxText = 20;
	private String mRealText = null;	
	public FileNameTextView(Context context) {
		super(context);
		initSize(context);
	}
	public FileNameTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSize(context);
	}
	public FileNameTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSize(context);
	}
    /**
     * Example with a budget of 20 and "quarterly_summary_notes.pdf": the suffix ".pdf" leaves 20 -
     * 4 - 2 = 14. Latin characters stop once the count reaches 14, so 13 are kept and the view
     * shows "quarterly_sum....pdf".
     */
    public void setText(String text){

        String suffixname;
        //记录真实文件名
        if (text != null){
            mRealText = text;
        }else{
            // A null name leaves both the shown text and the remembered full name unchanged.
            return;
        }
        
        int maxText = mMaxText;

        suffixname = new String();
        Util.log("FileNameTextView", "Name----" + text);
        // The suffix starts at the last dot, so "a.tar.gz" keeps ".gz", and a name without a dot
        // gets no suffix.
        if (text.lastIndexOf(".") != -1){
	        suffixname = text.substring(text.lastIndexOf("."));
	        text = text.substring(0, text.lastIndexOf("."));        
        }
        
        //处理时通过最大值maxText减去两点多一定的长度
        maxText -= suffixname.length();       
        maxText -= 2;
        
        Util.log("FileNameTextView", "suffixName----" + suffixname);
        
        //统计有效字符
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char c;
        for(int i=0; i<text.length(); i++) {
        	c = text.charAt(i);
 
        	///判断字符是否为汉字，汉字字符统一为2
        	if(c >= 0x4e00 && c <= 0x9fa5) {
        		count += 2;
        		// An ideograph breaks the loop only when the count goes past the budget, while
        		// other characters break it as soon as the count reaches the budget.
        		if(count > maxText) break;
        		sb.append(c);
        	} else {
        		count++;
        		if(count >= maxText) break;
        		sb.append(c);
        	}
        }
        // Equal only when the whole base name fitted, in which case no dots are added.
        if(sb.toString().equals(text)) {
        	text = sb.toString() + suffixname;
        } else {
        	text = sb.toString() + "..." + suffixname;
        }
        Util.log("FileNameTextView", text);
        super.setText(text);
    }
    @Override
    public CharSequence getText(){
        if (mRealText != null){
            return mRealText;
        }else {
            return super.getText();
        }
	}
    /**
     * The context must be an Activity. Larger budgets apply only to these exact screen sizes; any
     * other size keeps 30 in FileViewerActivity, 20 in FolderActivity and the field default of 20
     * elsewhere.
     */
    private void initSize(Context context){
        int height = context.getResources().getDisplayMetrics().heightPixels;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        if ((Activity)context instanceof FileViewerActivity){
            mMaxText = 30;
            if (height == 960  && width == 640){
                mMaxText = 45;
            }
            if (height == 1184  && width == 720){
                mMaxText = 40;
            }
            if (height == 1280  && width == 800){
                mMaxText = 50;
            }
        }else if ((Activity)context instanceof FolderActivity){
            mMaxText = 20;
            if (height == 960  && width == 640){
                mMaxText = 25;
            }else if (height == 1184  && width == 720){
                mMaxText = 25;
            }else if (height == 1280  && width == 800){
                mMaxText = 30;
            }
        }
    }
}
