package app.auth2;

import com.melrolix.directbox.R;

import java.util.ArrayList;
import java.util.List;

import app.whatsnew.ChangeItem;

/**
 * The change log the what's-new pages show: the entries of the current release (6.2.2.9, the
 * version the pages name in their header). They are listed only for a user who last ran an older
 * version of the app.
 */
public class ChangeLog {

    public final int recentVersion;
    public final int appVersion;

    /**
     * @param recentVersion the version code the user ran before, -1 on the first start
     * @param appVersion    the version code of the installed app
     */
    public ChangeLog(int recentVersion, int appVersion) {
        this.recentVersion = recentVersion;
        this.appVersion = appVersion;
    }

    /**
     * A new list on every call, so the caller may add to it, e.g. a header.
     */
    public List<ChangeItem> getChanges() {
        List<ChangeItem> changes = new ArrayList<>();
        // Nothing is listed when the user already ran this version or a newer one. A recentVersion
        // of -1 fills the list for any appVersion of 0 or more.
        if (recentVersion >= appVersion) {
            return changes;
        }

        // The entries are literal English text, not string resources, so they are not translated.
        changes.add(new ChangeItem("Scan to the cloud", "Scan a document and keep it as a PDF in a folder of your cloud.", R.drawable.ic_module_scan));
        changes.add(new ChangeItem("Shortcuts on the app icon", "Touch and hold the app icon to write a mail or to scan a document.", R.drawable.ic_module_new));
        changes.add(new ChangeItem("Mailbox widget", "See your unread mail on the home screen.", R.drawable.ic_module_mailbox));
        return changes;
    }
}
