package com.melsavik.cleartvwebbrowser

import android.content.Intent
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRowPresenter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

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

/** The presenter's view of card [col] in row [row] of the home screen. */
fun card(home: MainActivity, row: Int, col: Int): android.view.View {
    val rows = mainFragment(home).rowsSupportFragment!!
    rows.setSelectedPosition(row, false)
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val rowHolder = rows.getRowViewHolder(row) as ListRowPresenter.ViewHolder
    rowHolder.gridView.selectedPosition = col
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val holder = rowHolder.gridView.findViewHolderForAdapterPosition(col) as ItemBridgeAdapter.ViewHolder
    return holder.viewHolder.view
}

/** Clicks a card and returns the Intent it started. */
fun click(home: MainActivity, row: Int, col: Int): Intent {
    card(home, row, col).performClick()
    return shadowOf(home).nextStartedActivity
}

/** Builds the activity that [intent] asks for, as the system would. */
fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

/** Clicks the action with [id] of a guided step screen, as its list does. */
fun clickAction(screen: androidx.fragment.app.FragmentActivity, id: Long) {
    val step = androidx.leanback.app.GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(screen.supportFragmentManager)
    val list = step.guidedActionsStylist.actionsGridView
    shadowOf(android.os.Looper.getMainLooper()).idle()
    list.findViewHolderForAdapterPosition(step.findActionPositionById(id))!!.itemView.performClick()
}

fun actions(screen: androidx.fragment.app.FragmentActivity) =
    androidx.leanback.app.GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(screen.supportFragmentManager).actions

/** Writes a small real image file, as the app caches previews (jpg) and favicons (png). */
fun image(file: File, format: String) =
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), format, file)

/** Opens the browser from a home card, as the app does. */
fun browse(home: MainActivity, row: Int, col: Int): ControlsActivity = open(ControlsActivity::class.java, click(home, row, col))

fun ControlsActivity.web(): android.webkit.WebView = findViewById(R.id.www_browser)!!

fun ControlsActivity.button(id: Int): android.widget.ImageButton = findViewById(id)!!

fun ControlsActivity.toolbarShown() = findViewById<android.view.View>(R.id.view_toolbar)!!.visibility == android.view.View.VISIBLE

/** A remote's key press: down, then up; animations run to their end. */
fun press(screen: android.app.Activity, keyCode: Int, times: Int = 1) {
    repeat(times) {
        screen.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode))
        screen.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode))
    }
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
}

/** Gives the WebView its parent's size, as a real engine's measure would. */
fun sized(screen: ControlsActivity) {
    val web = screen.web()
    val parent = web.parent as android.view.View
    web.left = 0
    web.top = 0
    web.right = parent.width
    web.bottom = parent.height
}

fun ControlsActivity.field(): android.widget.EditText = findViewById(R.id.edt_url)!!

fun ControlsActivity.image(id: Int): android.widget.ImageView = findViewById(id)!!
