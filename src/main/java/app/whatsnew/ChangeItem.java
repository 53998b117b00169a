/*
 * Holds one immutable entry of the change list: a title, an optional subtitle (null when built
 * with the two-argument constructor) and an icon resource id.
 */
package app.whatsnew;

public class ChangeItem {

    public final String title;
    public final String subtitle;
    public final int iconRes;

    public ChangeItem (String title, int iconRes) {
        this (title, null, iconRes);
    }

    public ChangeItem (String title, String subtitle, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
    }

    public String getTitle () {
        return title;
    }

    public String getSubtitle () {
        return subtitle;
    }

    public int getIconRes () {
        return iconRes;
    }

}
