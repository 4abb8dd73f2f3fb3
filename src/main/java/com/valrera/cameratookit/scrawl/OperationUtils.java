package com.valrera.cameratookit.scrawl;

import java.util.ArrayList;
import java.util.List;

/**
 * Pen state shared by the scrawl views: the current colour and the strokes drawn so far.
 */
public class OperationUtils {
    private static final OperationUtils INSTANCE = new OperationUtils();

    public int mCurrentColor = WhiteBoardVariable.Color.SCRAWLCOLOR1;
    private final List<DrawPoint> mSavePoints = new ArrayList<>();

    public static OperationUtils getInstance() {
        return INSTANCE;
    }

    public List<DrawPoint> getSavePoints() {
        return mSavePoints;
    }
}
