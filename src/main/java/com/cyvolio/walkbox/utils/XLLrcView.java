/*
 * Draws timed lyrics inside a TextView, putting the current line at the vertical middle in
 * mHighLightPaint, with earlier lines stacked upward and later lines stacked downward in mPaint.
 * setLrcMap stores a TreeMap and calls cutLrc, which turns each entry, in key order, into a one-
 * or two-piece list in mNewLrcList. updateIndex maps a playback time to a position in that order,
 * and onDraw uses that position to index mNewLrcList. onDraw relies on onSizeChanged having set
 * the centre and height. Full-screen mode also draws decoration bitmaps on both sides of each
 * piece of the current line.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class XLLrcView extends TextView {
	private static final String TAG = "XLLrcView";

	private Paint mPaint;
	private Context mContext;
	private Paint mHighLightPaint;

	private float mX;
	private int mY;
	private float mMiddleY1, mMiddleY2;
	/**
	 * Baseline-to-baseline step between drawn pieces: the text height of mPaint rounded up, plus
	 * 5dp; for ascent -15 and descent 4 this is 19 plus 5dp in pixels.
	 */
	private int DY;
	private int mFontHeight;
	// 当前歌词所在的索引
	private int mCurLrcLineNo = 0;
	// 显示的歌词框最大宽度
	private int mMaxWidth;
	private TreeMap<Integer, XLLrc> mLrcMap = new TreeMap<Integer, XLLrc>();
	private Boolean mIsAllScreen = false;

	// 保存裁剪后的歌词表
	private ArrayList<ArrayList<String>> mNewLrcList = new ArrayList<ArrayList<String>>();

	public XLLrcView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public XLLrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public XLLrcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		// 按照原始歌词显示
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(Util.dip2px(mContext, 16));
		mPaint.setColor(0xffc7c7c7);
		mPaint.setTypeface(Typeface.SERIF);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// 高亮部分
		mHighLightPaint = new Paint();
		mHighLightPaint.setAntiAlias(true);
		mHighLightPaint.setColor(0xff585858);
		mHighLightPaint.setTextSize(Util.dip2px(mContext, 16));
		mHighLightPaint.setTypeface(Typeface.SANS_SERIF);
		mHighLightPaint.setTextAlign(Paint.Align.CENTER);
		
		// 取得歌词的基本数字框数据
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		Paint.FontMetrics fm2 = mHighLightPaint.getFontMetrics();
		
		//DY为歌词间的空间
		DY = (int) (Util.dip2px(mContext, 5) + (float) Math.ceil(fm.descent - fm.ascent));
		mFontHeight = (int) Math.ceil(fm2.descent - fm2.ascent);
		// Division happens before multiplying, so a 1080 px wide screen gives 270 * 3 = 810 px as
		// the width at which a line gets split.
		mMaxWidth = (getResources().getDisplayMetrics().widthPixels / 4) * 3;
	}
	
	//绘制歌词
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mCurLrcLineNo is looked up here as a map key, while below it is used as a position in
		// mNewLrcList; nothing is drawn when no key has that value.
		if (mCurLrcLineNo != -1 && mLrcMap != null && mLrcMap.size() != 0 && mLrcMap.get(new Integer(mCurLrcLineNo)) != null) {
			// A single entry is drawn from the map at the centre, so the split pieces in
			// mNewLrcList are not used for it.
			if (mLrcMap.size() == 1) {
			// 只有1句歌词时调用
				canvas.drawText(mLrcMap.get(new Integer(mCurLrcLineNo)).lrc, mX, mMiddleY1, mHighLightPaint);
			} else {
				ArrayList<String> tempStringList;

				if (mIsAllScreen) {
					// 绘制当前歌词
					mMiddleY2 = mMiddleY1;
					tempStringList = mNewLrcList.get(mCurLrcLineNo);

					// 绘制一句裁剪后的歌词
					for (int i = 0; i < tempStringList.size(); i++) {
						//获取歌词每行的宽度
						int mCurStrLength = getStringWidth(mHighLightPaint, tempStringList.get(i));
						//设置左侧装饰线的x轴坐标
						float xLeft = mX - (mCurStrLength / 2) - Util.dip2px(mContext, 46);
						//设置右侧装饰线的x轴坐标
						float xRight = mX + (mCurStrLength / 2) + Util.dip2px(mContext, 15);
						
						// 画左侧装饰线
						canvas.drawBitmap(BitmapFactory
								.decodeResource(getResources(), R.drawable.lrc_line_left),
								xLeft, mMiddleY2 - (mFontHeight / 3),
								mHighLightPaint);
						// 画歌词
						canvas.drawText(tempStringList.get(i), mX, mMiddleY2,
								mHighLightPaint);
						// 画右侧装饰线
						canvas.drawBitmap(BitmapFactory
								.decodeResource(getResources(), R.drawable.lrc_line_right),
								xRight, mMiddleY2 - (mFontHeight / 3),
								mHighLightPaint);
						mMiddleY2 += DY;
					}
					//去除本句最后一行的空间
					mMiddleY2 -= DY;
				} else {
					// 绘制当前歌词
					mMiddleY2 = mMiddleY1;
					ArrayList<String> tempStrList = mNewLrcList.get(mCurLrcLineNo);
					//绘制一句裁剪后的歌词
					for (int i = 0; i < tempStrList.size(); i++) {
						canvas.drawText(tempStrList.get(i), mX, mMiddleY2,
								mHighLightPaint);
						mMiddleY2 += DY;
					}
					mMiddleY2 -= DY;
				}

				// Earlier lines are walked backwards, and their pieces last to first, so each
				// piece sits one DY above the one drawn before it; drawing stops once y drops
				// below 0.
				float tempY = mMiddleY1;
				//从当前歌词向上逐行绘制之前的歌词
				for (int i = mCurLrcLineNo - 1; i >= 0; i--) {
					if (tempY < 0)
						break;
					tempStringList = mNewLrcList.get(i);
					for (int j = tempStringList.size() - 1; j >= 0; j--) {
						//步进 行距离
						tempY -= DY;
						if (tempY < 0)
							break;
						canvas.drawText(tempStringList.get(j), mX, tempY, mPaint);
					}

				}

				//从当前歌词向下逐行绘制之后的歌词
				tempY = mMiddleY2;
				// Later lines step downward from the current line's last piece and stop once y
				// passes the view height mY.
				for (int i = mCurLrcLineNo + 1; i < mNewLrcList.size(); i++) {
					if (tempY > mY)// 超出则 不绘制
						break;
					tempStringList = mNewLrcList.get(i);
					for (int j = 0; j < tempStringList.size(); j++) {
						tempY += DY;
						if (tempY > mY)
							break;
						canvas.drawText(tempStringList.get(j), mX, tempY, mPaint);
					}
				}
			}
		}
	}
	
	//更新歌词的索引的地方
	public void updateIndex(int index) {
		// TreeMap按key排序遍历，用计数值作为当前歌词的序号
		int count = 0;
		Iterator<Integer> it = mLrcMap.keySet().iterator();
		while(it.hasNext())
		{
			int key = it.next().intValue();
			XLLrc temLrc = mLrcMap.get(Integer.valueOf(key));
			if(temLrc != null)
			{
				if((index > temLrc.begintime) && (index < temLrc.begintime + temLrc.timeline))
				{
					mCurLrcLineNo = count;
					break;
				}
			}
			count ++;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Util.log("CloudAudioNewActivity", "size changed");
		// 设置lrc 显示窗口尺寸
		mX = w * 0.5f;
		mY = h;
		mMiddleY1 = h * 0.5f;
	}

	// 更新(改变)歌词内容
	public void setLrcMap(TreeMap<Integer, XLLrc> tm) {
		mLrcMap = tm;
		cutLrc(mPaint, mLrcMap);
	}

	// 设置全屏标记
	public void setIsAllScreen(Boolean f) {
		mIsAllScreen = f;
	}

	// 获取字符串宽度
	public int getStringWidth(Paint paint, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * Measures with mPaint whatever paint is passed. A trailing comma, then a trailing period, is
	 * removed, and a too-wide line splits at its last period, else its last comma, else half its
	 * space-separated words, else its character midpoint. A split always yields exactly two
	 * pieces, and either piece may still be wider than mMaxWidth.
	 */
	public void cutLrc(Paint paint, TreeMap<Integer, XLLrc> tm) {
		int index, mCurStrLength, length;
		String sLrc;
		String[] s0;

		Iterator<Integer> it = tm.keySet().iterator();
		// 清空裁剪后的歌词链表
		mNewLrcList.clear();
		while (it.hasNext()) {
			int key = it.next().intValue();

			XLLrc lrc = tm.get(Integer.valueOf(key));
			sLrc = lrc.lrc.trim();
			Util.log(TAG, sLrc);

			ArrayList<String> tmp = new ArrayList<String>();

			// 如果歌词过长需要截断
			mCurStrLength = getStringWidth(mPaint, sLrc);

			if (mCurStrLength >= mMaxWidth) {
				// 歌词句尾是逗号或句号，去掉
				if (sLrc.endsWith(",")) {
					sLrc = sLrc.substring(0, sLrc.length() - 1);
				}
				if (sLrc.endsWith(".")) {
					sLrc = sLrc.substring(0, sLrc.length() - 1);
				}

				// 不存在可截断的标记，从中间分裂
				if ((!sLrc.contains(","))
						&& (!sLrc.contains(" "))
						&& (!sLrc.contains("."))) {
					// For 9 characters index is 4, giving pieces of 4 and 5 characters.
					index = sLrc.length() / 2;
					tmp.add(sLrc.substring(0, index));
					tmp.add(sLrc.substring(index, sLrc.length()));
					mNewLrcList.add(tmp);
				} else {
					// 存在可截断的标记
					if (sLrc.contains(".")) {
						// 是否存在可截断的句点
						index = sLrc.lastIndexOf(".");
						tmp.add(sLrc.substring(0, index));
						tmp.add(sLrc.substring(index + 1, sLrc.length()));
						mNewLrcList.add(tmp);
					} else if (sLrc.contains(",")) {
						// 是否存在可截断的逗号
						index = sLrc.lastIndexOf(",");
						tmp.add(sLrc.substring(0, index).trim());
						tmp.add(sLrc.substring(index + 1, sLrc.length()));
						mNewLrcList.add(tmp);
					} else {
						// 用空格截断成两部分
						s0 = sLrc.split(" ");
						length = s0.length;
						String s1 = "", s2 = "";
						for (int i = 0; i < length / 2; i++) {
							s1 += " " + s0[i];
						}
						tmp.add(s1);
						for (int i = length / 2; i < length; i++) {
							s2 += " " + s0[i];
						}
						tmp.add(s2);

						mNewLrcList.add(tmp);
					}
				}
			} else {
				// 获取一句歌词
				tmp.add(sLrc);
				mNewLrcList.add(tmp);
			}
		}
	}
}
