/*
 * Loads a contact's photo as a Bitmap through a Callable, so it can run off the main thread. With
 * useSystemPhoto it reads the display photo from the Android contacts provider. Otherwise it reads
 * the contact's modified value from the local database and uses it as the revision of a cache
 * file. It decodes that file when it exists, and otherwise downloads the image through
 * RequestManager, writes the bytes to the cache file and decodes them. A null result means no
 * photo could be obtained.
 */
package app.contact.photo;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.cache3.CacheStorage;
import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.contact.cache.XwContact;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Callable;

public class ContactPhotoLoader implements Callable<Bitmap>
{

    /**
     * Held weakly so a pending loader does not keep the context reachable; call returns null once
     * it has been cleared.
     */
    public final WeakReference<Context> contextRef;

    public final long contactId;

    public final boolean useSystemPhoto;
    /**
     * When true, an existing cache file is ignored and the image is requested again; the download
     * still overwrites the cache file.
     */
    public final boolean skipCache;

    public ContactPhotoLoader(Context context, long contactId, boolean useSystemPhoto)
    {
        // Defaults to reading from the cache.
        this(context, contactId, useSystemPhoto, false);
    }

    public ContactPhotoLoader(Context context, long contactId, boolean useSystemPhoto, boolean skipCache)
    {
        this.contextRef = new WeakReference<>(context);
        this.contactId = contactId;
        this.useSystemPhoto = useSystemPhoto;
        this.skipCache = skipCache;
    }

    @Override
    public Bitmap call()
    {
        Context context = contextRef.get();
        // Read before the context check; it is only used for the cache path, where a null user
        // maps to id 0.
        XwUser user = SessionManager.getCurrentUser();
        if (context == null) {
            return null;
        } else if (useSystemPhoto) {
            return loadSystemPhoto(context, contactId);
        } else {
            File f_avatar;
            XwContact contact = null;
            String[] whereArgs = { Long.toString(contactId) };
            // The LEFT JOIN yields one row per contact property, or one row with null property
            // columns when there are none; the contact columns repeat on every row. Only columns 0
            // to 5 and 15 (modified) are read.
            Cursor cursor = SessionManager.getReadableDatabase().rawQuery("SELECT tbl_contact._id,tbl_contact.user_fk,tbl_contact.type,tbl_contact.folder_fk,tbl_contact.first_name,tbl_contact.last_name,tbl_contact.middle_name,tbl_contact.nick_name,tbl_contact.prefix,tbl_contact.job_title,tbl_contact.company,tbl_contact.kind,tbl_contact.type,tbl_contact.note,tbl_contact.created,tbl_contact.modified,tbl_contact_property._id,tbl_contact_property.type,tbl_contact_property.value,tbl_contact_property.searchable,tbl_contact_property.key,tbl_contact_property.priority FROM tbl_contact LEFT JOIN tbl_contact_property ON tbl_contact._id = tbl_contact_property.contact_fk WHERE tbl_contact._id = ? ORDER BY tbl_contact_property.type,tbl_contact_property.key;", whereArgs);

            if (cursor != null && cursor.moveToFirst()) {
                // Each row rebuilds the contact from the same contact columns, so the object from
                // the last row is kept; when no row matches, contact stays null.
                do {
                    contact = new XwContact();
                    contact.setContactId(cursor.getLong(0));
                    contact.setAccountId(cursor.getLong(1));
                    contact.setSortOrder(cursor.getInt(2));
                    contact.setFolderId(cursor.getLong(3));
                    contact.setFirstName(cursor.getString(4));
                    contact.setLastName(cursor.getString(5));
                    // The modified value serves as the revision that versions the cache file.
                    contact.setRevision(cursor.getLong(15));
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // A contact missing from the database passes a null revision on to the cache lookup.
            String contactRevision = contact == null ? null : Long.toString(contact.getRevision());
            // The cache file is named after the contact id in the avatar bucket of the current
            // user (user 0 without a session), e.g. contact 42 uses 42.jpg.
            f_avatar = CacheStorage.getScaledCacheFile(context, user == null ? 0L : user.getId(), "avatar", contactId + ".jpg", contactRevision, false);

            // A zero-length file counts as a miss, so an empty cache file leads to a new download.
            if (!skipCache && f_avatar.exists() && f_avatar.length() > 0) {
                return BitmapFactory.decodeFile(f_avatar.getAbsolutePath());
            } else {
                ApiRequest request = ApiRequest.contactImageRequest(contactId, 0);
                byte[] bytes = new RequestManager(context).executeWithMode(request, 1);
                if (bytes != null) {
                    try {
                        // A failed write is only logged; the downloaded bytes are still decoded
                        // and returned.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f_avatar));
                        bos.write(bytes);
                        bos.flush();
                        bos.close();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    // BitmapFactory returns null when the bytes are not a decodable image.
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }

        }
        // Reached only when the download returned no bytes.
        return null;
    }

    /**
     * Any failure returns null, including a null descriptor, which requireNonNull turns into an
     * exception caught here.
     */
    public final Bitmap loadSystemPhoto(Context context, long contactId)
    {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId); // contact uri, no photo included
        // Appending the display-photo segment gives the provider URI of the contact's full-size
        // image.
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            return BitmapFactory.decodeStream(Objects.requireNonNull(descriptor).createInputStream());
        } catch (Exception e) {
            return null;
        }
    }
}
