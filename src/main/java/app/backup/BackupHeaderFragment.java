/*
 * Shows the current user's backup progress in a circular progress widget. onViewCreated attaches
 * the delegate and four buttons. When the widget reports layout complete, updateHeader counts
 * images and videos and pushes a count text, a plural label and a fraction. Buttons 1 to 3 replace
 * selectedTypes and redraw, and those types are reused for each backup-updated broadcast received
 * between onResume and onPause.
 */
package app.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.view.XwCircularProgressWidget;

import java.util.Locale;

import app.ui2.BaseFragment;

import app.auth2.SessionManager;

import app.adapter.BroadcastActions;

public class BackupHeaderFragment extends BaseFragment {

    public XwCircularProgressWidget progressWidget;
    /**
     * Starts as images only. onLayoutComplete draws images and videos without writing this field,
     * so a backup-updated broadcast before any button click redraws with images only.
     */
    public BackupItem.MediaType[] selectedTypes = {BackupItem.MediaType.IMAGE};
    /**
     * Optional. It is told about every button click, always with selected false, before the
     * selection changes.
     */
    public SelectionListener listener;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused never reach
     * it.
     */
    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_BACKUP_UPDATED.equals(action)) {
                updateHeader(selectedTypes);
            } else if (BroadcastActions.ACTION_NO_WIFI.equals(action)) {
                // A no-Wi-Fi broadcast resets the selection, so the next backup-updated broadcast
                // counts images and videos again.
                selectedTypes = new BackupItem.MediaType[]{BackupItem.MediaType.IMAGE, BackupItem.MediaType.VIDEO};
                progressWidget.updateProgress("Hinweis", "Keine WLAN Verbindung", -1f, selectedTypes);
            }
        }
    };

    public final XwCircularProgressWidget.ProgressDelegate progressDelegate = new XwCircularProgressWidget.ProgressDelegate() {
        @Override
        public void onLayoutComplete() {
            updateHeader(BackupItem.MediaType.IMAGE, BackupItem.MediaType.VIDEO);
        }

        @Override
        public void onButtonClick(int buttonId) {
            if (listener != null) {
                listener.onSelectionChanged(buttonId, false);
            }
            // Cases mirror the ids given to addButton in onViewCreated. Id 0, the check button,
            // falls to default and leaves the selection unchanged.
            switch (buttonId) {
                case 1:
                    selectedTypes = new BackupItem.MediaType[]{BackupItem.MediaType.IMAGE, BackupItem.MediaType.VIDEO};
                    updateHeader(selectedTypes);
                    break;
                case 2:
                    selectedTypes = new BackupItem.MediaType[]{BackupItem.MediaType.IMAGE};
                    updateHeader(selectedTypes);
                    break;
                case 3:
                    selectedTypes = new BackupItem.MediaType[]{BackupItem.MediaType.VIDEO};
                    updateHeader(selectedTypes);
                    break;
                default:
                    break;
            }
        }
    };

    public static BackupHeaderFragment newInstance() {
        BackupHeaderFragment fragment = new BackupHeaderFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public BackupHeaderFragment() {
        // Required empty public constructor
    }

    public void setListener(SelectionListener l) {
        listener = l;
    }

    /**
     * Lets callers replay a button tap by id, which also notifies the listener.
     */
    public final void onStepSelected(int step) {
        progressDelegate.onButtonClick(step);
    }

    /**
     * Treats result[1] from countItems as the total and result[1] minus result[0] as done. For
     * result {3, 10} the fraction is 0.7 and the text is "7 / 10". A zero total keeps the fraction
     * at 0 instead of dividing by zero. Needs progressWidget, so it must run after onCreateView.
     */
    public final void updateHeader(BackupItem.MediaType... types) {
        int[] result = BackupObserver.getInstance().countItems(SessionManager.getCurrentUser()
                .getId(), types);
        float percent = 0;
        if (result[1] != 0) {
            percent = (float) (result[1] - result[0]) / (float) result[1];
        }

        Resources res = context.getResources();
        String status = res.getQuantityString(R.plurals.pluralsDefault, result[1]);
        // The image or video plural replaces the default only when exactly one type is asked for.
        // Mixed types, or any other single type, keep the default.
        if (types.length == 1 && types[0] == BackupItem.MediaType.IMAGE) {
            status = res.getQuantityString(R.plurals.pluralsImage, result[1]);
        } else if (types.length == 1 && types[0] == BackupItem.MediaType.VIDEO) {
            status = res.getQuantityString(R.plurals.pluralsVideo, result[1]);
        }

        String info = String.format(Locale.getDefault(), "%d / %d", (result[1] - result[0]), result[1]);
        progressWidget.updateProgress(info, status, percent, types);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backup_header, null);
        progressWidget = (XwCircularProgressWidget) rootView.findViewById(R.id.progress_widget);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as when registration in onResume failed.
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_BACKUP_UPDATED);
        filter.addAction(BroadcastActions.ACTION_NO_WIFI);

        try {
            // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the
            // receiver.
            ContextCompat.registerReceiver(context, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressWidget.setDelegate(progressDelegate);
        // The second argument is the id passed to onButtonClick: 1 means images and videos, 2
        // images, 3 videos, and 0 matches no case.
        progressWidget
                .addButton(-1, 1, R.drawable.va_ic_info_black_32dp)
                .addButton(-1, 2, R.drawable.va_ic_image_black_32dp)
                .addButton(-1, 3, R.drawable.va_ic_video_black_32dp)
                .addButton(1, 0, R.drawable.va_ic_check_circle_black_32dp)
                .layoutButtons();
    }
}
