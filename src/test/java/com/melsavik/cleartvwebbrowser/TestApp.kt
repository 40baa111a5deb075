package com.melsavik.cleartvwebbrowser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The app's external files dir, as MainFragment passes it to DataStorage. */
fun filesDir(): File = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!

fun configFile() = File(filesDir(), "guest/config/main.json")

/** A saved item as DataStorage writes it. */
fun item(url: String, title: String = "", img: String = "", fav: String = "") =
    """{"title":"$title","url":"$url","imgchecksum":"$img","favchecksum":"$fav"}"""

/** Saves a config and reads it into DataStorage, whose lists outlive each test. */
fun saved(engine: Int = 1, tabs: List<String> = listOf(), bookmarks: List<String> = listOf(), history: List<String> = listOf()) {
    configFile().parentFile!!.mkdirs()
    configFile().writeText("""{"searchengine":"$engine","tabs":[${tabs.joinToString(",")}],""" +
        """"bookmarks":[${bookmarks.joinToString(",")}],"history":[${history.joinToString(",")}]}""")
    DataStorage.early_init(filesDir())
}

fun startHome(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun mainFragment(home: MainActivity) =
    home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment

/** Each row of the home screen: its header and its cards. */
fun homeRows(home: MainActivity): List<Pair<String, List<Any>>> {
    val rows = mainFragment(home).adapter
    return (0 until rows.size()).map { i ->
        val row = rows.get(i) as ListRow
        row.headerItem.name to (0 until row.adapter.size()).map { row.adapter.get(it) }
    }
}

/** The rows with each card's title; a preference tile is its label. */
fun homeTitles(home: MainActivity) =
    homeRows(home).map { (name, cards) -> name to cards.map { if (it is WebLinkItem) it.title else it } }

/** The presenter's view of card [col] in row [row] of the home screen. */
fun card(home: MainActivity, row: Int, col: Int): View {
    val rows = mainFragment(home).rowsSupportFragment!!
    rows.setSelectedPosition(row, false)
    shadowOf(Looper.getMainLooper()).idle()
    val rowHolder = rows.getRowViewHolder(row) as ListRowPresenter.ViewHolder
    rowHolder.gridView.selectedPosition = col
    shadowOf(Looper.getMainLooper()).idle()
    val holder = rowHolder.gridView.findViewHolderForAdapterPosition(col) as ItemBridgeAdapter.ViewHolder
    return holder.viewHolder.view
}

/** Clicks a card and returns the Intent it started. */
fun click(home: MainActivity, row: Int, col: Int): Intent {
    card(home, row, col).performClick()
    return shadowOf(home).nextStartedActivity
}

/** Builds the activity that [intent] asks for, as the system would. */
fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

/** Clicks the action with [id] of a guided step screen, as its list does. */
fun clickAction(screen: FragmentActivity, id: Long) {
    val step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(screen.supportFragmentManager)
    val list = step.guidedActionsStylist.actionsGridView
    shadowOf(Looper.getMainLooper()).idle()
    list.findViewHolderForAdapterPosition(step.findActionPositionById(id))!!.itemView.performClick()
}

fun actions(screen: FragmentActivity) =
    GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(screen.supportFragmentManager).actions

/** Writes a small real image file, as the app caches previews (jpg) and favicons (png). */
fun image(file: File, format: String) =
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, file)

/** Opens the browser from a home card, as the app does. */
fun browse(home: MainActivity, row: Int, col: Int): ControlsActivity = open(ControlsActivity::class.java, click(home, row, col))

fun ControlsActivity.web(): WebView = findViewById(R.id.www_browser)!!

fun ControlsActivity.button(id: Int): ImageButton = findViewById(id)!!

fun ControlsActivity.toolbarShown() = findViewById<View>(R.id.view_toolbar)!!.visibility == View.VISIBLE

/** A remote's key press: down, then up; animations run to their end. */
fun press(screen: Activity, keyCode: Int, times: Int = 1) {
    repeat(times) {
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Gives the WebView its parent's size, as a real engine's measure would. */
fun sized(screen: ControlsActivity) {
    val web = screen.web()
    val parent = web.parent as View
    web.left = 0
    web.top = 0
    web.right = parent.width
    web.bottom = parent.height
}

fun ControlsActivity.field(): EditText = findViewById(R.id.edt_url)!!

fun ControlsActivity.image(id: Int): ImageView = findViewById(id)!!
