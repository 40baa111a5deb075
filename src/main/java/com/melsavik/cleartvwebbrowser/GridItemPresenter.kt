/*
 * Presents plain strings as focusable, centred, white-on-colour text tiles sized by
 * DataStorage.grid_item_size.
 */
package com.melsavik.cleartvwebbrowser

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

class GridItemPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = TextView(parent.context)
        val dims = DataStorage.grid_item_size()
        // The pair's first value is the width and its second the height, in pixels, as
        // LayoutParams expects.
        view.layoutParams = ViewGroup.LayoutParams(dims.first, dims.second)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.selected_background))
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        return ViewHolder(view)
    }

    /**
     * The item must be a String; any other type throws ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder.view as TextView).text = item as String
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
