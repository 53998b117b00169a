package app.actions;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

/**
 * One entry of an action list (file actions sheet, sort order sheet): the action id the host
 * switches on, the file it applies to (null for actions that concern no single file, such as the
 * sort orders), and the label and icon the list row shows.
 */
public class FileAction {

    /**
     * The action id never changes after construction. The item is null for entries that concern no
     * single file.
     */
    private final int actionId;
    private final XwCloudFile item;
    private String label;
    /**
     * Label and icon are filled in after construction. Until then the label is null and the icon
     * id is 0.
     */
    private int imageId;

    public FileAction(int actionId) {
        this(actionId, null);
    }

    public FileAction(int actionId, XwCloudFile item) {
        this.actionId = actionId;
        this.item = item;
    }

    public int getActionId() {
        return actionId;
    }

    public XwCloudFile getItem() {
        return item;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
