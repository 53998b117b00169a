/*
 * Base for authentication dialog screens: it creates one AccountManager per fragment on demand,
 * forwards its callbacks to overridable hooks that do nothing by default, and dresses the layout
 * with a wallpaper over a blurred background. The callback object is registered only inside
 * getAuthenticationApi, so no hook fires until that method has been called. Every callback is
 * dropped while the fragment is not added. onViewCreated chooses the wallpaper by brand and starts
 * the blur in a coroutine, and onPaddingChanged keeps the content and wallpaper margins in step
 * with the given padding.
 */
package app.passwordreset

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Pair
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import appbar.AppBarStateListener
import appbar.AppBarStateListener.State
import com.google.android.material.appbar.AppBarLayout
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.view.XwRoundedImageView
import app.account.AccountManager
import app.account.AuthCallback
import app.account.SyncListenerAdapter
import app.auth.MfaType
import app.auth2.SessionManager
import app.ui2.BaseDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A base fragment to handle common authentication functions.
 */
abstract class BaseAuthFragment : BaseDialogFragment() {

    var toolbar: Toolbar? = null
    var subtitleView: TextView? = null
    var title: String? = null
    /**
     * Cached on the first call to getAuthenticationApi and reused afterwards.
     */
    private var authenticationApi: AccountManager? = null

    /**
     * Called with the arguments of the AccountManager callback onTokenReceived.
     */
    open fun onUsernameSubmitted(username: String, hash: String?, macAddress: String?, forceFlag: String?) {

    }

    /**
     * Receives the token from the onMessage callback.
     */
    open fun onTokenReceived(token: String?) {

    }

    /**
     * Receives the process string from the onError callback.
     */
    open fun onProcessStarted(process: String) {

    }

    /**
     * Fed by the onLoginResult callback.
     */
    open fun onMfaRequired(username: String, process: String?, type: MfaType, hash: String?) {

    }

    /**
     * Fed by the onHostResolved callback.
     */
    open fun onPairResult(hasPaired: Pair<Int, String>?,
                          message: String?, reserved: String?) {
        // NOOP.
    }

    /**
     * The listener and timestamp are set only when the manager is created, so the timestamp
     * records the first use, not the latest call.
     */
    fun getAuthenticationApi(): AccountManager {
        var api = authenticationApi
        if (api == null) {
            api = AccountManager(context)
            authenticationApi = api
            api.setListener(authListener)
            api.timestamp = System.currentTimeMillis()
        }

        return api
    }

    /**
     * Load background image blurred and fade it in.
     */
    fun loadBlurredBackground(view: ImageView, resId: Int, scaleFactor: Int) {
        // Hidden until the blurred bitmap is ready, then faded in.
        view.alpha = 0F
        val bitmap = BitmapFactory.decodeResource(resources, resId)
        // The coroutine runs on the main dispatcher so the view can be updated there, while
        // blurBitmap switches to IO for the heavy work.
        CoroutineScope(Job() + Dispatchers.Main).apply {
            launch {
                val blurred = blurBitmap(bitmap, scaleFactor)
                view.setImageBitmap(blurred)
                view.animate().alpha(1F).start()
            }
        }
    }

    /** Blur an bitmap */
    private suspend fun blurBitmap(bitmap: Bitmap, scale: Int): Bitmap {
        return withContext(Dispatchers.IO) {
            // Scale the bitmap down and copy it as the target of the blur
            val width = if (scale > 0) bitmap.width / scale else bitmap.width
            val height = if (scale > 0) bitmap.height / scale else bitmap.height
            val smallBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
            // Creates an output bitmap of the same size as the small copy, which copyTo later
            // overwrites.
            val outBitmap = Bitmap.createBitmap(smallBitmap)
            // Render script takes care of the blurring
            val rs = RenderScript.create(context)
            val inAlloc = Allocation.createFromBitmap(rs, smallBitmap, Allocation.MipmapControl.MIPMAP_FULL, 1)
            val outAlloc = Allocation.createTyped(rs, inAlloc.type)
            // Now we create an Intrinsic Blur Script using the Renderscript
            val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            theIntrinsic.setInput(inAlloc)
            // 25 is the largest radius ScriptIntrinsicBlur accepts. Because the image was shrunk
            // first, scale 5 spreads that blur over about 125 original pixels.
            theIntrinsic.setRadius(25F)
            theIntrinsic.forEach(outAlloc)
            outAlloc.copyTo(outBitmap)
            // Native RenderScript resources are released only after copyTo has filled outBitmap.
            inAlloc.destroy()
            outAlloc.destroy()
            theIntrinsic.destroy()
            rs.destroy()
            // Resize the bitmap to the original height and width
            Bitmap.createScaledBitmap(outBitmap, bitmap.width, bitmap.height, false)
        }
    }

    /**
     * Each override returns early when the fragment is not added, then forwards to the matching
     * hook.
     */
    private val authListener: AuthCallback = object : SyncListenerAdapter() {
        override fun onError(process: String) {
            if (!isAdded) {
                return // Avoid updating the view if it isn't attached.
            }

            onProcessStarted(process)
        }

        override fun onLoginResult(username: String, process: String?, mfaType: MfaType,
                                   hash: String?) {
            if (!isAdded) {
                return // Avoid updating the view if it isn't attached.
            }

            onMfaRequired(username, process, mfaType, hash)
        }

        override fun onMessage(token: String?) {
            if (!isAdded) {
                return // Avoid updating the view if it isn't attached.
            }

            // The qualifier targets the fragment's one-argument hook rather than the adapter's own
            // four-argument method of the same name.
            this@BaseAuthFragment.onTokenReceived(token)
        }

        override fun onTokenReceived(username: String, hash: String?, macAddress: String?, forceFlag: String?) {
            if (!isAdded) {
                return // Avoid updating the view if it isn't attached.
            }

            onUsernameSubmitted(username, hash, macAddress, forceFlag)
        }

        override fun onHostResolved(hasPaired: Pair<Int, String>?, message: String?, reserved: String?) {
            if (!isAdded) {
                return // Avoid updating the view if it isn't attached.
            }

            onPairResult(hasPaired, message, reserved)
        }

    }

    override fun onPaddingChanged(padding: Int) {
        view?.findViewById<LinearLayout>(R.id.content_layout)?.apply {
            // This cast assumes content_layout sits in a FrameLayout. Start and end margins both
            // equal the padding.
            layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                marginStart = padding
                marginEnd = padding
            }
        }

        view?.findViewById<ImageView>(R.id.wallpaper_view)?.apply {
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                // The wallpaper adds its own top margin to the padding: with topMargin 16 and
                // padding 24, start and end become 40. Assigning layoutParams again makes the view
                // lay itself out anew.
                marginStart = topMargin + padding
                marginEnd = padding + topMargin
                layoutParams = this
            }
        }
    }

    fun setupWallpaper(view: View) {
        view.findViewById<AppBarLayout>(R.id.app_bar_layout)?.addOnOffsetChangedListener(
                object : AppBarStateListener() {
                    override fun onStateChanged(appBarLayout: AppBarLayout?, state: State) {
                        when (state) {
                            State.COLLAPSED -> {

                            }
                            else -> {

                            }
                        }
                    }
                })

        // The brand check only chooses wallpaper2 or wallpaper1. Otherwise both branches show a
        // blurred copy at 1/5 scale behind a rounded, unblurred copy of the same drawable.
        if (SessionManager.isBrand("vodafone")) {
            view.findViewById<ImageView>(R.id.wallpaper_view_background)?.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Clears any earlier image before the blur finishes and loads the new one.
                setImageDrawable(null)
                loadBlurredBackground(this, R.drawable.wallpaper2, 5)
            }

            view.findViewById<XwRoundedImageView>(R.id.wallpaper_view)?.apply {
                setImageResource(R.drawable.wallpaper2)
                setCornerMode(1)
            }
        } else {
            view.findViewById<ImageView>(R.id.wallpaper_view_background)?.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageDrawable(null)
                loadBlurredBackground(this, R.drawable.wallpaper1, 5)
            }

            view.findViewById<XwRoundedImageView>(R.id.wallpaper_view)?.apply {
                setImageResource(R.drawable.wallpaper1)
                setCornerMode(1)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the base view setup is already done when the wallpaper views are
        // looked up.
        setupWallpaper(view)
    }
}
