/*
 * Lets a component be told to reload what it shows, through one no-argument call.
 */
package app.adapter;

public interface Refreshable {
    void refresh();
}
