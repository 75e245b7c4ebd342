package br.fgv.fgv.view;

import android.graphics.Point;

/**
 * One coach mark of a TutorialView: an arrow from the tail to the head (the point it shows) and
 * its description, drawn near the tail. Text position 2 puts the text below the tail, 3 to the
 * right of it.
 */
public class Arrow {

    private Point mHead;
    private Point mTail;
    private boolean mCurved;
    private int mTextPosition;
    private String mDescription;

    public Point getHead() {
        return mHead;
    }

    public void setHead(Point head) {
        mHead = head;
    }

    public Point getTail() {
        return mTail;
    }

    public void setTail(Point tail) {
        mTail = tail;
    }

    public boolean isCurved() {
        return mCurved;
    }

    public void setCurved(boolean curved) {
        mCurved = curved;
    }

    public int getTextPosition() {
        return mTextPosition;
    }

    public void setTextPosition(int textPosition) {
        mTextPosition = textPosition;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
