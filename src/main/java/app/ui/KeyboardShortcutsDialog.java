/*
 * Bottom sheet that lists keyboard shortcuts for the module it was opened from and closes when a
 * row or the cancel button is tapped. newInstance puts the module id into the arguments, onCreate
 * copies it to moduleId, bindContentView sets up the list view and button, and onContentReady
 * creates a ShortcutAdapter around shortcutListener. The adapter asks getShortcuts for its rows
 * once, when it is constructed, so the list reflects moduleId at that moment.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import app.ui2.BaseBottomSheetFragment;

import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class KeyboardShortcutsDialog extends BaseBottomSheetFragment {
    public static final String ARG_MODULE_ID = KeyboardShortcutsDialog.class.getSimpleName() + ".module_id";
    public XwRecyclerView recyclerView;
    /**
     * Stays 0 when the argument is missing, which falls into the generic branch of getShortcuts.
     */
    public long moduleId;

    public final ShortcutAdapter.Listener shortcutListener = new ShortcutAdapter.Listener() {
        @Override // app.ui.ShortcutAdapter.Listener
        public void onItemClick(ShortcutItem shortcutItem, int index) {
            // Tapping any row only closes the sheet.
            KeyboardShortcutsDialog.this.dismiss();
        }

        // the shortcut list depends on the module the dialog was opened from
        @Override // app.ui.ShortcutAdapter.Listener
        public List<ShortcutItem> getShortcuts() {
            Resources res = KeyboardShortcutsDialog.this.context.getResources();
            List<ShortcutItem> result = new ArrayList<>();
            // Module 1 gets ten extra entries; ids 2, 3, 4, 6 and 15 get none; any other id,
            // including the default 0, gets n and F5. With the nine navigation entries below,
            // module 1 shows 19 rows, module 3 shows 9 and module 0 shows 11.
            if (KeyboardShortcutsDialog.this.moduleId == 1) {
                result.add(new ShortcutItem("STRG + p", res.getString(R.string.actionMailboxPrint)));
                result.add(new ShortcutItem("STRG + r", res.getString(R.string.actionMailboxReply)));
                result.add(new ShortcutItem("STRG + SHIFT + r", res.getString(R.string.actionMailboxReplyAll)));
                result.add(new ShortcutItem("STRG + SHIFT + f", res.getString(R.string.actionMailboxForward)));
                result.add(new ShortcutItem("STRG + u", res.getString(R.string.actionMailboxMarkRead)));
                result.add(new ShortcutItem("STRG + q", res.getString(R.string.actionMailboxMarkUnread)));
                result.add(new ShortcutItem("STRG + f", res.getString(R.string.actionMailboxSearch)));
                result.add(new ShortcutItem("STRG + a", res.getString(R.string.actionSelectAll)));
                result.add(new ShortcutItem("n", res.getString(R.string.lblModuleMailboxWrite)));
                result.add(new ShortcutItem("DEL", res.getString(R.string.actionDeleteMessage)));
            } else if (KeyboardShortcutsDialog.this.moduleId != 6 && KeyboardShortcutsDialog.this.moduleId != 2 && KeyboardShortcutsDialog.this.moduleId != 3 && KeyboardShortcutsDialog.this.moduleId != 4 && KeyboardShortcutsDialog.this.moduleId != 15) {
                result.add(new ShortcutItem("n", res.getString(R.string.lblModuleMailboxWrite)));
                result.add(new ShortcutItem("F5", res.getString(R.string.actionRefresh)));
            }
            // Appended for every module after any module-specific entries, so they always end the
            // list.
            result.add(new ShortcutItem("STRG + 0", res.getString(R.string.STR_HomescreenName)));
            result.add(new ShortcutItem("STRG + 1", res.getString(R.string.lblDashboardMailbox)));
            result.add(new ShortcutItem("STRG + 2", res.getString(R.string.lblDashboardCloud)));
            result.add(new ShortcutItem("STRG + 3", res.getString(R.string.lblContacts)));
            result.add(new ShortcutItem("STRG + 4", res.getString(R.string.lblCalendar)));
            result.add(new ShortcutItem("STRG + 5", res.getString(R.string.lblTasks)));
            result.add(new ShortcutItem("STRG + 6", res.getString(R.string.STR_Notes)));
            result.add(new ShortcutItem("STRG + 7", res.getString(R.string.lblSettings)));
            result.add(new ShortcutItem("STRG + [LINKS]", res.getString(R.string.STR_Browser_Back)));
            return result;
        }
    };

    public static KeyboardShortcutsDialog newInstance(long moduleId) {
        KeyboardShortcutsDialog dialog = new KeyboardShortcutsDialog();
        Bundle args = new Bundle();
        // Keeping the id in the arguments lets onCreate read it back when the fragment is
        // recreated from saved state.
        args.putLong(ARG_MODULE_ID, moduleId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.moduleId = arguments.getLong(ARG_MODULE_ID, 0L);
        }
    }

    @Override // app.ui2.BaseBottomSheetFragment
    public View bindContentView(LayoutInflater inflater, FrameLayout parentView) {
        // With a non-null parent, inflate attaches the layout to parentView and returns parentView
        // itself, so the lookups below search the whole parent.
        View view = inflater.inflate(R.layout.fragment_bottom_sheet_list, parentView);
        this.recyclerView = (XwRecyclerView) view.findViewById(R.id.recycler_view);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setLayoutManager(createLayoutManager());
        removeDescriptionFromParent();
        Button btn = (Button) view.findViewById(R.id.btn_dismiss);
        btn.setOnClickListener(view2 -> handleCancelClick(view2));
        btn.setText(R.string.actionCancel);
        return view;
    }

    public final void handleCancelClick(View view) {
        dismiss();
    }

    @Override // app.ui2.BaseBottomSheetFragment
    public void onContentReady(View view) {
        this.toolbar.setTitle(R.string.lblKeyboardShortcuts);
        // The adapter copies the list from shortcutListener immediately, so moduleId must already
        // be set here.
        ShortcutAdapter listAdapter = new ShortcutAdapter(this.context, this.shortcutListener);
        this.recyclerView.setAdapter(listAdapter);
    }

    public final LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(this.context);
    }

    public static class ShortcutItem {
        public final String key;
        public final String label;

        public ShortcutItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * The stable id is the key text's hash widened to long, so two rows with the same key
         * would share an id; the keys in each list built by getShortcuts are distinct.
         */
        public long getId() {
            return this.key.hashCode();
        }
    }
}
