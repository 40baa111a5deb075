/*
 * Drives the browser screen, ControlsActivity, under Robolectric. Each test writes a saved config
 * with saved(), starts the home screen and opens a card with browse(). It then clicks toolbar
 * buttons, presses remote keys or fires the WebView's client callbacks by hand. Results are read
 * from the shadow WebView (last loaded URL, reload and navigation counts), from view state, and
 * from DataStorage's lists and its JSON config file. ZoomingWebView stands in for Robolectric's
 * WebView shadow in one test so that zoom steps can be counted.
 */
package com.melsavik.cleartvwebbrowser

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Robolectric's WebView, counting the zoom steps that reach it. */
@Implements(WebView::class)
class ZoomingWebView : ShadowWebView() {
    /**
     * Net zoom steps: +1 per zoomIn and -1 per zoomOut, so two plus clicks and one minus leave 1.
     */
    var zoom = 0

    /**
     * Replaces WebView.zoomIn for the shadowed view; returning true reports the step as taken.
     */
    @Implementation
    fun zoomIn(): Boolean { zoom++; return true }

    @Implementation
    fun zoomOut(): Boolean { zoom--; return true }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val pageA = "https://a.example/"
    private val pageB = "https://b.example/"

    /**
     * Types text into the address field and fires the Go editor action, as the remote's keyboard
     * would. Returns the URL the WebView last loaded, or null if nothing was loaded.
     */
    private fun go(screen: ControlsActivity, text: String): String? {
        val field = screen.field()
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        return shadowOf(screen.web()).lastLoadedUrl
    }

    /**
     * Resource id that the button's current drawable was made from, which tells bookmark_on from
     * bookmark_off.
     */
    private fun imageOf(button: ImageView) = shadowOf(button.drawable).createdFromResId

    @Test
    fun newTabSearchesWordsLoadsAddressesAndOpensTheEngineHome() {
        saved(engine = DataStorage.SEARCH_DDG, tabs = listOf(item(pageA)))
        // Card (0,0) is the New tab card, placed before the saved tabs.
        val screen = browse(startHome().get(), 0, 0)
        // Opening New tab puts an empty-URL tab at the front and loads nothing yet.
        assertEquals(listOf("", pageA), DataStorage.get_tabs().map { it.url })
        assertNull(shadowOf(screen.web()).lastLoadedUrl)
        // Words become a DuckDuckGo search, with the space encoded as %20 and & as %26.
        assertEquals("https://duckduckgo.com/?q=cats%20%26%20dogs", go(screen, "cats & dogs"))
        assertEquals("https://example.org/a b", go(screen, "example.org/a b"))
        assertEquals("http://c.example/", go(screen, "http://c.example/"))
        // With an empty field, the scroll button loads the engine's home page.
        screen.field().setText("")
        screen.button(R.id.btn_scroll).performClick()
        assertEquals("https://duckduckgo.com", shadowOf(screen.web()).lastLoadedUrl)

        // SEARCH_BING switches the home page, here opened by the mouse button.
        saved(engine = DataStorage.SEARCH_BING)
        val other = browse(startHome().get(), 0, 0)
        other.button(R.id.btn_mouse).performClick()
        assertEquals("https://www.bing.com", shadowOf(other.web()).lastLoadedUrl)
    }

    @Test
    fun reopenedTabMovesToTheFrontAndOtherCardsOpenNewTabs() {
        // pageA is both a tab and a history entry, so reopening it must move the entry, not
        // duplicate it.
        saved(tabs = listOf(item(pageA), item(pageB)), history = listOf(item(pageA), item("https://h.example/")))
        val start = startHome()
        val home = start.get()
        // Card (0,2) is the second saved tab, pageB; opening it moves it to the front of tabs and
        // history, and pageA keeps its place behind it.
        assertEquals(pageB, shadowOf(browse(home, 0, 2).web()).lastLoadedUrl)
        assertEquals(listOf(pageB, pageA), DataStorage.get_tabs().map { it.url })
        assertEquals(listOf(pageB, pageA, "https://h.example/"), DataStorage.get_history().map { it.url })
        // Pausing and resuming rebuilds the rows, so the History row now reads pageB, pageA, h.
        start.pause().resume()

        // Card (2,1) is history's second entry, pageA. A history card opens a new tab, so tabs
        // grow to three with pageA in front, while history still holds pageA only once, now at the
        // front.
        assertEquals(pageA, shadowOf(browse(home, 2, 1).web()).lastLoadedUrl)
        assertEquals(listOf(pageA, pageB, pageA), DataStorage.get_tabs().map { it.url })
        assertEquals(listOf(pageA, pageB, "https://h.example/"), DataStorage.get_history().map { it.url })
    }

    @Test
    @Config(shadows = [ZoomingWebView::class])
    fun toolbarButtonsReachTheWebView() {
        saved(tabs = listOf(item(pageA)))
        // Card (0,1) is the saved tab pageA, opened with no back or forward history.
        val screen = browse(startHome().get(), 0, 1)
        val web = Shadow.extract<ZoomingWebView>(screen.web())
        val back = screen.button(R.id.btn_back)
        val forward = screen.button(R.id.btn_forward)
        // A disabled navigation button is dimmed to alpha 55; an enabled one is drawn at 255.
        assertFalse(back.isEnabled)
        assertEquals(55, back.imageAlpha)
        assertFalse(forward.isEnabled)

        // Zoom buttons leave the toolbar shown, unlike refresh and the navigation buttons below.
        screen.button(R.id.btn_plus).performClick()
        screen.button(R.id.btn_plus).performClick()
        screen.button(R.id.btn_minus).performClick()
        assertEquals(1, web.zoom)
        assertTrue(screen.toolbarShown())

        // Two history entries leave the WebView on pageB with a way back.
        web.pushEntryToHistory(pageA)
        web.pushEntryToHistory(pageB)
        // Refresh reloads once and hides the toolbar.
        screen.button(R.id.btn_refresh).performClick()
        assertEquals(1, web.reloadInvocations)
        assertFalse(screen.toolbarShown())
        // Back with the toolbar hidden brings it back and refreshes the button states, so back is
        // now enabled.
        press(screen, KeyEvent.KEYCODE_BACK)
        assertTrue(back.isEnabled)
        assertEquals(255, back.imageAlpha)
        // Going back hides the toolbar. When it reappears, back is disabled and forward is at full
        // alpha, since the WebView now sits on its first entry.
        back.performClick()
        assertEquals(1, web.goBackInvocations)
        assertFalse(screen.toolbarShown())
        press(screen, KeyEvent.KEYCODE_BACK)
        assertFalse(back.isEnabled)
        assertEquals(255, forward.imageAlpha)
        forward.performClick()
        assertEquals(1, web.goForwardInvocations)
        assertFalse(screen.toolbarShown())
    }

    @Test
    fun scrollModeScrollsAndMouseModeMovesTheCursorInsideTheWebViewAndTaps() {
        saved(tabs = listOf(item(pageA)))
        val screen = browse(startHome().get(), 0, 1)
        // The shadow WebView has no size of its own; sized() gives it the parent's bounds so the
        // cursor's limits can be checked.
        sized(screen)
        val web = screen.web()
        // Scroll mode hides the toolbar; each D-pad press then scrolls the page 40 px along its
        // axis.
        screen.button(R.id.btn_scroll).performClick()
        assertFalse(screen.toolbarShown())
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(40, web.scrollY)
        assertEquals(40, web.scrollX)

        // Back shows the toolbar again so the mouse button can be clicked.
        press(screen, KeyEvent.KEYCODE_BACK)
        // Mouse mode shows the cursor. One right press moves it 2 px, from 50 to 52, and no longer
        // scrolls the page, whose scrollX stays 40.
        screen.button(R.id.btn_mouse).performClick()
        val cursor = screen.image(R.id.img_cursor)
        assertEquals(View.VISIBLE, cursor.visibility)
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(52f, cursor.x)
        assertEquals(40, web.scrollX)
        val taps = mutableListOf<Pair<Float, Float>>()
        // Records where each touch-down lands; returning true consumes the event.
        web.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) taps.add(e.x to e.y); true }
        // Center sends a tap to the WebView at the cursor's own x and y.
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(cursor.x to cursor.y), taps)
        // Forty presses left and up run into the upper-left limit: x stops at 0, but y stops at a
        // twentieth of the cursor's height.
        press(screen, KeyEvent.KEYCODE_DPAD_LEFT, 40)
        press(screen, KeyEvent.KEYCODE_DPAD_UP, 40)
        assertEquals(0f, cursor.x)
        assertEquals((cursor.height / 20).toFloat(), cursor.y)
        // Three hundred presses right and down stop the cursor at the WebView's size minus a
        // twentieth of the cursor's size on each axis.
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT, 300)
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN, 300)
        assertEquals((web.width - cursor.width / 20).toFloat(), cursor.x)
        assertEquals((web.height - cursor.height / 20).toFloat(), cursor.y)
    }

    @Test
    fun bookmarkButtonTogglesTheBookmarkAndItIsKept() {
        saved(tabs = listOf(item(pageA, "A")))
        val screen = browse(startHome().get(), 0, 1)
        val button = screen.button(R.id.btn_bookmark)
        assertEquals(R.drawable.bookmark_off, imageOf(button))
        // A click bookmarks the page and swaps the icon to bookmark_on.
        button.performClick()
        assertEquals(R.drawable.bookmark_on, imageOf(button))
        // With the toolbar showing, back closes the screen.
        press(screen, KeyEvent.KEYCODE_BACK)
        assertTrue(screen.isFinishing)

        // A new start reads the bookmark back from the file alone.
        val file = configFile().readText()
        // saved() with no arguments resets DataStorage, and the copied file is then written back,
        // so the next start has only the file to read from.
        saved()
        configFile().writeText(file)
        val home = startHome().get()
        assertEquals(listOf(pageA), DataStorage.get_bookmarks().map { it.url })
        // Card (1,0) is the first bookmark; because its URL is bookmarked, the icon starts on.
        val again = browse(home, 1, 0)
        assertEquals(R.drawable.bookmark_on, imageOf(again.button(R.id.btn_bookmark)))
        // A second click removes the bookmark, and the empty list is in the file at once.
        again.button(R.id.btn_bookmark).performClick()
        assertEquals(R.drawable.bookmark_off, imageOf(again.button(R.id.btn_bookmark)))
        assertTrue(DataStorage.get_bookmarks().isEmpty())
        assertTrue(configFile().readText().contains("\"bookmarks\":[]"))
    }

    @Test
    fun backLeavesVideoThenShowsToolbarThenClosesAndCloseDropsTheTab() {
        saved(tabs = listOf(item(pageA), item(pageB)))
        val home = startHome().get()
        // Card (0,0) is New tab.
        val screen = browse(home, 0, 0)
        val video = View(screen)
        // A fullscreen video view is shown by hand through the chrome client, with no callback.
        shadowOf(screen.web()).webChromeClient.onShowCustomView(video, null)
        // Scroll mode hides the toolbar, so the three back presses meet each stage in turn: drop
        // the video, show the toolbar, close.
        screen.button(R.id.btn_scroll).performClick()
        press(screen, KeyEvent.KEYCODE_BACK)
        assertNull(video.parent)
        assertFalse(screen.toolbarShown())
        press(screen, KeyEvent.KEYCODE_BACK)
        assertTrue(screen.toolbarShown())
        assertFalse(screen.isFinishing)
        press(screen, KeyEvent.KEYCODE_BACK)
        assertTrue(screen.isFinishing)
        // After back closes the screen, the tabs are pageA and pageB again, with no empty tab left
        // over from New tab.
        assertEquals(listOf(pageA, pageB), DataStorage.get_tabs().map { it.url })

        // Card (0,2) is pageB, which moves to the front on opening; Close then drops that front
        // tab and finishes the screen.
        val closing = browse(home, 0, 2)
        assertEquals(listOf(pageB, pageA), DataStorage.get_tabs().map { it.url })
        closing.button(R.id.btn_close).performClick()
        assertTrue(closing.isFinishing)
        assertEquals(listOf(pageA), DataStorage.get_tabs().map { it.url })
        // A favicon that arrives after Close is not given to the tab now first.
        shadowOf(closing.web()).webChromeClient.onReceivedIcon(closing.web(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        // pageA, now the first tab, keeps its empty favicon checksum.
        assertEquals("", DataStorage.get_tabs()[0].favchecksum)
    }

    @Test
    fun pageEventsUpdateTheFieldTabHistoryAndEverySavedEntryOfTheUrl() {
        // pageB is a tab titled old and also a bookmark, so one URL has several saved entries.
        saved(tabs = listOf(item(pageA), item(pageB, "old")), bookmarks = listOf(item(pageB)))
        val screen = browse(startHome().get(), 0, 1)
        sized(screen)
        val web = screen.web()
        // The QR image starts with no bitmap and gets one once a URL is known.
        val qr = screen.image(R.id.img_qr)
        assertNull((qr.drawable as BitmapDrawable).bitmap)
        // A history update for pageB fills the field, draws the QR code and puts pageB at the
        // front of the tabs and of history.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, pageB, false)
        assertEquals(pageB, screen.field().text.toString())
        assertNotNull((qr.drawable as BitmapDrawable).bitmap)
        assertEquals(pageB, DataStorage.get_tabs()[0].url)
        assertEquals(pageB, DataStorage.get_history()[0].url)

        shadowOf(web).webChromeClient.onReceivedTitle(web, "Bee")
        shadowOf(web).webViewClient.onPageFinished(web, pageB)
        shadowOf(web).webChromeClient.onReceivedIcon(web, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        // Four entries carry pageB: the current tab, the tab titled old, the bookmark and the
        // history entry. Each must end with the same title and the same two checksums.
        val entries = (DataStorage.get_tabs() + DataStorage.get_bookmarks() + DataStorage.get_history()).filter { it.url == pageB }
        val first = entries[0]
        assertEquals(4, entries.size)
        for (entry in entries) {
            assertEquals(listOf(pageB, "Bee", first.imgchecksum, first.favchecksum),
                listOf(entry.url, entry.title, entry.imgchecksum, entry.favchecksum))
        }
        // Previews are cached as <checksum>.jpg and favicons as <checksum>.png under guest/cache
        // in the external files dir.
        val cache = File(filesDir(), "guest/cache")
        assertTrue(File(cache, first.imgchecksum + ".jpg").length() > 0)
        assertTrue(File(cache, first.favchecksum + ".png").length() > 0)
        assertTrue(configFile().readText().contains("\"title\":\"Bee\""))
    }

    @Test
    fun videoViewIsLaidOverTheScreenAndRemoved() {
        saved(tabs = listOf(item(pageA)))
        val screen = browse(startHome().get(), 0, 1)
        val chrome = shadowOf(screen.web()).webChromeClient
        val video = View(screen)
        var hidden = false
        // The callback records that the screen asked the page to end its video.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        // The video view is added straight onto the activity_controls root, over the page.
        assertSame(screen.findViewById(R.id.activity_controls), video.parent)
        // Hiding removes the view and calls the callback.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }
}
