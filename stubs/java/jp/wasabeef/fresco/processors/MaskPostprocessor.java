// Stand-in for fresco-processors' jp.wasabeef.fresco.processors.MaskPostprocessor (not served by
// any registry here, and the published one keeps these fields private): a Fresco postprocessor that
// keeps the image only where the mask drawable is opaque. Subclasses may replace processMask.
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.request.BasePostprocessor;

import jp.wasabeef.fresco.processors.internal.Utils;

public class MaskPostprocessor extends BasePostprocessor {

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
    public Bitmap processMask(Bitmap dest, Bitmap source) {
        Bitmap masked = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable mask = Utils.getMaskDrawable(context, maskId);
        Canvas canvas = new Canvas(masked);
        mask.setBounds(0, 0, source.getWidth(), source.getHeight());
        mask.draw(canvas);
        canvas.drawBitmap(source, 0, 0, paint);
        return masked;
    }
}
