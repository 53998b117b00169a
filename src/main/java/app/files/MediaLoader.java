/*
 * Loads media from MediaStore on background threads and hands the results to a FileSelectCallback.
 * loadBuckets starts a BucketLoader that groups image or video rows, or both, into one SyncItem
 * per folder bucket with a row count; loadItems starts an ItemLoader that lists the MediaItems
 * inside chosen buckets. Each loader queries the content resolver in run(), sorts the combined
 * list, stores it on the listener with setItems and then runs the listener, posted to the main
 * looper or directly on the loader thread. Each call starts a new thread, so results of
 * overlapping calls arrive in whatever order their threads finish.
 */
package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import app.backup.BackupItem;
import app.backup.BackupItem.MediaType;
import app.helper.BaseHelper;
import app.helper.FileSelectCallback;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaLoader extends BaseHelper {

    public MediaLoader(Context context) {
        super(context);
    }

    /**
     * Returns immediately; the listener receives the bucket list later, on the main thread or the
     * worker thread depending on shouldPostToMainThread().
     */
    public void loadBuckets(MediaType type, FileSelectCallback listener) {
        new BucketLoader(context, type, listener).start();
    }

    /**
     * Returns at once like loadBuckets; the loader skips buckets whose media type is neither IMAGE
     * nor VIDEO.
     */
    public void loadItems(MediaType type, FileSelectCallback listener, SyncItem... buckets) {
        new ItemLoader(context, type, listener, buckets).start();
    }

    /**
     * Holds context weakly so a pending query does not keep it alive; if it is collected before
     * run() reads it, the work is dropped. The listener and buckets are also held strongly, as
     * callers pass callbacks and varargs arrays nothing else holds.
     */
    public static class ItemLoader extends Thread {

        public final WeakReference contextRef;
        public final MediaType mediaType;
        /**
         * listenerRef and the listener field point to the same object, so get() on the weak
         * reference keeps returning it while this loader is reachable.
         */
        public final WeakReference listenerRef;
        public final FileSelectCallback listener;
        public final WeakReference bucketsRef;
        private final SyncItem[] buckets;

        public ItemLoader(Context context, MediaType type, FileSelectCallback listener, SyncItem... buckets) {
            this.contextRef = new WeakReference(context);
            this.mediaType = type;
            this.listenerRef = new WeakReference(listener);
            this.listener = listener;
            this.bucketsRef = new WeakReference(buckets);
            this.buckets = buckets;
        }

        public final List queryImages(Context context, SyncItem bucket) {
            // Queries the shared files table, so the media type condition in the selection is what
            // limits rows to images.
            Uri uri = MediaStore.Files.getContentUri("external");
            // Locale.US keeps %d as ASCII digits, so the selection stays valid SQL in locales that
            // format numbers with other digits.
            String selection = String.format(Locale.US, "%s = %d AND %s = %d", MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Images.ImageColumns.BUCKET_ID,
                    bucket.getId());
            // Newest added first; the final sort in run() reorders by date taken, but
            // Collections.sort is stable, so items with equal dates keep this order.
            String sortOrder = String.format("%s DESC", MediaStore.Files.FileColumns.DATE_ADDED);
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.Thumbnails.DATA,
                            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.Media._ID}, selection, null,
                    sortOrder);
            List items = null;
            if (cursor != null && cursor.moveToFirst()) {
                // Thumbnails.DATA and Media.DATA both name the _data column, so pathIndex and
                // contentPathIndex find the same column and path and thumbPath receive the same
                // string.
                int pathIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                int contentPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Thumbnails._ID is the _id column, the row id later used as mediaId and appended
                // to the content URI.
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                int takenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                // Sized to the row count, so adding every row needs no regrowth.
                items = new ArrayList(cursor.getCount());
                do {
                    MediaItem item = new MediaItem(cursor.getLong(idIndex), cursor.getString(pathIndex));
                    item.setType(BackupItem.MediaType.IMAGE);
                    item.setThumbPath(cursor.getString(contentPathIndex));
                    item.setDateTaken(cursor.getLong(takenIndex));
                    item.setDateAdded(cursor.getLong(dateAddedIndex));
                    item.setDateModified(cursor.getLong(dateModifiedIndex));
                    item.setDisplayName(cursor.getString(displayNameIndex));
                    item.setSize(cursor.getLong(sizeIndex));
                    // Passes the files-table URI, so each item's URI is that root with its _id
                    // appended.
                    item.setContentUri(uri);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            // A null cursor or one with no rows yields an empty list, never null, so run() can
            // addAll the result directly.
            return items != null ? items : new ArrayList(0);
        }

        /**
         * Same steps as queryImages, filtered to MEDIA_TYPE_VIDEO and marking each item VIDEO; the
         * video column constants name the same columns as their image counterparts.
         */
        public final List queryVideos(Context context, SyncItem bucket) {
            Uri uri = MediaStore.Files.getContentUri("external");
            String selection = String.format(Locale.US, "%s = %d AND %s = %d", MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, MediaStore.Images.ImageColumns.BUCKET_ID,
                    bucket.getId());
            String sortOrder = String.format("%s DESC", MediaStore.Files.FileColumns.DATE_ADDED);
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Video.VideoColumns.DATA,
                            MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DATE_ADDED,
                            MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                            MediaStore.Video.VideoColumns.SIZE, MediaStore.Images.Thumbnails.DATA,
                            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.Media._ID}, selection, null,
                    sortOrder);
            List items = null;
            if (cursor != null && cursor.moveToFirst()) {
                int pathIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                int contentPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                int takenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);
                int displayNameIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                items = new ArrayList(cursor.getCount());
                do {
                    MediaItem item = new MediaItem(cursor.getLong(idIndex), cursor.getString(pathIndex));
                    item.setType(BackupItem.MediaType.VIDEO);
                    item.setThumbPath(cursor.getString(contentPathIndex));
                    item.setDateTaken(cursor.getLong(takenIndex));
                    item.setDateAdded(cursor.getLong(dateAddedIndex));
                    item.setDateModified(cursor.getLong(dateModifiedIndex));
                    item.setDisplayName(cursor.getString(displayNameIndex));
                    item.setSize(cursor.getLong(sizeIndex));
                    item.setContentUri(uri);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            return items != null ? items : new ArrayList(0);
        }

        @Override
        public void run() {
            // This Thread was created without a Runnable, so super.run() returns at once.
            super.run();
            Context context = (Context) contextRef.get();
            // If the context has been collected, nothing is queried and the listener is never
            // called.
            if (context == null)
                return;
            List items = new ArrayList();
            // Results are appended bucket by bucket in array order before the single sort below.
            SyncItem[] buckets = (SyncItem[]) bucketsRef.get();
            if (buckets != null) {
                for (SyncItem bucket : buckets) {
                    // Switching on a null media type throws NullPointerException, so each bucket
                    // needs its type set; types other than IMAGE and VIDEO add nothing.
                    switch (bucket.getMediaType()) {
                        case IMAGE: {
                            items.addAll(queryImages(context, bucket));
                            break;
                        }
                        case VIDEO: {
                            items.addAll(queryVideos(context, bucket));
                            break;
                        }
                    }
                }
            }
            // Orders by MediaItem.compareTo, oldest dateTaken first, across all buckets together.
            Collections.sort(items);
            FileSelectCallback listener = (FileSelectCallback) listenerRef.get();
            if (listener != null) {
                // setItems comes before run or post so the listener already holds this list when
                // it runs.
                listener.setItems(items);
                // A posted listener runs later on the main thread, possibly after this thread has
                // ended; otherwise it runs here on the loader thread.
                if (listener.shouldPostToMainThread())
                    new Handler(Looper.getMainLooper()).post(listener);
                else
                    listener.run();
            }
        }
    }


    /**
     * Loads the buckets of one media type, or of both when the type is neither IMAGE nor VIDEO;
     * holds context weakly and the listener like ItemLoader.
     */
    public static class BucketLoader extends Thread {

        public final WeakReference contextRef;
        public final MediaType mediaType;
        public final WeakReference listenerRef;
        public final FileSelectCallback listener;

        public BucketLoader(Context context, MediaType type, FileSelectCallback listener) {
            this.contextRef = new WeakReference(context);
            this.mediaType = type;
            this.listenerRef = new WeakReference(listener);
            this.listener = listener;
        }

        /**
         * Reads every image that has a bucket display name, ordered by bucket id and then by
         * newest modification, so all rows of a bucket are adjacent and its first row is its most
         * recently modified image.
         */
        public final List queryImageBuckets(Context context) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String sortOrder = String.format("%s, %s DESC", MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATE_MODIFIED);
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media._ID}, "bucket_display_name IS NOT NULL", null, sortOrder);
            List items = null;
            if (cursor != null && cursor.moveToFirst()) {
                int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                items = new ArrayList();
                SyncItem item = null;
                long id = 0;
                int count = 0;
                // rows are sorted by bucket, so each run of equal bucket ids forms one bucket
                do {
                    // id 0 means no bucket has started; a changed id closes the previous bucket
                    // with its count and starts a new one from this row. For bucket ids 5, 5, 7
                    // the result is bucket 5 with count 2 and bucket 7 with count 1.
                    if (id == 0 || cursor.getLong(bucketIdIndex) != id) {
                        // Buckets for which isImagesSync() returns true are left out of the
                        // result.
                        if (item != null && !item.isImagesSync()) {
                            item.setCount(count);
                            items.add(item);
                        }
                        id = cursor.getLong(bucketIdIndex);
                        // The bucket's second id and its label come from its first row, the newest
                        // image in it.
                        item = new SyncItem(id, cursor.getLong(idIndex));
                        item.setMediaType(BackupItem.MediaType.IMAGE);
                        item.setTitle(cursor.getString(nameIndex));
                        item.setLabel(cursor.getString(dataIndex));
                        count = 1;
                        // continue inside a do-while still evaluates moveToNext, so the loop
                        // advances to the next row.
                        continue;
                    }
                    count++;
                    // Keeps the item's count current while the run continues; the same count is
                    // set again when the bucket is closed.
                    item.setCount(count);
                } while (cursor.moveToNext());
                // Closes the last bucket, which no later id change would add; item is non-null
                // here because moveToFirst succeeded and the first row created it.
                if (!item.isImagesSync()) {
                    item.setCount(count);
                    items.add(item);
                }
            }
            if (cursor != null)
                cursor.close();
            return items != null ? items : new ArrayList(0);
        }

        /**
         * Same grouping as queryImageBuckets over the video table, marking buckets VIDEO and
         * leaving out those for which isVideosSync() returns true.
         */
        public final List queryVideoBuckets(Context context) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String sortOrder = String.format("%s, %s DESC", MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATE_MODIFIED);
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media._ID}, "bucket_display_name IS NOT NULL", null, sortOrder);
            List items = null;
            if (cursor != null && cursor.moveToFirst()) {
                int bucketIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                // Images.Media._ID names the same _id column, so it finds the video row id.
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int nameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                items = new ArrayList();
                SyncItem item = null;
                long id = 0;
                int count = 0;
                // rows are sorted by bucket, so each run of equal bucket ids forms one bucket
                do {
                    if (id == 0 || cursor.getLong(bucketIdIndex) != id) {
                        if (item != null && !item.isVideosSync()) {
                            item.setCount(count);
                            items.add(item);
                        }
                        id = cursor.getLong(bucketIdIndex);
                        item = new SyncItem(id, cursor.getLong(idIndex));
                        item.setMediaType(BackupItem.MediaType.VIDEO);
                        item.setTitle(cursor.getString(nameIndex));
                        item.setLabel(cursor.getString(dataIndex));
                        count = 1;
                        continue;
                    }
                    count++;
                    item.setCount(count);
                } while (cursor.moveToNext());
                if (!item.isVideosSync()) {
                    item.setCount(count);
                    items.add(item);
                }
            }
            if (cursor != null)
                cursor.close();
            return items != null ? items : new ArrayList(0);
        }

        @Override
        public void run() {
            super.run();
            Context context = (Context) contextRef.get();
            if (context == null)
                return;
            List buckets = new ArrayList();
            // IMAGE and VIDEO each query one table; any other type queries images, then videos,
            // into one list.
            switch (mediaType) {
                case IMAGE: {
                    buckets.addAll(queryImageBuckets(context));
                    break;
                }
                case VIDEO: {
                    buckets.addAll(queryVideoBuckets(context));
                    break;
                }
                default: {
                    buckets.addAll(queryImageBuckets(context));
                    buckets.addAll(queryVideoBuckets(context));
                }
            }
            // Uses SyncItem's natural ordering, so the delivered order is whatever its compareTo
            // defines, not the query order.
            Collections.sort(buckets);
            // Delivery follows the same steps as in ItemLoader: store the list, then post to the
            // main looper or run here.
            FileSelectCallback listener = (FileSelectCallback) listenerRef.get();
            if (listener != null) {
                listener.setItems(buckets);
                if (listener.shouldPostToMainThread())
                    new Handler(Looper.getMainLooper()).post(listener);
                else
                    listener.run();
            }
        }
    }
}
