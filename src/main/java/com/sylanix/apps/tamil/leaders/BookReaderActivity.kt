/*
 * Runs the book reading screen. It restores the reading position and display settings from the
 * intent, falling back to saved preferences, then builds a RenderingEngine sized to the screen. It
 * loads the current chapter into two PaperView pages that a ViewAnimator swaps with slide
 * animations on each swipe or side tap. Theme, font and orientation changes rebuild the engine or
 * repaint the pages, and the position is saved to preferences on pause and back. When ads are not
 * removed, an interstitial load runs alongside the first chapter load, and handleFirstTimeLoading
 * shows the page only after both have finished.
 */
package com.sylanix.apps.tamil.leaders

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.leaders.data.BookMeta
import com.sylanix.apps.tamil.leaders.dialog.ReadSettingsDialog
import com.sylanix.apps.tamil.leaders.dialog.TourDialog
import com.sylanix.apps.tamil.leaders.reader.data.ChapterVO
import com.sylanix.apps.tamil.leaders.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.leaders.view.NavMenuAdapter
import com.sylanix.apps.tamil.leaders.view.PaperView
import java.io.File
import java.io.FileInputStream

class BookReaderActivity : AppCompatActivity() {
    /**
     * Ids from the intent or preferences. Section and chapter ids are 1-based, because the code
     * reads sections[sectionId - 1] and chapters[chapterId - 1]. pageId is a 0-based index into
     * chapter.pages.
     */
    internal var bookId: Int = 0
    internal var sectionId: Int = 1
    internal var chapterId: Int = 1
    internal var pageId: Int = 0
    /**
     * Read by handleFirstTimeLoading as one of its two conditions; this class body never sets it
     * itself.
     */
    internal var pageLoaded: Boolean = false
    /**
     * Set when stepping back into a previous chapter, so displayPageContent opens that chapter on
     * its last page; it is cleared once consumed.
     */
    private var isSetCurrentPageToLastPage: Boolean = false
    /**
     * True only for the first display after onCreate, so the pageId taken from the intent or
     * preferences is kept instead of being reset to 0 or to the last page.
     */
    private var isPageInitiatedFromIntent: Boolean = false
    /**
     * Theme index 0–6 as mapped in setReaderMode; any other value leaves the theme unchanged.
     */
    private var currentBackground: Int = 0
    /**
     * Font size index 0–4 as mapped in setFontMetrics; any other value falls back to the medium
     * size.
     */
    private var currentFontSize: Int = 0
    /**
     * 0 means the default typeface; a value n > 0 loads entry n - 1 of the font_names array from
     * assets.
     */
    private var currentFontFace: Int = 0
    /**
     * True requests landscape and false requests portrait; it is saved as LastReadOrientation.
     */
    private var currentOrientation: Boolean = false
    internal lateinit var firebaseAnalytics: FirebaseAnalytics
    internal lateinit var engine: RenderingEngine
    private var settingDialog: ReadSettingsDialog? = null
    /**
     * 0 means not yet read; displayReadingToolsUI then seeds it from the system brightness
     * setting.
     */
    private var brightnessProgress: Int = 0

    /**
     * Pixel sizes derived from the font size index in setFontMetrics and passed to the
     * RenderingEngine constructor.
     */
    internal var titleFontSize: Float = 0f
    internal var headerFontSize: Float = 0f
    internal var physicalFontSize: Float = 0f
    internal var pageHeadingFontSize: Float = 0f

    internal var lineSpacing: Float = 0f

    /**
     * Width and height in the requested orientation, not raw display axes, so landscape swaps the
     * display's pixel counts.
     */
    internal var screenWidth: Float = 0f
    internal var screenHeight: Float = 0f

    /**
     * Swipe thresholds as fractions of screenWidth; see setDisplayMetrics and handleTouchEvent.
     */
    private var touchThreshold: Float = 0f
    private var scrollThreshold: Float = 0f
    /**
     * X position of the last ACTION_DOWN on the page area, used both for the swipe distance and to
     * pick the screen half for a tap.
     */
    private var mDownX: Float = 1f

    internal var bookMeta: BookMeta? = null
    internal var chapter: ChapterVO? = null
    internal lateinit var paint: Paint
    private var interstitialAdMob: InterstitialAd? = null
    internal var isMenuShown: Boolean = false

    internal var firstPageLoaded: Boolean = false
    /**
     * True from prepareAds until the interstitial load succeeds or fails; while true,
     * handleFirstTimeLoading waits.
     */
    private var adLoadingInProgress: Boolean = false
    internal lateinit var app: ReaderApplication

    internal var navMenuAdapter: NavMenuAdapter? = null
    /**
     * Group of the navigation list to collapse before a new section is expanded; -1 is the initial
     * value.
     */
    internal var lastExpandedPosition: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_reader)

        app = this.application as ReaderApplication

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        paint = Paint()
        paint.isAntiAlias = true

        // Defaults apply on first launch. Intent extras then override each value, so the activity
        // can open a given page with given settings or resume where the reader left off.
        val pref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val lastBookId = pref.getInt("LastReadBookId", 1016)
        val lastSectionId = pref.getInt("LastReadSectionId", 1)
        val lastChapterId = pref.getInt("LastReadChapterId", 1)
        val lastPageId = pref.getInt("LastReadPageId", 0)
        val lastReadScreenOrientation = pref.getBoolean("LastReadOrientation", false)
        val lastReadBackground = pref.getInt("LastReadBackground", 1)
        val lastReadFontSize = pref.getInt("LastReadFontSize", 2)
        val lastReadFont = pref.getInt("LastReadFontFace", 0)

        bookId = intent.getIntExtra("BookId", lastBookId)
        sectionId = intent.getIntExtra("SectionId", lastSectionId)
        chapterId = intent.getIntExtra("ChapterId", lastChapterId)
        pageId = intent.getIntExtra("PageId", lastPageId)
        currentBackground = intent.getIntExtra("BackgroundId", lastReadBackground)
        currentFontSize = intent.getIntExtra("FontSize", lastReadFontSize)
        currentFontFace = intent.getIntExtra("FontFace", lastReadFont)
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", lastReadScreenOrientation)

        // Stores the chosen position and settings at once, so a later openLastReadPage or shelf
        // entry reflects this book even before any page turn.
        savePagePreferences()

        // Must run before initPage, because the engine width, the margins and the swipe thresholds
        // all come from screenWidth.
        setDisplayMetrics()

        isMenuShown = false
        isSetCurrentPageToLastPage = false
        isPageInitiatedFromIntent = true

        val drawerToggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawerLayout),
            R.string.app_name, R.string.app_name
        )
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)

        // The listener returns true so it receives the whole gesture. Only the down and the up or
        // cancel points matter, so a drag is judged by net horizontal movement. A positive
        // difference means the finger moved left.
        findViewById<ViewAnimator>(R.id.book_reader_page_animator).setOnTouchListener { v, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> mDownX = event.x
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> handleTouchEvent(mDownX - event.x)
            }
            true
        }

        // The timer runnable is created but not posted here. showAd posts it, and when it fires it
        // either stops itself if ads were removed meanwhile or starts a fresh interstitial load.
        if(!app.adsRemoved)  {
            prepareAds()
            adTimerHandler = Handler(Looper.getMainLooper())
            adTimerRunnable = Runnable {
                if(app.adsRemoved) {
                    adTimerOver = false
                    adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                }  else {
                    prepareAds()
                }
            }
        }

        // A returning user sees the menu bar briefly, and it auto-hides. A first-time user gets
        // the tour first, and the page is only initialised when the tour dialog reports back,
        // after which the bar is hidden.
        if (app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        } else {
            app.userHasShownGestureHelp()
            showMenu(0, false)

            val tourDialog = TourDialog(this)
            tourDialog.show()
            tourDialog.setDialog {
                hideMenu(1)
                initPage()
            }
        }
    }

    override fun onBackPressed() {
        // While the loading view is up, a loaded interstitial is dropped so no ad callback opens
        // it after the user leaves.
        if (isLoadingLayout) {
            interstitialAdMob = null
        }

        savePagePreferences()
        super.onBackPressed()
    }

    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops a pending ad timer from firing after the activity is gone.
        adTimerRunnable?.let { adTimerHandler?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Order matters: font metrics and typeface must be set before the engine is built, bookMeta
     * must be loaded before the engine reads hasImages, and the engine must exist before the
     * chapter is rendered.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()
        bookMeta = app.loadBookMeta(bookId)
        initialiseEngine()
        initializeChapter()
    }

    /**
     * Content width is 94% of the screen with a 2% left offset. For example, a 1080 px wide screen
     * gives a 1015.2 px text width starting at 21.6 px. Both pages share one engine, so any
     * rebuild must be followed by a chapter reload.
     */
    private fun initialiseEngine() {
        engine = RenderingEngine(
            paint,
            lineSpacing,
            titleFontSize, headerFontSize, physicalFontSize, pageHeadingFontSize,
            screenWidth * 0.94f,
            Color.BLACK, Color.GRAY,
            screenWidth * 0.02f, 0f,
            bookMeta?.hasImages ?: false
        )

        findViewById<PaperView>(R.id.book_reader_left_page).setEngine(engine)
        findViewById<PaperView>(R.id.book_reader_right_page).setEngine(engine)

        // Apply the current background theme and font colors
        setReaderMode()
    }

    internal fun initializeChapter() {
        // Delegates rendering and display of the chapter at the current section, chapter and page
        // ids to InitializeChapterTask on the UI thread.
        runOnUiThread(InitializeChapterTask(this))
    }

    private fun prepareNavDrawer(): Boolean {
        // Posted to the main looper rather than run inline, so the drawer is filled after the
        // current onCreate or tour callback returns; the Boolean is the result of post.
        return Handler(Looper.getMainLooper()).post(PrepareNavDrawerRunnable(this))
    }

    /**
     * Wires every menu-bar and drawer control. The rating, mail and more-apps tasks are created
     * once and shared between the help menu listener and the icon listeners.
     */
    internal fun prepareMenus() {
        val showRatings = ShowRatingsTask(this)
        val composeMail = ComposeMailTask(this)
        val launchMoreApps = LaunchMoreAppsTask(this)
        // Toggles the left drawer: it closes if open, otherwise it opens.
        findViewById<ImageView>(R.id.book_reader_menu_nav_drawer)
            .setOnClickListener {
                val dr = findViewById<DrawerLayout>(R.id.drawerLayout)
                if (dr.isDrawerOpen(Gravity.LEFT)) {
                    dr.closeDrawers()
                } else {
                    dr.openDrawer(Gravity.LEFT)
                }
            }
        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener(
            HelpMenuClickListener(
                this,
                showRatings,
                composeMail,
                launchMoreApps
            )
        )
        findViewById<TextView>(R.id.navMenuReset).setOnClickListener {
            resetSettings()
        }

        findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener {
            openLastReadPage()
        }

        findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }

        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            // The hash argument is empty and the last argument is the expected size in bytes that
            // DownloadAssetsTask receives.
            downloadAssets(
                "https://cdn.example/books/aesthetics/fonts.zip",
                "fonts.zip",
                "",
                143360
            )
        }

        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            downloadAssets(
                "https://cdn.example/books/aesthetics/bg.zip",
                "bg.zip",
                "",
                1_730_000
            )
        }

        findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.navMenuRating).setOnClickListener(
            RunTaskOnClickListener(
                showRatings
            )
        )
        findViewById<ImageView>(R.id.navMenuMail).setOnClickListener(
            RunTaskOnClickListener(
                composeMail
            )
        )
        // Uses the web address unless the named app package is installed and enabled, in which
        // case it switches to that app's deep-link scheme. A missing package raises
        // NameNotFoundException, which leaves the web address in place.
        findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener {
            var facebookUrl = "https://www.facebook.com/examplereader"
            try {
                val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                if (applicationInfo.enabled) {
                    facebookUrl = "fb://facewebmodal/f?href=https://www.facebook.com/examplereader"
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)))
        }

        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener(
            RunTaskOnClickListener(
                launchMoreApps
            )
        )

        findViewById<ImageView>(R.id.book_reader_menu_search).setOnClickListener(
            SearchMenuClickListener(
                this
            )
        )

        // The bar is hidden first, so the bookmark confirmation dialog is not drawn under the bar.
        findViewById<ImageView>(R.id.book_reader_menu_bookmark).setOnClickListener {

            hideMenu(0)
            bookmarkPage()
        }

        findViewById<ImageView>(R.id.book_reader_menu_rotate).setOnClickListener {
            hideMenu(0)
            // A portrait screen yields true and the next call switches to landscape. A landscape
            // screen yields false and switches back to portrait.
            currentOrientation = (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setScreenOrientation()
        }

        findViewById<ImageView>(R.id.book_reader_menu_tools).setOnClickListener {
            hideMenu(0)
            displayReadingToolsUI()
        }
    }

    /**
     * Slides the menu bar back to its resting position and takes the window out of fullscreen so
     * the status bar shows with it. With callHide, the bar hides again 750 ms after the 250 ms
     * show animation ends.
     */
    private fun showMenu(delay: Long, callHide: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val animator = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.book_reader_menu_bar),
            "translationY",
            0f
        )
        animator.startDelay = delay
        animator.duration = 250
        animator.start()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (callHide)
                    hideMenu(750)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        // Set at once, not when the animation ends, so a tap during the animation toggles as if
        // the bar were fully shown.
        isMenuShown = true
    }

    /**
     * Slides the bar up by its own height and restores fullscreen. If the bar has not been laid
     * out yet its height is 0, so it does not move.
     */
    internal fun hideMenu(delay: Long) {
        val animator = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.book_reader_menu_bar),
            "translationY",
            -findViewById<LinearLayout>(R.id.book_reader_menu_bar).height.toFloat()
        )
        animator.startDelay = delay
        animator.duration = 250
        animator.start()
        isMenuShown = false
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * True while the loading layout covers the pages; displayPageContent clears it and
     * onBackPressed checks it.
     */
    internal var isLoadingLayout: Boolean = false

    /**
     * Hides the page animator and shows the loading layout on the UI thread, so it can be called
     * from any thread.
     */
    internal fun showLoadingView() {
        runOnUiThread {
            isLoadingLayout = true

            val pageView = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
            pageView.visibility = View.GONE
            val loading = findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
            loading.visibility = View.VISIBLE
        }
    }

    private fun setDisplayMetrics() {
        val displayMetrics = DisplayMetrics()
        // From Android R on, the real display size is used; older versions use the default
        // display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        // Reads the orientation extra again, with the current value as default, so the result
        // matches what onCreate already took from the intent.
        currentOrientation = intent.getBooleanExtra(
            "ScreenOrientation",
            currentOrientation
        )
        // Landscape swaps the display's height into screenWidth. For a 1080×2340 display this
        // gives screenWidth 2340, so scrollThreshold is 397.8 px and touchThreshold is 93.6 px.
        if (currentOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            screenHeight = displayMetrics.widthPixels.toFloat()
            screenWidth = displayMetrics.heightPixels.toFloat()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            screenHeight = displayMetrics.heightPixels.toFloat()
            screenWidth = displayMetrics.widthPixels.toFloat()
        }

        // A swipe must travel more than 17% of the width to turn a page; a movement under 4%
        // counts as a tap on the menu.
        scrollThreshold = screenWidth * 0.17f
        touchThreshold = screenWidth * 0.04f
    }

    // Call this method only when font size is changed.
    private fun setFontMetrics() {
        val fontSize = when (currentFontSize) {
            0 -> R.string.font_size_vsmall
            1 -> R.string.font_size_small
            2 -> R.string.font_size_medium
            3 -> R.string.font_size_large
            4 -> R.string.font_size_xlarge
            else -> R.string.font_size_medium
        }

        // The string resource holds a number in dp. For example, 16 dp at density 2.0 gives
        // physicalFontSize 32 px, lineSpacing 21.12 px, title 48 px, header 40 px and page heading
        // 24 px. A resource that is not a number would make toFloat throw.
        val fontSizeDp: Float = resources.getString(fontSize).toFloat()
        physicalFontSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            fontSizeDp,
            resources.displayMetrics
        )
        lineSpacing = physicalFontSize * 0.66f
        titleFontSize = physicalFontSize * 1.5f
        headerFontSize = physicalFontSize * 1.25f
        pageHeadingFontSize = physicalFontSize * 0.75f
    }

    // Call this method only when font face is changed.
    private fun setFontFace() {
        // Index 0 is the default typeface, so stored face n maps to font_names[n - 1]. A value
        // past the array size would throw.
        if (currentFontFace > 0) {
            paint.typeface = Typeface.createFromAsset(
                assets, resources.getStringArray(R.array.font_names)[currentFontFace - 1]
            )
        } else {
            paint.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Invalidation alone redraws the pages; it does not re-render the chapter.
     */
    private fun refreshViews() {
        findViewById<PaperView>(R.id.book_reader_left_page).invalidate()
        findViewById<PaperView>(R.id.book_reader_right_page).invalidate()
    }

    /**
     * pageId must be a valid index into chapter.pages. The view receives a 1-based page number, so
     * page index 0 is shown as "1" of pages.size. Nothing happens while chapter is null.
     */
    private fun setPage(view: PaperView) {
        chapter?.let { vo ->
            view.setTotalPages(vo.pages.size)
            view.setPageIndex(pageId + 1)
            view.setPage(vo.pages[pageId])
        }
    }

    private fun setReaderMode() {
        // Maps the stored theme index to a layout without forcing a redraw, since this runs before
        // a chapter is shown.
        when (currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    /**
     * Every page's graphicElements list is emptied before the colours change; with no chapter
     * loaded, this step is skipped. invalidateNow triggers refreshViews at the end, and it is used
     * when the theme changes on a page already on screen.
     */
    private fun setLayout(layout: PageLayout, invalidateNow: Boolean) {
        chapter?.let { c -> c.pages.forEach { it.graphicElements.clear() } }

        when (layout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                    .setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                    .setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.book_reader_loading_text)
                    .setTextColor(Color.BLACK)
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }

            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                    .setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                    .setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.book_reader_loading_text)
                    .setTextColor(Color.WHITE)
                engine.setFontColor(Color.WHITE, Color.GRAY)
            }

            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                    .setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                    .setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(
                    Color.argb(
                        255,
                        89,
                        65,
                        43
                    )
                )
                engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }

            // The image themes need a PNG in app files storage. If it is missing, the settings
            // dialog is dismissed and a zip download starts. A failed download falls back to Day
            // and records it in currentBackground so it is saved. A successful one re-runs this
            // branch to apply the image. The font colours below are set right away in either case.
            PageLayout.DarkGrey -> {
                val dir = this.filesDir.absolutePath
                val assetFile = "bg_dark_grey.png"
                if (!app.hasLocalAssetFile(dir, assetFile)) {
                    // settingDialog may be null if the tools dialog was never opened; the safe
                    // call then skips the dismiss.
                    settingDialog?.dismiss()
                    val url =
                        "https://cdn.example/books/aesthetics/bg_dark_grey.zip"
                    val fileName = "bg_dark_grey.zip"
                    val size: Int = 405504
                    downloadAssets(
                        url,
                        fileName,
                        "",
                        size,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        { setLayout(PageLayout.DarkGrey, true) }
                    )
                } else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                        .setBackground(getBgDrawable(assetFile))
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                        .setBackground(getBgDrawable(assetFile))
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(
                    Color.argb(
                        255,
                        113,
                        110,
                        106
                    )
                )
                engine.setFontColor(
                    Color.argb(255, 149, 147, 143),
                    Color.argb(255, 113, 110, 106)
                )
            }

            PageLayout.LiteGrey -> {
                val dir = this.filesDir.absolutePath
                val assetFile = "bg_lite_grey.png"
                if (!app.hasLocalAssetFile(dir, assetFile)) {
                    settingDialog?.dismiss()
                    val url =
                        "https://cdn.example/books/aesthetics/bg_lite_grey.zip"
                    val fileName = "bg_lite_grey.zip"
                    val size: Int = 567296
                    downloadAssets(
                        url,
                        fileName,
                        "",
                        size,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        { setLayout(PageLayout.LiteGrey, true) }
                    )
                } else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                        .setBackground(getBgDrawable(assetFile))
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                        .setBackground(getBgDrawable(assetFile))
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(
                    Color.argb(255, 119, 113, 105)
                )
                engine.setFontColor(
                    Color.argb(255, 53, 47, 39),
                    Color.argb(255, 119, 113, 105)
                )
            }

            PageLayout.Green -> {
                val dir = this.filesDir.absolutePath
                val assetFile = "bg_green.png"
                if (!app.hasLocalAssetFile(dir, assetFile)) {
                    settingDialog?.dismiss()
                    val url =
                        "https://cdn.example/books/aesthetics/bg_green.zip"
                    val fileName = "bg_green.zip"
                    val size: Int = 332800
                    downloadAssets(
                        url,
                        fileName,
                        "",
                        size,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        { setLayout(PageLayout.Green, true) }
                    )
                } else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                        .setBackground(getBgDrawable(assetFile))
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                        .setBackground(getBgDrawable(assetFile))
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(
                    Color.argb(255, 122, 135, 122)
                )
                engine.setFontColor(
                    Color.argb(255, 44, 42, 44),
                    Color.argb(255, 122, 135, 122)
                )
            }

            PageLayout.ClassicPaper -> {
                val dir = this.filesDir.absolutePath
                // This theme loads bg_sepia.png, distinct from the colour-only Sepia theme above.
                val assetFile = "bg_sepia.png"
                if (!app.hasLocalAssetFile(dir, assetFile)) {
                    settingDialog?.dismiss()
                    val url =
                        "https://cdn.example/books/aesthetics/bg_sepia.zip"
                    val fileName = "bg_sepia.zip"
                    val size: Int = 419840
                    downloadAssets(
                        url,
                        fileName,
                        "",
                        size,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        },
                        { setLayout(PageLayout.ClassicPaper, true) }
                    )
                } else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout)
                        .setBackground(getBgDrawable(assetFile))
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
                        .setBackground(getBgDrawable(assetFile))
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(
                    Color.argb(
                        255,
                        69,
                        55,
                        50
                    )
                )
                engine.setFontColor(
                    Color.argb(255, 69, 55, 50),
                    Color.argb(255, 118, 108, 93)
                )
            }
        }

        if (invalidateNow) {
            refreshViews()
        }
    }

    /**
     * Loads a background image from app files storage by name. Any failure, such as a missing or
     * unreadable file, is logged and gives null, so setBackground then clears the background. The
     * stream is closed by use either way.
     */
    private fun getBgDrawable(imgName: String): Drawable? {
        try {
            val path = this.filesDir.absolutePath + "/" + imgName
            val f = File(path)
            return FileInputStream(f).use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", e)
        }

        return null
    }

    /**
     * diffInXSwipe is downX minus upX. With scrollThreshold 183.6 and touchThreshold 43.2 on a
     * 1080 px wide screen, a 200 px drag to the left turns forward and -200 turns back. A 10 px
     * movement toggles the menu unless the drawer is open. A 100 px movement is treated as a tap
     * on a side: a down point at or left of the page midpoint goes back, and one to the right goes
     * forward.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        if (Math.abs(diffInXSwipe) > scrollThreshold) {
            if (diffInXSwipe > 0)
                rightClicked()
            else
                leftClicked()
        } else if (Math.abs(diffInXSwipe) < touchThreshold) {
            if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                if (isMenuShown) {
                    hideMenu(0)
                } else {
                    showMenu(0, false)
                }
            }
        } else if (mDownX <= (findViewById<ViewAnimator>(R.id.book_reader_page_animator).width.toFloat() * 0.5f)) {
            leftClicked()
        } else {
            rightClicked()
        }
    }

    /**
     * Turns forward by one page inside the chapter, or moves to the next chapter or section at its
     * end. Nothing happens until both chapter and bookMeta are loaded.
     */
    private fun rightClicked() {
        if (isMenuShown) {
            hideMenu(0)
        }

        chapter?.let { v ->
            bookMeta?.let { b ->
                if (pageId < v.pages.size - 1) {
                    pageId++

                    val pageView = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
                    // The animator holds two PaperViews, so the hidden one is always (displayed +
                    // 1) % 2. It is filled before being displayed so the slide shows the new page.
                    val nextChild = (pageView.displayedChild + 1) % 2
                    val view: PaperView =
                        findViewById<ViewAnimator>(R.id.book_reader_page_animator)
                            .getChildAt(nextChild) as PaperView

                    setPage(view)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation =
                        AnimationUtils.loadAnimation(this, R.anim.push_left_in)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation =
                        AnimationUtils.loadAnimation(this, R.anim.push_left_out)

                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild =
                        nextChild
                } else {
                    // Last chapter of the last section: the end of the book
                    if (sectionId == b.sections.size
                        && chapterId == b.sections[sectionId - 1].chapters.size
                    ) {
                        Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        // Moving to the next chapter in the same section starts at page 0. The
                        // drawer's current group is collapsed and the section group re-expanded so
                        // the section stays open.
                        if (chapterId < b.sections[sectionId - 1].chapters.size) {
                            chapterId++
                            pageId = 0

                            initializeChapter()

                            // Keep the current section expanded in the navigation drawer
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                                .collapseGroup(lastExpandedPosition)
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                                .expandGroup(sectionId - 1)

                            highlightNavMenu()
                        } else {
                            // After a section's last chapter, the next section starts at its first
                            // chapter and first page.
                            sectionId++
                            chapterId = 1
                            pageId = 0

                            initializeChapter()

                            highlightNavMenu()
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of rightClicked, turning back one page or stepping into the previous chapter or
     * section. A chapter reached this way opens on its last page.
     */
    private fun leftClicked() {
        if (isMenuShown) {
            hideMenu(0)
        }

        chapter?.let {
            bookMeta?.let { b ->
                if (pageId > 0) {

                    pageId--

                    val pageView = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
                    val nextChild = (pageView.displayedChild + 1) % 2
                    val view: PaperView =
                        findViewById<ViewAnimator>(R.id.book_reader_page_animator)
                            .getChildAt(nextChild) as PaperView

                    setPage(view)

                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation =
                        AnimationUtils.loadAnimation(this, R.anim.push_right_in)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation =
                        AnimationUtils.loadAnimation(this, R.anim.push_right_out)

                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild =
                        nextChild

                } else {
                    // First chapter of the first section: the beginning of the book
                    if ((sectionId == 1) && (chapterId == 1)) {
                        Toast.makeText(
                            this, "You are at beginning of the book",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (chapterId == 1) {
                            // sectionId is decremented first, so chapterId becomes the number of
                            // chapters in the previous section, that is, its last chapter.
                            sectionId--
                            chapterId = b.sections[sectionId - 1].chapters.size
                            pageId = 0

                            // Open the previous chapter on its last page
                            isSetCurrentPageToLastPage = true

                            initializeChapter()

                            // Expand the previous section in the navigation drawer
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                                .collapseGroup(lastExpandedPosition)
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                                .expandGroup(sectionId - 1)

                            highlightNavMenu()
                        } else {
                            chapterId--
                            pageId = 0

                            // Only the flag decides the landing page. pageId is reset to 0 here,
                            // and displayPageContent replaces it with the last index once the
                            // chapter is loaded.
                            isSetCurrentPageToLastPage = true

                            initializeChapter()

                            highlightNavMenu()
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the current section and chapter ids to the drawer adapter and redraws it so the
     * current entry is marked; with no adapter, it does nothing.
     */
    internal fun highlightNavMenu() {
        navMenuAdapter?.sectionId = sectionId
        navMenuAdapter?.chapterId = chapterId
        navMenuAdapter?.notifyDataSetChanged()
    }

    private fun resetSettings() {
        runOnUiThread(ResetSettingsRunnable(this))
    }

    /**
     * Restarts this activity with CLEAR_TOP and the saved position and settings as extras. Any
     * missing preference for the position falls back to the current in-memory value. Font, theme
     * and orientation fall back to the same defaults as onCreate.
     */
    internal fun openLastReadPage() {
        runOnUiThread {
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            val pref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
            val lastBookId = pref.getInt("LastReadBookId", bookId)
            val lastSectionId = pref.getInt("LastReadSectionId", sectionId)
            val lastChapterId = pref.getInt("LastReadChapterId", chapterId)
            val lastPageId = pref.getInt("LastReadPageId", pageId)
            val lastReadFontSize = pref.getInt("LastReadFontSize", 2)
            val lastReadFontFace = pref.getInt("LastReadFontFace", 0)
            val lastReadBackgroundId = pref.getInt("LastReadBackground", 1)
            val lastReadOrientation = pref.getBoolean("LastReadOrientation", false)

            intent.putExtra("BookId", lastBookId)
            intent.putExtra("SectionId", lastSectionId)
            intent.putExtra("ChapterId", lastChapterId)
            intent.putExtra("PageId", lastPageId)
            intent.putExtra("FontSize", lastReadFontSize)
            intent.putExtra("FontFace", lastReadFontFace)
            intent.putExtra("BackgroundId", lastReadBackgroundId)
            intent.putExtra("ScreenOrientation", lastReadOrientation)

            startActivity(intent)
        }
    }

    /**
     * Writes the position and settings under fixed keys, then updates the shelf string. The shelf
     * is a list of entries separated by "~~", and each entry holds bookId, section, chapter, page,
     * theme, font size, font face and orientation separated by "~".
     */
    private fun savePagePreferences() {
        val pref: SharedPreferences = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt("LastReadBookId", bookId)
        editor.putInt("LastReadSectionId", sectionId)
        editor.putInt("LastReadChapterId", chapterId)
        editor.putInt("LastReadPageId", pageId)
        editor.putInt("LastReadFontSize", currentFontSize)
        editor.putInt("LastReadFontFace", currentFontFace)
        editor.putInt("LastReadBackground", currentBackground)
        editor.putBoolean("LastReadOrientation", currentOrientation)
        editor.apply()

        // Persist the current position of this book in the shelf, adding the book if it is missing
        val shelf = pref.getString("StoreShelfBooks", "")
        // The entry whose first field parses to this bookId is replaced in place; entries with a
        // non-numeric first field are kept as they are. For an empty shelf, "" splits to one empty
        // chunk, which adds nothing, so the new entry is stored without a leading "~~". For
        // example, a first save could store "7~1~2~0~1~2~0~false".
        if (shelf != null) {
            val chunks = shelf.split("~~")
            val value = StringBuffer()
            var currentBookExistsInShelf = false
            for (chunk in chunks) {
                var newChunk = chunk
                val bookIdStr = newChunk.split("~")[0]
                val bookIdInt = bookIdStr.toIntOrNull()
                if ((bookIdInt != null) && (bookIdInt == bookId)) {
                    newChunk =
                        "$bookId~$sectionId~$chapterId~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
                    currentBookExistsInShelf = true
                }
                // Separators are added only between entries, so the stored string never starts
                // with "~~" unless an empty chunk came first.
                if (value.isNotEmpty())
                    newChunk = "~~$newChunk"
                value.append(newChunk)
            }
            if (!currentBookExistsInShelf) {
                var newChunk = StringBuffer(
                    bookId.toString() + "~" + sectionId.toString() + "~" +
                            chapterId.toString() + "~" + pageId.toString()
                            + "~" + currentBackground.toString() + "~" +
                            currentFontSize.toString() + "~" + currentFontFace.toString() + "~" +
                            currentOrientation.toString()
                )
                if (value.isNotEmpty())
                    newChunk = StringBuffer("~~$newChunk")
                value.append(newChunk)
            }

            val edit = pref.edit()
            edit.putString("StoreShelfBooks", value.toString())
            edit.apply()
        }
    }

    /**
     * Both handlers default to null. Note that DownloadAssetsTask receives the success handler
     * before the fail handler, the reverse of this parameter order.
     */
    private fun downloadAssets(
        url: String,
        fileName: String,
        hashIndicator: String,
        fileSize: Int,
        failHandler: (() -> Unit)? = null,
        handler: (() -> Unit)? = null
    ) {
        runOnUiThread(DownloadAssetsTask(this, fileName, hashIndicator, fileSize, handler, failHandler, url))
    }

    // Orientation
    private fun setScreenOrientation() {
        // The swap below relies on the display still reporting the old orientation when this runs.
        // For example, a portrait 1080×2340 display becomes screenWidth 2340 and screenHeight 1080
        // for landscape.
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        screenHeight = displayMetrics.widthPixels.toFloat()
        screenWidth = displayMetrics.heightPixels.toFloat()

        requestedOrientation = if (currentOrientation) {
             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Rebuilding the engine applies the new width, and reloading the chapter re-paginates it.
        // The swipe thresholds set in setDisplayMetrics are not recomputed here.
        initialiseEngine()
        initializeChapter()

        hideMenu(0)
    }

    /**
     * Stores a bookmark as a "~"-separated entry in the "~~"-separated PrefBookmarks string. The
     * entry holds ids, titles, settings and up to 255 characters of the page's paragraph text.
     * chapter and bookMeta must be loaded, or the non-null assertions throw.
     */
    private fun bookmarkPage() {
        var pageText = ""
        chapter!!.pages[pageId].commands.forEach {
            if (it.type == CommandType.Paragraph) {
                pageText += it.script
            }
        }

        if (pageText.length > 255) {
            pageText = pageText.substring(0, 255)
        }

        var bookmarkEntry =
            "$bookId~$sectionId~" +
                    "${bookMeta!!.sections[sectionId - 1].title}~" +
                     "$chapterId~" +
                    "${bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1]}~" +
                    "$pageId~" +
                    "$currentBackground~" +
                    "$currentFontSize~" +
                    "$currentFontFace~$currentOrientation~" +
                    pageText

        var result = ""
        val pref = getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val bookmarksList = pref.getString("PrefBookmarks", "")!!.trim()
        val bookmarkListsCollection = bookmarksList.split("~~").toMutableList()
        // With more than ten stored entries, the eleventh entry (index 10) is overwritten by the
        // new one and the list is rejoined. Otherwise the entry is appended, with a "~~" separator
        // only if the list was not empty.
        if (bookmarkListsCollection.size > 10) {
            bookmarkListsCollection[10] = bookmarkEntry
            for (i in bookmarkListsCollection.indices) {
                result += (if (i == 0) bookmarkListsCollection[i] else ("~~" + bookmarkListsCollection[i]))
            }
        } else {
            if (bookmarksList.isNotEmpty()) {
                bookmarkEntry = "~~$bookmarkEntry"
            }
            result = bookmarksList + bookmarkEntry
        }

        val edit = pref.edit()
        // Each replace turns runs of two spaces into one, so three passes shrink a run of up to
        // eight spaces to a single space.
        edit.putString("PrefBookmarks", result.replace("  ", " ").replace("  ", " ").replace("  ", " "))
        edit.apply()

        showMessage(
            this, "Bookmarks",
            "The page has been added to your favorites list.", BookmarkPageCallback
        )
    }

    /**
     * Opens the tools dialog with the current settings. A size or face change reloads the chapter
     * from page 0 with a new engine. A theme change only re-colours and redraws. Each change is
     * logged as an analytics event.
     */
    private fun displayReadingToolsUI() {
        val dialog = ReadSettingsDialog(this)
        dialog.show()
        dialog.setDialog(currentFontSize, currentFontFace, currentBackground)

        fun reloadChapter() {
            // Re-render the chapter from its first page
            pageId = 0
            initialiseEngine()
            initializeChapter()
        }

        dialog.setHandlers({ fontSize: Int ->
            currentFontSize = fontSize
            sendFirebaseEvent(firebaseAnalytics, "Font_size_$fontSize")
            setFontMetrics()
            reloadChapter()
        }, { fontFamily: Int ->
            currentFontFace = fontFamily
            sendFirebaseEvent(firebaseAnalytics, "Font_face_$fontFamily")
            setFontFace()
            reloadChapter()
        }, { pageTheme: Int ->
            currentBackground = pageTheme
            sendFirebaseEvent(firebaseAnalytics, "Bg_$pageTheme")

            // PageLayout.of returns null for an unknown index, in which case the stored index
            // changes but the layout is left unchanged.
            PageLayout.of(pageTheme)?.let { pt -> setLayout(pt, true) }
        })

        // If the system value cannot be read, the default -1 is passed to the dialog.
        if (brightnessProgress == 0) {
            brightnessProgress = Settings.System.getInt(
                contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1
            )
        }

        // The first callback only records the slider value; the second applies it through
        // setBrightness.
        dialog.setBrightness(brightnessProgress, { progress: Int ->
            brightnessProgress = progress
        }, {
            setBrightness()
        })

        settingDialog = dialog
    }

    // Set the screen brightness. Value can be in the range of 0-255
    private fun setBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check the Android Version is Marshmallow or above. Then ask permission
            if (Settings.System.canWrite(this)) {
                val lp = window.attributes
                lp.screenBrightness = brightnessProgress / 255f
                window.attributes = lp
            } else {

                // Open the system settings screen to grant the write-settings permission
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + this.packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Set true when an ad load starts and false when an ad is shown or the timer stops after ads
     * are removed.
     */
    internal var adTimerOver: Boolean = true
    private var adTimerHandler: Handler? = null
    private var adTimerRunnable: Runnable? = null

    /**
     * Shows the loaded interstitial or, if there is none or ads are removed, goes straight to the
     * page content. The 300,000 ms (five minute) timer is then restarted, and when it fires it
     * loads the next ad.
     */
    internal fun showAd() {
        runOnUiThread {
            adTimerOver = false

            if(app.adsRemoved){
                displayPageContent()
            } else {
                if (interstitialAdMob != null) {
                    // The callback must be attached before show so dismissal or failure leads back
                    // to displayPageContent.
                    setCallBack()
                    interstitialAdMob?.show(this)
                } else {
                    displayPageContent()
                }

                adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                adTimerHandler?.postDelayed(adTimerRunnable!!, 1000 * 300)
            }
        }
    }

    private fun setCallBack() {
        // Each outcome ends in showing the page: dismissal shows it directly, a failure either
        // retries the first-load gate or shows the page, and a shown ad is dropped so it cannot be
        // shown twice.
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adLoadingInProgress = false
                // The ad is dropped, so the first load's retry shows the page, as a later load does.
                interstitialAdMob = null

                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                } else {
                    displayPageContent()
                }
            }

            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }

    /**
     * Marks a load as in progress before requesting the ad, so handleFirstTimeLoading waits for
     * the load callback.
     */
    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            adTimerOver = true

            prepareAdMob()
        }
    }

    /**
     * Swaps the loading layout for the pages and places the current page on the left PaperView.
     * Except on the first display from the intent, pageId becomes the last page if requested,
     * otherwise 0. If the right view is displayed, (1 + 1) % 2 switches back to child 0 so the
     * filled view is visible.
     */
    internal fun displayPageContent() {
        runOnUiThread {
            isLoadingLayout = false
            val pageView = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
            pageView.visibility = View.VISIBLE
            val loading = findViewById<RelativeLayout>(R.id.book_reader_loading_layout)
            loading.visibility = View.GONE

            chapter?.let {
                if (!isPageInitiatedFromIntent) {
                    if (isSetCurrentPageToLastPage) {
                        pageId = it.pages.size - 1
                        isSetCurrentPageToLastPage = false
                    } else {
                        pageId = 0
                    }
                }

                val view: PaperView = findViewById<PaperView>(R.id.book_reader_left_page)
                setPage(view)
                val pageViewCurrent =
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator)
                if (pageViewCurrent.displayedChild != 0) {
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild =
                        (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                }
                refreshViews()
            }

            if (isPageInitiatedFromIntent) {
                isPageInitiatedFromIntent = false
            }

            firstPageLoaded = true
        }
    }

    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()

        // Both outcomes clear adLoadingInProgress. Before the first page is shown, each outcome
        // also re-checks handleFirstTimeLoading, so a failed load does not block the page.
        InterstitialAd.load(this, getAdIdInterstitial(), adRequest, object :
            InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")

                this@BookReaderActivity.interstitialAdMob = interstitialAd
                adLoadingInProgress = false

                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                log(loadAdError.message)
                this@BookReaderActivity.interstitialAdMob = null
                adLoadingInProgress = false

                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    /**
     * Gate for the first display: both the chapter and the ad load must be finished, whichever
     * finishes last calls showAd, and until then the call does nothing.
     */
    internal fun handleFirstTimeLoading() {
        if (pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }
}
