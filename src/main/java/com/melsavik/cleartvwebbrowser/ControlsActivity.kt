/*
 * A full-screen browser screen for TV remotes: a WebView sits under a toolbar overlay, and the
 * overlay hides once the user picks scroll mode or mouse mode. In scroll mode the D-pad scrolls
 * the page. In mouse mode it moves an on-screen cursor, and the center key sends a synthetic tap
 * at the cursor. onCreate inflates the layout, setup_initial_ui binds the views and listeners, and
 * then the URL from the intent is loaded through maybe_navigate. The flags is_toolbar_visible and
 * is_mouse_mode drive both redraw_toolbar_ui and dispatchKeyEvent. EMIT_EVENTS decides whether
 * WebView callbacks write the URL, title, favicon and a screenshot into DataStorage's current tab.
 */
package com.melsavik.cleartvwebbrowser

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import kotlin.math.max
import kotlin.math.min

class ControlsActivity : FragmentActivity() {

    private lateinit var v_toolbar           : View        // pointer to support background of toolbar overlay
    private lateinit var web_view            : WebView     // pointer to WebView object
    private lateinit var p_progress          : ProgressBar // pointer to ProgressBar
    private lateinit var e_url               : EditText    // pointer to URL
    private lateinit var m_cursor            : ImageView   // pointer to the MouseCircle
    private lateinit var b_back              : ImageButton // pointer to back button
    private lateinit var b_forward           : ImageButton // pointer to forward button
    private lateinit var b_refresh           : ImageButton // pointer to refresh button
    private lateinit var b_scroll            : ImageButton // pointer to scroll button
    private lateinit var b_mouse             : ImageButton // pointer to mouse button
    private lateinit var b_plus              : ImageButton // pointer to plus button
    private lateinit var b_minus             : ImageButton // pointer to minus button
    private lateinit var b_bookmark          : ImageButton // pointer to bookmark button
    private lateinit var b_close             : ImageButton // pointer to close button
    private lateinit var img_qr              : ImageView   // pointer to qr image
    private lateinit var wcc                 : WebChromeClient

    /**
     * Non-null while a page's fullscreen custom view (such as a video) is attached to the layout;
     * onBackPressed checks it before anything else.
     */
    private var view_video_play              : View? = null
    /**
     * Kept with view_video_play so onHideCustomView can tell the WebView the custom view is gone.
     */
    private var callback_video_play          : WebChromeClient.CustomViewCallback? = null

    /**
     * Starts true, so the toolbar shows first and dispatchKeyEvent leaves key handling to the
     * normal focus system.
     */
    private var is_toolbar_visible           = true        // true to be in toolbar mode
    private var is_mouse_mode                = false       // true if in mouse mode
    /**
     * Cursor position in pixels, used both as the cursor view's x/y and as the tap coordinates in
     * simulateClick.
     */
    private var mouse_x                      = 50          // current mouse x
    private var mouse_y                      = 50          // current mouse y
    /**
     * These four bounds are recomputed from the WebView and cursor sizes on every D-pad press in
     * dispatchKeyEvent.
     */
    private var mouse_x_min                  = 0           // min left bound in mouse x
    private var mouse_x_max                  = 0           // max right bound in mouse x
    private var mouse_y_min                  = 0           // min upper bound in mouse y
    private var mouse_y_max                  = 0           // max lower bound in mouse y
    /**
     * A non-D-pad initial value, so the first D-pad press never counts as a repeat.
     */
    private var last_key_event               = KeyEvent.KEYCODE_NUMPAD_0 // last key event
    private var last_key_event_millis        : Long = 0    // timestamp last key event in ms
    /**
     * Pixels moved per press; reset to 2 on a new key or a pause, and raised by repeated quick
     * presses up to 40.
     */
    private var mouse_speed                  = 1           // mouse speed in pixels
    private var speed_repetition_counter     = 0           // counts the same key while pressed
    /**
     * False until onCreate has finished its setup, and set false again before finish, so WebView
     * callbacks only write into the tab while the screen is live.
     */
    private var EMIT_EVENTS                  = false       // we block UI events during onCreate

    private fun setup_initial_ui() {
        // UI initializations: capture all buttons and other elements
        v_toolbar            = findViewById<View>(R.id.view_toolbar)!!
        web_view             = findViewById(R.id.www_browser)!!
        p_progress           = findViewById<ProgressBar>(R.id.pb_progress)!!
        e_url                = findViewById<EditText>(R.id.edt_url)!!
        m_cursor             = findViewById<ImageView>(R.id.img_cursor)!!
        b_back               = findViewById<ImageButton>(R.id.btn_back)!!
        b_forward            = findViewById<ImageButton>(R.id.btn_forward)!!
        b_refresh            = findViewById<ImageButton>(R.id.btn_refresh)!!
        b_scroll             = findViewById<ImageButton>(R.id.btn_scroll)!!
        b_mouse              = findViewById<ImageButton>(R.id.btn_mouse)!!
        b_plus               = findViewById<ImageButton>(R.id.btn_plus)!!
        b_minus              = findViewById<ImageButton>(R.id.btn_minus)!!
        b_bookmark           = findViewById<ImageButton>(R.id.btn_bookmark)!!
        b_close              = findViewById<ImageButton>(R.id.btn_close)!!
        img_qr               = findViewById<ImageView>(R.id.img_qr)!!
        // Mouse cursor size and initial position
        val (mouse_width,mouse_height) = DataStorage.mouse_size()
        val cursor_params = m_cursor.layoutParams
        cursor_params.width = mouse_width
        cursor_params.height = mouse_height
        m_cursor.layoutParams = cursor_params
        // The cursor is placed at the starting (50, 50) now; later moves go through
        // position_mouse.
        m_cursor.x         = mouse_x*1F
        m_cursor.y         = mouse_y*1F
        // handlers
        e_url.setOnEditorActionListener { _, action_id, _ ->
            var result = false
            // Only the keyboard's Go action navigates; returning false for other actions leaves
            // them to the default handling.
            if (action_id == EditorInfo.IME_ACTION_GO) {
                maybe_navigate()
                val imm : InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(e_url.windowToken, 0)
                // Moving focus to the scroll button takes remote keys out of the text field after
                // navigation.
                b_scroll.requestFocusFromTouch()
                result = true
            }
            result
        }
        // While we type URLs, clear the QR code
        e_url.addTextChangedListener  (object: TextWatcher {
            override fun beforeTextChanged(str_search: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged    (str_search: CharSequence, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged (s: Editable?) {
                // This fires on every change, including e_url.setText from doUpdateVisitedHistory,
                // so the QR code is cleared first and then redrawn by the caller.
                gen_qr("")
            }
        })
        // Go back and hide the toolbar
        b_back.setOnClickListener    {
            web_view.goBack()
            is_toolbar_visible = false
            redraw_toolbar_ui()
        }
        // Go forward and hide the toolbar
        b_forward.setOnClickListener    {
            web_view.goForward()
            is_toolbar_visible = false
            redraw_toolbar_ui()
        }
        // Reload and hide the toolbar
        b_refresh.setOnClickListener    {
            web_view.reload()
            is_toolbar_visible = false
            redraw_toolbar_ui()
        }
        // Scroll and mouse buttons differ only in the mode they set; with an empty address both
        // call maybe_navigate, which opens the search engine's home page.
        b_scroll.setOnClickListener  {
            is_mouse_mode = false
            is_toolbar_visible = false
            redraw_toolbar_ui()
            if (e_url.text.toString() == "") {
                maybe_navigate()
            }
        }
        b_mouse.setOnClickListener  {
            is_mouse_mode = true
            is_toolbar_visible = false
            redraw_toolbar_ui()
            if (e_url.text.toString() == "") {
                maybe_navigate()
            }
        }
        // Zoom uses the WebView's own zoom steps; setSupportZoom(true) below allows this, while
        // the on-screen zoom controls stay off.
        b_plus.setOnClickListener  {
            web_view.zoomIn()
        }
        b_minus.setOnClickListener  {
            web_view.zoomOut()
        }
        b_bookmark.setOnClickListener  {
            // Toggles the bookmark, then redraws so the bookmark icon shows the new state.
            DataStorage.toggle_bookmark()
            redraw_toolbar_ui()
        }
        // Stop page, remove tab, and close activity
        b_close.setOnClickListener  {
            // Events are switched off before stopLoading so callbacks fired during teardown do not
            // write into the tab being removed. Unlike the back key, this always removes the tab.
            EMIT_EVENTS = false
            web_view.stopLoading()
            DataStorage.remove_tab_always()
            finish()
        }
        // initialize the html capture screen
        web_view.settings.javaScriptEnabled = true
        web_view.settings.setSupportZoom(true)
        web_view.settings.setBuiltInZoomControls(false)
        web_view.settings.setAllowContentAccess(true)
        // The WebView does not take focus when a page loads, so focus stays on the toolbar buttons
        // for remote navigation.
        web_view.settings.setNeedInitialFocus(false)
        web_view.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
        web_view.webViewClient = object : WebViewClient() {
            // This gets fired every time that the URL changes
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                if (EMIT_EVENTS) {
                    // setText runs before gen_qr because the text watcher clears the QR code;
                    // doing it the other way round would leave the image empty.
                    e_url.setText(url)
                    gen_qr(url)
                    DataStorage.update_tab_url(url)
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }
            // Control spin
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The progress bar is shown from page start until onPageFinished hides it.
                p_progress.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                p_progress.visibility = View.INVISIBLE
                // Blank pages are not captured as tab images.
                if (url != "about:blank") {
                    if (EMIT_EVENTS) {
                        try {
                            // The screenshot has the WebView's current on-screen size.
                            // Bitmap.createBitmap throws when width or height is zero, for example
                            // before layout, and the catch below drops that capture.
                            val bitmap = Bitmap.createBitmap(web_view.width, web_view.height, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            web_view.draw(canvas)
                            DataStorage.update_tab_image(bitmap)
                        } catch (_: Exception) {
                            // ignore errors while capturing the page image
                        }
                    }
                }
                super.onPageFinished(view, url)
            }
        }
        // Kept in a field so onBackPressed can call onHideCustomView directly to leave fullscreen
        // video.
        wcc = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (title != null) {
                    if (EMIT_EVENTS) {
                        DataStorage.update_tab_title(title)
                    }
                }
                super.onReceivedTitle(view, title)
            }
            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                if (EMIT_EVENTS) {
                    DataStorage.update_tab_favicon(icon)
                }
                super.onReceivedIcon(view, icon)
            }
            // Show the custom (video) view on top of the layout
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                // A second show request while one custom view is attached hides the existing one
                // instead of stacking a new view.
                if (view_video_play != null) {
                    onHideCustomView()
                }
                else {
                    view_video_play = view
                    callback_video_play = callback
                    // The custom view spans the full layout width, with height set by its content,
                    // and is added on top of the existing children.
                    val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    view_video_play?.layoutParams = params
                    findViewById<ConstraintLayout>(R.id.activity_controls)!!.addView(
                        view_video_play
                    )
                }
            }
            override fun onHideCustomView() {
                super.onHideCustomView()
                // The view is removed and the field cleared before the callback is notified, and
                // the callback is then dropped so a second hide does not notify it again.
                findViewById<ConstraintLayout>(R.id.activity_controls)!!.removeView(view_video_play)
                view_video_play = null
                callback_video_play?.onCustomViewHidden()
                callback_video_play = null
            }
        }
        web_view.webChromeClient = wcc
    }

    // Generate QR-Code with given URL
    private fun gen_qr (qrs: String?) {
        // Null or empty input clears the image; this is how typing in the address field removes a
        // stale code.
        if (qrs == null || qrs == "") {
            img_qr.setImageBitmap(null)
        }
        else {
            img_qr.setImageBitmap(getQrCodeBitmap(qrs))
        }
    }

    /**
     * Renders the text as a 512×512 QR bitmap, one setPixel call per pixel (262,144 in all). Any
     * encoding error returns null, which gen_qr shows as no image.
     */
    private fun getQrCodeBitmap(qrs: String): Bitmap? {
        val size = 512 //pixels
        return try {
            // Asking for size×size makes the returned matrix 512×512, so bits[x, y] is indexed
            // with the same loop bounds as the bitmap.
            val bits = QRCodeWriter().encode(qrs, BarcodeFormat.QR_CODE, size, size)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            // fail safe for QR code generation
            null
        }
    }

    private fun button_enabled (b: ImageButton, enable: Boolean) {
        b.isEnabled = enable
        // Disabled buttons are dimmed to alpha 55 of 255 as well as made unclickable.
        b.imageAlpha = if (enable) 255 else 55
    }

    // Redraw UI: buttons (back, forward, loading)
    private fun redraw_toolbar_ui() {
        // Every toolbar element, including the QR image, shares the single is_toolbar_visible
        // flag.
        v_toolbar.visibility  = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        e_url.visibility      = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_back.visibility     = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_forward.visibility  = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_refresh.visibility  = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_bookmark.visibility = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_plus.visibility     = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_minus.visibility    = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_close.visibility    = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_scroll.visibility   = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        b_mouse.visibility    = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        // The cursor is visible only with the toolbar hidden and mouse mode on; it is moved to the
        // stored position whenever it is shown.
        m_cursor.visibility   = (if (is_toolbar_visible || !is_mouse_mode) View.INVISIBLE else {
            position_mouse()
            View.VISIBLE
        })
        img_qr.visibility     = (if (!is_toolbar_visible) View.INVISIBLE else View.VISIBLE)
        // Back and forward are enabled from the WebView's history, so they change after each
        // navigation and on each redraw.
        button_enabled        (b_back, web_view.canGoBack())
        button_enabled        (b_forward, web_view.canGoForward())
        // Update bookmark button if we belong to one or not
        val str_search = e_url.text.toString()
        // A non-negative result from is_bookmark is treated as "this address is bookmarked".
        if (DataStorage.is_bookmark(str_search) >= 0) {
            b_bookmark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_on))
        }
        else {
            b_bookmark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_off))
        }
    }

    private fun position_mouse () {
        val xx = mouse_x*1F
        val yy = mouse_y*1F
        // The 50 ms animation gives a smooth step; the end action sets the exact final x and y
        // once the animation ends.
        m_cursor.animate().x(xx).y(yy).setDuration(50).withEndAction {
            m_cursor.x = xx
            m_cursor.y = yy
        }.start()
    }

    // OnCreate method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setup initial UI
        setContentView(R.layout.activity_controls)
        setup_initial_ui()
        // refresh UI
        val retrieved_url = this.intent?.getSerializableExtra("URL") as String
        e_url.setText(retrieved_url)
        this.redraw_toolbar_ui()
        // Enabled after setup and just before navigation, so the first page's callbacks already
        // update the tab.
        EMIT_EVENTS = true
        if (retrieved_url != "") {
            maybe_navigate()
            b_scroll.requestFocusFromTouch()
        } else {
            // With no address, focus goes to the text field so the user can type one at once.
            e_url.requestFocusFromTouch()
        }
    }

    // Button "back": hide the video, show the toolbar, or close the activity
    override fun onBackPressed() {
        // Back works in layers: fullscreen video first, then a hidden toolbar is brought back, and
        // only with the toolbar showing does the activity close.
        if (view_video_play != null) {
            wcc.onHideCustomView()
        } else {
            if (!is_toolbar_visible) {
                is_toolbar_visible = true
                this.redraw_toolbar_ui()
                if (is_mouse_mode) {
                    // Focus returns to the button of the mode just left, so pressing center
                    // re-enters the same mode.
                    b_mouse.requestFocusFromTouch()
                } else {
                    b_scroll.requestFocusFromTouch()
                }
            } else {
                EMIT_EVENTS = false
                web_view.stopLoading()
                // Unlike the close button, this removes the tab only when DataStorage considers it
                // empty.
                DataStorage.remove_tab_if_empty()
                finish()
            }
        }
    }

    // D-pad handling while the toolbar is hidden: move the mouse or scroll the page
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With the toolbar shown, keys move focus between controls as usual. A key's release is
        // passed on as well, so one press moves, scrolls or taps once.
        if (is_toolbar_visible || event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        val key_code = event.keyCode
        // Bounds keep the cursor inside the WebView. Example: WebView at y=60 with height 1000 and
        // a 40 px cursor gives a y range of 62 to 1058.
        mouse_y_min = (web_view.y.toInt() + (m_cursor.height/20))
        mouse_y_max = ((web_view.height+web_view.y).toInt() - (m_cursor.height/20))
        mouse_x_min = web_view.x.toInt()
        mouse_x_max = ((web_view.width+web_view.x).toInt() - (m_cursor.width/20))
        val new_key_millis = System.currentTimeMillis()
        val dt = new_key_millis - last_key_event_millis
        // Acceleration: a different key, or a gap of 150 ms or more, resets speed to 2. Each quick
        // repeat bumps the counter, and when it was already above 5 the speed gains 5. Eight quick
        // presses give speeds 2 through press seven and 7 on the eighth. Later bumps give 12, 17
        // and so on, capped at 40.
        if (last_key_event != key_code || dt >= 150) {
            mouse_speed = 2
            speed_repetition_counter = 0
        }
        else {
            // the same key pressed quickly again: increase the speed
            if (speed_repetition_counter++ > 5) {
                mouse_speed = min(mouse_speed + 5, 40)
                speed_repetition_counter = 0
            }
        }
        // The timestamp is updated for every key down, but last_key_event changes only in the
        // D-pad branches below.
        last_key_event_millis = new_key_millis
        if (key_code == KeyEvent.KEYCODE_DPAD_UP) {
            last_key_event = key_code
            if (is_mouse_mode) {
                mouse_y = max(mouse_y - mouse_speed, mouse_y_min)
                position_mouse()
                return true
            }
            else {
                // Scrolling uses a fixed 40 px step; the speed value only affects cursor movement.
                web_view.scrollBy(0,-40)
                return true
            }
        }
        else if (key_code == KeyEvent.KEYCODE_DPAD_DOWN) {
            last_key_event = key_code
            if (is_mouse_mode) {
                mouse_y = min(mouse_y + mouse_speed, mouse_y_max)
                position_mouse()
                return true
            }
            else {
                web_view.scrollBy(0,40)
                return true
            }
        }
        else if (key_code == KeyEvent.KEYCODE_DPAD_LEFT) {
            last_key_event = key_code
            if (is_mouse_mode) {
                mouse_x = max(mouse_x - mouse_speed, mouse_x_min)
                position_mouse()
                return true
            }
            else {
                web_view.scrollBy(-40,0)
                return true
            }
        }
        else if (key_code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            last_key_event = key_code
            if (is_mouse_mode) {
                mouse_x = min(mouse_x + mouse_speed, mouse_x_max)
                position_mouse()
                return true
            }
            else {
                web_view.scrollBy(40,0)
                return true
            }
        }
        else if (key_code == KeyEvent.KEYCODE_DPAD_CENTER) {
            last_key_event = key_code
            if (is_mouse_mode) {
                // After the synthetic tap, the center key still falls through to super below, in
                // both modes.
                simulateClick(mouse_x*1F,mouse_y*1F)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // this function will launch a Navigation request only if the URL is new.
    // as well, this function checks if it's a text and navigate to search
    // engine pointing with the new text, or it's just an URL
    private fun maybe_navigate() {
        val str_search = e_url.text.toString()
        // WebView.url may be null, and toString then gives "null", so an empty field still differs
        // from it and navigation goes ahead.
        val can_navigate = (str_search != web_view.url.toString())
        if (!can_navigate) {
            return
        }
        var to_search = ""
        // Empty text opens the engine's home page, text without a dot is a search, anything else
        // is loaded as an address. A SELECTED_SEARCH_ENGINE outside 1..3 leaves to_search empty.
        if (str_search == "") {
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_GOOGLE) { to_search = "https://www.google.com/" }
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_DDG) { to_search = "https://duckduckgo.com" }
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_BING) { to_search = "https://www.bing.com" }
        }
        else if (!str_search.contains(".")) { // == something to search
            // Uri.encode makes the text safe in a query, for example "hello world" becomes
            // "hello%20world".
            val query = Uri.encode(str_search)
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_GOOGLE) { to_search = "https://www.google.com/search?q=" + query }
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_DDG) { to_search = "https://duckduckgo.com/?q=" + query }
            if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_BING) { to_search = "https://www.bing.com/search?q=" + query }
        }
        else { // URL already
            // An address typed without a scheme, such as "example.com", is loaded over https.
            to_search = if (str_search.contains("://")) str_search else "https://" + str_search
        }
        // finally perform navigation
        web_view.loadUrl(to_search)
    }

    // Simulate a tap (down and up) at the given position
    private fun simulateClick(x: Float, y: Float) {
        // One finger pointer with id 0 at full pressure makes a plain single-touch event.
        val pointerProperties: Array<PointerProperties> = arrayOf(PointerProperties())
        pointerProperties[0].id = 0
        pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER
        val pointerCoords: Array<PointerCoords> = arrayOf(PointerCoords())
        pointerCoords[0].x = x
        pointerCoords[0].y = y
        pointerCoords[0].pressure = 1f
        pointerCoords[0].size = 1f
        val motionEventDown = MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, pointerProperties, pointerCoords,
            0, 0, 1f, 1f, 0, 0,
            0, 0
        )
        // Sent through the activity's dispatchTouchEvent, so the tap reaches whichever view lies
        // under the point in window coordinates, not only the WebView.
        dispatchTouchEvent(motionEventDown)
        // This pauses the main thread for 70 ms so the page sees a short press rather than an
        // instant down and up.
        Thread.sleep(70)
        val motionEventUp = MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, pointerProperties, pointerCoords,
            0, 0, 1f, 1f, 0, 0,
            0, 0
        )
        dispatchTouchEvent(motionEventUp)
    }

}
