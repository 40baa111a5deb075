/*
 * Keeps the browser's open tabs, bookmarks and history in memory as WebLinkItem lists, mirrors
 * them to a JSON file in the guest config folder, and stores page snapshots and favicons as image
 * files in a cache folder, named by MD5 hex. early_init must run first: it sets both folder paths
 * and loads the lists and search engine from the JSON. Each method that changes state edits the
 * lists, with tabs[0] as the current tab, and then calls there_is_new_data_save_config, which
 * rewrites the whole file from memory. equalize_data copies the current tab's details onto items
 * with the same URL in all three lists, and clean_cache_expired deletes cached images the saved
 * file no longer names. The object also turns sizes from a 1920-pixel-wide layout into on-screen
 * pixel sizes.
 */
package com.melsavik.cleartvwebbrowser

import android.content.res.Resources
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

object DataStorage {
    /**
     * Both paths are assigned only in early_init; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cache_root : File
    private lateinit var config_path: File

    // data handled
    const val CLEAR_NO         = 2
    const val CLEAR_YES        = 1

    const val SEARCH_GOOGLE      = 1
    const val SEARCH_DDG         = 2
    const val SEARCH_BING        = 3
    /**
     * Saved to the JSON as a string and read back with toInt, so a non-numeric stored value makes
     * early_init throw.
     */
    var SELECTED_SEARCH_ENGINE  = SEARCH_GOOGLE
    fun set_search_engine(se: Long) {
        // The Long is narrowed with toInt before being stored and saved.
        SELECTED_SEARCH_ENGINE = se.toInt()
        there_is_new_data_save_config()
    }

    /**
     * Index 0 is the current tab; the methods that read or write tabs[0] throw
     * IndexOutOfBoundsException when the list is empty.
     */
    private val  tabs      = mutableListOf<WebLinkItem>()
    private val  bookmarks = mutableListOf<WebLinkItem>()
    private val  history   = mutableListOf<WebLinkItem>()

    // Deletes cached images that no saved item refers to anymore
    fun clean_cache_expired() {
        val cache_images_in_use = mutableSetOf<String>()
        if (!config_path.exists()) {
            return
        }
        if (!config_path.isFile){
            return
        }

        // The references come from the saved file, not from the in-memory lists; every method that
        // changes the lists saves straight away.
        val jsonResult = Json.parseToJsonElement(config_path.readText())
        for (section_name in listOf("tabs","bookmarks","history")) {
            val section = jsonResult.jsonObject.get(section_name)
            if (section != null) {
                val section_arr = section.jsonArray
                for (element in section_arr) {
                    val wli = wli_from_jsonelement(element)
                    // Snapshots are stored as <checksum>.jpg and favicons as <checksum>.png, the
                    // same names that update_tab_image and update_tab_favicon write.
                    if (wli.imgchecksum != "") {
                        cache_images_in_use.add("${wli.imgchecksum}.jpg")
                    }
                    if (wli.favchecksum != "") {
                        cache_images_in_use.add("${wli.favchecksum}.png")
                    }
                }
            }
        }

        for(file in cache_root.listFiles()!!) {
            // Only .jpg and .png files are candidates, so other files in the cache folder are left
            // alone.
            if (file.name.endsWith(".jpg") || file.name.endsWith(".png")) {
                if (!cache_images_in_use.contains(file.name)) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Scales a size designed for a 1920-pixel-wide screen to the real screen width and keeps the
     * target_w to target_h ratio. Example: on a 1280-wide display, scale_from(330,200) gives
     * 1280/(1920/330) = 220 wide and 220*200/330 = 133.3, truncated to 133 high.
     */
    private fun scale_from(target_w: Int,target_h: Int) : Pair<Int,Int> {
        val w_base = 1920.0f
        val sys_width = Resources.getSystem().getDisplayMetrics().widthPixels
        val det_ratio_scale = ( 1.0f * sys_width ) / ( w_base / (target_w*1.0f) )
        return Pair(
            det_ratio_scale.toInt(),
            ( det_ratio_scale * ((1.0f * target_h) / target_w)).toInt()
        )
    }

    fun mouse_size(): Pair<Int,Int> {
        return scale_from(70,70)
    }
    fun grid_item_size(): Pair<Int,Int> {
        return scale_from(200,200)
    }
    fun card_item_size(): Pair<Int,Int> {
        return scale_from(330,200)
    }

    private fun md5(str: String): ByteArray = MessageDigest.getInstance("MD5").digest(str.toByteArray())
    private fun md5(ba : ByteArray) : ByteArray = MessageDigest.getInstance("MD5").digest(ba)
    /**
     * Each signed byte is printed with %02x, which formats a Byte as two hex digits (-1 becomes
     * ff), so an MD5 digest gives a 32-character name.
     */
    private fun ByteArray.toHex(): String {
        return joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
    }

    /**
     * Any of the four keys that is missing stays an empty string. The method throws if the element
     * is not an object or if a value is not a primitive.
     */
    private fun wli_from_jsonelement(j : JsonElement): WebLinkItem {
        val wli = WebLinkItem(title = "", url = "", imgchecksum = "", favchecksum = "")
        var value:JsonElement?
        value = j.jsonObject.get("title")
        if (value != null) {
            wli.title = value.jsonPrimitive.content
        }
        value = j.jsonObject.get("url")
        if (value != null) {
            wli.url = value.jsonPrimitive.content
        }
        value = j.jsonObject.get("imgchecksum")
        if (value != null) {
            wli.imgchecksum = value.jsonPrimitive.content
        }
        value = j.jsonObject.get("favchecksum")
        if (value != null) {
            wli.favchecksum = value.jsonPrimitive.content
        }
        return wli
    }

    /**
     * Keeps the source's aspect ratio. Example: a 1920x1080 source at width 800 has ratio 1.777…,
     * which gives a height of 450. The last argument turns off filtering.
     */
    private fun resizeByWidth(src: Bitmap, width: Int): Bitmap {
        val ratio = src.width.toFloat() / src.height.toFloat()
        val height = (width / ratio).roundToInt()
        return Bitmap.createScaledBitmap(src, width, height, false)
    }

    /**
     * Must run before any other member because cache_root and config_path are lateinit. A
     * missing section leaves that list as it was, and items with an empty URL are dropped.
     */
    fun early_init(d: File) : Boolean {
        // Creates guest/config and guest/cache under d when they do not exist.
        val config_root = File(d, "guest/config")
        if (!config_root.exists()) {
            config_root.mkdirs()
        }
        cache_root = File(d, "guest/cache")
        if (!cache_root.exists()) {
            cache_root.mkdirs()
        }

        config_path = File(config_root,"main.json")

        // If main.json is missing or is not a regular file, the lists and the search engine keep
        // their current values, and the method still returns true.
        if (config_path.exists()) {
            if (config_path.isFile) {
                val jsonResult = Json.parseToJsonElement(config_path.readText())
                var section = jsonResult.jsonObject.get("searchengine")
                if (section != null) {
                    SELECTED_SEARCH_ENGINE   = section.jsonPrimitive.content.toInt()
                }
                section = jsonResult.jsonObject.get("tabs")
                if (section != null) {
                    val section_arr = section.jsonArray
                    tabs.clear()
                    for (element in section_arr) {
                        val wli = wli_from_jsonelement(element)
                        if (wli.url != "") {
                            tabs.add(wli)
                        }
                    }
                }
                section = jsonResult.jsonObject.get("bookmarks")
                if (section != null) {
                    val section_arr = section.jsonArray
                    bookmarks.clear()
                    for (element in section_arr) {
                        val wli = wli_from_jsonelement(element)
                        if (wli.url != "") {
                            bookmarks.add(wli)
                        }
                    }
                }
                section = jsonResult.jsonObject.get("history")
                if (section != null) {
                    val section_arr = section.jsonArray
                    history.clear()
                    for (element in section_arr) {
                        val wli = wli_from_jsonelement(element)
                        if (wli.url != "") {
                            history.add(wli)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Rebuilds the whole JSON document from memory on every call, and writeText replaces the
     * file's previous contents.
     */
    private fun there_is_new_data_save_config() {
        val tabs_json = buildJsonArray {
            for (ttab in tabs) {
                add(buildJsonObject {
                    put( "title",     ttab.title )
                    put( "url",       ttab.url )
                    put( "imgchecksum", ttab.imgchecksum )
                    put( "favchecksum", ttab.favchecksum )
                })
            }
        }
        val bookmarks_json = buildJsonArray {
            for (tbookmark in bookmarks) {
                add(buildJsonObject {
                    put( "title",     tbookmark.title )
                    put( "url",       tbookmark.url )
                    put( "imgchecksum", tbookmark.imgchecksum )
                    put( "favchecksum", tbookmark.favchecksum )
                })
            }
        }
        val history_json = buildJsonArray {
            for (thistory in history) {
                add(buildJsonObject {
                    put( "title",     thistory.title )
                    put( "url",       thistory.url )
                    put( "imgchecksum", thistory.imgchecksum )
                    put( "favchecksum", thistory.favchecksum )
                })
            }
        }
        val config_json = buildJsonObject {
            put("searchengine", SELECTED_SEARCH_ENGINE.toString())
            put("tabs",         tabs_json)
            put("bookmarks",    bookmarks_json)
            put("history",      history_json)
        }
        config_path.writeText( config_json.toString() )
    }

    /**
     * These getters return the backing mutable lists themselves, so callers see every later
     * change.
     */
    fun get_tabs(): List<WebLinkItem> {
        return tabs
    }
    fun get_bookmarks(): List<WebLinkItem> {
        return bookmarks
    }
    fun get_history(): List<WebLinkItem> {
        return history
    }

    /**
     * Linear scan that returns the index of the first bookmark with this URL. It returns -1 when
     * there is no match and always returns -1 for an empty URL.
     */
    fun is_bookmark(url: String) : Int {
        if (url == "")
            return -1
        for (i in bookmarks.indices) {
            if (url == bookmarks[i].url)
                    return i
        }
        return -1
    }

    /**
     * Adds the current tab's URL to the bookmarks or removes it. A new bookmark goes to the front
     * and is the same WebLinkItem object as tabs[0], so later changes to the tab also change the
     * bookmark.
     */
    fun toggle_bookmark() {
        val url = tabs[0].url
        if (url == "")
            return
        val wli = tabs[0]
        val bi = is_bookmark(url)
        if (bi >= 0)
            bookmarks.removeAt(bi)
        else
            bookmarks.add(0,wli)
        there_is_new_data_save_config()
    }

    /**
     * Removes the current tab only when it never received a URL.
     */
    fun remove_tab_if_empty() {
        if ( tabs.size > 0 ) {
            if (tabs[0].url == "") {
                tabs.removeAt(0)
                there_is_new_data_save_config()
            }
        }
    }

    fun remove_tab_always() {
        if ( tabs.size > 0 ) {
            tabs.removeAt(0)
            there_is_new_data_save_config()
        }
    }

    /**
     * A negative tab_index opens a new tab at the front. A valid index moves that existing tab to
     * the front and keeps its stored title and checksums, and the url argument is then used only
     * for history. An index past the end also creates a new tab. Example: tabs [A,B,C] with
     * tab_index 2 become [C,A,B].
     */
    fun browser_has_opened_url(url: String,tab_index: Int) {
        var new_wli = WebLinkItem(title = "", url = url, imgchecksum = "", favchecksum = "")
        if (tab_index < 0) {
            tabs.add(0, new_wli)
        } else {
            if (tabs.size > tab_index) {
                new_wli = tabs[tab_index]
                tabs.removeAt(tab_index)
                tabs.add(0, new_wli)
            } else {
                tabs.add(0, new_wli)
            }
        }

        reorder_history(url)

        there_is_new_data_save_config()
    }

    /**
     * Copies the non-empty title and checksums of tabs[0] to every other item with the same URL in
     * tabs, bookmarks and history. Empty fields never overwrite, and nothing happens when the
     * current tab has no URL.
     */
    private fun equalize_data() {
        if (tabs[0].url == "") {
            return
        }
        for (i in 1 until tabs.size) {
            if (tabs[i].url == tabs[0].url) {
                if (tabs[0].title      != "") {
                    tabs[i].title      = tabs[0].title
                }
                if (tabs[0].imgchecksum != "") {
                    tabs[i].imgchecksum = tabs[0].imgchecksum
                }
                if (tabs[0].favchecksum != "") {
                    tabs[i].favchecksum = tabs[0].favchecksum
                }
            }
        }

        for (i in 0 until bookmarks.size) {
            if (bookmarks[i].url == tabs[0].url) {
                if (tabs[0].title       != "") {
                    bookmarks[i].title      = tabs[0].title
                }
                if (tabs[0].imgchecksum != "") {
                    bookmarks[i].imgchecksum = tabs[0].imgchecksum
                }
                if (tabs[0].favchecksum != "") {
                    bookmarks[i].favchecksum = tabs[0].favchecksum
                }
            }
        }

        for (i in 0 until history.size) {
            if (history[i].url == tabs[0].url) {
                if (tabs[0].title       != "") {
                    history[i].title      = tabs[0].title
                }
                if (tabs[0].imgchecksum != "") {
                    history[i].imgchecksum = tabs[0].imgchecksum
                }
                if (tabs[0].favchecksum != "") {
                    history[i].favchecksum = tabs[0].favchecksum
                }
            }
        }
    }

    fun update_tab_title(title: String) {
        tabs[0].title = title

        equalize_data()

        there_is_new_data_save_config()
    }

    private fun reorder_history(url: String) {
        if (url == "") {
            return
        }

        // Walking the indices backwards keeps the remaining indices valid while duplicates of the
        // URL are removed.
        for (i in history.indices.reversed()) {
            if (url == history[i].url) {
                history.removeAt(i)
            }
        }
        // The new front entry has an empty title and empty checksums; callers that run
        // equalize_data afterwards fill them in from the current tab.
        history.add(
            0, WebLinkItem(title = "", url = url, imgchecksum = "", favchecksum = "")
        )
        // Caps history at 50 entries by trimming the oldest ones from the end.
        while (history.size > 50) {
            history.removeAt(history.lastIndex)
        }
    }

    /**
     * A null URL or an unchanged URL does nothing. Otherwise the title and favicon are cleared,
     * and imgchecksum becomes the MD5 hex of the new URL, the same name that update_tab_image uses
     * for the snapshot.
     */
    fun update_tab_url(url: String?) {
        if (url == null) {
            return
        }

        if (tabs[0].url == url) {
            return
        }

        tabs[0].url   = url
        tabs[0].title = ""
        tabs[0].imgchecksum = md5(tabs[0].url).toHex()
        tabs[0].favchecksum = ""

        // reorder_history runs before equalize_data so that the new history entry receives the
        // tab's checksum.
        reorder_history(url)

        equalize_data()

        there_is_new_data_save_config()
    }

    fun update_tab_image(bitmap: Bitmap) {
        // The snapshot name depends only on the URL, so each URL has a single snapshot file that
        // later captures replace.
        val imgchecksum_name = md5(tabs[0].url).toHex()
        tabs[0].imgchecksum = imgchecksum_name
        val stream = ByteArrayOutputStream()
        val resized = resizeByWidth( bitmap,800 )
        resized.compress(Bitmap.CompressFormat.JPEG, 100,  stream)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,  stream)
        val bytes = stream.toByteArray()
        // Any existing file with the same name is deleted before the new bytes are written.
        val cache_image = File(cache_root, "$imgchecksum_name.jpg")
        if (cache_image.exists()){
            cache_image.delete()
        }
        cache_image.writeBytes(bytes)

        equalize_data()

        there_is_new_data_save_config()
    }

    fun update_tab_favicon(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100,  stream)
        val bytes = stream.toByteArray()
        // The favicon is named by the MD5 of its PNG bytes, so identical icons from different
        // pages share one cache file.
        val bytes_str = md5(bytes).toHex()
        tabs[0].favchecksum = bytes_str
        val cache_image = File(cache_root, "$bytes_str.png")
        if (cache_image.exists()){
            cache_image.delete()
        }
        cache_image.writeBytes(bytes)

        equalize_data()

        there_is_new_data_save_config()
    }

    fun clear_history() {
        // Cached images used only by history entries stay on disk until clean_cache_expired runs.
        history.clear()
        there_is_new_data_save_config()
    }
}
