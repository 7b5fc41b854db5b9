/*
 * Pages through views of type XLCustomPdfImageView and routes touches between zooming or panning
 * the selected page and turning pages. A touch listener handles two-finger pinch, a
 * GestureDetector handles double tap and single tap, and onScroll either pans the image or lets
 * the Gallery scroll. On release, onTouchEvent springs the scale back, pulls edges into place, or
 * scrolls on to a neighbour page. Callers must supply the screen size, the first/last flags and
 * the Handler that receives single-tap messages. mImgView is re-read from getSelectedView on each
 * handled event.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class XLCustomPdfGallery extends Gallery {
    private static final String TAG = "XLCustomGallery";

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Current page, refreshed from getSelectedView whenever an event is handled.
     */
    private XLCustomPdfImageView mImgView;

    private GestureDetector mDetector;

    private Handler mHandler;

    /**
     * Set by the caller. They choose special release handling for the first and last item.
     */
    private boolean mIsFirst;
    private boolean mIsFinal;

    public XLCustomPdfGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * 构造函数
     */
    public XLCustomPdfGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor creates the detector and the pinch listener. The other
        // constructors leave both absent, which is why onTouchEvent checks for null.
        mDetector = new GestureDetector(new XLGestureDetectorListener());
        // 绑定触摸事件
        setOnTouchListener(new View.OnTouchListener() {
            // 两个手指头的初始距离
            float basev;
            // 两个手指头 画面图片的大小比例
            float basescale;

            // Returns false so the Gallery's own onTouchEvent still receives every event.
            public boolean onTouch(View v, MotionEvent event) {
                mImgView = (XLCustomPdfImageView) getSelectedView();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 初始默认为0
                    basev = 0f;
                    // 得到新的图片的大小
                    basescale = mImgView.getNewMatrixScale();
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // 两指缩放
                        if (event.getPointerCount() == 2) {
                            mImgView.setIsTallAndScale();
                            // 相对两个点的横坐标
                            float x = event.getX(0) - event.getX(1);
                            // 相对两个点的纵坐标
                            float y = event.getY(0) - event.getY(1);

                            float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
                            // The first two-finger move only records the baseline distance.
                            // Example: fingers 200 px apart that later are 300 px apart request
                            // 1.5 × basescale, which doBigOrSmall clamps. basev resets only on a
                            // new ACTION_DOWN.
                            if (basev == 0) {
                                basev = value;
                            } else {
                                // 得到的是一个比例值
                                float scale = value / basev;
                                // The pivot works out to the first pointer's position, since
                                // getX(1) + x equals getX(0).
                                mImgView.doBigOrSmall(basescale * scale,
                                        event.getX(1) + x, event.getY(1) + y);
                            }
                        }
                    }
                }
                return false;
            }

        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so taps and double taps are recognized. Its return value is
        // ignored.
        if (mDetector != null)
            mDetector.onTouchEvent(event);

        // For Up
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: {
            // 触摸释放
            View view = getSelectedView();
            // On release, the on-screen size is scale × the stored image size. If it fits the
            // screen both ways, the page animates back to its default scale over 200 ms around the
            // screen center.
            if (view instanceof XLCustomPdfImageView) {
                mImgView = (XLCustomPdfImageView) view;
                // 从现在正在显示的视图中获取宽度和高度。
                float width = mImgView.getNewMatrixScale()
                        * mImgView.getMImgWidth();
                float height = mImgView.getNewMatrixScale()
                        * mImgView.getMImgHeight();

                // 图片未超出屏幕时
                if ((int) width <= mScreenWidth && (int) height <= mScreenHeight) {
                    // 缩放回到默认值
                    mImgView.doBigOrSmall(mImgView.getmDefaultScale(),
                            mScreenWidth / 2, mScreenHeight / 2, 200f);

                } else {
                    float[] v = new float[9];
                    // The translation entries give the image's left and top edges in view
                    // coordinates, and the sizes give the right and bottom edges.
                    Matrix matrix = mImgView.getImgMatrix();
                    matrix.getValues(v);

                    float pic_top_position = v[Matrix.MTRANS_Y];
                    // 高度处的图片底部
                    float pic_base_position = pic_top_position + height;

                    float pic_left_position = v[Matrix.MTRANS_X];
                    float pic_right_position = pic_left_position + width;

                    // 横向判断出界
                    if ((mImgView.getOrientation() == 0)
                            &&
                            (((width <= mScreenWidth && height >= mScreenHeight) || (width >= mScreenWidth && height <= mScreenHeight))))
                    {

                        // 既不是第一张也不是最后一张
                        if (!mIsFirst && !mIsFinal) {
                            // Middle pages, orientation 0, image overflowing one way only.
                            // Example: on a 1080 screen, left < 0 with right < 1080 scrolls the
                            // gallery by 550 toward the next page. The break skips the vertical
                            // correction below, while super.onTouchEvent still runs.
                            if ((pic_left_position < 0)
                                    && (pic_right_position < mScreenWidth)) {
                                System.out.println("//到了左边界");
                                super.onScroll(event, event,
                                        mScreenWidth / 2 + 10, 0);
                                break;
                            }

                            else if ((pic_right_position > mScreenWidth)
                                    && (pic_left_position > 0)) {
                                System.out.println("//到了右边界");
                                super.onScroll(event, event,
                                        -(mScreenWidth / 2 + 10), 0);
                                break;
                            }
                        }
                        // 专门为第一张写
                        else if (mIsFirst) {
                            // First page: when the left edge is at or right of 0, the right edge
                            // is pulled back to the screen edge over 250 ms.
                            if ((pic_left_position >= 0)
                                    && (pic_right_position > mScreenWidth)) {

                                System.out.println("啊啊啊啊" + "pic_left");
                                // 将右边界拉回到屏幕右侧
                                mImgView.postTranslateAverageX(-(pic_right_position - mScreenWidth), 250f);

                            }

                            // 手动反回 之前的翻过去的那个
                            if ((pic_left_position <= 0)
                                    && (pic_right_position <= mScreenWidth * 7 / 8f)) {

                                // If the right edge sits at or inside 7/8 of the width (945 of
                                // 1080), the gallery scrolls forward by 550.
                                super.onScroll(event, event,
                                        mScreenWidth / 2 + 10, 0);

                            }

                            if (pic_top_position > 0) {
                                mImgView.postTranslateAverage(-pic_top_position,
                                        250f);
                            }

                            if (pic_base_position < mScreenHeight) {
                                mImgView.postTranslateAverage(mScreenHeight
                                        - pic_base_position, 250f);
                            }
                            // The first and final branches always break, so they do their own
                            // vertical correction above.
                            break;
                        }
                        // 专门为最后一张写
                        else if (mIsFinal) {

                            if ((pic_left_position < 0)
                                    && (pic_right_position < mScreenWidth - 10)) {
                                // Final page: when the right edge is more than 10 px inside the
                                // screen, the left edge is moved back to 0.
                                mImgView.postTranslateAverageX(-pic_left_position, 250f);

                            }

                            // 手动反回 之前的翻过去的那个
                            if (pic_left_position >= mScreenWidth / 8f) {

                                // A left edge at or beyond 1/8 of the width (135 of 1080) scrolls
                                // the gallery back by 550.
                                super.onScroll(event, event,
                                        -(mScreenWidth / 2 + 10), 0);

                            }

                            if (pic_top_position > 0) {
                                mImgView.postTranslateAverage(-pic_top_position,
                                        250f);
                            }

                            if (pic_base_position < mScreenHeight) {
                                mImgView.postTranslateAverage(mScreenHeight
                                        - pic_base_position, 250f);
                            }
                            break;
                        }
                    }

                    // 竖向时判断上下出界
                    if (height > mScreenHeight) {
                        // An image taller than the screen gets any gap at the top or bottom closed
                        // over 250 ms.
                        if (pic_top_position > 0) {
                            mImgView.postTranslateAverage(-pic_top_position,
                                    250f);
                        }

                        if (pic_base_position < mScreenHeight) {
                            mImgView.postTranslateAverage(mScreenHeight
                                    - pic_base_position, 250f);
                        }

                    }

                    // 图片未超出屏幕高度时，拉回上下边界
                    else if (pic_top_position < 0) {
                        // An image no taller than the screen is pushed back inside when it sticks
                        // out at the top or the bottom.
                        mImgView.postTranslateAverage(-pic_top_position, 250f);

                    } else if (pic_base_position > mScreenHeight) {
                        mImgView.postTranslateAverage(mScreenHeight
                                - pic_base_position, 250f);
                    }

                }
            }
            break;
        }
        }

        // Runs for every action, including release, so the Gallery completes its own handling.
        return super.onTouchEvent(event);
    }

    // 滑动函数 motionEvent为touch事件，距离
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        // The cast expects the selected item to be XLCustomPdfImageView. onTouchEvent checks this
        // with instanceof, but here there is no check.
        mImgView = (XLCustomPdfImageView) getSelectedView();
        Matrix matrix = mImgView.getImgMatrix();
        float[] valuearray = new float[9];
        matrix.getValues(valuearray);
        // 宽度和高度
        float width = mImgView.getNewMatrixScale() * mImgView.getMImgWidth();
        float height = mImgView.getNewMatrixScale() * mImgView.getMImgHeight();

        // 短的没有放大，或者是图片翻过去
        if ((int) width <= mScreenWidth && (int) height <= mScreenHeight) {
            super.onScroll(e1, e2, distanceX, distanceY);
        } else {
            float left = valuearray[Matrix.MTRANS_X];
            float right = left + width;

            Rect r = new Rect();
            // 在屏幕中的位置
            mImgView.getGlobalVisibleRect(r);
            // 手指向左边滑动 正数
            if (distanceX > 0) {
                // While the page's visible area starts right of the screen edge, the drag keeps
                // scrolling the gallery. The exception is orientation 0 with an image overflowing
                // only one way: there the image is panned instead.
                if (r.left > 0) {
                    if (mImgView.getOrientation() != 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (mImgView.getOrientation() == 0) {
                        if (width > mScreenWidth && height > mScreenHeight) {
                            super.onScroll(e1, e2, distanceX, distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    }
                }

                else if (right < mScreenWidth) {
                    // The image's right edge is already inside the screen, so a further left drag
                    // goes to the gallery under the same orientation rule.
                    if (mImgView.getOrientation() != 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (mImgView.getOrientation() == 0) {
                        if (width > mScreenWidth && height > mScreenHeight) {
                            super.onScroll(e1, e2, distanceX, distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    }

                }

                // IsTallAndNotScale长图
                else {
                    // The image overflows both edges, so it pans. For tall-and-not-scaled images
                    // the horizontal part is dropped when it is below a threshold. Example for
                    // 1080 wide: 180 when orientation is not 0, otherwise 135.
                    if (mImgView.getIsTallAndNotScale()
                            || mImgView.getOrientation() == 0) {
                        float dis;
                        if (mImgView.getIsTallAndNotScale()
                                && mImgView.getOrientation() != 0)
                            dis = mScreenWidth / 6f;
                        else
                            dis = mScreenWidth / 8f;
                        if (Math.abs(distanceX) < dis
                                && mImgView.getIsTallAndNotScale()) {
                            mImgView.postTran(0, -distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    } else {
                        mImgView.postTran(-distanceX, -distanceY);
                    }
                }
            }

            // 从右到左
            else if (distanceX < 0) {
                // Mirror of the branch above for a finger moving right: the right visible edge and
                // the image's left edge decide when the gallery takes over.
                if (r.right < mScreenWidth) {
                    if (mImgView.getOrientation() != 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (mImgView.getOrientation() == 0) {
                        if (width > mScreenWidth && height > mScreenHeight) {
                            super.onScroll(e1, e2, distanceX, distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    }
                }

                else if (left > 0) {

                    if (mImgView.getOrientation() != 0) {
                        super.onScroll(e1, e2, distanceX, distanceY);
                    } else if (mImgView.getOrientation() == 0) {
                        if (width > mScreenWidth && height > mScreenHeight) {
                            super.onScroll(e1, e2, distanceX, distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    }
                }

                else {
                    if (mImgView.getIsTallAndNotScale()
                            || mImgView.getOrientation() == 0) {
                        float dis;
                        if (mImgView.getIsTallAndNotScale()
                                && mImgView.getOrientation() != 0)
                            dis = mScreenWidth / 6f;
                        else
                            dis = mScreenWidth / 8f;
                        // In this direction damping also requires orientation 0, so the threshold
                        // in effect is width/8.
                        if (Math.abs(distanceX) < dis
                                && mImgView.getIsTallAndNotScale()
                                && mImgView.getOrientation() == 0) {
                            mImgView.postTran(0, -distanceY);
                        } else {
                            mImgView.postTran(-distanceX, -distanceY);
                        }
                    } else {
                        mImgView.postTran(-distanceX, -distanceY);
                    }
                }

            }

        }

        // Returns false in every case.
        return false;
    }

    // 默认监听事件，向左向右滑动
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // toLeft is true when the finger moved right. That maps to a D-pad left press, which moves
        // the selection to the previous item. Each fling moves one item, whatever its velocity.
        if (toLeft(e1, e2)) {
            int my_key_event = KeyEvent.KEYCODE_DPAD_LEFT;
            onKeyDown(my_key_event, null);
        } else {
            int my_key_event = KeyEvent.KEYCODE_DPAD_RIGHT;
            onKeyDown(my_key_event, null);
        }

        return true;
    }

    /**
     * 自定义画廊构造函数
     * 
     * @param context
     */
    public XLCustomPdfGallery(Context context) {
        super(context);
    }

    // 设置屏幕尺寸
    public void setScreenSize(int width, int height) {
        // Must be called before gestures arrive. While the sizes are still 0, any image counts as
        // overflowing the screen.
        mScreenWidth = width;
        mScreenHeight = height;
    }

    private class XLGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View v = getSelectedView();
            mImgView = (XLCustomPdfImageView) v;
            mImgView.setIsTallAndScale();
            if (mImgView.getNewMatrixScale() > mImgView.getMScale()) {
                mImgView.doBigOrSmall(mImgView.getMScale(), mScreenWidth / 2,
                        mScreenHeight / 2, 200f);
            } else {
                mImgView.doBigOrSmall(1.0f, mScreenWidth / 2,
                        mScreenHeight / 2, 200f);
            }
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Sends what = 3 to the Handler given to setHandler, so setHandler must be called
            // before any single tap.
            mHandler.sendEmptyMessage(3);
            return true;
        }
    }

    private boolean toLeft(MotionEvent e1, MotionEvent e2) {
        // Positive when the second event lies to the right of the first.
        return (e2.getX() - e1.getX() > 0);
    }

    public void setmIsFirst(boolean mIsFirst) {
        this.mIsFirst = mIsFirst;
    }

    public void setmIsFinal(boolean mIsFinal) {
        this.mIsFinal = mIsFinal;
    }

}
