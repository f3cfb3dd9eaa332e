/*
 * Fixed-size view that draws the app logo, scaled to 80%, from its top-left corner with a partly
 * transparent paint. FloatBallManager reads its public width and height to size the overlay window
 * and to place the right-edge snap.
 */
package com.quavinia.touchlock.lite.floatball;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.quavinia.touchlock.lite.R;

public class FloatBallView extends View {
    private Rect srcRect, dstRect;
    private int bitmapWidth, bitmapHeight;
    /**
     * onMeasure ignores the parent's specs and uses these two values.
     */
    public int width = 150;
    public int height = 150;
    private Paint paint = new Paint();

    public FloatBallView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        // Alpha 200 of 255 draws the logo at about 78% opacity.
        paint.setAlpha(200);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The logo is decoded and scaled again on every draw; the cast needs ic_logo to resolve to
        // a bitmap drawable.
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_logo);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        matrix.postScale(0.8f, 0.8f);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // Both rects use the unscaled bitmap size, not the size of the scaled copy.
        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        dstRect = new Rect(0, 0, bitmapWidth, bitmapHeight);

        canvas.drawBitmap(newBitmap, srcRect, dstRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
