/*
 * Lets a component be told to show or hide its loading state.
 */
package br.fgv.fgv.activity.listener;

public interface Loadable {
    public void setLoading(boolean isLoading);
}
