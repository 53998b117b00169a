/*
 * A filter picker dialog that restores an earlier selection from its arguments, shows date,
 * content-type, exclude and per-tag filters, and returns the chosen list through
 * FilterApplyListener. create() packs the previous selection into the arguments, and onCreate
 * copies it into selectedFilters and excludeSelected. onViewCreated wires the toolbar and adapter,
 * then creates the cloud manager, which registers the listener. When that manager reports
 * favorites, populateFilters rebuilds the list and re-marks the selected rows. The adapter
 * callbacks then edit selectedFilters, and the apply menu item hands that same list to the
 * listener before going back.
 */
package app.cloud.list

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import app.cloud.sync.CloudEventAdapter
import app.cloud.sync.CloudListener
import app.cloud.sync.CloudSyncManager
import app.ui2.BaseDialogFragment
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.cloud.cache.XwTag
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilter
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilterCollection
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilter
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilterCollection
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudExcludeFilter
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudFilterSection
import de.almelor.project.android.xworks.components.cloud.search.filters.XwTagFilter
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter
import de.almelor.project.android.xworks.recycler.XwRecyclerView

class CloudSearchOptionsFragment : BaseDialogFragment(), CloudSearchFilterAdapter.SearchFilterListener {
    // Adapter & data management
    private var adapter: CloudSearchFilterAdapter? = null
    /**
     * Holds the current choice. It is seeded in onCreate, changed by onItemClick and onChildClick,
     * and passed as this very instance to applyFilters. Selection checks use contains/remove, so
     * they depend on the filters' equality.
     */
    private val selectedFilters: MutableList<IXwSearchFilter<*>?> = ArrayList<IXwSearchFilter<*>?>()

    // UI elements
    private var toolbar: Toolbar? = null
    private var recyclerView: XwRecyclerView? = null
    private var placeholderView: View? = null

    // State
    private var suppressTags = false
    /**
     * Holds the exclusion state given to tag filters as they are selected. When onCreate finds
     * several tag filters in the arguments, the last one decides this value.
     */
    private var excludeSelected = false

    // Cloud access
    private val listener: CloudListener = object : CloudEventAdapter() {
        // Ignored while the fragment is detached, because populateFilters calls getString, which
        // needs an attached fragment.
        override fun onFavoritesChanged(tags: MutableList<XwTag?>, laeElementType: Boolean, parentId: String?) {
            if (!isAdded()) {
                return
            }
            populateFilters(tags)
        }
    }
    private var cloudApi: CloudSyncManager? = null

    /**
     * Creates the manager on the first call only and registers the listener at that moment, so
     * later calls reuse it without registering again. The first call must come after attach,
     * because it uses requireContext().
     */
    private fun getCloudApi(): CloudSyncManager {
        if (this.cloudApi != null) {
            return this.cloudApi!!
        }
        val cloudSyncManager = CloudSyncManager(requireContext())
        val manager = cloudSyncManager
        this.cloudApi = manager
        manager.setListener(this.listener)
        return manager
    }

    // Misc
    private var filterApplyListener: FilterApplyListener? = null

    /**
     * Implemented by the host to receive selectedFilters when the user taps apply.
     */
    interface FilterApplyListener {
        fun applyFilters(filters: MutableList<IXwSearchFilter<*>?>?)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val selectedFilters: MutableList<IXwSearchFilter<*>?>?


        if (Build.VERSION.SDK_INT >= 33) {
            selectedFilters = arguments
                ?.getParcelableArrayList(ARGUMENTS_KEY, IXwSearchFilter::class.java)
        } else {
            @Suppress("DEPRECATION") selectedFilters =
                arguments?.getParcelableArrayList<IXwSearchFilter<*>>(ARGUMENTS_KEY)
        }

        if (selectedFilters != null) {
            for (filter in selectedFilters) {
                this.selectedFilters.add(filter)
                if (filter is XwTagFilter) {
                    this.excludeSelected = filter.isExcluded()
                }
            }
        }
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cloud_search_options, container, false)
        if (view != null) {
            this.toolbar = view.findViewById<Toolbar?>(R.id.toolbar)
            this.recyclerView = view.findViewById<XwRecyclerView?>(R.id.recycler_view)
            this.placeholderView = view.findViewById<View?>(R.id.view_placeholder)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup basic UI elements & actions
        val toolbar = this.toolbar
        // Sets the back navigation icon before the menu is inflated below.
        if (toolbar != null) {
            onCreateToolbarMenu(toolbar)
        }
        this.toolbar?.inflateMenu(R.menu.options_menu_search_options)
        this.toolbar?.setOnMenuItemClickListener(this.menuItemListener)
        this.toolbar?.setTitle(R.string.actionFilter)

        // Tints the toolbar only when the base class asks for it, using the current theme's
        // colorCloud.
        if (shouldTintToolbar()) {
            this.toolbar?.setBackgroundColor(getResources().getColor(R.color.colorCloud, requireContext().getTheme()))
        }

        // Setup filter display
        this.adapter = CloudSearchFilterAdapter(requireContext(), this)

        this.recyclerView?.setLayoutManager(LinearLayoutManager(requireContext()))
        this.recyclerView?.addItemDecoration(DividerDecoration(requireContext()))
        this.recyclerView?.setAdapter(this.adapter)

        // Called by hand so the apply item is shown. It must run after inflateMenu, since findItem
        // looks the item up in the inflated menu.
        val toolbar1 = this.toolbar
        if (toolbar1 != null) {
            onPrepareOptionsMenu(toolbar1.getMenu())
        }

        // This first call also creates the manager and attaches the listener that later feeds
        // populateFilters.
        getCloudApi().setOfflineMode(true)
    }

    /**
     * Applies only horizontal padding and keeps the top and bottom at 0.
     */
    override fun onPaddingChanged(padding: Int) {
        if (this.recyclerView != null) {
            this.recyclerView!!.setPadding(padding, 0, padding, 0)
        }
    }

    override fun onCreateToolbarMenu(toolbar: Toolbar): Boolean {
        toolbar.setNavigationIcon(R.drawable.va_ic_arrow_back_black_32dp)
        toolbar.setNavigationOnClickListener(View.OnClickListener { view: View? ->
            this@CloudSearchOptionsFragment.requireActivity().onBackPressed()
        })
        return true
    }

    /**
     * Apply hands the list to the listener, if one is set, and then closes through onBackPressed.
     * Any other item returns false and is not consumed.
     */
    private val menuItemListener =
        Toolbar.OnMenuItemClickListener { item: MenuItem? ->
            if (item!!.getItemId() == R.id.menu_apply) {
                if (this.filterApplyListener != null) {
                    this.filterApplyListener!!.applyFilters(this.selectedFilters)
                }
                requireActivity().onBackPressed()
                return@OnMenuItemClickListener true
            }
            false
        }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_apply).setVisible(true)
    }

    /**
     * Uses a different rule for each filter type. A tag follows the adapter's selection state at
     * its position. The exclude row is the inverse of excludeSelected. Every other filter counts
     * as selected when it is already in selectedFilters.
     */
    override fun canSelectFilter(filter: IXwSearchFilter<*>, position: Int): Boolean {
        if (filter is XwTagFilter) {
            return this.adapter?.isSelected(position) ?: false
        }
        if (filter is XwCloudExcludeFilter) {
            return !this.excludeSelected
        }
        return this.selectedFilters.contains(filter)
    }

    override fun onSelectionChanged(
        checkBox: View,
        filter: IXwSearchFilter<*>,
        position: Int,
        isChecked: Boolean
    ) {
        // Only the exclude row is handled here, and its checkbox is inverted. Checking it sets
        // excludeSelected to false and calls setExcluded(false) on every tag already selected.
        // Unchecking it makes them all excluded.
        if (filter is XwCloudExcludeFilter) {
            this.excludeSelected = !isChecked
            for (element in selectedFilters.filterIsInstance<XwTagFilter>()) {
                element.setExcluded(!isChecked)
            }
        }
    }

    /**
     * Only tag rows change the selection. A selectable tag is added with the current exclusion
     * flag, and any other tag is removed.
     */
    override fun onItemClick(view: View, filter: IXwSearchFilter<*>, position: Int) {
        if (filter is XwTagFilter) {
            if (this.canSelectFilter(filter, position)) {
                filter.setExcluded(this.excludeSelected)
                this.selectedFilters.add(filter)
            } else {
                this.selectedFilters.remove(filter)
            }
        }
    }

    override fun onChildClick(
        view: View,
        filter: IXwSearchFilter<*>,
        position: Int,
        childFilters: MutableList<IXwSearchFilter<*>?>
    ) {
        // Replaces every selected date filter with the chosen children. For example, [Date, Tag,
        // Date] collects indices [0, 2], removes index 2 and then index 0, leaving [Tag], and the
        // children are then appended. The finally block appends them even if the removal throws.
        if (filter is XwCloudDateFilterCollection) {
            try {
                val selectedItemIds: MutableList<Int?> = ArrayList<Int?>()
                for (i in 0..<selectedFilters.size) {
                    val o: Any? = selectedFilters.get(i)
                    if (o is XwCloudDateFilter) {
                        selectedItemIds.add(i)
                    }
                }
                // Remove from the end so the remaining indices stay valid
                for (id in selectedItemIds.asReversed()) {
                    selectedFilters.removeAt(id!!)
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
            } finally {
                selectedFilters.addAll(childFilters)
            }
        } else if (filter is XwCloudContentTypeFilterCollection) {
            try {
                val selectedItemIds: MutableList<Int?> = ArrayList<Int?>()
                for (i in 0..<selectedFilters.size) {
                    val o: Any? = selectedFilters.get(i)
                    if (o is XwCloudContentTypeFilter) {
                        selectedItemIds.add(i)
                    }
                }
                // Remove from the end so the remaining indices stay valid
                for (id in selectedItemIds.asReversed()) {
                    selectedFilters.removeAt(id!!)
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
            } finally {
                selectedFilters.addAll(childFilters)
            }
        }
    }

    /**
     * Does nothing until the view exists. Otherwise it builds a fixed order of rows: date section
     * and collection, type section and collection, tag section, the exclude row, then one row per
     * tag. Each tag is unwrapped with !!, so the list must not hold null.
     */
    fun populateFilters(tags: MutableList<XwTag?>) {
        val recyclerView = this.recyclerView ?: return
        setSuppressTags(false)
        val filters: MutableList<IXwSearchFilter<*>?> = ArrayList<IXwSearchFilter<*>?>()
        filters.add(XwCloudFilterSection(getString(R.string.filterDate)))
        filters.add(XwCloudDateFilterCollection(2))
        filters.add(XwCloudFilterSection(getString(R.string.lblCloudItemType)))
        filters.add(XwCloudContentTypeFilterCollection(4))
        filters.add(XwCloudFilterSection(getString(R.string.lblTagsFile)))
        filters.add(XwCloudExcludeFilter(8))
        filters.addAll(tags.map<XwTag?, XwTagFilter?>{ tag: XwTag? -> XwTagFilter(tag!!) })
        this.adapter?.updateItems(filters, recyclerView)
        // Marks a row as selected when an equal filter is already in selectedFilters. This
        // restores the choices carried over from the arguments.
        for (i in filters.indices) {
            this.adapter?.setSelected(i, this.selectedFilters.contains(filters.get(i)))
        }
        // Hides the placeholder once the filter rows are shown.
        placeholderView?.setVisibility(View.GONE)
    }

    override fun getToolbarView(): View? {
        return this.toolbar
    }

    public override fun isPermissionFlowActive(): Boolean {
        return true
    }

    fun setFilterApplyListener(listener: FilterApplyListener?) {
        this.filterApplyListener = listener
    }

    fun setSuppressTags(suppressTags: Boolean) {
        this.suppressTags = suppressTags
    }

    companion object {
        @JvmField
        val CLASS_NAME: String = CloudSearchOptionsFragment::class.java.getName()
        /**
         * Joins the class name to itself with a dot, for example "a.B.a.B". This key is used both
         * to store and to read the selection list.
         */
        private val ARGUMENTS_KEY = CLASS_NAME + "." + CloudSearchOptionsFragment::class.java.getName()

        /**
         * The cast needs an ArrayList; any other MutableList implementation throws
         * ClassCastException here.
         */
        @JvmStatic
        fun create(
            isTablet: Boolean,
            selectedFilters: MutableList<IXwSearchFilter<*>?>
        ): CloudSearchOptionsFragment {
            val fragment = CloudSearchOptionsFragment()
            val args = Bundle()
            args.putBoolean(BaseDialogFragment.ARG_IS_TABLET, isTablet)
            args.putParcelableArrayList(ARGUMENTS_KEY, selectedFilters as ArrayList<IXwSearchFilter<*>?>)
            fragment.setArguments(args)
            return fragment
        }
    }
}
