package com.valrera.cameratookit.scrawl;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One pen stroke: its path and the paint it was drawn with.
 */
public class DrawPenPoint {
    private final Path mPath;
    private final Paint mPaint;

    public DrawPenPoint(Path path, Paint paint) {
        mPath = path;
        mPaint = paint;
    }

    public Path getPath() {
        return mPath;
    }

    public Paint getPaint() {
        return mPaint;
    }
}
