/*
 * Binds one attachment row: the title, formatted size and a generic file icon come first, then
 * either a preview of the local file or a download with progress. The adapter's selection calls
 * serve as a per-file download-running flag, so only one download per local path is started while
 * rows are rebound. Download callbacks compare savedState with their item before touching views,
 * because the holder may have been rebound to another attachment meanwhile. applyThumbnailLayout
 * switches margins, scale type and corner mode between the icon, PDF and image looks.
 */
package mailbox.detail

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.attachment.AttachmentLoader
import app.auth2.SessionManager
import app.core.FileIconHelper
import app.recycler.StatefulViewHolder
import app.util2.FileSizeFormatter
import app.util2.ImageUtils
import api.request.TaskExecutor
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.message.cache.XwMessageAttachment
import de.almelor.project.android.xworks.view.MKCircularProgressView
import de.almelor.project.android.xworks.view.XwRoundedImageView
import java.io.File
import java.io.FileInputStream

class AttachmentViewHolder(
    private val context: Context,
    private val resourceHandler: FileIconHelper,
    position: Int,
    itemView: View,
    val adapterListener: SelectionListener?,
) : StatefulViewHolder(itemView), View.OnClickListener
{
    interface SelectionListener
    {
        fun setItemSelected(itemView: View, item: XwMessageAttachment, position: Int, selected: Boolean)
        fun isItemSelected(itemView: View, item: XwMessageAttachment, position: Int): Boolean
        fun isSizeAllowed(item: XwMessageAttachment): Boolean
        fun onItemClicked(itemView: View, item: XwMessageAttachment?, position: Int)
    }

    // findViewById with !! fails at construction if list_item_mailbox_attachment lacks any of
    // these four ids.
    internal val titleView = itemView.findViewById<TextView>(R.id.lbl_title)!!
    internal val subtitleView = itemView.findViewById<TextView>(R.id.lbl_subtitle)!!
    internal val thumbnailView = itemView.findViewById<XwRoundedImageView>(R.id.thumbnail_view)!!
    internal val progressView = itemView.findViewById<MKCircularProgressView>(R.id.progress_bar)!!

    private fun applyThumbnailLayout(type: Int)
    {
        // Layout is changed only while an item is bound; bind sets savedState through bindState.
        if (savedState == null) {
            return
        }

        val normalSpacing = context.resources.getDimension(R.dimen.largeElementSpacing).toInt()

        // Adjust the margins according to the displayed thumbnail
        val params = if (thumbnailView.layoutParams is FrameLayout.LayoutParams) {
            thumbnailView.layoutParams as FrameLayout.LayoutParams
        }
        else {
            null
        }

        when (type) {
            // Icon: fit_center with a margin on all sides
            0 -> {
                params?.setMargins(normalSpacing, normalSpacing, normalSpacing, normalSpacing)
                thumbnailView.scaleType = ImageView.ScaleType.FIT_CENTER
                thumbnailView.setCornerMode(0)
            }
            // Pdf preview: crop_center without a bottom margin
            1 -> {
                params?.setMargins(normalSpacing, normalSpacing, normalSpacing, 0)
                thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
                thumbnailView.setCornerMode(1)
            }
            // Image preview: crop_center without margins
            else -> {
                params?.setMargins(0, 0, 0, 0)
                thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
                thumbnailView.setCornerMode(2)
            }
        }

        // Reassigning the params makes the view pick up the new margins.
        if (params != null) {
            thumbnailView.layoutParams = params
        }
    }

    override fun onClick(v: View)
    {
        if (adapterListener == null) {
            return // don't use a listener without one
        }

        // absoluteAdapterPosition gives the current position, which can differ from the position
        // captured at bind time once items have moved.
        adapterListener.onItemClicked(v, savedState as XwMessageAttachment?, absoluteAdapterPosition)
    }

    fun bind(item: XwMessageAttachment?, position: Int, resources: Resources)
    {
        super.bindState(item, position, -1, resources)

        // Without an item or a signed-in user, this method sets no click listener and loads no
        // thumbnail.
        val currentUser = SessionManager.getCurrentUser()
        if (item != null && currentUser != null) {
            itemView.setOnClickListener(this)

            loadThumbnail(currentUser, item, position, resources)
        }
    }

    fun loadThumbnail(user: XwUser, item: XwMessageAttachment, position: Int, resources: Resources)
    {
        // Every bind starts from the icon look with progress hidden, so a recycled row shows
        // nothing left over from its previous item.
        progressView.visibility = View.GONE

        // Show technical values first
        titleView.text = (item.fileName)
        subtitleView.text = FileSizeFormatter.formatFileSize(item.size, true)
        // Display a generic thumbnail depending on the file type
        thumbnailView.setImageResource(resourceHandler.getFileIconRes(context, item.mimeType, item.fileName))
        item.setThumbView(thumbnailView)
        applyThumbnailLayout(0) // apply simple centered icon margin at first

        if (adapterListener == null) {
            return // don't allow downloads without a listener
        }

        val impl = adapterListener
        val file = File(item.localPath)

        // Only missing files under the size limit are downloaded. Any other file falls through to
        // showLocalThumbnail, as does a file whose download is already running. There, decoding a
        // missing file yields null and the icon stays.
        if (!file.exists() && impl.isSizeAllowed(item))
        {
            // Start the download unless this item is already being downloaded
            if (!impl.isItemSelected(itemView, item, position))
            {
                // Without a network connection, the row keeps its generic icon and the item is not
                // marked.
                if (!ImageUtils.isNetworkAvailable(context)) {
                    return
                }

                // Show the progress and download the file
                progressView.visibility = View.VISIBLE
                progressView.setMainProgressAnimated(0f)

                // Mark the item as being downloaded
                impl.setItemSelected(itemView, item, position, true)

                // The task returned by TaskExecutor is stored on the item, and the listener
                // captures item and position from this bind.
                item.setTask(
                    TaskExecutor.getInstance().submit(
                        AttachmentLoader(
                            context,
                            item,
                            3,
                            object: AttachmentLoader.Listener
                            {
                                override fun onFailed(attachment: XwMessageAttachment)
                                {
                                    // The flag is cleared even after a rebind, so a later bind of
                                    // this attachment can retry the download.
                                    adapterListener.setItemSelected(itemView, item, position, false)

                                    // ~ After updating the selection state, hide the progress
                                    if (savedState === item) {
                                        progressView.visibility = View.GONE
                                    }
                                }

                                override fun onComplete(attachment: XwMessageAttachment, file: File, statusCode: Int)
                                {
                                    adapterListener.setItemSelected(itemView, item, position, false)

                                    // ~ After updating the selection state, hide the progress
                                    if (savedState === item) {
                                        progressView.visibility = View.GONE

                                        // Continue handling of the file, display the thumbnail
                                        showLocalThumbnail(attachment)
                                    }
                                }

                                override fun onProgress(attachment: XwMessageAttachment, progress: Float)
                                {
                                    if (savedState === item) {
                                        progressView.setMainProgressAnimated(progress)
                                    }
                                }
                            }
                        )
                    )
                )

                // Returns here so no local preview is attempted while the file is still missing.
                item.showProgress()
                return
            }
        }

        // Display the local file as thumbnail
        showLocalThumbnail(item)
    }

    fun showLocalThumbnail(item: XwMessageAttachment)
    {
        // PDFs and JPG, PNG or GIF images share the decoding path but get layouts 1 and 2. If
        // decoding yields null, the generic icon and layout 0 stay.
        val fileType = resourceHandler.getFileType(item.mimeType, item.fileName)

        when (fileType)
        {
            FileIconHelper.FileType.PDF -> {
                try {
                    val preview = decodeBitmap(item)
                    if (preview != null) {
                        thumbnailView.setImageBitmap(preview)
                        applyThumbnailLayout(1)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            FileIconHelper.FileType.JPG, FileIconHelper.FileType.PNG, FileIconHelper.FileType.GIF -> {
                try {
                    val preview = decodeBitmap(item)
                    if (preview != null) {
                        thumbnailView.setImageBitmap(preview)
                        applyThumbnailLayout(2)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                // Don't try to decode any unsupported file type
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun decodeBitmap(item: XwMessageAttachment): Bitmap?
    {
        try {
            // The first pass, with inJustDecodeBounds, reads only the image size into
            // bitmapOptions and allocates no pixels. The file is then opened again because that
            // pass has consumed the first stream.
            val input = FileInputStream(item.localPath)

            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inJustDecodeBounds = true

            BitmapFactory.decodeStream(input, null, bitmapOptions)
            input.close()

            val input2 = FileInputStream(item.localPath)

            val copyOptions = BitmapFactory.Options()
            // An inSampleSize of 1 decodes at full resolution, so a 4000 by 3000 photo becomes a
            // 4000 by 3000 bitmap.
            copyOptions.inSampleSize = 1

            val bitmap = BitmapFactory.decodeStream(input2, null, copyOptions)
            input2.close()
            return bitmap
        }
        catch (e: Exception) {
            // Any error, such as a missing file, is printed and yields null, which
            // showLocalThumbnail treats as no preview.
            e.printStackTrace()
        }

        return null
    }

    // Called by the adapter's unbindHolder when the row leaves the window; the body is empty.
    fun recycle()
    {
        // Called when the view is detached from the window
    }
}
