/*
 * Builds leanback image cards for WebLinkItem objects, filling each card with a cached preview and
 * favicon from the app's external files directory. onCreateViewHolder loads the two background
 * colours and two placeholder drawables into fields before making each card. onBindViewHolder and
 * updateCardBackgroundColor read those fields, so a holder must be created before any card is
 * bound or selected. onUnbindViewHolder clears the images so a recycled card starts empty.
 */
package com.melsavik.cleartvwebbrowser

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import java.io.File
import kotlin.properties.Delegates

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an Image CardView
 */
class CardPresenter : Presenter() {
    /**
     * Delegates.notNull makes any read of these colours before the first onCreateViewHolder throw
     * IllegalStateException.
     */
    private var sSelectedBackgroundColor by Delegates.notNull<Int>()
    private var sDefaultBackgroundColor by Delegates.notNull<Int>()
    /**
     * DOTS_CARD_IMAGE is the fallback when a preview cannot be loaded, and PLUS_CARD_IMAGE is the
     * picture for the new-tab card.
     */
    private var DOTS_CARD_IMAGE: Drawable? = null
    private var PLUS_CARD_IMAGE: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        DOTS_CARD_IMAGE = ContextCompat.getDrawable(parent.context, R.drawable.empty)
        PLUS_CARD_IMAGE = ContextCompat.getDrawable(parent.context, R.drawable.plus)

        // Overriding setSelected recolours the card every time its selection changes, before the
        // base class handles the change.
        val cardView: ImageCardView = object: ImageCardView(parent.context) {
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.setFocusable(true)
        cardView.setFocusableInTouchMode(true)
        // Gives a new card the unselected colours before it is first shown.
        updateCardBackgroundColor(cardView, false)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val weblink_item = item as WebLinkItem
        val cardView: ImageCardView

        var preview: Drawable? = null
        var icon: Drawable? = null

        // The preview path is <external files dir>/guest/cache/<imgchecksum>.jpg; if the file is
        // absent, preview stays null and Glide shows the error drawable set below.
        val img_file = File(viewHolder.view.context.getExternalFilesDir(null), "guest/cache/" + weblink_item.imgchecksum + ".jpg")
        if (img_file.exists()) {
            val imgBitmap = BitmapFactory.decodeFile(img_file.absolutePath)
            preview = BitmapDrawable(imgBitmap)
        }

        // The favicon uses the same cache folder, named by favchecksum with a .png suffix, and
        // becomes the card badge only when the file exists.
        val fav_file = File(viewHolder.view.context.getExternalFilesDir(null), "guest/cache/" + weblink_item.favchecksum + ".png")
        if (fav_file.exists()) {
            val favBitmap = BitmapFactory.decodeFile(fav_file.absolutePath)
            icon = BitmapDrawable(favBitmap)
        }

        cardView = viewHolder.view as ImageCardView
        cardView.setTitleText(weblink_item.title)
        // The pair's first value is passed as the image width and its second as the height.
        val card_size = DataStorage.card_item_size()
        cardView.setMainImageDimensions(card_size.first, card_size.second)
        cardView.setContentText(weblink_item.url)

        // A new-tab card always shows the plus image and never reads the cached preview or
        // favicon.
        if (weblink_item.is_new_tab){
            Glide.with(viewHolder.view.context)
                .load(PLUS_CARD_IMAGE)
                .centerCrop()
                .error(PLUS_CARD_IMAGE)
                .into(cardView.mainImageView)
        }else{
            Glide.with(viewHolder.view.context)
                    .load(preview)
                    .centerCrop()
                    .error(DOTS_CARD_IMAGE)
                    .into(cardView.mainImageView)

            // With no favicon the badge is left alone, which relies on onUnbindViewHolder having
            // cleared any earlier badge.
            if (icon != null)
                cardView.badgeImage = icon
        }
    }

    /**
     * Clearing both images stops a recycled card from showing the previous item's pictures.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView

        cardView.badgeImage = null
        cardView.mainImage = null
    }

    /**
     * Colours both the card and its info area, using the fields set in onCreateViewHolder.
     */
    private fun  updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color =
            if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    companion object {
        private const val TAG: String = "CardPresenter"
    }
}
