package com.melsavik.cleartvwebbrowser

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, and prints the home screen's rows. Left out of the
 * default run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        for ((header, cards) in homeTitles(startHome().get())) {
            println("$header: ${cards.joinToString(" | ")}")
        }
    }
}
