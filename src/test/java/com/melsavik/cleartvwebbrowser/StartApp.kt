package com.melsavik.cleartvwebbrowser

import androidx.leanback.widget.ListRow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, and prints the home screen's rows. Left out of the
 * default run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = (home.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment).adapter
        for (i in 0 until rows.size()) {
            val row = rows.get(i) as ListRow
            val cards = (0 until row.adapter.size()).map { row.adapter.get(it).let { card -> if (card is WebLinkItem) card.title else card } }
            println("${row.headerItem.name}: ${cards.joinToString(" | ")}")
        }
    }
}
