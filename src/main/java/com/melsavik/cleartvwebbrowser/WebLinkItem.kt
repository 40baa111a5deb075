/*
 * Mutable record of a link: a tab flag, a tab index (defaulting to -1), a title, a URL and two
 * checksums.
 */
package com.melsavik.cleartvwebbrowser

data class WebLinkItem(
        var is_new_tab: Boolean = false,
        var tab_index: Int = -1,
        var title: String = "",
        var url: String = "",
        var imgchecksum: String = "",
        var favchecksum: String = "")
