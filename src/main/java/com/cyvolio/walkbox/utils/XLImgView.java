/*
 * Static bitmap helpers that each build and return a new bitmap. They cover a mirrored reflection
 * with a fading gradient below an image, conversion of a Drawable to a Bitmap, a circular crop
 * scaled into a target size, and an avatar drawn over an album image.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class XLImgView {

    /**
     * 增强型的倒影图片, 使用倒置+矩阵+渐变，创建图片的倒影特效
     */
    public static Bitmap createReflectedImage(Bitmap originalImage) {

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        Matrix myMatrix = new Matrix();
        // 执行图片的被移,行号还是行号，列就变成负的了
        myMatrix.preScale(1, -1);
        // 只要下半部分。--反射图片的高，原始图片宽度
        Bitmap bitmapWithReflection = null;
        // Returns null when either dimension is not positive.
        if (height > 0 && width > 0) {
            // Copies the lower half, rows height/2 to height, flipped. For an image 100 wide and
            // 200 tall this is a 100 by 100 bitmap whose first row is the original's last.
            Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
                    height / 2, width, height / 2, myMatrix, false);

            // 创建一个宽度和原始图片一样，高度是原图的1.25倍的图片
            bitmapWithReflection = Bitmap.createBitmap(width, (height / 4)
                    + height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapWithReflection);
            // 图片的左上角与画笔的左上角重合,画出原始图片！
            canvas.drawBitmap(originalImage, 0, 0, null);

            // 画一块空白的地方给反射的图片.
            Paint defaultPaint = new Paint();
            canvas.drawRect(0, height, width, height + 0, defaultPaint);

            // 这句代号是重点中的重点，卧槽。留点地方来写倒影
            canvas.drawBitmap(reflectionImage, 0, height, null);

            // 已经可以把图片扒拉上去了,现在要做的就是增加他的阴影.
            Paint paint = new Paint();
            // The gradient runs from alpha 0x70 at the original's bottom edge to alpha 0 at the
            // result's bottom; its white color is ignored by the blend below.
            LinearGradient shader = new LinearGradient(0,
                    originalImage.getHeight(), 0,
                    bitmapWithReflection.getHeight() + 0x00000000, 0x70FFFFFF,
                    0x00FFFFFF, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, height, width,
                    bitmapWithReflection.getHeight() + 0x00000000, paint);
        }

        return bitmapWithReflection;
    }

    /**
     * Drawable To Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size, so the drawable needs a positive intrinsic width and
        // height. Opaque drawables get RGB_565, which has no alpha and uses half the memory; all
        // others get ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds to its intrinsic size so it fills the new bitmap exactly;
        // this changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * bitmap2RounderBitmap 使Bitmap修剪成圆形的
     */
    public static Bitmap bitmap2RounderBitmap(int tWidth, int tHeight,
            Bitmap originalBitmap) {
        Bitmap resultBitmap = Bitmap.createBitmap(tWidth, tHeight,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                Paint.FILTER_BITMAP_FLAG);
        Path p = new Path();
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.setDrawFilter(pfd);
        // The circle is centered in the target with a radius of half the shorter side. A 100 by 80
        // target gives center (49.5, 39.5) and radius 40, so the strips along the wider dimension
        // stay transparent.
        p.addCircle((tWidth - 1f) / 2f, (tHeight - 1f) / 2f, Math.min(tWidth,
                tHeight) / 2f, Path.Direction.CCW);
        resultCanvas.clipPath(p);
        // The whole source is scaled to the target rect, so a source whose shape differs from the
        // target is stretched before the clip.
        resultCanvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap
                .getWidth(), originalBitmap.getHeight()), new Rect(0, 0,
                tWidth, tHeight), paint);
        return resultBitmap;
    }
    
    /**
     * 合成图片
     */
    public static Bitmap createAlbumPic(Bitmap album ,Bitmap avatar)
    {
        Bitmap newb = null;
        if(album == null) {
            return newb;
        }
        int w = album.getWidth();
        int h = album.getHeight();
        
        // The avatar must be non-null; only the album is checked.
        int ww = avatar.getWidth();
        int wh = avatar.getHeight();
        
        // Scales the avatar to 10 pixels narrower and shorter than the album. With a 110 by 110
        // album and a 50 by 50 avatar both factors are 2.0, giving a 100 by 100 avatar.
        float width_scale = ((float)(w-10))/ww;
        float height_scale = ((float)(h-10))/wh;
        
        Matrix matrix = new Matrix();        
        matrix.postScale(width_scale, height_scale);        
        Bitmap bitmap2 = Bitmap.createBitmap(avatar, 0, 0, ww, wh, matrix, true);  
        // 创建一个和原始图片一样大小位图   
        newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);    
        Canvas cv = new Canvas(newb);          
        cv.drawBitmap(album, 0, 0, null);   
        // The scaled avatar is drawn 20 pixels from the left and 2 from the top, over the album
        // drawn at the origin.
        cv.drawBitmap(bitmap2, 20, 2, null);           
        cv.save(Canvas.ALL_SAVE_FLAG);    
        cv.restore();           
        return newb;
    }
}
