/*
 * Home browse screen that builds rows of tabs, bookmarks, history and preferences from DataStorage
 * and routes clicks to other activities. onActivityCreated initialises DataStorage with the
 * external files directory before anything reads from it. It then sets up the background, the UI
 * and the rows, and registers the listeners. onResume clears expired cache entries and rebuilds
 * every row, so changes made in other activities show up on return. A Timer and Handler pair moves
 * background updates from the timer thread back to the handler's thread.
 */
package com.melsavik.cleartvwebbrowser

import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import java.util.Timer
import java.util.TimerTask

/**
 * Loads rows of cards with tabs, bookmarks, history and preferences to browse.
 */
class MainFragment : BrowseSupportFragment() {

    /**
     * Bound to the looper of the thread that constructs the fragment; the !! throws if that thread
     * has no looper.
     */
    private val mHandler = Handler(Looper.myLooper()!!)
    private lateinit var mBackgroundManager: BackgroundManager
    private var mDefaultBackground: Drawable? = null
    private lateinit var mMetrics: DisplayMetrics
    private var mBackgroundTimer: Timer? = null
    private var mBackgroundUri: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This must precede loadRows, which reads tabs, bookmarks and history. The !! throws if
        // external storage is unavailable.
        DataStorage.early_init(requireContext().getExternalFilesDir(null)!!)

        prepareBackgroundManager()

        setupUIElements()

        loadRows()

        setupEventListeners()
    }

    /**
     * onResume also runs right after onActivityCreated on first start, so the rows are built twice
     * at startup.
     */
    override fun onResume() {
        super.onResume()

        //clear the expired cache
        DataStorage.clean_cache_expired()
        loadRows()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending background task so it cannot post after the fragment is destroyed.
        if (mBackgroundTimer != null) {
            mBackgroundTimer!!.cancel()
        }
    }

    private fun prepareBackgroundManager() {
        // The background is a fixed colour attached to the activity window; the display metrics
        // are read once here.
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.setColor(ContextCompat.getColor(requireContext(), R.color.background_color))
        mBackgroundManager.attach(requireActivity().window)
        mDefaultBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.movie)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    private fun setupUIElements() {
        title = getString(R.string.browse_title)
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireActivity(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireActivity(), R.color.search_opaque)
    }

    /**
     * Replaces the whole adapter on each call. Rows appear in this order: tabs, bookmarks,
     * history, preferences.
     */
    private fun loadRows() {
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        val cardPresenter = CardPresenter()

        var listRowAdapter = ArrayObjectAdapter(cardPresenter)
        var header = HeaderItem(resources.getString(R.string.tabs))
        val new_tab_title: String = resources.getString(R.string.newtab)
        val new_tab_desc: String = resources.getString(R.string.newtabdescription)
        // The new-tab card is always first. Its url field holds the description text shown under
        // the title, and its checksums are empty.
        listRowAdapter.add(WebLinkItem(true, title = new_tab_title, url = new_tab_desc, imgchecksum = "", favchecksum = ""))

        // tab_index is the item's position in DataStorage's tab list, not its card position; the
        // third stored tab gets 2 but is the fourth card.
        var idx = 0
        for (tab_item in DataStorage.get_tabs()){
            tab_item.tab_index = idx
            listRowAdapter.add(tab_item)
            idx++
        }
        rowsAdapter.add(ListRow(header, listRowAdapter))

        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        header = HeaderItem(resources.getString(R.string.bookmarks))
        for (item in DataStorage.get_bookmarks()){
            listRowAdapter.add(item)
        }
        rowsAdapter.add(ListRow(header, listRowAdapter))

        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        header = HeaderItem(resources.getString(R.string.history))
        for (item in DataStorage.get_history()){
            listRowAdapter.add(item)
        }
        rowsAdapter.add(ListRow(header, listRowAdapter))

        val gridHeader = HeaderItem(resources.getString(R.string.preferences))

        // These strings are matched by contains in the click listener, so the labels here and
        // there must stay the same.
        val gridRowAdapter = ArrayObjectAdapter(GridItemPresenter())
        gridRowAdapter.add(resources.getString(R.string.pref_search))
        gridRowAdapter.add(resources.getString(R.string.pref_clear_history))
        rowsAdapter.add(ListRow(gridHeader, gridRowAdapter))

        adapter = rowsAdapter
    }

    private fun setupEventListeners() {
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
    }

    /**
     * Resets the background to the fixed colour and stops any pending timer.
     */
    private fun updateBackground(uri: String?) {
        mBackgroundManager.setColor(ContextCompat.getColor(requireContext(), R.color.background_color))
        mBackgroundTimer?.cancel()
    }

    /**
     * Replaces any pending timer with one that fires once after BACKGROUND_UPDATE_DELAY
     * milliseconds.
     */
    private fun startBackgroundTimer() {
        mBackgroundTimer?.cancel()
        mBackgroundTimer = Timer()
        mBackgroundTimer!!.schedule(UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY.toLong())
    }

    private inner class UpdateBackgroundTask : TimerTask() {

        override fun run() {
            // TimerTask.run executes on the Timer's own thread, so the work is posted to mHandler
            // to run on the UI thread.
            mHandler.post { updateBackground(mBackgroundUri) }
        }
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder, row: Row) {
            if (item is WebLinkItem) {
                // The new-tab card launches with an empty URL; every other card launches with its
                // stored url.
                val url_to_launch = if (item.is_new_tab){
                    ""
                }else{
                    item.url
                }
                // The launch is recorded along with the item's tab_index before the browser
                // activity starts.
                DataStorage.browser_has_opened_url(url_to_launch, item.tab_index)

                val intent = Intent(requireContext(), ControlsActivity::class.java)
                // ControlsActivity receives the address under the extra key "URL".
                intent.putExtra("URL", url_to_launch)
                startActivity(intent)
            } else if (item is String) {
                // Any string that matches neither preference shows a toast with the screen size
                // from system resources, such as "W: 1920  H: 1080".
                if (item.contains(getString(R.string.pref_search))) {
                    val intent = Intent(requireContext(), SearchEngineActivity::class.java)
                    startActivity(intent)
                } else if (item.contains(getString(R.string.pref_clear_history))) {
                    val intent = Intent(requireContext(), ClearHistoryActivity::class.java)
                    startActivity(intent)
                } else {
                    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                    val screenHeight = Resources.getSystem().displayMetrics.heightPixels
                    val toast = Toast.makeText(requireContext(), "W: $screenWidth  H: $screenHeight", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?,rowViewHolder: RowPresenter.ViewHolder, row: Row) {

        }
    }

    companion object {
        private const val TAG = "MainFragment"

        /**
         * Delay in milliseconds, converted to Long for Timer.schedule.
         */
        private const val BACKGROUND_UPDATE_DELAY = 300
    }
}
