/*
 * Shows one legal page in a dialog fragment. onCreate must read the page kind from the arguments
 * before onViewCreated calls loadContent. Open-source licenses are read from a raw resource
 * straight into the web view. Other kinds are requested from a CacheManager that is created on
 * first use, and its listener fills the web view with HTML or a URL. The web view's navigation
 * callback switches the shared progress, error label and placeholder views, and on a title change
 * it downloads the URL and renders it as a PDF on the main handler.
 */
package app.ui

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.github.barteksc.pdfviewer.PDFView
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.app.cache.XwDeclaration
import de.almelor.project.android.xworks.view.XwWidgetWebView
import app.browser.NavigationCallback
import app.browser.WidgetWebViewClient
import app.cache.loader.CacheListener
import app.cache.loader.CacheListenerAdapter
import app.cache.loader.CacheManager
import app.ui2.BaseDialogFragment
import download.DownloadTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

class EulaFragment: BaseDialogFragment() {

    /**
     * Created only by getAppApi, which attaches eulaListener at the same time; it stays null for
     * OPEN_SOURCE pages.
     */
    private var appApi: CacheManager? = null
    /**
     * Stays null when the fragment has no arguments; loadContent then requests nothing.
     */
    private var eulaType: LegalPage? = null

    private var toolbar: Toolbar? = null
    private var webView: XwWidgetWebView? = null
    private var pdfView: PDFView? = null

    override fun getToolbarView() = toolbar

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        // Back navigation is passed to the activity's back handling rather than dismissing this
        // dialog here.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // From API 33 the typed getSerializable overload is used; older versions use the
            // untyped overload with a cast to LegalPage.
            eulaType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(getTypeArgKey(), LegalPage::class.java)
            } else {
                it.getSerializable(getTypeArgKey()) as LegalPage
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // View references are cached so that the callbacks below can reach them; each one is null
        // if the layout lacks that id.
        val view = inflater.inflate(R.layout.app_fragment_eula, container, false)
        view?.let {
            toolbar = view.findViewById(R.id.toolbar)
            webView = view.findViewById(R.id.web_view)
            pdfView = view.findViewById(R.id.document_view)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The generic settings title is shown until loadOpenSourceLicenses or eulaListener sets
        // the page-specific one.
        toolbar?.let { tb -> onCreateToolbarMenu(tb) }
        toolbar?.setTitle(R.string.lblSettings)
        webView?.let {
            it.setCheckForOverwrite(true)
            // The client and pageListener are attached before loadContent, so events from the
            // first load already reach showLoading and showError.
            it.webViewClient = WidgetWebViewClient(it)
            it.pageListener = pageListener
        }

        // Request the data
        loadContent()
    }

    private fun loadContent() {
        if (eulaType == LegalPage.OPEN_SOURCE) {
            loadOpenSourceLicenses()
        } else {
            // For any kind other than OPEN_SOURCE the result arrives asynchronously in
            // eulaListener.onDeclaration.
            eulaType?.let { getAppApi()?.requestData(it) }
        }
    }


    /**
     * A null error means success: the spinner hides, the label becomes visible with empty text and
     * the placeholder shows. Any non-null text hides the placeholder instead.
     */
    private fun showError(error: String?) {
        view?.findViewById<View>(R.id.progress_indicator)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.lbl_error)?.let {
            it.visibility = View.VISIBLE
            it.text = error
        }
        view?.findViewById<View>(R.id.view_placeholder)?.visibility = (if (error == null) View.VISIBLE else View.GONE)
    }

    private fun loadOpenSourceLicenses() {
        toolbar?.setTitle(R.string.lblSettingsLicenses)
        // The HTML is loaded with a null base URL, so relative links in it have no base to resolve
        // against.
        webView?.loadDataWithBaseURL(null, readRawResource(R.raw.opensource), "text/html", "utf-8", null)
        webView?.visibility = View.VISIBLE
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then decodes it with the
     * platform default charset. On IOException the trace is printed and the bytes read so far are
     * returned.
     */
    private fun readRawResource(resId: Int) = resources.openRawResource(resId).let { inputStream ->
        ByteArrayOutputStream().also { byteArrayOutputStream ->
            try {
                var i: Int
                do {
                    i = inputStream.read()
                    if (i != -1) {
                        byteArrayOutputStream.write(i)
                    }
                } while (i != -1)
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }.toString()

    override fun isPermissionFlowActive() = true

    override fun allowsBackNavigation() = false

    override fun allowsSwipeDismiss() = false

    override fun onPaddingChanged(padding: Int) {
        // Padding becomes start and end margins only when the web view's parent uses
        // CoordinatorLayout params.
        val lp = webView?.layoutParams as? CoordinatorLayout.LayoutParams
        lp?.marginStart = padding
        lp?.marginEnd = padding
        webView?.layoutParams = lp
    }

    /**
     * Reuses the error label to show the loading text, and hides the placeholder while the spinner
     * runs.
     */
    private fun showLoading() {
        view?.findViewById<View>(R.id.progress_indicator)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.lbl_error)?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.lblLoading)
        }
        view?.findViewById<View>(R.id.view_placeholder)?.visibility = View.GONE
    }


    /**
     * A single manager is shared by the declaration request and the PDF download path, so both use
     * the same executor and main handler.
     */
    private fun getAppApi(): CacheManager? {
        if (appApi == null) {
            appApi = CacheManager(context)
            appApi!!.setListener(eulaListener)
        }
        return appApi
    }

    private val pageListener: NavigationCallback = object: NavigationCallback {
        override fun onPageLoaded(url: String) {
            showLoading()
        }
        // A non-empty message is formatted into the error template; an empty or null message
        // clears the error.
        override fun onMessage(url: String, messageString: String?) {
            if (!messageString.isNullOrEmpty()) {
                showError(String.format(Locale.getDefault(), context.resources.getString(R.string.lblActionErrorF), messageString))
            } else {
                showError(null)
            }
        }
        override fun onUrlChanged(url: String) {
        }
        // Treats the reported value as a document URL, downloads it to a file and shows it in the
        // PDF view.
        override fun onTitleChanged(url: String) {
            showLoading()
            // The download runs on the manager's executor. A separate plain thread waits for it so
            // the UI thread never blocks, then posts the UI updates through the main handler.
            val taskFuture = getAppApi()?.getExecutor()?.submit(DownloadTask(context, url))
            Thread(Runnable {
                try {
                    // get blocks until the download finishes; a failure inside the task is
                    // rethrown here and handled by the catch below.
                    val file = taskFuture?.get() as File?
                    if (file != null) {
                        getAppApi()?.getMainHandler()?.post {
                            showError(null)
                            webView?.visibility = View.VISIBLE
                            pdfView?.visibility = View.VISIBLE
                            // The previous document is recycled before the new file is loaded into
                            // the same PDF view.
                            pdfView?.recycle()
                            pdfView
                                ?.fromFile(file)
                                ?.load()
                        }
                    } else {
                        getAppApi()?.getMainHandler()?.post {
                            showError(context.resources.getString(R.string.lblActionError))
                        }
                    }
                } catch (e: Exception) {
                    getAppApi()?.getMainHandler()?.post {
                        showError(context.resources.getString(R.string.lblActionError))
                    }
                    e.printStackTrace()
                }
            }).start()
        }
        override fun onUriOpened(uri: Uri) {
        }
        override fun onDownloadRequested(uri: Uri, path: String) {
        }
    }

    private val eulaListener: CacheListener = object: CacheListenerAdapter() {
        override fun onDeclaration(declaration: XwDeclaration?, eTag: String?, isNewDeclaration: Boolean) {
            // Callbacks can arrive after the fragment is removed, when context and views are
            // unusable, so they are ignored.
            if (!isAdded) {
                return
            }
            when (eulaType) {
                LegalPage.EULA -> {
                    toolbar?.setTitle(R.string.lblSettingsEula)
                    // A non-empty name with count 0 is inline HTML; any other count treats the
                    // name as a URL. For example, count 0 with "<p>Terms</p>" renders that markup,
                    // while count 2 with an address loads that page.
                    if (!declaration?.name.isNullOrEmpty()) {
                        webView?.visibility = View.VISIBLE
                        if (declaration!!.count == 0) {
                            webView?.setHtmlContent(declaration.name)
                        } else {
                            webView?.url = declaration.name
                        }
                    } else {
                        webView?.visibility = View.GONE
                        showError(context.resources.getString(R.string.lblSettingsEulaNotAvailable))
                    }
                }

                LegalPage.IMPRINT -> {
                    // Same handling as EULA, with the imprint title and imprint-specific
                    // unavailable message.
                    toolbar?.setTitle(R.string.lblSettingsImprint)
                    if (!declaration?.name.isNullOrEmpty()) {
                        webView?.visibility = View.VISIBLE
                        if (declaration!!.count == 0) {
                            webView?.setHtmlContent(declaration.name)
                        } else {
                            webView?.url = declaration.name
                        }
                    } else {
                        webView?.visibility = View.GONE
                        showError(context.resources.getString(R.string.lblSettingsImprintNotAvailable))
                    }
                }

                LegalPage.PRIVACY -> {
                    // Same handling as EULA, with the privacy title and privacy-specific
                    // unavailable message.
                    toolbar?.setTitle(R.string.lblSettingsPrivacy)
                    if (!declaration?.name.isNullOrEmpty()) {
                        webView?.visibility = View.VISIBLE
                        if (declaration!!.count == 0) {
                            webView?.setHtmlContent(declaration.name)
                        } else {
                            webView?.url = declaration.name
                        }
                    } else {
                        webView?.visibility = View.GONE
                        showError(context.resources.getString(R.string.lblSettingsPrivacyNotAvailable))
                    }
                }

                else -> {
                }
            }
        }
    }

    companion object {

        private val CLASS_NAME = EulaFragment::class.java.simpleName
        /**
         * The key is derived from the class's simple name, so newInstance and onCreate stay in
         * step through getTypeArgKey.
         */
        private val TYPE_ARG_KEY = CLASS_NAME + ".type"

        fun getTypeArgKey() = TYPE_ARG_KEY

        @JvmStatic
        fun newInstance(isTablet: Boolean, type: LegalPage): EulaFragment {
            // Both values go into the arguments, but onCreate reads back only the page kind.
            val args = Bundle().apply {
                putBoolean(ARG_IS_TABLET, isTablet)
                putSerializable(getTypeArgKey(), type)
            }
            return EulaFragment().apply {
                arguments = args
            }
        }
    }
}
