/*
 * Checks the home screen that MainFragment builds: its Tabs, Bookmarks, History and Preferences
 * rows, what each card shows, the Intent each card starts, the two guided preference screens and
 * how saved data is read at start. Each test writes a config with saved(), starts MainActivity
 * with startHome(), then reads rows through homeRows and homeTitles or clicks cards with click().
 * The rows are rebuilt when the activity resumes, which the tests trigger with pause().resume().
 */
package com.melsavik.cleartvwebbrowser

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /** Glide loads the card's main image on its own threads. */
    private fun mainImage(card: ImageCardView): Drawable {
        // Polls up to 200 times, 10 ms apart (about two seconds in all), running main-looper tasks
        // each round so that Glide's result can reach the card.
        for (i in 0 until 200) {
            if (card.mainImage != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return card.mainImage
    }

    @Test
    fun homeShowsTheSavedRowsAndEachCardOpensItsUrl() {
        // Real image files whose names are the checksums the tab refers to: p1.jpg as its preview
        // and f1.png as its favicon.
        val cache = File(filesDir(), "guest/cache").apply { mkdirs() }
        image(File(cache, "p1.jpg"), "jpg")
        image(File(cache, "f1.png"), "png")
        saved(tabs = listOf(item("https://a.example/", "A", "p1", "f1")),
            bookmarks = listOf(item("https://b.example/", "B")), history = listOf(item("https://h.example/", "H")))
        val start = startHome()
        val home = start.get()
        // Tabs lead with a New tab card, and Preferences holds two label tiles.
        assertEquals(listOf("Tabs" to listOf("New tab", "A"), "Bookmarks" to listOf("B"), "History" to listOf("H"),
            "Preferences" to listOf("Search engine", "Clear history")), homeTitles(home))
        // The tab's card shows its cached favicon as badge; the bookmark has none.
        val tab = card(home, 0, 1) as ImageCardView
        assertNotNull((tab.badgeImage as BitmapDrawable).bitmap)
        assertNull((card(home, 1, 0) as ImageCardView).badgeImage)
        // Glide shows the cached preview, or the empty image where there is none.
        assertNotEquals(R.drawable.empty, shadowOf(mainImage(tab)).createdFromResId)
        assertEquals(R.drawable.empty, shadowOf(mainImage(card(home, 1, 0) as ImageCardView)).createdFromResId)

        // Card (1,0) is the bookmark; its Intent opens ControlsActivity with the page in the URL
        // extra.
        var intent = click(home, 1, 0)
        assertEquals(ControlsActivity::class.java.name, intent.component!!.className)
        assertEquals("https://b.example/", intent.getStringExtra("URL"))
        // New tab passes an empty URL.
        intent = click(home, 0, 0)
        assertEquals("", intent.getStringExtra("URL"))
        // Rows are rebuilt on resume: both opened pages are tabs now, the newest first.
        start.pause().resume()
        // Both opened cards became front tabs, New tab's empty URL first and the bookmark behind
        // it. Their titles stay empty until a page reports one.
        assertEquals(listOf("New tab", "", "", "A"), homeTitles(home)[0].second)
        assertEquals(listOf("", "https://b.example/", "https://a.example/"), DataStorage.get_tabs().map { it.url })
    }

    @Test
    fun searchEngineTileSavesTheChoiceAndMarksItDefault() {
        // Engine 1 is the saved choice, which the first action marks as Default.
        saved(engine = 1)
        val home = startHome().get()
        // Row 3, column 0 is the Search engine tile.
        val intent = click(home, 3, 0)
        assertEquals(SearchEngineActivity::class.java.name, intent.component!!.className)
        var screen = open(SearchEngineActivity::class.java, intent)
        assertEquals(listOf("Default", "", ""), actions(screen).map { it.description })
        // Action id 2 picks DuckDuckGo, is stored in the file as "2" and closes the screen; on
        // reopening, the Default mark sits on the second action.
        clickAction(screen, 2)
        assertTrue(screen.isFinishing)
        assertEquals(DataStorage.SEARCH_DDG, DataStorage.SELECTED_SEARCH_ENGINE)
        assertTrue(configFile().readText().contains("\"searchengine\":\"2\""))
        screen = open(SearchEngineActivity::class.java, intent)
        assertEquals(listOf("", "Default", ""), actions(screen).map { it.description })
    }

    @Test
    fun clearHistoryYesEmptiesItAndNoLeavesIt() {
        saved(history = listOf(item("https://h.example/", "H")))
        val start = startHome()
        // Row 3, column 1 is the Clear history tile.
        val intent = click(start.get(), 3, 1)
        assertEquals(ClearHistoryActivity::class.java.name, intent.component!!.className)
        var screen = open(ClearHistoryActivity::class.java, intent)
        // No closes the screen and leaves the single entry in place.
        clickAction(screen, DataStorage.CLEAR_NO.toLong())
        assertTrue(screen.isFinishing)
        assertEquals(1, DataStorage.get_history().size)

        screen = open(ClearHistoryActivity::class.java, intent)
        // Yes empties history and writes the empty list to the file.
        clickAction(screen, DataStorage.CLEAR_YES.toLong())
        assertTrue(screen.isFinishing)
        assertTrue(DataStorage.get_history().isEmpty())
        assertTrue(configFile().readText().contains("\"history\":[]"))
        start.pause().resume()
        // The rebuilt History row has no cards.
        assertEquals(listOf<Any>(), homeRows(start.get())[2].second)
    }

    @Test
    fun savedDataIsReadBackAtStartAndUnusedImagesAreDeleted() {
        val cache = File(filesDir(), "guest/cache").apply { mkdirs() }
        // The cache holds the images that saved items refer to, two that no item names and one
        // file that is not an image.
        for (name in listOf("p1.jpg", "f1.png", "old.jpg", "old.png", "notes.txt")) File(cache, name).writeText("x")
        // Engine 3 reads back as SEARCH_BING, and the tab with an empty URL gets no card.
        saved(engine = 3, tabs = listOf(item("", "no url"), item("https://a.example/", "A", "p1")),
            bookmarks = listOf(item("https://b.example/", "B", fav = "f1")), history = listOf(item("https://h.example/", "H")))
        val start = startHome()
        assertEquals(listOf("Tabs" to listOf("New tab", "A"), "Bookmarks" to listOf("B"), "History" to listOf("H"),
            "Preferences" to listOf("Search engine", "Clear history")), homeTitles(start.get()))
        assertEquals(DataStorage.SEARCH_BING, DataStorage.SELECTED_SEARCH_ENGINE)
        // old.jpg and old.png, which no saved item names, are deleted; notes.txt stays.
        assertEquals(listOf("f1.png", "notes.txt", "p1.jpg"), cache.list()!!.sorted())

        // A change is saved at once; a new start reads it back from the file alone.
        click(start.get(), 2, 0)
        start.pause().stop().destroy()
        val file = configFile().readText()
        saved()
        configFile().writeText(file)
        startHome()
        // The empty-URL tab from the first file does not come back.
        assertEquals(listOf("https://h.example/", "https://a.example/"), DataStorage.get_tabs().map { it.url })
        assertEquals(listOf("https://b.example/"), DataStorage.get_bookmarks().map { it.url })
        assertEquals(DataStorage.SEARCH_BING, DataStorage.SELECTED_SEARCH_ENGINE)
    }
}
