/*
 * Stand-in for the Google VR SDK panorama widget (com.google.vr:sdk-panowidget, not served by any
 * registry). A plain view that holds the loaded image and shows it flat, scaled to the view's
 * width; of a stereo over-under image it shows the top (left-eye) half. No VR rendering.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VrPanoramaView extends View
{
    public static class Options
    {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType = TYPE_MONO;
    }

    private final Paint fPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap fBitmap;
    private int fInputType = Options.TYPE_MONO;
    private boolean fRendering = true;

    public VrPanoramaView(Context context)
    {
        super(context);
    }

    public VrPanoramaView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** This view draws no info button, so there is nothing to enable. */
    public void setInfoButtonEnabled(boolean enabled)
    {
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options)
    {
        synchronized (this)
        {
            fBitmap = bitmap;
            fInputType = options != null ? options.inputType : Options.TYPE_MONO;
        }
        postInvalidate();
    }

    /** The image last loaded (null after shutdown). */
    public synchronized Bitmap getBitmap()
    {
        return fBitmap;
    }

    public void pauseRendering()
    {
        fRendering = false;
    }

    public void resumeRendering()
    {
        fRendering = true;
        postInvalidate();
    }

    public void shutdown()
    {
        synchronized (this)
        {
            fBitmap = null;
        }
        fRendering = false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Bitmap bitmap;
        int inputType;
        synchronized (this)
        {
            bitmap = fBitmap;
            inputType = fInputType;
        }
        if (!fRendering || bitmap == null || getWidth() == 0)
            return;

        int srcHeight = inputType == Options.TYPE_STEREO_OVER_UNDER ? bitmap.getHeight() / 2 : bitmap.getHeight();
        Rect src = new Rect(0, 0, bitmap.getWidth(), srcHeight);
        float height = getWidth() * (float) srcHeight / bitmap.getWidth();
        float top = (getHeight() - height) / 2f;
        canvas.drawBitmap(bitmap, src, new RectF(0, top, getWidth(), top + height), fPaint);
    }
}
