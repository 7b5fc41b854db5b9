/*
 * Builds and shows full-screen popup menus. createMyPopup inflates a layout and adds a separator
 * and a full-width button for each label, pairing str[i] with listeners[i]. Taps on the backdrop
 * and the Back key dismiss the window. showMyPopup shows it only when it is not already showing,
 * and a single instance is shared through getInstance.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvolio.walkbox.R;

public class PopupUtil {
    public PopupWindow createMyPopup(Context ctx, String[] str,
            OnClickListener[] listeners) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.pop_upload, null);
        final LinearLayout layout = (LinearLayout) v
                .findViewById(R.id.pop_btnlayout);
        // listeners must be at least as long as str, or listeners[i] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < str.length; i++) {
            addBtn(ctx, layout, str[i], listeners[i]);
        }
        final PopupWindow popWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        // A button's click goes to its own listener and does not reach this handler, so only taps
        // on the surrounding area dismiss here.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                }
            }
        });
        v.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN dismisses once per press. Returning false leaves
                // the event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (popWindow.isShowing()) {
                        popWindow.dismiss();
                    }

                }
                return false;
            }
        });
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popWindow.setTouchable(true);
        // Being focusable and outside-touchable lets the window get the Back key and taps outside
        // its content.
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();

        return popWindow;
    }

    private void addBtn(Context ctx, LinearLayout layout, String text,
            OnClickListener listener) {

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A separator is added before each button, including the first, so N labels give N
        // separators and N buttons.
        ImageView img = new ImageView(ctx);
        img.setBackgroundResource(R.drawable.fb_seperator);
        layout.addView(img, lps);

        Button btn = new Button(ctx);
        // Vertical padding of 20dp is converted to pixels for this context's density.
        btn.setPadding(0, Util.dip2px(ctx, 20), 0, Util.dip2px(ctx, 20));
        btn.setText(text);
        btn.setSingleLine();
        btn.setOnClickListener(listener);
        btn.setBackgroundResource(R.drawable.fb_dlg_btn_selector);
        ColorStateList css = ctx.getResources().getColorStateList(
                R.color.textcolor_585757_ffffff_selector);
        btn.setTextColor(css);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        layout.addView(btn, lp);

    }

    public void showMyPopup(PopupWindow popwindow, View v, int gravity, int x,
            int y) {
        int left = v.getLeft();
        if (!popwindow.isShowing()) {
            popwindow.showAtLocation(v, gravity, x, y);
        }
    }

    static PopupUtil mInstance;

    public static PopupUtil getInstance() {
        // Created on the first call and reused after that.
        if (mInstance == null) {
            mInstance = new PopupUtil();
        }
        return mInstance;
    }

    private PopupUtil() {
    }
}
