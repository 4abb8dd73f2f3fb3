/*
 * Builds a masked copy of a Fresco image: a new bitmap of the source's size gets the mask drawable
 * stretched over it, then the source is drawn on top with the paint inherited from
 * MaskPostprocessor, so the result depends on how that paint combines the two layers.
 */
package eu.pelnemex.conversations.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import jp.wasabeef.fresco.processors.MaskPostprocessor;
import jp.wasabeef.fresco.processors.internal.Utils;

public class ConversationMaskProcessor extends MaskPostprocessor {

    public ConversationMaskProcessor(Context context, int maskId) {
        super(context, maskId);
    }

    public int viewWidth;
    public int viewHeight;

    @Override public Bitmap processMask(Bitmap destBitmap, Bitmap sourceBitmap) {
        // ARGB_8888 keeps an alpha channel for the mask's transparent areas.
        Bitmap maskedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Drawable maskDrawable = Utils.getMaskDrawable(context, maskId);

        Canvas canvas = new Canvas(maskedBitmap);
        maskDrawable.setBounds(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        maskDrawable.draw(canvas);

        canvas.drawBitmap(sourceBitmap, 0, 0, paint);

        return maskedBitmap;
    }
}
