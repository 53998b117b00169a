/*
 * Lets the user pick where a file comes from: photo, video, scan, cloud or file, plus an optional
 * remove entry. attachTo sets the title from the actionUpdateImage string, hides each button whose
 * allow flag is false and wires all of them. Any click reports a fixed code to the SourceListener
 * and closes the dialog.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

@SuppressWarnings("unused")
public class FileSourceDialog extends BaseDialog {
	public final boolean allowPhoto, allowVideo, allowScan, allowCloud, allowFile, allowRemove;

	public SourceListener listener;
	/**
	 * This shorter form leaves the remove option off, with allowRemove false.
	 */
	public FileSourceDialog(
			Context context,
			boolean allowPhoto,
			boolean allowVideo,
			boolean allowScan,
			boolean allowCloud,
			boolean allowFile
	) {
		this(context, allowPhoto, allowVideo, allowScan, allowCloud, allowFile, false);
	}

	public FileSourceDialog(
		Context context,
		boolean allowPhoto,
		boolean allowVideo,
		boolean allowScan,
		boolean allowCloud,
		boolean allowFile,
		boolean allowRemove
	) {
		super(context);
		setContentView(R.layout.dialog_file_source_default);

		this.allowPhoto = allowPhoto;
		this.allowVideo = allowVideo;
		this.allowScan = allowScan;
		this.allowCloud = allowCloud;
		this.allowFile = allowFile;
		this.allowRemove = allowRemove;
	}

	@Override
	public void attachTo(final BaseDialog dialog, final BaseDialogFragment dialogFragment) {
		super.attachTo(dialog, dialogFragment);
		// The title comes from resources, not from a constructor argument.
		setTitle(context.getResources().getString(R.string.actionUpdateImage));

		Button btnPhoto = dialog.findViewById(R.id.btn_photo);
		if(btnPhoto != null) {
			// A disallowed button is set GONE but still gets its listener, so it is unreachable
			// only while it stays hidden.
			if(!allowPhoto) btnPhoto.setVisibility(View.GONE);
			btnPhoto.setOnClickListener(this::onPhotoClick);
		}

		Button btnVideo = dialog.findViewById(R.id.btn_video);
		if(btnVideo != null) {
			if(!allowVideo) btnVideo.setVisibility(View.GONE);
			btnVideo.setOnClickListener(this::onVideoClick);
		}

		Button btnScan = dialog.findViewById(R.id.btn_scan);
		if(btnScan != null) {
			if(!allowScan) btnScan.setVisibility(View.GONE);
			btnScan.setOnClickListener(this::onScanClick);
		}

		Button btnCloud = dialog.findViewById(R.id.btn_cloud);
		if(btnCloud != null) {
			if(!allowCloud) btnCloud.setVisibility(View.GONE);
			btnCloud.setOnClickListener(this::onCloudClick);
		}

		Button btnFile = dialog.findViewById(R.id.btn_file);
		if(btnFile != null) {
			if(!allowFile) btnFile.setVisibility(View.GONE);
			btnFile.setOnClickListener(this::onFileClick);
		}

		Button btnRemove = dialog.findViewById(R.id.btn_remove);
		if(btnRemove != null) {
			if(!allowRemove) btnRemove.setVisibility(View.GONE);
			btnRemove.setOnClickListener(this::onRemoveClick);
		}

		Button btnCancel = dialog.findViewById(R.id.btn_negative);
		if(btnCancel != null) {
			// The cancel label is set from actionCancel whatever text the layout gives it.
			btnCancel.setText(R.string.actionCancel);
			btnCancel.setOnClickListener(this::onCancelClick);
		}
	}

	/**
	 * Selection codes are photo 1, video 2, scan 3, cloud 4, file 5 and remove 6, all with
	 * cancelled false; cancel sends 0 with cancelled true.
	 */
	public interface SourceListener {
		void onSelected(int selection, boolean cancelled);
	}

	public void setListener(SourceListener listener) {
		this.listener = listener;
	}

	private void onPhotoClick(View v) {
		// With no listener set, each click handler here only dismisses the dialog.
		if(listener != null) listener.onSelected(1, false);
		this.dismiss();
	}

	private void onVideoClick(View v) {
		if(listener != null) listener.onSelected(2, false);
		this.dismiss();
	}

	private void onScanClick(View v) {
		if(listener != null) listener.onSelected(3, false);
		this.dismiss();
	}

	private void onCloudClick(View v) {
		if(listener != null) listener.onSelected(4, false);
		this.dismiss();
	}

	public final void onFileClick(View v) {
		if(listener != null) listener.onSelected(5, false);
		this.dismiss();
	}

	public final void onRemoveClick(View v) {
		if(listener != null) listener.onSelected(6, false);
		this.dismiss();
	}

	public final void onCancelClick(View v) {
		if(listener != null) listener.onSelected(0, true);
		this.dismiss();
	}
}
