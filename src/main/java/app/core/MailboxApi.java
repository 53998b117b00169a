/*
 * Static helpers for Base64 text conversion and for an MD5 hex hash salted with a device
 * identifier. md5WithDeviceId uses getDeviceId, which prefers the hardware serial and falls back
 * to ANDROID_ID.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class MailboxApi {
	/**
	 * Encodes with the platform's default charset; the DEFAULT flag wraps lines and adds a
	 * trailing newline.
	 */
	public static String base64Encode(String value) {
		return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
	}

	public static String base64Decode(String value) {
		byte[] decoded = Base64.decode(value.getBytes(), Base64.DEFAULT);
		return new String(decoded, StandardCharsets.UTF_8);
	}

	public static String getDeviceId(Context context) {
		try {
			// Build.SERIAL is read by reflection; falls back to ANDROID_ID
			Field f = Build.class.getField("SERIAL");
			String serial = (String) f.get(null);
			// An empty serial also falls back to ANDROID_ID.
			return TextUtils.isEmpty(serial) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : serial;
		} catch (Exception e) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	public static String md5WithDeviceId(Context context, String value) {
		String plainText = value + getDeviceId(context);
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(plainText.getBytes());

			byte[] mdBytes = mdEnc.digest();
			StringBuilder hashtext = new StringBuilder();
			for (byte mdByte : mdBytes) {
				//Convert it to hexadecimal format
				String s = Integer.toHexString(0xFF & mdByte | 0x100).substring(1,3);
				hashtext.append(s);
			}
			return hashtext.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If MD5 is unavailable, the input comes back unhashed.
		return value;
	}
}
