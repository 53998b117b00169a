/*
 * Maps a file's MIME type and file name extension to a file type, then to a list icon, and picks
 * letter colors for initial badges. getFileIconWithOptions splits a remote file into MIME type and
 * extension and passes them through getFileIconRes, which calls getFileType. Folders then get
 * their icon from the archive flag and the type field instead. The other methods are separate
 * helpers for colors, initials, named drawables and tinting, and they rely on the theme's
 * resources.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melrolix.directbox.R;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import java.util.MissingResourceException;

public class FileIconHelper {
	/**
	 * getFileType returns UNKNOWN when neither the MIME type nor the extension matches.
	 */
	public static enum FileType{
		UNKNOWN,
		AVI,
		BMP,
		DOC,
		FLV,
		EXE,
		APK,
		VLF,
		GIF,
		HTM,
		JPG,
		MOV,
		MP3,
		MPG,
		PDF,
		PNG,
		PPT,
		RAR,
		TXT,
		WAV,
		XLS,
		XML,
		ZIP,
	}
	
	/**
	 * Only the alpha channel is scaled and RGB stays the same; for example, alpha 255 with ratio
	 * 0.5 gives round(127.5) = 128.
	 */
	public int withAlpha(int color, float ratio) {
		return Color.argb(Math.round(Color.alpha(color) * ratio), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Returns one palette entry per group of six letters, so 'a' (index 0) gets entry 0 and 'x'
	 * (23 / 6 = 3) gets entry 3. 'y' and 'z' (group 4), non-letters and uppercase input are not
	 * found in the lowercase alphabet, so they get gray.
	 */
	public int getAlphabetColor(Context context, String initialChar) {
		if (SessionManager.isBrand("topfarmplan") || SessionManager.isBrand("vodafone")) { // use only a single color
			return context.getResources().getColor(R.color.colorGrayLight, context.getTheme());
		}

		String alphabet = "abcdefghijklmnopqrstuvwxyz"; // 26 characters
		// Letters are grouped by six; only the first four groups get a color, everything else is gray.
		int alphaIndex = alphabet.indexOf(initialChar);
		// Clamping to 0 keeps the group for a not-found index (-1) at 0; the alphaIndex check
		// below still sends that case to gray.
		int colorSet = Math.max(alphaIndex, 0) / 6;
		int[] alphabetColors = context.getResources().getIntArray(R.array.alphabetColors);
		return ((alphaIndex >= 0) && (colorSet <= 3)) ? alphabetColors[colorSet] : context.getResources().getColor(R.color.colorGrayLight, context.getTheme());
	}

	/**
	 * Checks in two passes: first the MIME type, then the file extension, which is only used while
	 * the result is still UNKNOWN.
	 */
	public FileType getFileType(String mainType,String subType)
	{
		FileType fileType = FileType.UNKNOWN;
		// Keeps only the part after the first slash, so "application/pdf" becomes "pdf"; a value
		// with no slash is used whole, and null becomes empty.
		String type =  mainType == null ? "" : (mainType.indexOf("/") < 0 ? mainType : (mainType.substring(mainType.indexOf("/") + 1)));

		if (!type.equals(""))
		{
			if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("x-msvideo")) {
				fileType = FileType.AVI;
			} else if (type.equalsIgnoreCase("bmp")) {
				fileType = FileType.BMP;
			} else if (type.equalsIgnoreCase("msword") || type.equalsIgnoreCase("vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				fileType = FileType.DOC;
			} else if (type.equalsIgnoreCase("octet-stream")) {
				// A generic binary MIME type is told apart by extension, so "apk" gives APK and
				// any other extension gives EXE.
				if (subType.equalsIgnoreCase("apk")) {
					fileType = FileType.APK;
				} else {
					fileType = FileType.EXE;
				}
			} else if (type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("x-flv")) {
				fileType = FileType.FLV;
			} else if (type.equalsIgnoreCase("gif")) {
				fileType = FileType.GIF;
			} else if (type.equalsIgnoreCase("html")) {
				fileType = FileType.HTM;
			} else if (type.equalsIgnoreCase("jpeg")) {
				fileType = FileType.JPG;
			} else if (type.equalsIgnoreCase("quicktime")) {
				fileType = FileType.MOV;
			} else if ((type.equalsIgnoreCase("mpeg") && subType.equals("mp3")) || type.equalsIgnoreCase("x-mpeg-3")) {
				fileType = FileType.MP3;
			} else if (type.equalsIgnoreCase("mpeg")) {
				fileType = FileType.MPG;
			} else if (type.equalsIgnoreCase("pdf")) {
				fileType = FileType.PDF;
			} else if (type.equalsIgnoreCase("png")) {
				fileType = FileType.PNG;
			} else if (type.equalsIgnoreCase("powerpoint")
					|| type.equalsIgnoreCase("mspowerpoint")
					|| type.equalsIgnoreCase("vnd.ms-powerpoint") || type.equalsIgnoreCase("vnd.openxmlformats-officedocument.presentationml.presentation")) {
				fileType = FileType.PPT;
			} else if (type.equalsIgnoreCase("rar")) {
				fileType = FileType.RAR;
			} else if (type.equalsIgnoreCase("plain")) {
				fileType = FileType.TXT;
			} else if (type.equalsIgnoreCase("wav")) {
				fileType = FileType.WAV;
			} else if (type.equalsIgnoreCase("excel") || type.equalsIgnoreCase("vnd.ms-excel") || type.equalsIgnoreCase("vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				fileType = FileType.XLS;
			} else if (type.equalsIgnoreCase("xml")) {
				fileType = FileType.XML;
			} else if (type.equalsIgnoreCase("zip") || type.equalsIgnoreCase("x-zip-compressed")) {
				fileType = FileType.ZIP;
			}
		}

		// This fallback covers MIME types that are missing or not recognized, for example a "docx"
		// extension with an empty MIME type gives DOC.
		if (fileType == FileType.UNKNOWN && subType != null && !subType.equals("")) {
			if (subType.equalsIgnoreCase("avi")) {
				fileType = FileType.AVI;
			} else if (subType.equalsIgnoreCase("bmp")) {
				fileType = FileType.BMP;
			} else if (subType.equalsIgnoreCase("doc") || subType.equalsIgnoreCase("docx")) {
				fileType = FileType.DOC;
			} else if (subType.equalsIgnoreCase("exe")) {
				fileType = FileType.EXE;
			} else if (subType.equalsIgnoreCase("flv")) {
				fileType = FileType.FLV;
			} else if (subType.equalsIgnoreCase("gif")) {
				fileType = FileType.GIF;
			} else if (subType.equalsIgnoreCase("html")
					|| subType.equalsIgnoreCase("htm")) {
				fileType = FileType.HTM;
			} else if (subType.equalsIgnoreCase("jpg") || subType.equalsIgnoreCase("jpeg")) {
				fileType = FileType.JPG;
			} else if (subType.equalsIgnoreCase("mov")) {
				fileType = FileType.MOV;
			} else if (subType.equalsIgnoreCase("mp3")) {
				fileType = FileType.MP3;
			} else if (subType.equalsIgnoreCase("mpg")
					|| subType.equalsIgnoreCase("mpeg")) {
				fileType = FileType.MPG;
			} else if (subType.equalsIgnoreCase("pdf")) {
				fileType = FileType.PDF;
			} else if (subType.equalsIgnoreCase("png")) {
				fileType = FileType.PNG;
			} else if (subType.equalsIgnoreCase("ppt") || subType.equalsIgnoreCase("pptx")) {
				fileType = FileType.PPT;
			} else if (subType.equalsIgnoreCase("rar")) {
				fileType = FileType.RAR;
			} else if (subType.equalsIgnoreCase("txt")) {
				fileType = FileType.TXT;
			} else if (subType.equalsIgnoreCase("wav")) {
				fileType = FileType.WAV;
			} else if (subType.equalsIgnoreCase("xls") || subType.equalsIgnoreCase("xlsx")) {
				fileType = FileType.XLS;
			} else if (subType.equalsIgnoreCase("xml")) {
				fileType = FileType.XML;
			} else if (subType.equalsIgnoreCase("zip")) {
				fileType = FileType.ZIP;
			} else if (subType.equalsIgnoreCase("apk")) {
				fileType = FileType.APK;
			}
		}

		return fileType;
	}

	/**
	 * The context parameter is not read here; the result is a drawable resource id, not a
	 * Drawable.
	 */
	public int getFileIconRes(Context context, String mainType,String subType){
		FileType ft = getFileType(mainType, subType);
		
		switch (ft) {
			case AVI: case FLV: case MOV:
			case MPG:
				return R.drawable.va_ic_listview_data_video;
				
			case JPG: case PNG: case GIF:
			case BMP:
				return R.drawable.va_ic_listview_data_image;
				
			case DOC:
				return R.drawable.va_ic_listview_data_doc;

			case APK: case EXE:
				// Executables and APKs share the generic icon.
				return R.drawable.va_ic_listview_data_default;
				
			case HTM:
				return R.drawable.va_ic_listview_data_htm;
				
			case MP3: case WAV:
				return R.drawable.va_ic_listview_data_audio;
			
			case PDF:
				return R.drawable.va_ic_listview_data_pdf;

			case XLS:
				return R.drawable.va_ic_listview_data_xls;

			case ZIP:
				return R.drawable.va_ic_listview_data_zip;
				
			// These types are recognized but have no icon of their own.
			case RAR: case TXT: case XML:
			case PPT:
				return R.drawable.va_ic_listview_data_default;				

			default:
				// Unknown types fall back to the main MIME type
				if(mainType == null){
					return R.drawable.va_ic_listview_data_default;
				}			
				// Only a bare "image", "audio" or "video" value matches here, because a value such
				// as "image/heic" is compared whole and falls through to the default icon.
				if(mainType.equals("image")){
					return R.drawable.va_ic_listview_data_image;
				}else if(mainType.equals("audio")){
					return R.drawable.va_ic_listview_data_audio;
				}else if(mainType.equals("video")){
					return R.drawable.va_ic_listview_data_video;
				}			
				return R.drawable.va_ic_listview_data_default;					
		}
	}
	
	public Drawable getFileIcon(Context context, XwCloudFile xwRemoteFile){
		return getFileIconWithOptions(context, xwRemoteFile, true);
	}
	
	/**
	 * Returns the drawable for a file's list row; folders are identified by the MIME type
	 * "directory".
	 */
	public Drawable getFileIconWithOptions(Context context, XwCloudFile xwRemoteFile, boolean sfavThumb){
		String fileName = xwRemoteFile.getName();
		// When the name has no dot, lastIndexOf gives -1, so the whole name is used as the
		// extension; "report.pdf" gives "pdf".
		String subType = fileName.substring(fileName.lastIndexOf(".")+1);
		String mainType = xwRemoteFile.getMimeType();
		
		// The file icon is computed first and is replaced below when the entry is a folder.
		int iconResId = getFileIconRes(context, mainType, subType);		
		if(mainType.equals("directory")){	
			// Archives take priority over the folder type codes.
			if(xwRemoteFile.isArchive()){
				iconResId = R.drawable.va_ic_folder_list_item_archive;
			}else{
				// Type codes 1 to 4 select the picture, music, video and document folder icons;
				// any other value gives the plain folder icon.
				switch(xwRemoteFile.type){
					case 1:
						iconResId = R.drawable.va_ic_folder_list_item_picture;
						break;
					case 2:
						iconResId = R.drawable.va_ic_folder_list_item_music;
						break;
					case 3:
						iconResId = R.drawable.va_ic_folder_list_item_video;
						break;
					case 4:
						iconResId = R.drawable.va_ic_folder_list_item_document;
						break;
					default:
						iconResId = R.drawable.va_ic_folder_list_item;
						break;
				}
			}
		}
		return ResourcesCompat.getDrawable(context.getResources(), iconResId, context.getTheme());
	}

	public String getInitial(String name) {
		// Single and double quotes are removed before taking the first character, so "'anna" gives
		// "A"; a name that is empty after this gives "X".
		String str = name.replaceAll("([\'\"])", "");
		return (str.length() > 0) ? str.substring(0, 1).toUpperCase() : "X";
	}

	/**
	 * Looks the name up as a drawable in the package reported by SessionManager, and throws
	 * MissingResourceException if the name is null or the lookup returns id 0.
	 */
	public Drawable getDrawableByName(Context context, String name) {
		if (name == null) {
			throw new MissingResourceException("No resource name specified", Drawable.class.getName(), "NULL");
		}
		int id = context.getResources().getIdentifier(name, "drawable", SessionManager.getAppPackageName());
		if (id == 0) {
			throw new MissingResourceException("No resource found for identifier: " + name, Drawable.class.getName(), name);
		}
		return ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme());
	}

	public Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
		Resources res = context.getResources();
		Drawable drawable = ResourcesCompat.getDrawable(res, drawableId, context.getTheme());
		if (drawable != null) {
			// SRC_IN keeps the drawable's alpha shape and replaces its colors with the one given
			// color.
			drawable.setColorFilter(new PorterDuffColorFilter(res.getColor(colorId, context.getTheme()), PorterDuff.Mode.SRC_IN));
		}
		return drawable;
	}

	public void tintByInitial(TextView textView) {
		// Empty text is treated as "x", so the badge takes the color for that letter.
		String text = textView.getText().length() > 0 ? textView.getText().toString().toLowerCase() : "x";
		textView.setBackgroundTintList(ColorStateList.valueOf(getAlphabetColor(textView.getContext(), text)));
	}
}
