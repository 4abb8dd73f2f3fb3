// Stand-in for fresco-processors' jp.wasabeef.fresco.processors.MaskPostprocessor (not served by
// any registry here, and the published one keeps these fields private): a Fresco postprocessor that
// keeps the image only where the mask drawable is opaque; subclasses draw it in processMask.
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.facebook.imagepipeline.request.BasePostprocessor;

public abstract class MaskPostprocessor extends BasePostprocessor {

    protected Context context;
    protected int maskId;
    /** Draws the source only over the mask's opaque pixels (SRC_IN). */
    protected Paint paint = new Paint();

    public MaskPostprocessor(Context context, int maskId) {
        this.context = context.getApplicationContext();
        this.maskId = maskId;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void process(Bitmap dest, Bitmap source) {
        Bitmap masked = processMask(dest, source);
        dest.eraseColor(Color.TRANSPARENT);
        new Canvas(dest).drawBitmap(masked, 0, 0, null);
        if (masked != dest && masked != source) masked.recycle();
    }

    /** Returns the source drawn through the mask, at the source's size. */
    public abstract Bitmap processMask(Bitmap dest, Bitmap source);
}
