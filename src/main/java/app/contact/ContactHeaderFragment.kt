/*
 * Shows a contact's header: an avatar photo in front of a blurred, faded copy of the same image.
 * The contact id and device flag go into the arguments in create(), are read back in onCreate(),
 * and onViewCreated() passes them to bindContact(). bindContact() first shows a blurred
 * placeholder, then submits ContactPhotoLoader to a single-thread executor. A separate thread
 * waits for its result and posts it to the UI thread, where applyBlurredBackground() shows it and
 * animateBlurInto() blurs it into the background. avatarView is set in onCreateView(), so every
 * avatar step relies on that call having run first.
 */
package app.contact

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.annotation.DrawableRes

import app.contact.photo.ContactPhotoLoader
import app.ui2.BaseFragment

import com.melrolix.directbox.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactHeaderFragment : BaseFragment() {
    /**
     * -1L marks a missing id, and onCreate() falls back to this same value when the arguments lack
     * it.
     */
    private var contactId: Long = -1L
    private var isDeviceContact: Boolean = false
    /**
     * Null until onCreateView() runs, so each safe call on it does nothing before then.
     */
    private var avatarView: ImageView? = null

    companion object Factory {
        private val TAG = ContactHeaderFragment::class.java.simpleName

        /**
         * Both keys carry the class's simple name as a prefix, for example
         * "ContactHeaderFragment.contact_id".
         */
        private val CONTACT_ID_KEY = "${TAG}.contact_id"

        private val IS_DEVICE_CONTACT_KEY = "${TAG}.is_device_contact"

        /**
         * Stores the tablet flag under BaseFragment's shared key next to the two contact values
         * that onCreate() reads back.
         */
        @JvmStatic
        fun create(
            contactId: Long,
            isDeviceContact: Boolean,
            isTablet: Boolean
        ): ContactHeaderFragment {
            val fragment = ContactHeaderFragment()

            val args = Bundle()
            args.putBoolean(BaseFragment.ARG_IS_TABLET, isTablet)
            args.putLong(CONTACT_ID_KEY, contactId)
            args.putBoolean(IS_DEVICE_CONTACT_KEY, isDeviceContact)
            fragment.arguments = args

            return fragment
        }
    }

    // Shows the loaded photo (or the placeholder avatar when none was found) and blurs it into the background.
    private fun applyBlurredBackground(bitmap: Bitmap?) {
        if (bitmap != null) {
            // The placeholder branch tints the avatar, so the tint is cleared here; otherwise the
            // photo would be drawn tinted.
            avatarView
                ?.imageTintList = null

            avatarView
                ?.setImageBitmap(bitmap)

            // Builds a 500 ms fade from 0 to 1 with a decelerating curve and attaches it to the
            // avatar view.
            AlphaAnimation(0.0f, 1.0f)
                .also { animation ->
                    animation
                        .interpolator = DecelerateInterpolator()

                    animation
                        .duration = 500
                }
                .let { animation ->
                    avatarView
                        ?.animation = animation
                }

            // view is null once the fragment's view is gone, and in that case the background step
            // is skipped.
            view
                ?.let { view ->
                    view
                        .findViewById<ImageView?>(R.id.image_view_background)
                }
                ?.also { imageViewBackground ->
                    imageViewBackground
                        .scaleType = ImageView.ScaleType.CENTER_CROP

                    imageViewBackground
                        .setImageDrawable(null)

                    // The photo background settles at alpha 0.4, which is brighter than the 0.2
                    // that bindContact() uses for the placeholder.
                    animateBlurInto(
                        imageViewBackground,
                        bitmap,
                        0.4f,
                        3
                    )
                }
        } else {
            // With no photo, the placeholder avatar is tinted with the theme's primary text
            // colour.
            avatarView
                ?.imageTintList = ColorStateList
                .valueOf(
                    context.resources
                        .getColor(R.color.colorTextPrimary, context.theme)
                )

            avatarView
                ?.setImageResource(R.drawable.img_avatar)
        }
    }

    /**
     * Decodes the drawable into a bitmap and hands it to animateBlurInto() with the same alpha and
     * sample settings.
     */
    fun setBlurredResource(
        imageView: ImageView,
        @DrawableRes resId: Int,
        to: Float,
        factor: Int,
    ) {
        resources
            .let { resources ->
                BitmapFactory.decodeResource(resources, resId)
            }
            .let { bitmap ->
                this.animateBlurInto(imageView, bitmap!!, to, factor)
            }
    }

    // Runs on a worker thread: waits for the photo loader and hands the result to the UI thread.
    private fun awaitBlurAndPost(
        future: Future<*>,
        handler: Handler,
        executor: ExecutorService,
    ) {
        // get() blocks until the loader finishes. A null result reaches applyBlurredBackground()
        // and selects the placeholder branch.
        try {
            future

                .get()

                .let { it as Bitmap? }

                .also {
                    // Views may only be changed on the UI thread, so the result is posted instead
                    // of applied here.
                    handler

                        .post {
                            this.applyBlurredBackground(it)
                        }
                }
        } catch (e: Exception) {
            // Any failure, whether from the loader, an interrupt or the cast, is only printed, and
            // nothing is posted. The avatar then keeps the empty state that bindContact() set.
            e
                .printStackTrace()

        } finally {
            // Runs on success and on failure alike, so each call's executor ends after its single
            // task.
            executor
                .shutdown()
        }
    }

    /**
     * Hides the view at once, blurs on a background dispatcher, and then on Main sets the result
     * and fades it up to alpha.
     */
    fun animateBlurInto(
        view: ImageView,
        bitmap: Bitmap,
        alpha: Float,
        sampleSize: Int
    ) {
        view
            .setAlpha(0.0f)

        CoroutineScope(
            SupervisorJob()
                .plus(
                    Dispatchers
                        .Main
                )
        )
            .launch {
                blurOnBackground(
                    bitmap = bitmap,
                    sampleSize = sampleSize
                ).also { blurred ->
                    view.setImageBitmap(blurred)
                    view.animate()
                        .alpha(alpha)
                        .start()
                }
            }
    }

    // Downscales by sampleSize, blurs with RenderScript and scales the result back to the original size.
    private suspend fun blurOnBackground(
        bitmap: Bitmap,
        sampleSize: Int
    ): Bitmap = withContext(Dispatchers.IO) {
        var originalWidth = bitmap.width
        var originalHeight = bitmap.height

        var scaledWidth = originalWidth
        var scaledHeight = originalHeight

        if (sampleSize > 0) {
            scaledWidth = originalWidth / sampleSize
            scaledHeight = originalHeight / sampleSize
        }

        // If sampleSize is 0 or less, the size stays unchanged. Otherwise the division is integer:
        // 900x600 with sampleSize 3 gives 300x200, and a width of 100 gives 33.
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false)
        // Makes a bitmap of the downscaled size for tmpOut to copy the blurred pixels into.
        val outputBitmap = Bitmap.createBitmap(resizedBitmap)
        val renderScript = RenderScript.create(context)
        val tmpIn = Allocation.createFromBitmap(
            renderScript,
            resizedBitmap,
            Allocation.MipmapControl.MIPMAP_FULL,
            Allocation.USAGE_SCRIPT
        )
        val tmpOut = Allocation.createTyped(renderScript, tmpIn.type)
        val theIntrinsic = ScriptIntrinsicBlur.create(
            renderScript,
            Element.U8_4(renderScript)
        )

        theIntrinsic.setInput(tmpIn)
        // 25 is the largest radius ScriptIntrinsicBlur accepts. It is applied to the downscaled
        // image, so with sampleSize 3 it spans about 75 pixels of the original.
        theIntrinsic.setRadius(25f)
        theIntrinsic.forEach(tmpOut)
        tmpOut.copyTo(outputBitmap)
        // Frees the RenderScript allocations, script and context created for this single blur.
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        renderScript.destroy()



        // Scales back to the source size without filtering, so the view receives a bitmap as large
        // as the one passed in.
        val finalBitmap = Bitmap.createScaledBitmap(
            outputBitmap,
            originalWidth,
            originalHeight,
            false
        )

        return@withContext finalBitmap
    }

    /**
     * Runs again for each new contact. It resets the background and avatar before loading, so the
     * previous contact's images do not stay visible.
     */
    fun bindContact(contactId: Long, isDeviceContact: Boolean) {
        this.contactId = contactId
        this.isDeviceContact = isDeviceContact

        view
            ?.let { view ->

                view
                    .findViewById<ImageView?>(R.id.image_view_background)

            }
            ?.also { imageViewBackground ->
                imageViewBackground
                    .scaleType = ImageView.ScaleType.CENTER_CROP

                imageViewBackground
                    .setImageDrawable(null)

                // The placeholder is shown faint, at alpha 0.2, while the photo loads.
                setBlurredResource(
                    imageViewBackground,
                    R.drawable.img_avatar,
                    0.2f,
                    3
                )
            }

        avatarView
            ?.imageTintList = null

        avatarView
            ?.setImageBitmap(null)

        // Each call creates its own executor, which awaitBlurAndPost() shuts down.
        val executor = Executors
            .newSingleThreadExecutor()

        // The avatar's handler is null while the view is detached, so a handler on the main looper
        // is used instead.
        val handler = avatarView
            ?.handler
            ?: Handler(Looper.getMainLooper())

        executor
            .submit(
                ContactPhotoLoader(
                    context,
                    contactId,
                    isDeviceContact
                )
            )

            .let { future ->
                Thread {
                    // A separate thread runs the blocking get(), so the UI thread never waits on
                    // the loader.
                    this

                        .awaitBlurAndPost(
                            future = future,
                            handler = handler,
                            executor = executor
                        )
                }
            }

            .start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the fields fall back to -1L and false, the same defaults as their
        // initial values.
        contactId = arguments?.getLong(CONTACT_ID_KEY, -1L) ?: -1L
        isDeviceContact = arguments?.getBoolean(IS_DEVICE_CONTACT_KEY, false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(R.layout.fragment_contact_header, container, false)
            ?.also { view ->
                avatarView = view.findViewById(R.id.image_view)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindContact() needs avatarView, which onCreateView() assigned just before this call.
        bindContact(contactId, isDeviceContact)
    }
}
