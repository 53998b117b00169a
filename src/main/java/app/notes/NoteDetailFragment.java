/*
 * Shows one note in a fragment with its own toolbar, switching between a read-only view (a title
 * label plus the body rendered as Markdown) and an edit view with two text fields. The factory
 * arguments supply folder and note ids, or a search result list whose chosen item supplies both.
 * setWidgetId then loads the note through the presenter or from the local WidgetTable.
 * SaveNoteTask builds a create or update ApiRequest off the main thread and hands it to a
 * RequestManager, and onSuccess and onFailure update the local table, the editing flags and the
 * menu. noteId (-999 for a new note, 0 for none), editing and edited decide which toolbar items
 * onPrepareOptionsMenu shows, so each change to them is followed by a menu refresh.
 */
package app.notes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.core.BaseIntentAction;
import app.core.MailboxApi;
import app.core.RatingHelper;
import app.core.UrlIntentAction;
import app.dialog.ConfirmDialog;
import app.dialog.FolderSelectDialog;
import app.picker.ActivityResultCallback;
import app.picker.BarcodeResult;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.ui2.BaseDialogFragment;
import app.util2.ImageUtils;
import app.jalrerex.WidgetTable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import io.noties.markwon.Markwon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  A Fragment class representing a detail screen for Notes.
 */
@SuppressLint("UnsupportedChromeOsCameraSystemFeature")
public class NoteDetailFragment extends BaseDialogFragment implements RequestManager.ResponseListener, WidgetCallback, TextWatcher, View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Type code written into the widget's sort order and sent as "type" when saving, and passed to
     * fetchWidget when loading.
     */
    private static final int TYPE_NOTE = 4;
    /**
     * Bundle keys for the factory arguments, read back in onCreate; ARG_IS_TABLET and
     * ARG_PERMISSIONS are not declared here and are inherited.
     */
    private static final String ARG_FOLDER_ID = ".folder_id";
    private static final String ARG_NOTE_ID = ".note_id";

    private static final String ARG_SEARCH_RESULTS = ".search_results";
    private static final String ARG_SEARCH_RESULT_ITEM = ".search_item";
    private static final String ARG_SEARCH_RESULT_ITEM_INDEX = ".search_item_index";


    /**
     * Bound in onCreateView; the two edit fields are visible only while editing, the two labels
     * only in view mode.
     */
    public EditText titleEdit;
    public EditText bodyEdit;
    public TextView titleLabel;
    public TextView bodyLabel;
    public Toolbar toolbar;
    public ScrollView scrollView;
    /**
     * Held in a field so onViewCreated can register one instance that forwards every toolbar click
     * to onMenuItemSelected.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = item ->
            onMenuItemSelected(item);

    /**
     * Folder of the current note; a new note is created in it, and the move dialog starts from it.
     */
    public long folderId;
    /**
     * -999 marks a note not yet saved, 0 means no note is shown, and ids above 0 are saved notes;
     * the menu rules in onPrepareOptionsMenu test exactly these cases.
     */
    public long noteId;
    /**
     * Non-null only when the fragment was built by newSearchInstance; fromSearch records that in
     * onCreate.
     */
    public ArrayList searchResults;
    public boolean fromSearch;
    public XwWidget searchItem;
    public int searchIndex;
    /**
     * Cleared together with selectedWidgets after a delete, a failed save or a cancelled delete.
     */
    public final ArrayList<XwWidget> pendingWidgets = new ArrayList<>();
    /**
     * Holds the note that a delete or move acts on, filled just before the dialog opens and
     * removed from the local table once the server confirms a delete.
     */
    public final ArrayList<XwWidget> selectedWidgets = new ArrayList<>();

    /**
     * Created in onViewCreated, so it is null before the view exists; loadWidget falls back to the
     * local table in that case.
     */
    public WidgetManager.WidgetActions presenter;

    /**
     * True while the edit fields are shown; read by refreshEditMode and by the menu rules.
     */
    public boolean editing;

    /**
     * True once the text changed while editing; cleared by a successful save and by the first back
     * press.
     */
    public boolean edited;

    /**
     * List fragment that is reloaded after a save or delete on tablets.
     */
    public NoteListFragment listener;

    /**
     * Note currently shown; null until loaded, and replaced from WidgetTable after a fetch or a
     * failed save.
     */
    public XwWidget widget;

    /**
     * Request code compared in onRequestPermissionsResult before a scan is retried.
     */
    private static final int REQUEST_CAMERA = 42;

    /**
     * Android recreates fragments through a public no-argument constructor, so all state travels
     * in the arguments Bundle.
     */
    public NoteDetailFragment() {
    }

    @Override
    public boolean isReloadAllowed() {
        // Reloading is allowed only in tablet mode.
        return isTabletMode();
    }

    public static NoteDetailFragment newInstance(
            boolean isTablet,
            long folderId,
            long noteId,
            XwModule.Permissions permissions) {

        // Values go into the arguments rather than fields so they survive recreation; onCreate
        // reads them back.
        NoteDetailFragment fragment = new NoteDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putParcelable(ARG_PERMISSIONS, permissions);
        args.putLong(ARG_FOLDER_ID, folderId);
        args.putLong(ARG_NOTE_ID, noteId);
        fragment.setArguments(args);
        return fragment;
    }

    public static NoteDetailFragment newInstanceWithPermissions(boolean isTablet, XwModule.Permissions modulePermissions) {
        // Both ids are 0, so setWidgetId hides all four text views and loads nothing, which leaves
        // an empty detail pane.
        return NoteDetailFragment.newInstance(isTablet, 0, 0, modulePermissions);
    }

    /*
     * factory for new search result actions
     */

    public static NoteDetailFragment newSearchInstance(
            boolean isTablet,
            List searchResults,
            XwWidget searchItem,
            int searchIndex) {

        // Both ids are stored as 0 because onCreate replaces them with the search item's id and
        // version whenever the result list is present.
        NoteDetailFragment fragment = new NoteDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putLong(ARG_FOLDER_ID, 0);
        args.putLong(ARG_NOTE_ID, 0);
        //
        // Search results required...
        //
        ArrayList<XwWidget> results = searchResults instanceof ArrayList
                ? (ArrayList<XwWidget>) searchResults
                : new ArrayList<>();
        // A List that is not an ArrayList is replaced by an empty list, so fromSearch is still
        // true in onCreate.
        args.putParcelableArrayList(ARG_SEARCH_RESULTS, results);
        args.putParcelable(ARG_SEARCH_RESULT_ITEM, searchItem);
        args.putInt(ARG_SEARCH_RESULT_ITEM_INDEX, searchIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {

            // Missing keys default to 0, which setWidgetId treats as no note.
            folderId = args.getLong(ARG_FOLDER_ID, 0);
            noteId = args.getLong(ARG_NOTE_ID, 0);

            searchResults = args.getParcelableArrayList(ARG_SEARCH_RESULTS);
            searchItem = args.getParcelable(ARG_SEARCH_RESULT_ITEM);
            searchIndex = args.getInt(ARG_SEARCH_RESULT_ITEM_INDEX, 0);
            // fromSearch depends on the list alone, so a search instance must also carry a
            // non-null searchItem or the next lines throw.
            fromSearch = searchResults != null;
            if (fromSearch) {

                noteId = searchItem.getId();
                // The item's version is used as the folder id, the same field that initWidget sets
                // and buildSaveRequest sends as "folderId".
                folderId = searchItem.getVersion();
            }

        }
    }

    @Override
    public long getDefaultUserId() {
        return 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_note, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        titleEdit = rootView.findViewById(R.id.tfd_title);
        bodyEdit = rootView.findViewById(R.id.tfd_body);
        titleLabel = rootView.findViewById(R.id.lbl_title);
        bodyLabel = rootView.findViewById(R.id.lbl_body);
        scrollView = rootView.findViewById(R.id.scroll_view);

        return rootView;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {

        //
        // Dont show navigation button
        // on tablets...
        //
        if (isTablet && !fromSearch) {
            // On a tablet outside search the detail sits beside the list, so no back arrow is set;
            // callers here ignore the return value.
            return false;
        }

        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        toolbar.setNavigationOnClickListener(view -> navigateBack(view));
        return true;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The menu is inflated before onCreateToolbarMenu and onPrepareOptionsMenu run, since both
        // work on its items.
        toolbar.inflateMenu(R.menu.options_menu_notes);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        onCreateToolbarMenu(toolbar);

        if(shouldTintToolbar()) {
            toolbar.setBackgroundColor(this.context.getResources().getColor(R.color.colorDashboard));
        }

        // Starts in view mode with the labels hidden until a loaded note lets refreshEditMode show
        // them.
        editing = false;
        titleLabel.setVisibility(View.GONE);
        bodyLabel.setVisibility(View.GONE);

        onPrepareOptionsMenu(toolbar.getMenu());

        // The presenter must exist before setWidgetId so that loadWidget fetches from the server
        // instead of reading only the local table.
        presenter = new WidgetManager.WidgetActions(
                this.getSheet(),
                this.context
                );

        // This fragment receives the presenter's WidgetCallback calls, such as onJsonSubmitted.
        presenter.setListener(this);
        // Starts loading the note given in the arguments, or clears the pane when noteId is 0.
        setWidgetId(noteId);

    }

    @Override
    public void onPaddingChanged(int padding) {

        // Margins are applied only on a tablet while a new note or a search result is shown; the
        // cast requires the ScrollView to sit directly in a CoordinatorLayout.
        if(isTablet && isPermissionFlowActive()) {

            if(scrollView != null) {

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)scrollView.getLayoutParams();
                params.leftMargin = padding;
                params.rightMargin = padding;
                scrollView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {

        // Menu visibility depends on getPermissions, so it is recomputed whenever they change.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked before the scan is started again.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    scanBarcode();
                }
            }
        }

    }

    @Override
    public void onSuccess(ApiRequest request, JSONObject obj) {

        // Replies can arrive after the fragment was detached, when its resources and activity are
        // no longer usable.
        if (!isAdded()) {
            return;
        }

        switch (request.getMethod()) {

            // widget loaded
            case 30:

                if (presenter != null) {

                    // The reply is passed on to the presenter; onJsonSubmitted, the WidgetCallback
                    // method, then rereads the note from WidgetTable and redraws.
                    presenter.submitJson(obj);
                }
                break;

            // widget created (33) or updated (32)
            case 32:
            case 33:

                try {
                    // Only a "SUCCESS" state changes local data; any other state hides the
                    // progress bar and shows an error message, keeping edit mode as it is.
                    if (!obj.isNull("state") && obj.getString("state").equalsIgnoreCase("SUCCESS")) {
                        /*
                         * an important point is, we have to set the checksum to the local item
                         */
                        if (!obj.isNull("checksum")) {

                            // The server checksum is kept in the widget's subtitle field.
                            widget.setSubtitle(obj.getString("checksum"));
                        }
                        if (!obj.isNull("id")) {

                            // After a create the server id replaces -999; for example id 1234 then
                            // makes the edit, delete and move items visible because noteId > 0 and
                            // editing is false.
                            noteId = obj.getLong("id");
                            widget.setWidgetId(noteId);
                        }

                        widget.setTimestamp(System.currentTimeMillis());
                        widget.setSyncTime(SessionManager.getCurrentUser().getId());

                        // The local row is written only after checksum, id and times are set on
                        // the widget.
                        new WidgetTable().updateWidget(SessionManager.getWritableDatabase(), widget);
                        this.hideProgress();
                        // Both flags are cleared before refreshEditMode so the view mode is drawn
                        // and the save item disappears.
                        edited = editing = false;
                        this.hideKeyboard();
                        // Method 33 is a create, which also counts the note for RatingHelper; an
                        // update only shows its own message.
                        if (request.getMethod() == 33) {
                            RatingHelper.incrementNoteCount(this.context);
                            Toast.makeText(getActivity(), this.context.getResources().getString(R.string.STR_SaveWidgetDone), Toast.LENGTH_LONG).show();
                        } else {

                            Toast.makeText(getActivity(), this.context.getResources().getString(R.string.STR_UpdateWidgetDone), Toast.LENGTH_LONG).show();

                        }

                        this.refreshEditMode();
                        if (isTablet) {

                            // On a tablet the list is visible beside the detail, so it is reloaded
                            // to show the new or changed note.
                            this.notifyListenerRefresh();

                        }

                    } else {
                        this.hideProgress();
                        Toast.makeText(this.context, this.context.getResources().getString(R.string.lblActionError), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply hides the progress bar without showing a message.
                    this.hideProgress();
                    e.printStackTrace();
                }
                break;

            // widget(s) deleted
            case 31:
            case 34:

                //
                // delete pending items
                //
                WidgetTable.deleteWidgets(selectedWidgets);
                //
                // empty cached bulk
                //
                pendingWidgets.clear();
                selectedWidgets.clear();

                if (!this.isTablet) {

                    // On a phone the detail screen is left; on a tablet its content is removed and
                    // the list reloaded.
                    this.requireActivity().onBackPressed();

                } else if ((getView() != null) && (getView() instanceof ViewGroup)) {

                    ((ViewGroup) getView()).removeAllViews();
                }

                if (isTablet) {

                    notifyListenerRefresh();
                }
                break;
        }
    }

    @Override
    public void onFailure(ApiRequest request, JSONObject obj, String error) {

        if (!isAdded()) {
            return;
        }

        // Only failed saves are handled here; other failed requests leave the screen unchanged.
        if (request.getMethod() == 32 || request.getMethod() == 33) {

            // saveWidget already wrote the typed text into the old widget object, so reloading
            // from the table drops it; while editing, refreshEditMode then resets the fields to
            // the stored text.
            widget = new WidgetTable().getWidget(SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), noteId);

            this.hideProgress();
            Toast.makeText(this.context, this.context.getResources().getString(R.string.lblActionError), Toast.LENGTH_SHORT).show();
            this.refreshView();
            //
            // empty cached bulk
            //
            pendingWidgets.clear();
            selectedWidgets.clear();
        }

    }

    @Override
    public void onJsonSubmitted() {

        if (!isAdded()) {
            return;
        }

        // Rereads the note after the presenter handled a fetched reply, so the view shows the
        // stored version.
        widget = new WidgetTable().getWidget(SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), noteId);

        this.refreshView();
    }

    /**
     * Nothing is done when the presenter removes a reply.
     */
    @Override
    public void onJsonRemoved() {

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        boolean itemVisibility = true;

        // The note detail group is always shown; the items within it are switched one by one
        // below.
        menu.setGroupVisible(R.id.menu_notes_detail, itemVisibility);

        MenuItem panelSwitchItem = menu.findItem(R.id.menu_modules_detail);

        if (panelSwitchItem != null) {
            // The panel switch item is offered only on tablets.
            panelSwitchItem.setVisible(isTablet);
        }


        MenuItem saveItem = menu.findItem(R.id.menu_dashboard_detail_create_save);

        if (saveItem != null) {

            // Save needs edit mode plus a new note or changed text; for an existing note, opening
            // edit mode hides save until the first keystroke sets edited.
            itemVisibility = (noteId == -999 || edited) && editing;

            // canCreate alone allows saving, while canUpdate allows it only after a change.
            itemVisibility = itemVisibility
                    && (
                    getPermissions().canCreate() || (edited && getPermissions().canUpdate()));

            saveItem.setVisible(itemVisibility);
        }

        MenuItem editItem = menu.findItem(R.id.menu_dashboard_detail_edit);

        if (editItem != null) {
            // Edit, delete and move are offered only for a saved note (id above 0) while not
            // editing.
            editItem.setVisible(noteId > 0 && getPermissions().canUpdate() && !editing);
        }

        MenuItem exitEdit = menu.findItem(R.id.menu_dashboard_detail_edit_view);

        if (exitEdit != null) {

            // Leaving edit mode this way is offered only for a saved note without changes; once
            // text changed, save or back are the ways out.
            itemVisibility = (noteId != -999) && !edited && editing;
            exitEdit.setVisible(itemVisibility);
        }

        MenuItem delItem = menu.findItem(R.id.menu_dashboard_detail_edit_delete);

        if (delItem != null) {
            delItem.setVisible(noteId > 0 && getPermissions().canDelete() && !editing);
        }

        MenuItem moveItem = menu.findItem(R.id.menu_dashboard_detail_edit_move);

        if (moveItem != null) {
            moveItem.setVisible(noteId > 0 && getPermissions().canMove() && !editing);
       }


        MenuItem barcodeItem = menu.findItem(R.id.menu_dashboard_detail_edit_barcode);

        if (barcodeItem != null) {

            // The scan needs a focused text field, since insertText writes into whichever field
            // has focus; it also requires a brand check through SessionManager.
            itemVisibility = noteId > 0 && (titleEdit.hasFocus() || bodyEdit.hasFocus()) && SessionManager.isBrand("xworks365") && editing;
            barcodeItem.setVisible(itemVisibility);
        }
    }

    ///
    /// Menu Actions
    ///

    private boolean onMenuItemSelected(MenuItem item) {


        // Returns true for every item handled here and false for any other id.
        if(item.getItemId() == R.id.menu_modules_detail) {

            if(this.context instanceof MainActivityBase) {
                ((MainActivityBase) this.context).toggleRightDrawer(false);
            }
            return  true;
        }
        else if (item.getItemId() == R.id.menu_dashboard_detail_create_save) {

            // Both texts are trimmed, so whitespace alone counts as empty and saveWidget rejects
            // an empty body.
            String subject = titleEdit.getText().toString().trim();
            String body = bodyEdit.getText().toString().trim();
            this.saveWidget(widget, subject, body);

            return true;

        } else if (item.getItemId() == R.id.menu_dashboard_detail_edit_view) {

            // Returns to view mode without saving; the labels show the widget's stored text.
            editing = false;
            this.refreshEditMode();
            return true;

        }  else if (item.getItemId() == R.id.menu_dashboard_detail_edit_delete) {

            this.deleteWidget(widget);

            return true;

        } else if (item.getItemId() == R.id.menu_dashboard_detail_edit) {
            // Enters edit mode and puts the cursor in the body with the keyboard open.
            editing = true;
            this.refreshEditMode();
            bodyEdit.requestFocus();
            this.showKeyboard(bodyEdit);
            return true;

        } else if (item.getItemId() == R.id.menu_dashboard_detail_edit_move) {

            this.moveWidget(widget);

            return true;

        } else if (item.getItemId() == R.id.menu_dashboard_detail_edit_barcode) {

            scanBarcode();

            return true;

        } else if (item.getItemId() == R.id.menu_dashboard_detail_edit_help) {

            BaseIntentAction action = new UrlIntentAction("https://de.wikipedia.org/wiki/Markdown");

            // Failure to start the help intent is only logged, so the menu stays usable.
            try {
                Intent intent = action.createIntent(this.context);
                this.context.startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    private void navigateBack(View view) {
        // Same behaviour as the system back key, including this fragment's onBackPressed rule.
        this.requireActivity().onBackPressed();
    }

    //
    //  View operations
    //

    private void showProgress() {

        // Returns quietly when the view is gone, so callbacks arriving after onDestroyView do
        // nothing here.
        View view = getView();
        if (view == null) {
            return;
        }

        ProgressBar pb = view.findViewById(R.id.progress_bar);

        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {

        // Same guard as showProgress.
        View view = getView();
        if (view == null) {
            return;
        }

        ProgressBar pb = view.findViewById(R.id.progress_bar);

        if (pb != null) {
            pb.setVisibility(View.GONE);
        }

    }

    public final boolean refreshEditMode() {

        // Returns false and changes nothing while no note is loaded.
        if (widget == null) {
            return false;
        }

        if (editing) {
            titleEdit.setVisibility(View.VISIBLE);
            bodyEdit.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.GONE);
            bodyLabel.setVisibility(View.GONE);

            // The watcher is removed before the fields are filled so that setText does not call
            // onTextChanged and mark the note as edited; it is added again afterwards.
            titleEdit.removeTextChangedListener(this);
            bodyEdit.removeTextChangedListener(this);

            titleEdit.setText(widget.getTitle());
            bodyEdit.setText(widget.getLabel());

            titleEdit.setOnFocusChangeListener(this);
            bodyEdit.setOnFocusChangeListener(this);

            titleEdit.addTextChangedListener(this);
            bodyEdit.addTextChangedListener(this);

        } else {
            this.hideKeyboard();

            titleEdit.setVisibility(View.GONE);
            bodyEdit.setVisibility(View.GONE);
            titleLabel.setVisibility(View.VISIBLE);
            bodyLabel.setVisibility(View.VISIBLE);

            // Tapping a label in view mode opens edit mode through onClick.
            titleLabel.setOnClickListener(this);
            bodyLabel.setOnClickListener(this);

            titleLabel.setText(widget.getTitle());
            // Only the body is rendered as Markdown; the title is shown as plain text.
            Markwon.create(context).setMarkdown(bodyLabel, widget.getLabel());
        }

        return true;
    }


    public final void refreshView() {

        // No view means the fragment was not created yet or was already destroyed, so nothing is
        // redrawn.
        if (getView() == null) {
            return;
        }

        // Text first, then the menu that depends on editing, then the progress bar is hidden.
        this.refreshEditMode();
        this.onPrepareOptionsMenu(toolbar.getMenu());
        this.hideProgress();
    }

    ///
    /// Widget handling
    ///

    public void deleteWidget(XwWidget item) {

        // The list is reset so a delete acts on exactly this one note.
        selectedWidgets.clear();
        selectedWidgets.add(item);

        String actionName = context.getResources().getString(R.string.actionDelete);
        String subject = context.getResources().getString(R.string.hintDeleteItem);
        String confirm = context.getResources().getString(R.string.actionDelete);
        String cancel = context.getResources().getString(R.string.actionCancel);

        ConfirmDialog delDlg = new ConfirmDialog(
                this.context, actionName, subject, confirm, cancel);

        // The dialog's answer goes to onDeleteConfirmed.
        delDlg.setListener(res -> onDeleteConfirmed(res));
        delDlg.attachTo(delDlg, this);
        delDlg.setOwnerActivity(this.getActivity());
        delDlg.show();
    }


    public final void onDeleteConfirmed(boolean confirmed) {

        if (confirmed) {

            // The server reply arrives in onSuccess as method 31 or 34, which removes the local
            // row.
            this.showProgress();
            presenter.deleteWidgets(selectedWidgets);

        } else {
            // On cancel both lists are emptied so a later action starts clean.
            selectedWidgets.clear();
            pendingWidgets.clear();
        }
    }

    public void moveWidget(XwWidget item) {

        // The list is reset so the move acts on exactly this one note.
        selectedWidgets.clear();
        selectedWidgets.add(item);

        final String title = this.context.getResources().getString(R.string.actionMove);

        // The current folder id is passed as a string for the dialog to start from.
        FolderSelectDialog dlg = new FolderSelectDialog(this.context, title, 3, String.valueOf(folderId));

        dlg.setListener((folder, name) -> onFolderSelected(folder, name));
        dlg.attachTo(dlg, this);
        dlg.setOwnerActivity(this.getActivity());
        dlg.show();

    }

    public final void onFolderSelected(IXwFolder folder, String absolutePath) {

        // Only XwFolder selections lead to a move; any other IXwFolder is ignored.
        if (folder instanceof XwFolder) {

            XwFolder selectedFolder = (XwFolder) folder;
            moveToFolder(selectedFolder.getId());

        }
    }

    public void moveToFolder(long newFolderId) {

        // When offline the move is skipped without a message and selectedWidgets keeps the note.
        if (ImageUtils.isNetworkAvailable(context)) {

            presenter.moveWidgets(selectedWidgets, newFolderId);
        }
    }

    public void scanBarcode() {

        final String task = "BARCODE";
        final String cameraPermission = Manifest.permission.CAMERA;
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Camera and storage permission are requested together, with a disclosure text shown for
        // the scan.
        final String[] permissions = new String[]{cameraPermission, storagePermission};

        requestPermissions(
                new BaseDialogFragment.PermissionRequest(task) {

                    @Override
                    public void onResult(String requestId, String[] requestedPermissions, String[] deniedPermissions) {

                        // Continues only when the reply belongs to this request id and lists both
                        // permissions.
                        if (requestId.equals(task) && (requestedPermissions != null)) {
                            if (Arrays.asList(requestedPermissions).contains(cameraPermission) &&
                                    Arrays.asList(requestedPermissions).contains(storagePermission)) {

                                // The cast requires the host activity to be a MainActivityBase,
                                // whose link handler starts the scanner.
                                MainActivityBase activity = ((MainActivityBase) requireActivity());
                                activity.getLinkHandler().launch(activity, new ActivityResultCallback() {

                                    @Override
                                    public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult cr) {

                                        if (cr.isSuccess()) {

                                            BarcodeResult res = (BarcodeResult) cr.getData();
                                            // requireNonNull throws when a successful result
                                            // carries no data; otherwise the barcode's display
                                            // value is inserted at the cursor.
                                            insertText(Objects.requireNonNull(res).getBarcode().displayValue);

                                        } else {

                                            Toast.makeText(context, getString(R.string.lblActionError), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }, R.string.disclosureScanDocument, permissions);
    }

    @Override
    public boolean onBackPressed() {

        // The first back press with unsaved changes only clears edited and hides the keyboard,
        // returning false without calling the base class; the next press goes to the base class.
        if (edited) {
            edited = false;
            this.hideKeyboard();
            return false;
        }

        return super.onBackPressed();
    }

    @Override
    public boolean isPermissionFlowActive() {

        // The permission flow is active for a new note (-999) and for a search result.
        return noteId == -999 || fromSearch;
    }

    @Override
    public void onClick(View v) {
        // Tapping a label in view mode enters edit mode and focuses the field that matches the
        // tapped label.
        if (v.getId() == titleLabel.getId()) {
            if (!editing) {

                editing = true;

                this.refreshEditMode();
                titleEdit.requestFocus();
                this.showKeyboard(titleEdit);

            }
        } else if (v.getId() == bodyLabel.getId()) {
            if (!editing) {

                editing = true;

                this.refreshEditMode();
                bodyEdit.requestFocus();
                this.showKeyboard(bodyEdit);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text change marks the note edited and refreshes the menu, which shows save and hides
        // the exit-edit item.
        edited = true;
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The barcode item depends on which field has focus, so the menu is recomputed on every
        // focus change.
        onPrepareOptionsMenu(toolbar.getMenu());
    }


    //
    // widget actions
    //

    public final void initWidget() {

        // A new note gets a fresh widget whose id is -999 and whose version holds the target
        // folder; loadWidget tests the id for -999 and goes straight to edit mode without
        // fetching.
        if (noteId == -999) {

            widget = new XwWidget();
            // set the id for creation
            widget.setWidgetId(noteId);
            // set the folder id for creation
            widget.setVersion(folderId);
        }

        loadWidget();
    }

    /**
     * Builds the save request on a pool thread and hands it to the RequestManager on the main
     * thread; the weak references let the listener and widget be collected while the task runs,
     * and the single Boolean argument selects update (true) or create (false).
     */
    public class SaveNoteTask extends AsyncTask {

        public WeakReference listenerRef;
        public WeakReference widgetRef;
        public String subject;
        public String body;

        public SaveNoteTask(RequestManager listener, XwWidget widget, String subject, String body) {

            this.listenerRef = new WeakReference(listener);
            this.widgetRef = new WeakReference(widget);
            this.subject = subject;
            this.body = body;
        }

        @Override
        public void onPreExecute() {

            // Runs on the main thread before the background work starts.
            showProgress();
        }

        @Override
        public Object doInBackground(Object[] args) {

            // saveWidget passes a Boolean array, so the cast holds for that caller.
            return buildSaveRequest((Boolean[]) args);
        }

        @Override
        public void onProgressUpdate(Object[] params) {

            postRunnables((Runnable[]) params);
        }

        @Override
        public void onPostExecute(Object obj) {

            // Runs on the main thread with the request built in the background, or null.
            deliverResult((ApiRequest) obj);
        }

        public ApiRequest buildSaveRequest(Boolean... predicate) {

            // Returns null when the widget was collected, so deliverResult sends nothing.
            if ((XwWidget) widgetRef.get() == null) {

                return null;
            }

            ApiRequest req;

            // Update requests carry the note id; create requests carry none.
            if (predicate[0]) {

                req = ApiRequest.updateWidgetRequest();

            } else {

                req = ApiRequest.createWidgetRequest();
            }

            JSONObject reqData = new JSONObject();

            try {
                JSONObject entryDict = new JSONObject();
                // this is an existing to update
                if (predicate[0]) {
                    // append the document id
                    entryDict.put("id", widget.getId());
                }
                // append the folder id for existing item or create request
                if (widget.getVersion() != -1) {

                    // The folder id is sent only when the widget's version is not -1.
                    entryDict.put("folderId", widget.getVersion());
                }

                // The type is always reset to TYPE_NOTE before it is sent.
                widget.setSortOrder(TYPE_NOTE);

                entryDict.put("type", widget.getSortOrder());

                // An empty subject is replaced by a placeholder text from the resources; for
                // example subject "" with body "milk" is sent with that placeholder as subject.
                if (!subject.isEmpty()) {
                    widget.setTitle(subject);
                } else {
                    widget.setTitle(context.getResources().getString(R.string.STR_NoteDummySubject));
                }
                entryDict.put("subject", widget.getTitle());

                // The body is sent Base64-encoded; an empty body is left out, which saveWidget
                // already prevents for its own calls.
                if (!body.isEmpty()) {
                    widget.setLabel(body);
                    entryDict.put("body", MailboxApi.base64Encode(widget.getLabel()));
                }

                // The request body wraps all fields under the key "widget".
                reqData.put("widget", entryDict);
                req.setBody(reqData);

            } catch (JSONException ex) {

                // After a JSON error the partly filled request is still returned and sent.
                ex.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.lblActionError), Toast.LENGTH_SHORT).show();
            }

            return req;
        }

        public void deliverResult(ApiRequest request) {

            // The listener may already be collected, in which case the request is dropped.
            RequestManager listener = (RequestManager) listenerRef.get();
            if (request != null && listener != null) {

                listener.execute(request);
            }
        }

        public void postRunnables(Runnable... runnables) {

            super.onProgressUpdate(runnables);
            (new Handler()).post(runnables[0]);
        }
    }

    private void loadWidget() {

        // A new note needs no fetch and opens directly in edit mode.
        if ((widget != null) && (widget.getId() == -999)) {

            this.editing = true;
            this.refreshView();

        } else if (ImageUtils.isNetworkAvailable(getActivity())) {

            if (presenter != null) {

                // The server reply returns through onSuccess as method 30.
                this.presenter.fetchWidget(noteId, TYPE_NOTE);

            } else {

                // Without a presenter, and below when offline, the stored copy is shown instead.
                widget = new WidgetTable().getWidget(SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), noteId);
                this.refreshView();
            }
        } else {

            widget = new WidgetTable().getWidget(SessionManager.getReadableDatabase(), SessionManager.getCurrentUser().getId(), noteId);
            this.refreshView();
        }
    }

    public void saveWidget(XwWidget widget, String subject, String body) {

        // An empty body blocks the save with a message; an empty subject is allowed and filled in
        // by buildSaveRequest.
        if (!body.isEmpty()) {

            widget.setTitle(subject);
            widget.setLabel(body);
            // When offline nothing is sent and no message is shown, although the widget object
            // already holds the new text.
            if (ImageUtils.isNetworkAvailable(this.getActivity())) {

                // check for widget id, new ones have id -999.
                boolean isUpdate = widget.getId() != -999;

                // Execute the background task
                new SaveNoteTask(sheet, widget, subject, body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{isUpdate});
            }

        } else {
            Toast.makeText(this.getActivity(), R.string.STR_EmptyNote, Toast.LENGTH_LONG).show();
            // Focus is moved to the body so the user can fill it in.
            bodyEdit.requestFocus();
        }
    }

    public void openWidget(XwWidget item) {
        // Switches the fragment to another note, taking its folder from the item's version.
        this.noteId = item.getId();
        this.folderId = item.getVersion();
        setWidgetId(noteId);
    }

    public void setWidgetId(long documentId) {
        this.noteId = documentId;

        // An id of 0 means no note, so the pane is cleared instead of loaded.
        if (this.noteId != 0) {
            showProgress();
            initWidget();
        } else {
            hideProgress();
            titleEdit.setVisibility(View.GONE);
            bodyEdit.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            bodyLabel.setVisibility(View.GONE);
        }
    }

    public void setListener(NoteListFragment listener) {

        // Set by the list fragment so saves and deletes on tablets can reload it.
        this.listener = listener;
    }

    public void notifyListenerRefresh() {

        if (this.listener != null) {

            // Does nothing when no list fragment was registered.
            this.listener.loadNotes();
        }
    }

    @Override
    public Toolbar getToolbarView() {
        // Gives the base class the toolbar bound in onCreateView.
        return this.toolbar;
    }

    public final void insertText(String code) {

        // Does nothing while no note is loaded.
        if (widget == null) {

            return;
        }

        if (titleEdit.hasFocus()) {

            // the selection may have been made backwards
            int start = Math.min(titleEdit.getSelectionStart(), titleEdit.getSelectionEnd());
            int end = Math.max(titleEdit.getSelectionStart(), titleEdit.getSelectionEnd());

            String text = titleEdit.getText().toString();

            String pre = text.substring(0, start);
            String post = text.substring(end);
            // While the watcher is attached this change goes through onTextChanged, so the note
            // counts as edited and save appears.
            titleEdit.setText(String.format("%s%s%s", pre, code, post));

        } else if (bodyEdit.hasFocus()) {

            // the selection may have been made backwards
            int start = Math.min(bodyEdit.getSelectionStart(), bodyEdit.getSelectionEnd());
            int end = Math.max(bodyEdit.getSelectionStart(), bodyEdit.getSelectionEnd());

            String text = bodyEdit.getText().toString();

            String pre = text.substring(0, start);
            String post = text.substring(end);
            bodyEdit.setText(String.format("%s%s%s", pre, code, post));
        }

    }



}
