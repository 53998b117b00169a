/*
 * Offers open, download and cloud actions for a file and reports the pick as a number. attachTo
 * may switch off the cloud action when the current user's module permissions deny creating. It
 * then hides each disabled button and wires every click to report its code to the
 * FileActionListener and dismiss.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.auth2.SessionManager;
import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class FileActionDialog extends BaseDialog {
	public final String title;
	public final boolean canOpen, canDownload;

	/**
	 * Not final because attachTo may clear it after the permission lookup.
	 */
	public boolean canCloud;

	public FileActionListener listener;
	public FileActionDialog(
			Context context,
			String title,
			boolean canOpen,
			boolean canDownload,
			boolean canCloud
	) {
		super(context);
		setContentView(R.layout.dialog_file_action_default);

		this.title = title;
		this.canOpen = canOpen;
		this.canDownload = canDownload;
		this.canCloud = canCloud;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);
		setTitle(title);

		// 0 means no current user. The permission lookup is then skipped and canCloud keeps its
		// constructor value.
		long accountId = 0;
		if(SessionManager.getCurrentUser() != null) accountId = SessionManager.getCurrentUser().getId();
		// Hide the cloud action when the module does not allow creating entries
		if(accountId > 0) {
			XwModule accessModule = new ModuleTable().findModule(SessionManager.getReadableDatabase(), String.valueOf(6), accountId);
			// When no module is found, every permission is assumed, so the cloud button stays as
			// the caller requested.
			XwModule.Permissions permissions = accessModule != null ? accessModule.getPermissions() : XwModule.Permissions.allowAll();
			if(!permissions.canCreate()) this.canCloud = false;
		}

		Button btnOpen = dialog.findViewById(R.id.btn_open);
		if(btnOpen != null) {
			// A hidden button still gets its click handler; only its visibility differs.
			if(!canOpen) btnOpen.setVisibility(View.GONE);
			btnOpen.setOnClickListener(this::onOpenClick);
		}

		Button btnDownload = dialog.findViewById(R.id.btn_download);
		if(btnDownload != null) {
			if(!canDownload) btnDownload.setVisibility(View.GONE);
			btnDownload.setOnClickListener(this::onDownloadClick);
		}

		Button btnCloud = dialog.findViewById(R.id.btn_cloud);
		if(btnCloud != null) {
			if(!canCloud) btnCloud.setVisibility(View.GONE);
			btnCloud.setOnClickListener(this::onCloudClick);
		}

		Button btnCancel = dialog.findViewById(R.id.btn_negative);
		if(btnCancel != null) {
			// The cancel label is set from actionCancel whatever text the layout gives it.
			btnCancel.setText(R.string.actionCancel);
			btnCancel.setOnClickListener(this::onCancelClick);
		}
	}

	/**
	 * Selection codes are open 1, cloud 2 and download 3, all with cancelled false; cancel sends 0
	 * with cancelled true.
	 */
	public interface FileActionListener {
		void onSelected(int selection, boolean cancelled);
	}

	public void setListener(FileActionListener listener) {
		this.listener = listener;
	}

	private void onOpenClick(View v) {
		if(listener != null) listener.onSelected(1, false);
		this.dismiss();
	}

	private void onDownloadClick(View v) {
		if(listener != null) listener.onSelected(3, false);
		this.dismiss();
	}

	private void onCloudClick(View v) {
		if(listener != null) listener.onSelected(2, false);
		this.dismiss();
	}

	public final void onCancelClick(View v) {
		if(listener != null) listener.onSelected(0, true);
		this.dismiss();
	}
}
