/*
 * Plain holder that pairs an int type with a DrawPenPoint and a DrawPenStr. Nothing here links the
 * type value to which of the two objects is set.
 */
package com.valrera.cameratookit.scrawl;

public class DrawPoint {

    private int mType;
    private DrawPenPoint mDrawPen;
    private DrawPenStr mDrawPenStr;

    public DrawPenStr getDrawPenStr() {
        return mDrawPenStr;
    }

    public void setDrawPenStr(DrawPenStr drawPenStr) {
        mDrawPenStr = drawPenStr;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public DrawPenPoint getDrawPen() {
        return mDrawPen;
    }

    public void setDrawPen(DrawPenPoint drawPen) {
        mDrawPen = drawPen;
    }
}
