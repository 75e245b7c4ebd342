/*
 * Receives a message describing a load that failed.
 */
package br.fgv.fgv.activity.listener;

public interface OnLoadErrorListener {
    public void onError(String msg);
}
