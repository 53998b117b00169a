package com.melrolix.xworks.docscanner.components;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.XwScannerActivity;

/**
 * Shown by XwScannerActivity while the camera permission is missing: it explains why the scanner
 * needs it, asks for it again, or opens the app's system settings where a permanently denied
 * permission can be granted. Once the permission is there the activity goes on to the capture
 * screen.
 */
public final class XwScannerPermissionFragment extends XwBaseScannerFragment {

	public static XwScannerPermissionFragment newInstance() {
		return new XwScannerPermissionFragment();
	}

	/**
	 * The same permissions XwScannerActivity.requestPermissions asks for: storage write access only
	 * before Android 10.
	 */
	private static String[] requiredPermissions() {
		// Kept in step with XwScannerActivity.requestPermissions, so the answer under
		// REQUEST_CODE_PERMISSIONS covers the same set the activity checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return new String[]{Manifest.permission.CAMERA};
		}
		return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The screen is built in code: the inflater is not used, and nothing is attached to the
		// container here.
		final int margin = (int) context.getResources().getDimension(R.dimen.defaultMargin);
		final int textColor = ResourcesCompat.getColor(context.getResources(), R.color.colorWhite, context.getTheme());

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(margin, margin, margin, margin);
		layout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.scannerColorPrimary, context.getTheme()));
		// Fills the container, so the scanner colour covers the whole screen around the centred
		// message.
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		message.setTextColor(textColor);
		message.setText(R.string.disclosureScanDocument);
		layout.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Button grantButton = new Button(context);
		grantButton.setText(R.string.lblOk);
		// Asked directly and not through XwScannerActivity.requestPermissions, which would show this
		// screen again instead of the system prompt once the user has declined before. The answer
		// goes to the activity, which opens the capture screen or this one again.
		grantButton.setOnClickListener(v -> ActivityCompat.requestPermissions(requireActivity(), requiredPermissions(), XwScannerActivity.REQUEST_CODE_PERMISSIONS));
		final LinearLayout.LayoutParams grantParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only the first button is set off from the message; the settings button sits right under
		// it.
		grantParams.topMargin = margin;
		layout.addView(grantButton, grantParams);

		final Button settingsButton = new Button(context);
		settingsButton.setText(R.string.lblSettings);
		settingsButton.setOnClickListener(v -> openAppSettings());
		layout.addView(settingsButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}

	/**
	 * A permission the user declined for good can only be granted in the app's settings.
	 */
	@SuppressWarnings("deprecation")
	private void openAppSettings() {
		// A "package:" uri with this app's package name opens this app's own details page, not the
		// general settings list.
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		// Started from the fragment rather than the activity, so the return arrives in this
		// fragment's onActivityResult under REQUEST_CODE_APP_SETTINGS.
		startActivityForResult(intent, XwScannerActivity.REQUEST_CODE_APP_SETTINGS);
	}

	/**
	 * Back from the settings, the activity checks the permissions again and opens the capture
	 * screen when the camera may be used now; otherwise this screen stays.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not read, because the settings page gives no answer; the permission
		// itself is checked instead. isAdded guards requireActivity, which throws once the
		// fragment has been removed while settings were open. Only the camera is checked here; the
		// activity's own request deals with the rest.
		if (requestCode == XwScannerActivity.REQUEST_CODE_APP_SETTINGS && isAdded()
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			((XwScannerActivity) requireActivity()).requestPermissions();
		}
	}
}
