/*
 * Shows a dialog for an incoming file that lets the user send it, upload it or cancel. onCreate
 * sets the layout, bindViews looks up the views, then bindContent fills them from the IncomingFile
 * and the current session user. That order matters because bindContent skips any view that is
 * still null. Send and upload set SessionManager.sendMode, then, if the file exists, post the
 * listener callback 100 ms later and dismiss. Cancel dismisses and clears
 * SessionManager.pendingAction.
 */
package app.usagedialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;

import app.core.FileIconHelper;
import app.dialog.BaseDialog;

import java.io.File;

import app.auth2.SessionManager;

import app.util2.FileSizeFormatter;

public class UsageChoiceDialog extends BaseDialog {

	public Button sendButton;
	public Button uploadButton;
	public Button cancelButton;

	public TextView titleView;
	public ImageView fileIconView;
	public TextView fileTitleView;
	public TextView fileSubtitleView;

	public final IncomingFile info;
	/**
	 * May stay null, in which case notifySend and notifyUpload do nothing.
	 */
	public FileActionListener listener;

	public UsageChoiceDialog(Context context, IncomingFile info) {
		super(context);
		this.info = info;
	}
	
	public void setListener(FileActionListener listener) {
		this.listener = listener;
	}

	private void bindViews() {
		sendButton = (Button)findViewById(R.id.btn_send);
		uploadButton = (Button)findViewById(R.id.btn_upload);
		cancelButton = (Button)findViewById(R.id.btn_negative);
		titleView = (TextView)findViewById(R.id.lbl_title);
		fileIconView = (ImageView)findViewById(R.id.file_icon_view);
		fileTitleView = (TextView)findViewById(R.id.lbl_file_title);
		fileSubtitleView = (TextView)findViewById(R.id.lbl_file_subtitle);
	}

    public final void bindContent() {
		XwUser user = SessionManager.getCurrentUser();
		// Nothing is bound unless a context, a signed-in user and file info are all present;
		// otherwise the views keep their layout defaults and the buttons get no click listeners.
		if(context != null && user != null && info != null) {
			// Each view is null-checked, so a layout without one of these ids leaves that part
			// unbound instead of throwing.
			if(titleView != null) {
				titleView.setText(context.getResources().getString(R.string.STR_ExternalFile_UsageChoiceText));
			}

			if(fileTitleView != null) {
				if(info.getFileName() != null) {
					fileTitleView.setText(info.getFileName());
				} else {
					fileTitleView.setText("NA");
				}
			}

			if(fileSubtitleView != null) {
				// A size of -1 means unknown and shows "NA"; any other value goes through
				// FileSizeFormatter.
				if(info.getFileSize() != -1) {
					fileSubtitleView.setText(FileSizeFormatter.formatFileSize(info.getFileSize(), true));
				} else {
					fileSubtitleView.setText("NA");
				}
			}

			if(fileIconView != null) {
				FileIconHelper helper = new FileIconHelper();
                int iconRes = helper.getFileIconRes(context, null, info.getFileType());
				fileIconView.setImageResource(iconRes);
			}

			if(sendButton != null) {
				// Visibility depends on whether the user matches "1"; the click listener is
				// attached even when the button is hidden.
				if(user.isMatch(String.valueOf(1))) {
					sendButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.GONE);
				}
				sendButton.setOnClickListener(view -> {
					onSendClicked(view);
				});
			}

			if(uploadButton != null) {
				// Same rule as the send button, but checked against "6".
				if(user.isMatch(String.valueOf(6))) {
					uploadButton.setVisibility(View.VISIBLE);
				} else {
					uploadButton.setVisibility(View.GONE);
				}
				uploadButton.setOnClickListener(view -> {
					onUploadClicked(view);
				});
			}

			if(cancelButton != null) {
				cancelButton.setOnClickListener(view -> {
					onCancelClicked(view);
				});
			}
		}
	}

	public final void notifySend(final File file) {
		if (listener != null) {
			listener.onSendByEmail(file);
		}
	}

	public final void onSendClicked(View view) {
		// The mode is set before the file check, so it stays set even when the file is missing and
		// the dialog remains open.
		SessionManager.sendMode = true;
		try {
			final File f = new File(info.getFilePath());
			// A missing file does nothing: no callback, no toast, no dismiss. A null path throws
			// from the File constructor and shows the error toast instead.
			if(f.exists()) {
				// The callback fires 100 ms later, after dismiss below has already run.
				new Handler().postDelayed(() -> {
					notifySend(f);
				}, 100);

				// close dialog
				dismiss();
			}
		} catch(Exception ex) {
			Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
		}
	}

	public final void notifyUpload(final File file) {
		if (listener != null) {
			listener.onFileChosen(file);
		}
	}

	public final void onUploadClicked(View view) {
		SessionManager.sendMode = false;
		try {
			final File f = new File(info.getFilePath());
			if(f.exists()) {
				new Handler().postDelayed(() -> {
					notifyUpload(f);
				}, 100);

				// close dialog
				dismiss();
			}
		} catch(Exception ex) {
			Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
		}
	}

	public final void onCancelClicked(View view) {
		dismiss();
		// Only cancel clears the pending action; send and upload leave it in place.
		SessionManager.pendingAction = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_intent_result_usage);
		bindViews();
		bindContent();
	}
}
