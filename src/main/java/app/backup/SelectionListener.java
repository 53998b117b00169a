/*
 * Callback for a selection change, receiving an action id and a selected flag.
 */
package app.backup;

public interface SelectionListener {

    public void onSelectionChanged(int actionId, boolean selected);
}
