/*
 * Computes the old and new list sizes for a row diff, leaving out the child rows of an expanded
 * header. In selection mode, both sizes are the full list sizes. Otherwise, the new size uses the
 * adapter's current expand position and the old size uses the position captured at construction,
 * so each list is counted as it was laid out. A null list counts as zero.
 */
package app.tasks.list;

import app.recycler.ItemDiffCallback;
import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.List;

public class TaskDiffCallback extends ItemDiffCallback {

  public final TaskListAdapter adapter;
  /**
   * A negative value means no row was expanded when the old list was shown.
   */
  public final int oldExpandPosition;

  public TaskDiffCallback(List oldItems, List newItems, TaskListAdapter adapter, int oldExpandPosition) {
    super(oldItems, newItems);
    this.adapter = adapter;
    this.oldExpandPosition = oldExpandPosition;
  }

  @Override
  public int getNewListSize() {
    if (adapter.isSelectionMode()) {
      return newItems != null ? newItems.size() : 0;
    } else {
      int expandHeader = adapter.getExpandPosition();
      if (expandHeader >= 0) {
        // An expand position past the end of the list gives a null header, so the full size is
        // used. For example, 10 items with a type-2 header at position 3 that has 4 children give
        // 10 − 4 = 6.
        XwTask headerTask = newItems != null && newItems.size() > expandHeader ? (XwTask) newItems.get(expandHeader) : null;
        // a header item hides its children from the count
        return headerTask != null && headerTask.getType() == 2 ? newItems.size() - headerTask.getChildCount() : newItems != null ? newItems.size() : 0;
      } else
        return newItems != null ? newItems.size() : 0;
    }
  }

  @Override
  public int getOldListSize() {
    if (adapter.isSelectionMode()) {
      return oldItems != null ? oldItems.size() : 0;
    } else {
      // The old list is counted with the expander position it was shown with.
      int expandHeader = oldExpandPosition;
      if (expandHeader >= 0) {
        XwTask headerTask = oldItems != null && oldItems.size() > expandHeader ? (XwTask) oldItems.get(expandHeader) : null;
        // a header item hides its children from the count
        return headerTask != null && headerTask.getType() == 2 ? oldItems.size() - headerTask.getChildCount() : oldItems != null ? oldItems.size() : 0;
      } else
        return oldItems != null ? oldItems.size() : 0;
    }
  }

}
