package com.valrera.cameratookit.scrawl;

import java.util.List;

/**
 * The type White board points.
 */
public class WhiteBoardPoints {
    private String mId;
    /**
     * The setter stores the caller's list itself, so later changes to it show here; null until
     * set.
     */
    private List<WhiteBoardPoint> mWhiteBoardPoints;

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Gets white board points.
     *
     * @return the white board points
     */
    public List<WhiteBoardPoint> getWhiteBoardPoints() {
        return mWhiteBoardPoints;
    }

    /**
     * Sets white board points.
     *
     * @param whiteBoardPoints the white board points
     */
    public void setWhiteBoardPoints(List<WhiteBoardPoint> whiteBoardPoints) {
        mWhiteBoardPoints = whiteBoardPoints;
    }
}
