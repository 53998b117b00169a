/*
 * Shows one calendar event as a list of editable property rows and saves it as a new or changed
 * event, with attachments managed through upload and delete requests. Factory methods pack the
 * ids, day and time into arguments; onCreate reads them back, and onViewCreated builds the toolbar
 * and adapter and then calls onRefresh. onRefresh either asks the lazily built CalendarController
 * for the stored event or makes a local draft, and setEvent hands the result to the adapter.
 * Saving, recurrence edits and attachment picks run through dialogs, permission requests and
 * activity launchers whose callbacks post requests on the shared TaskExecutor. Controller results
 * arrive in calendarListener and upload results in uploadListener; both refresh or close this
 * screen.
 */
package app.calendar.detail;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEventProperty;
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.recycler.XwRecyclerView;

import app.core.AppLog;
import app.core.RatingHelper;
import app.auth2.MainActivityBase;
import app.auth2.SessionManager;
import app.calendar.data.Attachment;
import app.calendar.data.RecurrenceRule;
import app.calendar.events.CalendarCallback;
import app.calendar.events.CalendarController;
import app.dialog.FileSourceDialog;
import app.picker.ActivityResultCallback;
import app.picker.CameraLauncher2;
import app.picker.CameraResult;
import app.picker.DocumentResult;
import app.picker.FileChooserResult;
import app.picker.LauncherBase;
import app.picker.LauncherResult;
import app.request.ApiRequest;
import app.request.CallableTask;
import app.request.TaskExecutor;
import app.ui2.BaseDialogFragment;

import attachments.AttachmentRemoveRequest;
import attachments.CloudAttachmentUploadRequest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment that lists the event's properties in a recycler view and reacts to row clicks
 * through the adapter listener interface it implements.
 */
public class EventDetailFragment extends BaseDialogFragment implements CalendarPropertyAdapter.CalendarPropertyAdapterListener {

    /**
     * Told after a save succeeds, so the caller can refresh the calendar view that opened this
     * screen.
     */
    public interface EventChangeListener {

        void onEventChanged(long calendarId, long eventId, String calendarViewGlobalId);
    }

    /**
     * Argument keys are prefixed with the class's simple name so they do not clash with keys from
     * the base fragment's arguments.
     */
    public static final String ARG_CALENDAR_ID = EventDetailFragment.class.getSimpleName() + ".calendar_id";
    public static final String ARG_EVENT_ID = EventDetailFragment.class.getSimpleName() + ".calendar_event_id";
    public static final String ARG_CALENDAR_DAY = EventDetailFragment.class.getSimpleName() + ".calendar_day";
    public static final String ARG_CALENDAR_HOUR = EventDetailFragment.class.getSimpleName() + ".calendar_hour";
    public static final String ARG_CALENDAR_MINUTE = EventDetailFragment.class.getSimpleName() + ".calendar_minute";
    public static final String ARG_CALENDAR_DURATION = EventDetailFragment.class.getSimpleName() + ".calendar_duration";
    public Toolbar toolbar;
    public XwRecyclerView recyclerView;
    public View placeholderView;
    /**
     * Set by setLoading; setEvent clears it when an event arrives.
     */
    public boolean loading;
    public CalendarController eventController;
    public CalendarPropertyAdapter adapter;
    public XwCalendar calendar;
    public XwCalendarEvent event;
    public XwCalendarModel.Day day;
    public EventChangeListener listener;
    /**
     * Both ids start at -1; an event id of -999 marks an event that is being created and does not
     * exist on the server yet.
     */
    public long calendarId = -1;
    public long eventId = -1;
    /**
     * Hour, minute and duration of -1 mean "not given", and onRefresh then falls back to its
     * rounded start time and a one-hour length.
     */
    public int hour;
    public int minute;
    public int duration;
    /**
     * The listener fields are final and built in the constructor, so they already exist before any
     * lifecycle callback or controller result can use them.
     */
    public final Toolbar.OnMenuItemClickListener menuItemListener;
    public final CalendarCallback calendarListener;
    public final RecurrenceFragment.RecurrenceSaveListener propertyListener;
    public final TaskExecutor.TaskCallback uploadListener;

    public EventDetailFragment() {
        super();
        this.menuItemListener = this::onSaveMenuItemSelected;
        // Called when the full recurrence editor saves: the rule goes into the event, adapter row
        // 2 is redrawn, and save visibility is checked again.
        this.propertyListener = new RecurrenceFragment.RecurrenceSaveListener() {
            @Override
            public void onSave(RecurrenceRule rule, long calendarId, long eventId) {
                event.applyRecurrence(rule);
                adapter.notifyItemChanged(2);
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        };
        this.calendarListener = new CalendarCallback() {
            @Override
            public void onCalendarsLoaded(List calendars, boolean success, String error) {
                // Controller results can arrive after the fragment is detached; without this guard
                // the later code would touch views and context that are gone.
                if (!isAdded()) {
                    return;
                }
                // Only the first loaded calendar is kept; an empty result stores null.
                XwCalendar calendar = calendars.isEmpty() ? null : (XwCalendar) calendars.get(0);
                setCalendar(calendar);
            }

            @Override
            public void onSummaryLoaded(CalendarController.EventSummary summary, boolean success) {
            }

            @Override
            public void onEventsLoaded(List events, boolean success, Calendar dtCalendar, String error) {
                if (!isAdded()) {
                    return;
                }
                // Only the first loaded event is used; an empty list passes null, which shows the
                // placeholder view.
                XwCalendarEvent event = events.isEmpty() ? null : (XwCalendarEvent) events.get(0);
                setEvent(event);
            }

            @Override
            public void onSyncFinished(boolean isNewEvent, String error) {
                if (!isAdded()) {
                    return;
                }
                // The progress message shown by saveEvent or onSaveOptionChosen is closed before
                // either outcome is handled.
                dismissMessage();
                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
                else {
                    // add cache calendar id
                    XwUser user = SessionManager.getCurrentUser();
                    // Adds the event's calendar id to the user's stored calendar ids unless it is
                    // already there, so that list never gains a duplicate.
                    if (user != null && !user.getPreferences().getCalendarIds().contains(event.getInstanceId())) {
                        user.getPreferences().addCalendarId(event.getInstanceId());
                    }
                    // Only newly created events count toward the rating prompt.
                    if (isNewEvent) {
                        RatingHelper.incrementEventCount(context);
                    }
                    if (listener != null) {
                        listener.onEventChanged(event.getInstanceId(), event.getId(), event.getGlobalId());
                    }
                    // On success the screen closes itself; on error it stays open and the message
                    // is shown as a toast.
                    requireActivity().onBackPressed();
                }
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onWarning(String warning) {
            }
        };
        this.uploadListener = new TaskExecutor.TaskCallback() {
            @Override
            public void onProgress(CallableTask task, Object progress) {
                // Progress values from the upload task are expected to be Integer percentages, and
                // the result is expected to be an Attachment.
                handleUploadProgress(task, (Integer) progress);
            }

            @Override
            public void onComplete(CallableTask task, Object result, String error) {
                handleUploadComplete(task, (Attachment) result, error);
            }

            // Whatever the result or error, the event is loaded again with a fresh timestamp so
            // the attachment list reflects the server, and the upload message is closed; with
            // several files this runs once per finished request.
            public void handleUploadComplete(CallableTask task, Attachment attachment, String error) {
                obtainEventController().setTimestamp(System.currentTimeMillis());
                obtainEventController().selectEvent(true, calendarId, eventId, null);
                dismissMessage();
            }

            public void handleUploadProgress(CallableTask task, Integer progress) {
                // For example, a progress of 40 logs "Attachment upload 40%".
                AppLog.logDebugMessage(String.format(Locale.getDefault(), "Attachment upload %d%%", progress));
                updateProgress(progress);
            }
        };
    }

    private void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Only the save item is handled; returning false for other items leaves them to other
     * handlers.
     */
    private boolean onSaveMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveEvent();
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the cloud file chooser without any runtime permission; the chosen cloud file ids are
     * sent to uploadCloudFiles.
     */
    private void observeSystemFilePicker() {
        ((MainActivityBase) requireActivity()).getResultHandler().launch((MainActivityBase) requireActivity(), new ActivityResultCallback() {
            @Override
            public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult) {
                if (launcherResult.isSuccess()) {
                    FileChooserResult chooserResult = (FileChooserResult) launcherResult.getData();
                    // requireNonNull throws if the launcher reports success but carries no chooser
                    // result.
                    List<String> cloudFileIds = Objects.requireNonNull(chooserResult).getFiles();
                    uploadCloudFiles(cloudFileIds.toArray(new String[0]));
                }
                else {
                    Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with a disclosure text, then opens the device file picker
     * only if that permission was granted; on denial nothing further happens.
     */
    private void requestSystemFilePermission() {
        requestPermissions(new PermissionRequest("CHOOSE_SYSTEM_FILE") {
            @Override
            public void onResult(String id, @Nullable String[] grantedPermissions, @Nullable String[] deniedPermissions) {
                // The request id is checked so this callback only acts on its own permission
                // request.
                if (id.equals("CHOOSE_SYSTEM_FILE")) {
                    if (grantedPermissions != null && Arrays.asList(grantedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ((MainActivityBase) requireActivity()).getFileResultLauncher().launch((MainActivityBase) requireActivity(), new ActivityResultCallback() {
                            @Override
                            public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult) {
                                if (launcherResult.isSuccess()) {
                                    DocumentResult documentResult = (DocumentResult) launcherResult.getData();
                                    List<File> localFiles = Objects.requireNonNull(documentResult).getFiles();
                                    // The result's extension value is passed on as the destination
                                    // path argument of uploadDiskFiles.
                                    String destinationPath = ((DocumentResult) launcherResult.getData()).getExtension();
                                    dismissMessage();
                                    uploadDiskFiles(false, destinationPath, localFiles.toArray(new File[0]));
                                }
                                else {
                                    dismissMessage();
                                    Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onResultFailed(LauncherBase launcher, ActivityResult result) {
                                showMessage(context.getResources().getString(R.string.lblUploadPrepare));
                            }
                        });
                    }
                }
            }
        }, R.string.disclosurePickFileUpload, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Camera capture needs both CAMERA and WRITE_EXTERNAL_STORAGE; if either is missing from the
     * granted list, no camera is launched.
     */
    private void requestScanDocumentPermission() {
        requestPermissions(new PermissionRequest("TAKE_PHOTO") {
            @Override
            public void onResult(String id, @Nullable String[] grantedPermissions, @Nullable String[] deniedPermissions) {
                if (id.equals("TAKE_PHOTO")) {
                    if (grantedPermissions != null && Arrays.asList(grantedPermissions).contains(Manifest.permission.CAMERA) && Arrays.asList(grantedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((MainActivityBase) requireActivity()).getSessionListener().processWith(new CameraLauncher2(requireActivity(), EventDetailFragment.this)).launch((MainActivityBase) requireActivity(), new ActivityResultCallback() {
                            @Override
                            public void onResult(LauncherBase launcher, ActivityResult result, LauncherResult launcherResult) {
                                if (launcherResult.isSuccess()) {
                                    CameraResult cameraResult = (CameraResult) launcherResult.getData();
                                    File imageFile = Objects.requireNonNull(cameraResult).getFile();
                                    String destinationPath = ((CameraResult) launcherResult.getData()).getExtension();
                                    // A successful result whose image file is missing on disk is
                                    // treated as a file error instead of being uploaded.
                                    if (!imageFile.exists()) {
                                        Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        uploadDiskFiles(false, destinationPath, imageFile);
                                    }
                                }
                                else {
                                    Toast.makeText(context, R.string.lblActionErrorFile, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }
        }, R.string.disclosureScanDocument, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens an existing event; hour, minute and duration are all -1, so a draft built from these
     * arguments uses the default rounded time and one-hour length.
     */
    public static EventDetailFragment newInstance(boolean isTablet, long calendarId, long eventId, XwCalendarModel.Day day) {
        return newInstanceWithTime(isTablet, calendarId, eventId, day, -1, -1, -1);
    }

    /**
     * Creates a new event on a given day and time: calendar id 0 and event id -999 make onRefresh
     * build a local draft and make saveEvent create instead of update.
     */
    public static EventDetailFragment newInstanceForDay(boolean isTablet, XwCalendarModel.Day day, int hour, int minute, int duration) {
        return newInstanceWithTime(isTablet, 0, -999, day, hour, minute, duration);
    }

    /**
     * Writes every value into the argument bundle so the fragment can be rebuilt from it by the
     * framework; onCreate reads the same keys back.
     */
    public static EventDetailFragment newInstanceWithTime(boolean isTablet, long calendarId, long eventId, XwCalendarModel.Day day, int hour, int minute, int mDuration) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TABLET, isTablet);
        args.putLong(ARG_CALENDAR_ID, calendarId);
        args.putLong(ARG_EVENT_ID, eventId);
        args.putParcelable(ARG_CALENDAR_DAY, day);
        args.putInt(ARG_CALENDAR_HOUR, hour);
        args.putInt(ARG_CALENDAR_MINUTE, minute);
        args.putInt(ARG_CALENDAR_DURATION, mDuration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateToolbarMenu(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp);
        // The back arrow runs the same path as a back press, closing the screen without saving.
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        return true;
    }

    @Override
    public long getDefaultUserId() {
        return 4L;
    }

    @Override
    public boolean allowsBackNavigation() {
        // Back navigation and swipe dismissal are both turned off for this dialog; closing goes
        // through the toolbar arrow or the activity's back handling.
        return false;
    }

    @Override
    public boolean allowsSwipeDismiss() {
        return false;
    }

    @Override
    public boolean isPermissionFlowActive() {
        return true;
    }

    @Override
    public void hideKeyboard() {
        // Both the input service and the focused view must exist; any failure while hiding the
        // keyboard is printed and ignored.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        if (imm != null && view != null) {
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the controller once and reuses it, so every select and save call reports to the same
     * calendarListener; the listener is set before the first request so no result is lost.
     */
    private CalendarController obtainEventController() {
        if (eventController != null) {
            return eventController;
        }
        // create calendar change controller
        eventController = new CalendarController(context);
        eventController.setListener(calendarListener);
        eventController.setTimestamp(System.currentTimeMillis());
        return eventController;
    }

    @Override
    public void onPropertyClick(View anchorView, XwCalendarEventProperty property, int position) {
        // 10: attachment property
        if (property.getType() == 10) {
            showAttachmentSourceDialog();
        }
        // 8: recurrence property
        else if (property.getType() == 8) {
            String title = context.getResources().getString(R.string.lblCalendarRecurrence);
            String btnOk = context.getResources().getString(R.string.actionDone);
            String btnCancel = context.getResources().getString(R.string.actionCancel);
            RecurrenceRule rule = event.buildRecurrence();
            // show frequency selection
            RecurrenceDialog dialog = new RecurrenceDialog(context, title, btnOk, btnCancel);
            dialog.setListener((confirmed, frequencyType) -> onRecurrenceChosen(confirmed, frequencyType));
            dialog.setupContent(dialog, this, rule.isComplex() ? 99 : rule.getFrequency());
            dialog.setOwnerActivity(getActivity());
            dialog.show();
        }
    }

    @Override
    public void onPropertyLongClick(View anchorView, XwCalendarEventProperty property, int position) {
        // 1: calendar property
        if (property.getType() == 1) {
            calendarId = event.getInstanceId();
            obtainEventController().selectCalendar(true, calendarId);
        }
        else if (property.getType() == 8) {
            if (event.hasRecurrence()) {
                RecurrenceRule rule = event.buildRecurrence();
                event.applyRecurrence(rule);
            }
        }
        // Every long press ends by checking save visibility again, since calendarId or the event
        // may have changed.
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public void onAttachmentClick(View anchorView, Attachment attachment, int position) {
    }

    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }

    /**
     * Called from the save options dialog; mode is passed unchanged to rescheduleEvent, and a
     * cancelled dialog does nothing.
     */
    public final void onSaveOptionChosen(boolean confirmed, final int mode) {
        if (confirmed) {
            showMessage(context.getResources().getString(R.string.actionSave));
            obtainEventController().rescheduleEvent(event, mode);
        }
    }

    /**
     * Frequency 99 opens the full recurrence editor; any other confirmed frequency becomes a
     * simple rule at once, and row 2 and the menu are refreshed.
     */
    public final void onRecurrenceChosen(boolean confirmed, final int frequencyType) {
        if (confirmed) {
            // 99: frequency edited in the detailed recurrence editor
            if (frequencyType == 99) {
                openPropertyEditor(frequencyType);
            }
            else {
                event.applyRecurrence(new RecurrenceRule(frequencyType));
                adapter.notifyItemChanged(2);
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        }
    }

    /**
     * Source 1 starts camera capture, 4 the cloud chooser and 5 the device file picker; other
     * values and cancelled picks are ignored.
     */
    public final void onAttachmentSourceChosen(int source, boolean cancel) {
        if (!cancel) {
            switch (source) {
                case 1:
                    requestScanDocumentPermission();
                    break;
                case 4:
                    observeSystemFilePicker();
                    break;
                case 5:
                    requestSystemFilePermission();
                    break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // The keyboard is hidden before the base class handles the back press.
        hideKeyboard();
        return super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's group id carries the adapter position of the attachment the context menu
        // was opened for.
        int itemPosition = item.getGroupId();
        switch (item.getItemId()) {
            case 1:
                // delete attachment from event
                List<Attachment> attachmentList = event.getAttachmentObjects();
                // Out-of-range positions are ignored, so a stale menu cannot remove the wrong
                // attachment or throw.
                if (itemPosition >= 0 && itemPosition < attachmentList.size()) {
                    Attachment attachment = attachmentList.get(itemPosition);
                    JSONArray uris = new JSONArray();
                    uris.put(attachment.getUri());
                    // The request id joins event id and lowercase file name, for example event 12
                    // and "Scan.PDF" gives "12.event.attachment.remove.scan.pdf".
                    ApiRequest request = new AttachmentRemoveRequest(this.eventId + ".event.attachment.remove." + attachment.getFileName().toLowerCase(), context, this.calendarId, this.eventId);
                    try {
                        // Sends a DELETE to base URL plus event/calendarId/eventId/attachment with
                        // a body like {"fileUris":["<uri>"]}; its completion reloads the event
                        // through uploadListener.
                        request.setBody(new JSONObject().put("fileUris", uris).toString().getBytes(StandardCharsets.UTF_8));
                        request.setContentType("application/json");
                        request.setAccept("application/json");
                        request.setUrl(String.format(Locale.getDefault(), "%sevent/%d/%d/attachment", SessionManager.getBaseUrl(), this.calendarId, this.eventId));
                        request.addAuthToken(context);
                        request.setMethod("DELETE");
                        TaskExecutor.getInstance().execute(request, this.uploadListener);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing for a null or empty array; otherwise sends one POST for all ids together.
     */
    public final void uploadCloudFiles(String... cloudFileIds) {
        if (cloudFileIds == null || cloudFileIds.length < 1) {
            return;
        }
        JSONArray fileIds = new JSONArray();
        for (String fileId : cloudFileIds) {
            // Only ids with a summary in the local cloud file table go into the request body.
            if (CloudFileTable.loadFileSummary(fileId) != null) {
                fileIds.put(fileId);
            }
        }
        ApiRequest request = new CloudAttachmentUploadRequest(this.eventId + ".event.attachment.cloud", context, this.calendarId, this.eventId);
        request.setUrl(String.format(Locale.getDefault(), "%sevent/%d/%d/attachment/uploadFromCloud", SessionManager.getBaseUrl(), this.calendarId, this.eventId));
        request.addAuthToken(context);
        request.setMethod("POST");
        try {
            request.setBody(new JSONObject().put("fileIds", fileIds).toString().getBytes(StandardCharsets.UTF_8));
            request.setContentType("application/json");
            request.setAccept("application/json");
            TaskExecutor.getInstance().execute(request, this.uploadListener);
            // The upload message is shown only after the request was queued; if building the body
            // throws, no message appears.
            showMessage(context.getResources().getString(R.string.lblUpload));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one POST per file, each with the file as body and its name as a query parameter; does
     * nothing for a null or empty array.
     */
    public final void uploadDiskFiles(boolean asBinary, String destinationFolder, File... localFiles) {
        if (localFiles == null || localFiles.length < 1) {
            return;
        }
        for (File localFile : localFiles) {
            // The request id includes the lowercase file name so each file's upload task gets a
            // different id.
            ApiRequest request = new CloudAttachmentUploadRequest(this.eventId + ".event.attachment.disk." + localFile.getName().toLowerCase(), context, this.calendarId, this.eventId);
            String fileName;
            try {
                // The name is URL-encoded for the query string, so "My Scan.pdf" becomes
                // "My+Scan.pdf"; a file whose name cannot be encoded is skipped.
                fileName = URLEncoder.encode(localFile.getName(), "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            request.setUrl(String.format(Locale.getDefault(), "%sevent/%d/%d/attachment/uploadFromDisk?fileName=%s", SessionManager.getBaseUrl(), this.calendarId, this.eventId, fileName));
            request.addAuthToken(context);
            request.setMethod("POST");
            request.setFile(localFile);
            request.setAccept("application/json");
            TaskExecutor.getInstance().execute(request, this.uploadListener);
        }
        // One upload message covers all files; each request's completion closes it and reloads the
        // event.
        showMessage(context.getResources().getString(R.string.lblUpload));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids stay -1 and hour, minute and duration stay 0.
        Bundle args = getArguments();
        if (args != null) {
            this.calendarId = args.getLong(ARG_CALENDAR_ID);
            this.eventId = args.getLong(ARG_EVENT_ID);
            this.day = args.getParcelable(ARG_CALENDAR_DAY);
            this.hour = args.getInt(ARG_CALENDAR_HOUR);
            this.minute = args.getInt(ARG_CALENDAR_MINUTE);
            this.duration = args.getInt(ARG_CALENDAR_DURATION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate calendar fragment
        View view = inflater.inflate(R.layout.fragment_calendar_detail, container, false);
        this.toolbar = view.findViewById(R.id.toolbar);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.placeholderView = view.findViewById(R.id.view_placeholder);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // show create menu
        menu.setGroupVisible(R.id.menu_calendar_edit, true);
        boolean canUpdate = false;
        if (calendarId > 0 && event != null && !event.getSummary().isEmpty()) {
            canUpdate = true;
        }
        MenuItem bookmark = menu.findItem(R.id.menu_save);
        if (bookmark != null) {
            bookmark.setVisible(canUpdate && (getPermissions().canUpdate() || getPermissions().canCreate()));
        }
    }

    /**
     * Returns early until onViewCreated has made the adapter, because setEvent hands the event to
     * it.
     */
    public void onRefresh() {
        if (this.adapter == null) {
            return;
        }
        // Any positive id loads the stored event from the controller; zero or negative ids build a
        // local draft instead.
        if (this.eventId > 0) {
            // update existing event (use selectEvent())
            obtainEventController().setTimestamp(System.currentTimeMillis());
            obtainEventController().selectEvent(false, calendarId, eventId, null);
        }
        else {
            // create new event
            XwCalendarEvent event = new XwCalendarEvent();
            event.setInstanceId(this.calendarId);
            // The draft carries -999 as its event id until the server assigns a real one.
            event.setEventId(-999); // set temporary event id
            // start at the next half hour by default
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The start is rounded up to the next half hour: 10:42 becomes 11:00, 10:12 becomes
            // 10:30, seconds and milliseconds cleared.
            if (calendar.get(Calendar.MINUTE) >= 30) {
                calendar.add(Calendar.HOUR, +1);
                calendar.set(Calendar.MINUTE, 0);
            }
            else {
                calendar.set(Calendar.MINUTE, 30);
            }
            // A given day replaces the date, and a given hour or minute then replaces the rounded
            // time; for example, hour 14 with minute -1 keeps the rounded minute.
            if (day != null) {
                calendar.set(Calendar.YEAR, day.getYear());
                calendar.set(Calendar.MONTH, day.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, day.getDayOfMonth());
                if (hour >= 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                }
                if (minute >= 0) {
                    calendar.set(Calendar.MINUTE, minute);
                }
            }
            event.setDtStart(calendar.getTimeInMillis());
            // A duration of 45 ends the draft 45 minutes after its start; -1 gives one hour.
            if (duration >= 0) {
                calendar.add(Calendar.MINUTE, +duration);
            }
            else {
                calendar.add(Calendar.HOUR, +1);
            }
            event.setDtEnd(calendar.getTimeInMillis());
            // use local event as change payload
            setEvent(event);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu must be inflated before onPrepareOptionsMenu looks up the save item in it.
        this.toolbar.inflateMenu(R.menu.options_menu_calendar);
        this.toolbar.setOnMenuItemClickListener(this.menuItemListener);
        onCreateToolbarMenu(this.toolbar);
        if (shouldTintToolbar()) {
            this.toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorCalendar, context.getTheme()));
        }
        // show menu and options
        this.toolbar.setTitle(this.eventId == -999 ? R.string.lblCalendarCreateAppointment : R.string.lblCalendarEditAppointment);
        onPrepareOptionsMenu(this.toolbar.getMenu());
        // initialize adapter and collection view
        this.adapter = new CalendarPropertyAdapter(context, this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.addItemDecoration(new DividerDecoration(context, this.adapter));
        this.recyclerView.setAdapter(this.adapter);
        // The context menu on the list is what delivers attachment delete choices to
        // onContextItemSelected.
        registerForContextMenu(this.recyclerView);
        // show event details
        onRefresh();
        // The calendar is loaded only for a positive id, so a new event from newInstanceForDay
        // with id 0 skips this.
        if (calendarId > 0) {
            obtainEventController().selectCalendar(true, calendarId);
        }
    }

    public void setCalendar(XwCalendar calendar) {
        this.calendar = calendar;
    }

    /**
     * A null event shows the placeholder and leaves the adapter's content unchanged.
     */
    public void setEvent(XwCalendarEvent event) {
        setLoading(false);
        this.event = event;
        if (event == null) {
            this.placeholderView.setVisibility(View.VISIBLE);
        }
        else {
            this.placeholderView.setVisibility(View.GONE);
            // note: repeat setup to display recurrence summary
            event.applyRecurrence(event.buildRecurrence());
            this.adapter.setEvent(event);
        }
    }

    public void setListener(EventChangeListener listener) {
        this.listener = listener;
    }

    public final void saveEvent() {
        // Event id -999 goes to updateEvent; any other event with a valid recurrence first asks
        // which occurrences to change, and the rest are rescheduled with mode 0 without a dialog.
        if (this.eventId == -999) {
            // create new event
            showMessage(context.getResources().getString(R.string.actionSave));
            obtainEventController().updateEvent(event);
        }
        else if (event.isRecurrenceValid()) {
            // ask for changes to just occurrence or range of occurrences
            String title = context.getResources().getString(R.string.lblCalendarEditOptions);
            String btnOk = context.getResources().getString(R.string.actionSave);
            String btnCancel = context.getResources().getString(R.string.actionCancel);
            // show save options
            EditSaveDialog dialog = new EditSaveDialog(context, title, btnOk, btnCancel);
            // The chosen mode arrives in onSaveOptionChosen, which starts the save only if the
            // dialog was confirmed.
            dialog.setListener((confirmed, mode) -> onSaveOptionChosen(confirmed, mode));
            dialog.attachTo(dialog, this);
            dialog.setOwnerActivity(getActivity());
            dialog.show();
        }
        else {
            // update event payload (skip dialog)
            showMessage(context.getResources().getString(R.string.actionSave));
            obtainEventController().rescheduleEvent(this.event, 0);
        }
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Only the left and right padding follow the given value; top and bottom are set to 0.
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onPermissionsChanged(XwModule.Permissions permissions) {
        // update calendar menu
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

    public final void openPropertyEditor(int frequencyType) {
        // The full recurrence editor is opened for the same calendar and event ids, with the
        // chosen frequency type.
        RecurrenceFragment fragment = RecurrenceFragment.newInstance(this.isTablet, this.calendarId, this.eventId, frequencyType);
        // The listener is attached before the commit so the editor's save reaches
        // propertyListener.
        fragment.setListener(this.propertyListener);
        // show fragment
        final String TAG = fragment.getClass().getName();
        final String TAG_BACK = TAG;
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The editor is added over view_container_master and put on the back stack under its class
        // name, so a back press removes it and returns here.
        ft.add(R.id.view_container_master, fragment, fragment.getClass().getName());
        ft.addToBackStack(TAG_BACK);
        ft.setReorderingAllowed(true);
        ft.commit();
    }

    public final void showAttachmentSourceDialog() {
        // The camera option depends on whether the device reports a camera; the chosen source
        // comes back through onAttachmentSourceChosen.
        FileSourceDialog dialog = new FileSourceDialog(context,
                requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA),
                false, false, true, true);
        dialog.setListener((sourceType, canceled) -> onAttachmentSourceChosen(sourceType, canceled));
        dialog.attachTo(dialog, this);
        dialog.setOwnerActivity(requireActivity());
        dialog.show();
    }
}
