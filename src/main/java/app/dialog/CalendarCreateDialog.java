/*
 * Dialog with one name field that either renames a calendar or task list, or passes the typed text
 * to a search on the owning fragment. The caller constructs it, may call setEditing, and then
 * calls attachTo. attachTo reads the current name from CalendarTable, binds the buttons, and
 * enables the positive button only while the field holds non-blank text. onSubmit then sends the
 * trimmed name to the fragment according to its concrete type and dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;

import app.calendar.data.CalendarTable;

import app.folders2.FolderListFragment;

import app.ui2.BaseDialogFragment;

import app.list.CalendarFragment;
import app.list.TaskListFragment;

import app.auth2.SessionManager;

import app.util2.ImageUtils;

public class CalendarCreateDialog extends BaseDialog {
    public final long calendarId;
    public final long parentId;

    /**
     * When true, attachTo skips the name lookup and starts with the positive button disabled, and
     * onSubmit searches instead of renaming. Must be set before attachTo.
     */
    public boolean editing;
    public String title;

    public CalendarCreateDialog(Context context, String title, long calendarId, long parentId) {
        super(context);
        setContentView(R.layout.dialog_calendar_create);

        this.calendarId = calendarId;
        this.parentId = parentId;
        this.title = title;
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        super.attachTo(dialog, fragment);
        setTitle(title);

        long loggedInXworksId = SessionManager.getCurrentUser().getId();

        String originalName = "";
        // Only the non-editing path prefills the field: parentId is looked up for the signed-in
        // user, and a missing row leaves the field empty.
        if(!editing) {
            XwCalendar calendar = new CalendarTable().findById(
                    context,
                    SessionManager.getWritableDatabase(),
                    parentId,
                    loggedInXworksId
            );
            if(calendar != null) {
                originalName = calendar.getName();
            }
        }

        TextInputLayout tfg = dialog.findViewById(R.id.tfd_1);
        tfg.getEditText().setMinLines(0);
        tfg.getEditText().setMaxLines(3);
        tfg.getEditText().setText(originalName);
        // Captured after setText, so onSubmit compares against exactly what the field showed when
        // it opened, and an unchanged name skips the rename.
        String finalOriginalName = tfg.getEditText().getText().toString();

        Button btnPos = dialog.findViewById(R.id.btn_positive);
        if(editing) {
            btnPos.setEnabled(false);
        }
        if (btnPos != null) {
            btnPos.setOnClickListener(view -> onSubmit(tfg, fragment, finalOriginalName, view));
        }

        /* Fetch and bind negative button, initialize click handler */
        Button btnNeg = dialog.findViewById(R.id.btn_negative);
        if (btnNeg != null) {
            btnNeg.setOnClickListener(this::onCancelClick);
        }

        // Whitespace-only text counts as empty: "  " trims to "" and disables the button, while "
        // a " enables it.
        tfg.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(btnPos == null) {
                    return;
                }

                if(editable == null || editable.toString().equals("") || editable.toString().trim().equalsIgnoreCase("")) {
                    btnPos.setEnabled(false);
                } else {
                    btnPos.setEnabled(true);
                }
            }
        });


    }

    public final void onSubmit(TextInputLayout tfg,
                          BaseDialogFragment fragment,
                          String finalOriginalName,
                          View view) {

        // The name is trimmed before use, so surrounding spaces never reach search or rename. The
        // call returns without dismissing when the name is empty or the fragment is not a
        // FolderListFragment. When offline it shows a toast and stays open.
        String name = tfg.getEditText().getText().toString().trim();
        if(name.length() <= 0 || !(fragment instanceof FolderListFragment)) {
            return;
        }
        if (!ImageUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.lblFunctionOfflineUnavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        if(editing) {
            if (fragment instanceof CalendarFragment) {
                ((CalendarFragment) fragment).searchCalendars(name);

            } else if (fragment instanceof TaskListFragment) {
                ((TaskListFragment) fragment).searchItems(name);
            }

        } else {
            // The rename is sent only if the trimmed text differs from the prefilled name; the
            // dialog is dismissed either way.
            if (!name.equals(finalOriginalName)) {
                if (fragment instanceof CalendarFragment) {
                    ((CalendarFragment) fragment).updateCalendar(name, parentId);

                } else if (fragment instanceof TaskListFragment) {
                    ((TaskListFragment) fragment).renameItem(name, parentId);
                }
            }
        }

        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
