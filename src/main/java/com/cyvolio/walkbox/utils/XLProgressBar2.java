/*
 * Draws the current progress as a whole-number percentage in white text, centered over the
 * progress bar. setProgress refreshes the text before the bar updates, and onDraw then draws that
 * text.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class XLProgressBar2 extends ProgressBar{

    private String text;
    private Paint mPaint;
    private static final int TEXT_SIZE = 25;

    public XLProgressBar2(Context context) {
        super(context);
        initText();
    }

    public XLProgressBar2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initText();
    }

    public XLProgressBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The text is built before super.setProgress, so any redraw it causes shows the new
        // percentage.
        setText(progress);
        super.setProgress(progress);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        int x = (getWidth() / 2) - rect.centerX();
        // Text bounds are relative to the baseline, so subtracting their center centers the text.
        // Example: top -20 and bottom 0 put the baseline 10 px below mid-height.
        int y = (getHeight()/2) - rect.centerY();
        canvas.drawText(this.text, x, y, this.mPaint);
    }

    //init the text paint and set color and text size
    private void initText(){
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setColor(Color.WHITE);
        this.mPaint.setTextSize(26);
    }
    
    //Refresh the progress text from the current progress
    private void setText(){
        setText(getProgress());
    }

    //set the progress text
    private void setText(int progress) {
        // Integer division truncates: 33 of 200 gives 16%. A max of 0 throws ArithmeticException.
        int i = (progress * 100) / getMax();
        this.text = String.valueOf(String.valueOf(i)) + "%";
    }
}
