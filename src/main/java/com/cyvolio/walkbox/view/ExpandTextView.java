/*
 * Shows text as one ellipsized line that expands to up to 100 unellipsized lines on a click and
 * collapses back on the next click.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.walkbox.utils.Util;

public class ExpandTextView  extends TextView {
	/**
	 * Tracks which of the two states is showing; each click flips it.
	 */
	private boolean isExpand = false;

	public ExpandTextView(Context context) {
		super(context);
		Util.log("ExpandTextView", "create");
		// Taking its drawable state from the parent lets the text show pressed or selected along
		// with its row.
		setDuplicateParentStateEnabled(true);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setExpand();
	}

	public ExpandTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.log("ExpandTextView", "create");
		setDuplicateParentStateEnabled(true);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setExpand();
	}

	public ExpandTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Util.log("ExpandTextView", "create");
		setDuplicateParentStateEnabled(true);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setExpand();
	}
	
	/**
	 * Installs the click toggle; each constructor calls it after setting the collapsed single-line
	 * look, so the first click expands.
	 */
	private void setExpand()
	{
		setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!isExpand) {
					setSingleLine(false);
					setMaxLines(100);
					setEllipsize(null);
					isExpand = true;
				} else {
					setSingleLine(true);
					setEllipsize(TextUtils.TruncateAt.END);
					isExpand = false;
				}
			}
		});

	}
}
