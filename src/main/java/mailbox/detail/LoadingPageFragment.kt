/*
 * Placeholder page shown while no message is available. It reads its flags from the arguments in
 * onCreate, finds its label and progress bar in onCreateView, and sets the bar's visibility in
 * onViewCreated, so those callbacks must run in that order.
 */
package mailbox.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R

class LoadingPageFragment : BaseDialogFragment() {

    private var messageCount = 0
    private var progressBar: ProgressBar? = null
    private var hintLabel: TextView? = null

    companion object {
        val TAG: String = LoadingPageFragment::class.java.getSimpleName()

        fun newInstance(isTablet: Boolean, messageCount: Int): LoadingPageFragment {
            return LoadingPageFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_TABLET, isTablet)
                    putInt(".message_count", messageCount)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the fragment embedded as an ordinary page rather than popping up as a dialog.
        setShowsDialog(false)

        arguments?.let {
            isTablet = it.getBoolean(ARG_IS_TABLET, false)
            messageCount = it.getInt(".message_count", 0)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_message_detail_loading_page, container, false)
        if(rootView != null) {
            hintLabel = rootView.findViewById(R.id.lbl_progress_hint)
            progressBar = rootView.findViewById(R.id.progress_bar)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar?.let {
            // Any positive count hides the bar with INVISIBLE, which keeps its space in the
            // layout; the pager adapter passes 0, so there the bar stays visible.
            it.visibility = if(messageCount > 0) View.INVISIBLE else View.VISIBLE
        }
    }

}
