/*
 * A TextView whose three constructors pass straight to TextView and add no behavior.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class XLTextView extends TextView{

	public XLTextView(Context context) {
		super(context);
	}

	public XLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
