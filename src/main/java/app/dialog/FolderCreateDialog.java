/*
 * Dialog that renames a folder or, in editing mode, picks a target folder, with an extra category
 * choice for cloud folders. accountType selects the data source: 6 uses the cloud folder table, 1
 * the message folder table, and anything else the generic folder table. The caller constructs it,
 * may call setEditing, and then calls attachTo. attachTo prefills the name (non-editing only),
 * fills the category and folder dropdowns and wires the buttons. submit reads the field and the
 * adapters' selected positions, then calls back into the owning FolderListFragment or
 * CloudFragment before dismissing.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;

import java.util.Arrays;
import java.util.List;

import app.mail.types.MessageFolderTable;

import app.folders2.FolderAdapter;
import app.folders2.FolderListFragment;
import app.folders2.FolderSpinnerAdapter;
import app.folders2.StringSpinnerAdapter;

import app.folder.FolderTable;

import app.ui2.BaseDialogFragment;

import app.list.CloudFragment;

import app.auth2.SessionManager;

import app.util2.ImageUtils;

public class FolderCreateDialog extends BaseDialog {
    /**
     * Passed as the restriction list to each folder listing query in editing mode.
     */
    public final String[] folderIds;

    public final String itemId;
    public final long accountType;
    public final String selectedFolderId;

    public boolean editing;
    /**
     * Removes every "/" from typed or pasted text; it is the only filter set on the name field.
     */
    public final InputFilter nameFilter = (source, start, end, dest, dstart, dend) ->  stripSlashes(source, start, end, dest, dstart, dend);
    public String title;

    public FolderCreateDialog(Context context, String title, long accountType, String selectedFolderId, String itemId, String... restrictedFolderIds) {
        super(context);
        setContentView(R.layout.dialog_folder_create);

        this.accountType = accountType;
        this.selectedFolderId = selectedFolderId;
        this.itemId = itemId;
        this.folderIds = restrictedFolderIds;
        this.title = title;
    }

    /**
     * By the InputFilter contract, returning null keeps the inserted text as is and a returned
     * sequence replaces it. Pasting "a/b/c" inserts "abc"; text without a slash returns null.
     */
    public static CharSequence stripSlashes(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if(source != null && source.toString().contains("/")) {
            return source.toString().replaceAll("/", "");
        }
        return null;
    }

    @Override
    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        super.attachTo(dialog, fragment);
        setTitle(title);

        long loggedInXworksId = SessionManager.getCurrentUser().getId();

        String originalName = "";
        // Stays 0, the first category, for non-cloud accounts and in editing mode. submit compares
        // against it to detect a category change.
        int currentCategory = 0;
        if(!editing) {
            /* 6: cloud folders, 1: message folders */
            if(accountType == 6L) {
                // Cloud folders are looked up by their string id. Message folders need itemId
                // parsed as a long, and a parse or lookup failure is printed and leaves the name
                // empty.
                originalName = CloudFolderTable.getNameByCloudId(SessionManager.getWritableDatabase(), loggedInXworksId, accountType, itemId);
                currentCategory = CloudFolderTable.getCategory(SessionManager.getWritableDatabase(), loggedInXworksId, accountType, itemId);
            } else if(accountType == 1L) {
                try {
                    XwMessageFolder mf = new MessageFolderTable().getFolder(context, SessionManager.getWritableDatabase(), loggedInXworksId, accountType, Long.parseLong(itemId));
                    if(mf != null) {
                        originalName = mf.getName();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                originalName = FolderTable.getFolderName(SessionManager.getWritableDatabase(), loggedInXworksId, accountType, itemId);
            }
        }

        TextInputLayout tfg = dialog.findViewById(R.id.tfd_1);
        tfg.getEditText().setMinLines(0);
        tfg.getEditText().setMaxLines(3);
        tfg.getEditText().setText(originalName);
        // Set after setText, so the prefilled name is not filtered; only later edits pass through
        // stripSlashes.
        tfg.getEditText().setFilters(new InputFilter[] { nameFilter });
        // Read back from the field so that submit compares against the text actually shown.
        String finalOriginalName = tfg.getEditText().getText().toString();
        int finalCurrentCategory = currentCategory;

        TextInputLayout categorySpinner = dialog.findViewById(R.id.category_spinner);
        AutoCompleteTextView catV = (AutoCompleteTextView) categorySpinner.getEditText();

        // For cloud accounts the category dropdown is not focusable and starts at the stored
        // category. For other accounts it is hidden, but catV is still passed to submit, which
        // reads it only when accountType is 6.
        if(accountType == 6L) {
            catV.setFocusable(false);
            StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(context, Arrays.asList(context.getResources().getStringArray(R.array.category_array)));

            catV.setAdapter(spinnerAdapter);
            catV.setOnItemClickListener((parent, view, position, id) -> onCategorySelected(catV, spinnerAdapter, parent, view, position, id));
            spinnerAdapter.setSelectedPosition(currentCategory);
            catV.setText(spinnerAdapter.getSelectedItem());

        } else {
            categorySpinner.setVisibility(View.GONE);
        }

        TextInputLayout tfs = dialog.findViewById(R.id.folder_spinner);
        AutoCompleteTextView tfsv = (AutoCompleteTextView) tfs.getEditText();

        // The folder dropdown is shown only in editing mode. Each account type uses its own
        // adapter class, and submit casts tfsv's adapter back to the matching class.
        if(editing) {
            tfsv.setFocusable(false);

            if (accountType == 6L) {
                List<? extends IXwFolder> folders = new CloudFolderTable().listFolders(loggedInXworksId, folderIds, accountType, context);
                FolderSpinnerAdapter spinnerAdapter = new FolderSpinnerAdapter(context, folders);
                int position = spinnerAdapter.findPosition(selectedFolderId);

                tfsv.setAdapter(spinnerAdapter);
                tfsv.setOnItemClickListener((parent, view, pos, id) -> onCloudFolderSelected(tfsv, spinnerAdapter, parent, view, pos, id));
                spinnerAdapter.setSelectedPosition(position);
                IXwFolder selected = spinnerAdapter.getSelectedFolder();
                // If no folder matched selectedFolderId, the field shows empty. submit then
                // keeps the dialog open until a folder is picked.
                tfsv.setText(selected != null
                        ? selected.getName()
                        : "");

            } else if (accountType == 1L) {
                // Message folders are listed with their sections, and the adapter finds the
                // preselected folder by key.
                List<? extends IXwFolder> folders = new MessageFolderTable().getFoldersWithSection(loggedInXworksId, folderIds, accountType, context);
                FolderAdapter spinnerAdapter = new FolderAdapter(context, folders);
                int position = spinnerAdapter.indexOfItemKey(selectedFolderId);

                tfsv.setAdapter(spinnerAdapter);
                tfsv.setOnItemClickListener((parent, view, pos, id) -> onMessageFolderSelected(tfsv, spinnerAdapter, parent, view, pos, id));
                spinnerAdapter.setSelectedPosition(position);
                IXwFolder selected = spinnerAdapter.getSelectedItem();
                tfsv.setText(selected != null
                        ? selected.getName()
                        : "");

            } else {
                List<? extends IXwFolder> folders = FolderTable.listVisibleFolders(loggedInXworksId, folderIds, accountType, context);
                FolderAdapter spinnerAdapter = new FolderAdapter(context, folders);
                int position = spinnerAdapter.indexOfItemKey(selectedFolderId);

                tfsv.setAdapter(spinnerAdapter);
                tfsv.setOnItemClickListener((parent, view, pos, id) -> onOtherFolderSelected(tfsv, spinnerAdapter, parent, view, pos, id));
                spinnerAdapter.setSelectedPosition(position);
                IXwFolder selected = spinnerAdapter.getSelectedItem();
                tfsv.setText(selected != null
                        ? selected.getName()
                        : "");
            }
        } else {
            tfs.setVisibility(View.GONE);
        }


        Button btnPos = dialog.findViewById(R.id.btn_positive);
        // In editing mode the name starts empty and the positive button starts disabled until a
        // non-blank name is typed. Otherwise the button starts enabled and submit catches an empty
        // field.
        if(editing) {
            btnPos.setEnabled(false);
        }
        if (btnPos != null) {
            btnPos.setOnClickListener(view -> submit(tfg, fragment, tfsv, catV, finalOriginalName, finalCurrentCategory, view));
        }

        /* Fetch and bind negative button, initialize click handler */
        Button btnNeg = dialog.findViewById(R.id.btn_negative);
        if (btnNeg != null) {
            btnNeg.setOnClickListener(this::cancelDialog);
        }

        // Whitespace-only text disables the positive button: "  " trims to "".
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

    private void cancelDialog(View view) {
        dismiss();
    }

    public final void submit(TextInputLayout tfg,
                        BaseDialogFragment fragment,
                        AutoCompleteTextView tfsv,
                        AutoCompleteTextView catV,
                        String finalOriginalName,
                        int finalCurrentCategory,
                        View view) {

        // Uses the trimmed name. An empty name, or a fragment that is not a FolderListFragment,
        // returns without dismissing; when offline it shows a toast and keeps the dialog open.
        String name = tfg.getEditText().getText().toString().trim();
        if(name.length() <= 0 || !(fragment instanceof FolderListFragment)) {
            return;
        }
        if (!ImageUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.lblFunctionOfflineUnavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        // For cloud accounts, editing moves into the selected folder and passes the chosen
        // category position. Renaming sends the new name only if it changed, and a changed
        // category goes to CloudFragment separately.
        if(accountType == 6L) {
            if(editing) {
                IXwFolder selected = ((FolderSpinnerAdapter)tfsv.getAdapter()).getSelectedFolder();
                // A null selection keeps the dialog open so a folder can still be picked.
                if(selected == null) { return; }
                StringSpinnerAdapter categoryAdapter = (StringSpinnerAdapter) catV.getAdapter();
                ((FolderListFragment) fragment).onMoveSelected(name, selected.getIdString(), categoryAdapter.getSelectedPosition());
            } else {
                StringSpinnerAdapter categoryAdapter = (StringSpinnerAdapter) catV.getAdapter();

                if (!name.equals(finalOriginalName)) {
                    ((FolderListFragment) fragment).onFolderMoved(name, itemId);
                }
                // Example: stored category 2 and the user picks position 0. Since 2 != 0,
                // renameCloudFolder is called with 0 and itemId, whether or not the name changed.
                if (finalCurrentCategory != categoryAdapter.getSelectedPosition()
                        && fragment instanceof CloudFragment) {

                    ((CloudFragment) fragment).renameCloudFolder(categoryAdapter.getSelectedPosition(), itemId);
                }
            }

        } else {
            if(editing) {

                // Non-cloud folders are passed by numeric id converted to a string, and the
                // category argument is always 0.
                IXwFolder selected = ((FolderAdapter) tfsv.getAdapter()).getSelectedItem();
                if(selected == null) { return; }
                ((FolderListFragment) fragment).onMoveSelected(name, Long.toString(selected.getId()), 0);
            } else {
                // The callback is skipped when the trimmed name equals the prefilled one, but the
                // dialog still closes.
                if (!name.equals(finalOriginalName)) {
                    ((FolderListFragment) fragment).onFolderMoved(name, itemId);
                }
            }
        }

        dismiss();
    }

    /**
     * Each selection handler writes the picked folder's name into the field and records the
     * position on spinnerAdapter, which is the adapter submit later reads the selection from.
     */
    private static void onMessageFolderSelected(AutoCompleteTextView tfsv, FolderAdapter spinnerAdapter, AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteTextView autoCompleteTextView = tfsv;
        FolderAdapter adapter = (FolderAdapter) parent.getAdapter();

        autoCompleteTextView.setText(adapter.getItem(position).getName());
        spinnerAdapter.setSelectedPosition(position);
    }

    public static void onCloudFolderSelected(AutoCompleteTextView tfsv, FolderSpinnerAdapter spinnerAdapter, AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteTextView autoCompleteTextView = tfsv;
        FolderSpinnerAdapter adapter = (FolderSpinnerAdapter) parent.getAdapter();

        autoCompleteTextView.setText(adapter.getItem(position).getName());
        spinnerAdapter.setSelectedPosition(position);
    }

    public static void onOtherFolderSelected(AutoCompleteTextView tfsv, FolderAdapter spinnerAdapter, AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteTextView autoCompleteTextView = tfsv;
        FolderAdapter adapter = (FolderAdapter) parent.getAdapter();

        autoCompleteTextView.setText(adapter.getItem(position).getName());
        spinnerAdapter.setSelectedPosition(position);
    }

    /**
     * Category entries are plain strings, so the item itself becomes the field text.
     */
    public static void onCategorySelected(AutoCompleteTextView tfsv, StringSpinnerAdapter spinnerAdapter, AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteTextView autoCompleteTextView = tfsv;
        StringSpinnerAdapter adapter = (StringSpinnerAdapter) parent.getAdapter();

        autoCompleteTextView.setText(adapter.getItem(position));
        spinnerAdapter.setSelectedPosition(position);
    }

    /**
     * Must be called before attachTo, since it decides which inputs are shown and what submit
     * does.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }
}
