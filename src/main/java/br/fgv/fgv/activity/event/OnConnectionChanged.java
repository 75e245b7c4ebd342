package br.fgv.fgv.activity.event;

/**
 * Posted when the device's connection state changes.
 */
public class OnConnectionChanged {

    private boolean mConnected;

    public OnConnectionChanged(boolean connected) {
        mConnected = connected;
    }

    public boolean getConnected() {
        return mConnected;
    }
}
