/*
 * Builds a dialog from a fixed layout holding a title, a message, an edit field and a button row,
 * to which callers add up to four equally wide buttons. Both constructors load the layout and look
 * up the child views at once, so the setters can be called right after construction. Each added
 * button keeps its listener in its tag and forwards clicks to it.
 */
package com.cyvolio.walkbox.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

public class XLDialog extends Dialog {

    /**
     * Number of buttons added so far. addXLButtom refuses once this is above 3, so a fifth call
     * returns null and adds nothing.
     */
    protected int mBtnCount = 0;
    protected TextView mText;
    protected LinearLayout mBtnPanel;
    protected TextView mTitle;
    protected Context mCtx;
    public EditText mEditText;

    /**
     * Uses the app's dialog style; the second constructor takes a caller-chosen theme.
     */
    public XLDialog(Context context) {
        super(context, R.style.dialog);
        mCtx = context;
        initUI();
    }

    public XLDialog(Context context, int theme) {
        super(context, theme);
        mCtx = context;
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.xldialog);

        mBtnPanel = (LinearLayout) findViewById(R.id.xldlg_btnlayout);
        mText = (TextView) findViewById(R.id.xldlg_info);
        mTitle = (TextView) findViewById(R.id.xldlg_title);
        mEditText = (EditText) findViewById(R.id.xldlg_edit);
        mBtnCount = 0;
    }

    public void setXLText(String str) {
        // A null message hides the message view entirely instead of showing empty text.
        if (str == null) {
            mText.setVisibility(View.GONE);
        } else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(str);
        }
    }

    public void setXLTitle(String str) {
        mTitle.setText(str);
    }

    public Button addXLButtom(String str,
            DialogInterface.OnClickListener listener) {
        Button bt = null;
        if (mBtnCount > 3) {
            return bt;
        }

        bt = new Button(mCtx);
        bt.setText(str);
        // button的限制
        bt.setSingleLine();
        // The click handler reads the listener back from the tag, so calling setTag on the
        // returned button later changes which listener runs.
        bt.setTag(listener);
        bt.setOnClickListener(new View.OnClickListener() {

            // The dialog is passed as the DialogInterface, and the which argument is always 0,
            // whichever button was pressed.
            public void onClick(View v) {
                ((DialogInterface.OnClickListener) v.getTag())
                        .onClick(XLDialog.this, 0);
            }
        });

        // 此处控制Dialog的style
        bt.setBackgroundResource(R.drawable.fb_bigbutton_selector);
        bt.setTextColor(mCtx.getResources().getColorStateList(
                R.color.textcolor_585757_ffffff_selector));

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        // Weight 1 with fill-parent size makes all buttons share the row width evenly, each with 5
        // dp, converted to pixels, on both sides.
        bp.weight = 1.0f;
        bp.leftMargin = Util.dip2px(mCtx, 5.0f);
        bp.rightMargin = Util.dip2px(mCtx, 5.0f);
        mBtnPanel.addView(bt, bp);

        mBtnCount++;
        return bt;
    }

    public Button addXLButtom(String str, View.OnClickListener listener) {
        Button bt = null;
        if (mBtnCount > 3) {
            return bt;
        }

        bt = new Button(mCtx);
        bt.setText(str);
        // button的限制
        bt.setSingleLine();
        bt.setTag(listener);
        bt.setOnClickListener(new View.OnClickListener() {

            // This variant passes the clicked button itself to the listener instead of the dialog.
            public void onClick(View v) {
                ((View.OnClickListener) v.getTag()).onClick(v);
            }
        });

        // 此处控制Dialog的style
        bt.setBackgroundResource(R.drawable.fb_bigbutton_selector);
        bt.setTextColor(mCtx.getResources().getColorStateList(
                R.color.textcolor_585757_ffffff_selector));

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        bp.weight = 1.0f;
        bp.leftMargin = Util.dip2px(mCtx, 5.0f);
        bp.rightMargin = Util.dip2px(mCtx, 5.0f);
        mBtnPanel.addView(bt, bp);

        mBtnCount++;
        return bt;
    }
}
