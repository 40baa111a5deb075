/*
 * Pins down DataStorage's tab and history rules and some edge cases of the browser screen. It
 * covers which tab browser_has_opened_url fills, history's cap of 50 with no duplicates, what
 * update_tab_url keeps, page events after Close, the cursor's key speed-up and a second fullscreen
 * video. Some tests call DataStorage directly after saved(); others open ControlsActivity from a
 * home card and drive it as BrowserTest does.
 */
package com.melsavik.cleartvwebbrowser

import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val pageA = "https://a.example/"
    private val pageB = "https://b.example/"

    /**
     * Gives fifty distinct URLs, p1 to p50, which fill history to its cap.
     */
    private fun page(n: Int) = "https://p$n.example/"

    @Test
    fun anIndexPastTheTabsOpensANewTabAndHistoryKeepsFiftyWithoutDuplicates() {
        saved(tabs = listOf(item(pageA)), history = (1..50).map { item(page(it)) })
        // Index 5 lies past the single tab, so page 7 opens as a new front tab and pageA stays. In
        // history, page 7 moves to the front and the count stays 50.
        DataStorage.browser_has_opened_url(page(7), 5)
        assertEquals(listOf(page(7), pageA), DataStorage.get_tabs().map { it.url })
        assertEquals(listOf(page(7)) + (1..50).filter { it != 7 }.map { page(it) }, DataStorage.get_history().map { it.url })

        // Index -1 also opens a new tab. pageB enters history at the front and the last entry,
        // page 50, drops out, so the count stays 50 and page 49 is last.
        DataStorage.browser_has_opened_url(pageB, -1)
        assertEquals(50, DataStorage.get_history().size)
        assertEquals(listOf(pageB, page(7), page(1)), DataStorage.get_history().take(3).map { it.url })
        assertEquals(page(49), DataStorage.get_history().last().url)
        // An empty tab goes into no history.
        DataStorage.browser_has_opened_url("", -1)
        assertEquals(pageB, DataStorage.get_history()[0].url)
    }

    @Test
    fun aReloadKeepsThePageDataAndANewPageNeverBlanksKnownData() {
        saved(tabs = listOf(item(pageA, "A", "imgA", "favA"), item(pageB, "Bee", "imgB", "favB")))
        // Setting the front tab to its own URL, then to null, keeps its title and checksums.
        DataStorage.update_tab_url(pageA)
        DataStorage.update_tab_url(null)
        assertEquals(WebLinkItem(false, -1, "A", pageA, "imgA", "favA"), DataStorage.get_tabs()[0])

        // A different URL clears the front tab's title and favicon, but it takes the image
        // checksum pageB already has in the other tab, whose own data stays.
        DataStorage.update_tab_url(pageB)
        val (current, other) = DataStorage.get_tabs()
        assertEquals(listOf("", ""), listOf(current.title, current.favchecksum))
        assertEquals(listOf("Bee", current.imgchecksum, "favB"), listOf(other.title, other.imgchecksum, other.favchecksum))
    }

    @Test
    fun pageEventsAfterCloseAndEmptyTitlesChangeNoTab() {
        saved(tabs = listOf(item(pageA, "A"), item(pageB, "B")))
        val screen = browse(startHome().get(), 0, 1)
        val web = screen.web()
        // A null title leaves the tab titled A.
        shadowOf(web).webChromeClient.onReceivedTitle(web, null)
        assertEquals("A", DataStorage.get_tabs()[0].title)

        // After Close, a later URL change and title reach no tab, and only pageB remains,
        // unchanged.
        screen.button(R.id.btn_close).performClick()
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://c.example/", false)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "C")
        assertEquals(listOf(pageB to "B"), DataStorage.get_tabs().map { it.url to it.title })
    }

    @Test
    fun heldKeysSpeedUpTheCursorAndAnotherKeyStartsSlow() {
        saved(tabs = listOf(item(pageA)))
        val screen = browse(startHome().get(), 0, 1)
        sized(screen)
        screen.button(R.id.btn_mouse).performClick()
        val cursor = screen.image(R.id.img_cursor)
        // Mouse mode starts the cursor at 50, and one down press moves it 2 px.
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(52f, cursor.y)
        // Another key starts at 2 px again; seven quick repeats at 2 px, then 7 px.
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT, 8)
        // x = 50 + 7 × 2 + 7 = 71.
        assertEquals(50f + 7 * 2 + 7, cursor.x)
    }

    @Test
    fun aSecondVideoHidesTheFirstInsteadOfShowingItself() {
        saved(tabs = listOf(item(pageA)))
        val screen = browse(startHome().get(), 0, 1)
        val chrome = shadowOf(screen.web()).webChromeClient
        val first = View(screen)
        val second = View(screen)
        // A second show while a video is up hides the first and does not show itself; a third
        // call, with none up, lays the view over the screen.
        chrome.onShowCustomView(first, null)
        chrome.onShowCustomView(second, null)
        assertNull(first.parent)
        assertNull(second.parent)
        chrome.onShowCustomView(second, null)
        assertSame(screen.findViewById(R.id.activity_controls), second.parent)
    }
}
