/*
 * Drives the app through its real screens under Robolectric against the local library server,
 * which is started once per class. Each test begins from freshApp, because the app's globals are
 * static and outlive a test while Robolectric gives every test a new application and preferences.
 * launch goes from the launcher intent to the screen StartActivity hands over to. waitFor pumps
 * the paused main looper, so runOnUiThread posts from the app's worker threads can run. follow
 * builds whatever activity was started last.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.net.Socket
import java.time.Duration
import java.time.Instant
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.evneria.book.AOUNOGCDPHRKTSQT.activebook.MenuBookActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.activebook.PageFragment
import ru.evneria.book.AOUNOGCDPHRKTSQT.activebook.PageShowActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.catalog.CatalogActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.load.StartActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/** What the app does, through its screens, against stubs/server serving stubs/books. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    // The helpers are in the companion so that @BeforeClass can use them as statics and other test
    // classes can reuse them.
    companion object {
        /** The library.example replacement on 127.0.0.1:80 (stubs/hosts), started once. */
        @BeforeClass @JvmStatic
        fun startServer() {
            // A server already listening on port 80, for example one started by an earlier class,
            // is reused.
            if (serverUp()) return
            // This runs the Java source file directly, so the relative paths need the project root
            // as the working directory. inheritIO sends the server's output to the test console.
            val server = ProcessBuilder("java", "stubs/server/LibraryServer.java", "stubs/books").inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            // It waits at most 300 × 100 ms = 30 s, and it does not fail when the server never
            // comes up.
            repeat(300) { if (!serverUp()) Thread.sleep(100) }
        }

        /**
         * A refused connection makes runCatching a failure, which gives false.
         */
        private fun serverUp() = runCatching { Socket("127.0.0.1", 80).close() }.isSuccess

        /** A device where the app starts anew: its provider created, its globals as at start. */
        fun freshApp() {
            // Picasso gets its context from this provider, and the test has to create the provider
            // itself.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            bookId = ""; curPage = 0; switchDayNight = 0; currentChapter = 0; adWasLoaded = false; mInterstitialAd = null
        }

        /** Sends the launcher intent as the home screen does; returns the screen the app ends on. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val start = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
            // The start screen is done when it has either finished, which means it started another
            // screen, or replaced its app-name text with a message.
            waitFor { start.isFinishing || (content(start) as TextView).text != app.getString(R.string.app_name) }
            return if (start.isFinishing) follow() else start
        }

        /** Runs the main thread until done() holds, while the app's threads work. */
        fun waitFor(done: () -> Boolean) {
            // The loop runs at most 400 rounds of 50 ms looper time plus 10 ms real sleep before
            // it fails.
            repeat(400) {
                // idleFor moves the paused looper's clock forward and runs every task due,
                // including posts from worker threads.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return
                Thread.sleep(10)
            }
            fail("timed out")
        }

        /** Opens the screen the app started last. */
        @Suppress("UNCHECKED_CAST")
        fun follow(): Activity {
            // nextStartedActivity takes the intent off the queue, so a second call gets the one
            // started before it.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        }

        /**
         * The first child of the content frame is the view that the screen passed to
         * setContentView.
         */
        fun content(screen: Activity): View = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    // Getters are used so that each access sees the current test's application.
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

    @Before
    fun setUp() = freshApp()

    // This grants catalog access and counts the last catalog load as now, unless an older time is
    // passed.
    private fun access(previousConnect: Long = Instant.now().epochSecond) = prefs.edit()
        .putInt(APP_PREFERENCES_SHOWCATALOG, 1).putLong(APP_PREFERENCES_PREVIOUSCONNECT, previousConnect).commit()

    private fun bookMenu() = Robolectric.buildActivity(MenuBookActivity::class.java).setup().get()

    private fun page(reader: Activity, number: Int): View {
        // Moving without smooth scroll and then idling lets the adapter create that page's
        // fragment.
        reader.findViewById<ViewPager>(R.id.pager).setCurrentItem(number, false)
        shadowOf(getMainLooper()).idle()
        // The pager also keeps its neighbours, so the fragment is picked by its page number and
        // not by its position in the list.
        return (reader as PageShowActivity).supportFragmentManager.fragments
            .first { (it as PageFragment).pageNumber == number }.requireView()
    }

    private fun tap(view: View) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up both happen at time 0 at the centre of the screen.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screenWidth / 2f, screenHeight / 2f, 0))
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun nextScreen() = shadowOf(app).nextStartedActivity.component!!.className

    /** The catalog's rows, once loaded, as (title, icon). */
    private fun books(catalog: Activity): List<Pair<String, Any?>> {
        val list = content(catalog) as ListView
        // The catalog sets its adapter only after the list has loaded.
        waitFor { list.adapter != null }
        // Each row is the catalog's map: the title is the text before the first newline.
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as Map<*, *> }
            .map { it["text"].toString().substringBefore("\n") to it["icon"] }
    }

    @Test
    fun startLoadsOwnBookThenCatalogAfterAccess() {
        // A reward stored at epoch second 1000 is long past sevenDays, so the start clears the
        // flag to 0.
        prefs.edit().putInt(APP_PREFERENCES_REWARDED_OK, 1).putLong(APP_PREFERENCES_REWARDED_TIME, 1000).commit()
        // Without catalog access, the start opens the reader on book "101", which then has 7 pages
        // in the database.
        assertTrue(launch() is PageShowActivity)
        assertEquals(7, BookDB(app).pageCount("101"))
        assertTrue(File(app.filesDir, "101/pic1.jpg").exists())
        assertEquals(0, prefs.getInt(APP_PREFERENCES_REWARDED_OK, 1))

        // Epoch second 10 makes the last load look old, so the start reloads the catalog. The new
        // epoch second it stores is far above oneDay.
        access(previousConnect = 10)
        assertTrue(launch() is CatalogActivity)
        assertTrue(File(app.filesDir, "catalog.json").exists())
        assertTrue(prefs.getLong(APP_PREFERENCES_PREVIOUSCONNECT, 0) > oneDay)
    }

    @Test
    fun startWithoutTheBookOnServerOrDeviceShowsMessage() {
        // A book id that is neither on the server nor on the device keeps the start screen showing
        // no_internet.
        bookId = "999"
        val start = launch()
        assertFalse(connectInternet)
        assertEquals(app.getString(R.string.no_internet), (content(start) as TextView).text)
    }

    @Test
    fun readerShowsCoverPagesByTypeAndClosingPage() {
        // This counts java.util.Timer threads, whose default names start with "Timer-", so it
        // counts the pages' clocks.
        val clocks = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val clocksBefore = clocks()
        val reader = launch()
        // numPages is the 7 pages plus 1, so the pager has 9 items: the cover 0, pages 1 to 7 and
        // the closing page 8.
        assertEquals(8, numPages)
        waitFor { page(reader, 0).findViewById<ImageView>(R.id.ImageView).drawable != null }

        val text = page(reader, 2)
        // Page 2 shows characters 123 to 212 of the part's text, which is 90 characters.
        assertEquals(File(app.filesDir, "101/part1.txt").readText().substring(123, 213), text.findViewById<TextView>(R.id.TextViewPage).text)
        assertEquals("2 / 7 | Chapter 1. The Storm", text.findViewById<TextView>(R.id.TextViewInfo).text)
        assertTrue(adWasLoaded)

        assertNotNull(page(reader, 3).findViewById<ImageView>(R.id.ImageView1).drawable)
        page(reader, 4).findViewById<View>(R.id.ImageView1).performClick()
        assertEquals("http://library.example/", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(View.VISIBLE, page(reader, 6).findViewById<View>(R.id.linearAd).visibility)
        // Showing the interstitial on page 6 clears adWasLoaded, which page 2 had set.
        assertFalse(adWasLoaded) // the interstitial was shown
        assertEquals(app.getString(R.string.book_end), page(reader, 8).findViewById<TextView>(R.id.TextViewPublish).text)
        // Clocks of destroyed pages stop asynchronously, so the count is polled. On page 8 the
        // pager still holds page 7.
        waitFor { clocks() <= clocksBefore + 2 } // only pages 7 and 8 keep a clock
    }

    @Test
    fun doubleTapOpensBookMenuAndSlowTapsHintEveryOtherTime() {
        val view = page(launch(), 1)
        // Two taps 600 ms apart are too slow to count as a double tap and give the hint toast.
        tap(view); Thread.sleep(600); tap(view)
        assertEquals(app.getString(R.string.book_menu), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // The next slow tap gives no hint, because the hint alternates, and the quick tap after it
        // counts as a double tap.
        Thread.sleep(600); tap(view)
        assertNull(ShadowToast.getLatestToast())
        tap(view)
        assertEquals(MenuBookActivity::class.java.name, nextScreen())
    }

    @Test
    fun bookMenuMarksChapterJumpsToItsFirstPageAndSwitchesNight() {
        // Page 5 lies in the second part, so that part's row, position 1, is checked.
        page(launch(), 5)
        val menu = content(bookMenu()) as ViewGroup
        val parts = menu.getChildAt(1) as ListView
        assertEquals(1, parts.checkedItemPosition)
        // Row 0 is the first part, whose first page is 1.
        parts.performItemClick(null, 0, 0)
        assertEquals(1, curPage)
        assertEquals(PageShowActivity::class.java.name, nextScreen())

        (menu.getChildAt(0) as SwitchCompat).isChecked = true
        // The switch still works after read has finished the menu, because its view is still in
        // hand.
        assertEquals(1, switchDayNight)
        // follow builds the reader that the switch restarted, and it shows a dark grey page
        // background.
        val page = page(follow(), 1)
        assertEquals(Color.argb(255, 70, 70, 70), (page.findViewById<View>(R.id.LayoutPage).background as ColorDrawable).color)
    }

    @Test
    fun optionsMenuShowsCatalogBeforeAccessAndSortRefreshAfter() {
        // Both states run in one test: first without access, then with it.
        for (showCatalog in listOf(false, true)) {
            if (showCatalog) access()
            // The options menu is inflated straight into a MenuBuilder, without a toolbar.
            val menu = MenuBuilder(app).also { bookMenu().onCreateOptionsMenu(it) }
            assertEquals(!showCatalog, menu.findItem(R.id.action_catalog).isVisible)
            assertEquals(showCatalog, menu.findItem(R.id.sort_catalog).isVisible)
            assertEquals(showCatalog, menu.findItem(R.id.refresh_catalog).isVisible)
        }
    }

    @Test
    fun accessOpensCatalogWhichLoadsTheList() {
        shadowOf(bookMenu()).clickMenuItem(R.id.action_catalog)
        // The positive button grants access and starts the catalog, shown here in title order,
        // code 0.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, prefs.getInt(APP_PREFERENCES_SHOWCATALOG, 0))
        assertEquals(listOf("A Winter Garden", "The Lighthouse Keeper"), books(follow()).map { it.first })
    }

    @Test
    fun catalogMarksBooksAndOpensOneAfterLoadingIt() {
        launch()
        access()
        val catalog = launch()
        // Book "101", The Lighthouse Keeper, is the open book, and the other book is still to
        // download.
        assertEquals(listOf(R.drawable.download_book, R.drawable.opened_book), books(catalog).map { it.second })
        (content(catalog) as ListView).performItemClick(null, 0, 0)
        // peek leaves the intent in the queue, so nextScreen can still take it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PageShowActivity::class.java.name, nextScreen())
        assertEquals("202", bookId)
        assertEquals(5, BookDB(app).pageCount("202"))
        val again = Robolectric.buildActivity(CatalogActivity::class.java).setup().get()
        // After row 0 is opened, book "202" is marked opened and "101" is marked stored.
        assertEquals(listOf(R.drawable.opened_book, R.drawable.loaded_book), books(again).map { it.second })
    }

    @Test
    fun sortStoresOrderAndReopensCatalogInIt() {
        access()
        shadowOf(Robolectric.buildActivity(CatalogActivity::class.java).setup().get()).clickMenuItem(R.id.sort_catalog)
        // Item 1 picks sort code 1, author, which reverses the order of the two titles.
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals(1, prefs.getInt(APP_PREFERENCES_SORTCATALOG, 0))
        assertEquals(listOf("The Lighthouse Keeper", "A Winter Garden"), books(follow()).map { it.first })
    }

    @Test
    fun refreshReloadsCatalogThroughStart() {
        access()
        // An empty catalog file would be kept by the catalog screen, so only a reload through the
        // start can bring back the 2 books.
        File(app.filesDir, "catalog.json").writeText("[]")
        shadowOf(Robolectric.buildActivity(CatalogActivity::class.java).setup().get()).clickMenuItem(R.id.refresh_catalog)
        val start = follow()
        waitFor { start.isFinishing }
        assertEquals(2, books(follow()).size)
    }

    @Test
    fun rewardStoresItAndPagesThenLoadNoInterstitials() {
        shadowOf(bookMenu()).clickMenuItem(R.id.action_rewarded)
        // The reward screen has already finished, because this ad library grants the reward at
        // once.
        assertTrue(follow().isFinishing)
        assertEquals(1, prefs.getInt(APP_PREFERENCES_REWARDED_OK, 0))
        assertTrue(Instant.now().epochSecond - prefs.getLong(APP_PREFERENCES_REWARDED_TIME, 0) < 60)
        // With a fresh reward, page 6 loads no interstitial.
        page(launch(), 6)
        assertNull(mInterstitialAd)
    }

    @Test
    fun shareSendsAppNameAndPackage() {
        shadowOf(bookMenu()).clickMenuItem(R.id.action_share)
        // The share chooser wraps the send intent in EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.subject_share) + app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.text_share) + app.packageName, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutShowsCatalogHelpWithItsIconsAndBookHelp() {
        access()
        val menu = bookMenu()
        shadowOf(menu).clickMenuItem(R.id.action_about_catalog)
        val about = dialog().findViewById<TextView>(android.R.id.message)!!.text as Spanned
        val icons = about.getSpans(0, about.length, ImageSpan::class.java).map { about.getSpanStart(it) }
        // These are the character offsets of the four icon spans in the help text, and each one
        // sits on a '*' placeholder.
        assertEquals(listOf(241, 305, 380, 428), icons.sorted())
        assertTrue(icons.all { about[it] == '*' })
        shadowOf(menu).clickMenuItem(R.id.action_about_book)
        assertEquals(app.getString(R.string.helpfull_info_text_book), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun publishOpensStorePage() {
        shadowOf(bookMenu()).clickMenuItem(R.id.action_publish)
        assertEquals(LINK_PUBLISH, shadowOf(app).nextStartedActivity.dataString)
    }
}
