package app.receivers;

/**
 * Listener for item changes. Every callback except onCancel carries the id of the event that
 * caused it.
 */
public interface ActivityCallback {

    public void onItemCreated(
            String parentId, String eventId, String itemId, boolean isFolder);

    public void onItemAdded(
            String eventId, int count, boolean isEmpty);

    public void onItemRemoved(
            String eventId, int count, boolean isEmpty);

    public void onItemMoved(
            String parentId, String eventId, boolean isEmpty);

    public void onCancel();

}
