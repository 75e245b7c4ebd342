package br.fgv.fgv.activity.event;

/**
 * Asks the main screen for the coach marks. Origin 1 builds the overlay, origin 2 means the list
 * has loaded.
 */
public class OnShowcaseMenuEvent {

    private int mOrigin;

    public OnShowcaseMenuEvent(int origin) {
        mOrigin = origin;
    }

    public int getOrigin() {
        return mOrigin;
    }
}
