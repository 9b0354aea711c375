/*
 * Shows one page of a book inside a paging activity. The page number decides what appears: a cover
 * image, an end page, or a page described by rows of a local SQLite database. onViewCreated does
 * all the work once per view. It starts a one-second clock task, installs a touch handler for the
 * central third of the screen, applies day or night colours, then reads the page and part rows and
 * fills the view by page type. Text pages take their characters from a part file that is read into
 * the host activity's contentString and reused while the part stays the same. Text pages load
 * interstitial ads into shared state that later ad pages consume and clear, and onDestroyView
 * stops the clock.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.activebook

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

class PageFragment : Fragment() {

    // Flipped on each slow second tap; the menu hint toast shows only when it turns true, so every
    // other slow tap shows it.
    private var showMenuHint: Boolean = false
    // Time of the first tap of a possible double tap, in milliseconds.
    private var startTime: Long = 0
    // Longest gap in milliseconds between two taps for them to count as a double tap.
    private val MAX_DURATION = 500
    // 0 before the first tap, then 1; it returns to 0 only after a double tap opens the menu.
    private var clickCount: Int = 0

    // Index of this page in the pager, read from the arguments; 0 is the cover and PAGES_COUNT - 1
    // is the end page.
    var pageNumber: Int = 0
    // 1 while a press that started inside the central zone is still down, else 0.
    var pressInZone = 0
    var bookDB: BookDB? = null
    // Time of the last book-info toast, used to show that toast at most once per 2200 ms.
    private var menuClick:Long = 0

    // Kept as fields so the clock task and the later setup steps can reach the page text, the
    // counter line and the clock.
    private var TextViewPage: TextView? = null
    private var TextViewInfo: TextView? = null
    private var TextViewTime: TextView? = null

    private var LinearLayoutAd: LinearLayout? = null
    // Created for each view in onViewCreated and cancelled in onDestroyView, so the clock stops
    // with the view.
    private var timer: Timer? = null

    // Inflates the layout only; all lookups and filling happen in onViewCreated, once the view
    // exists.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    // Runs on the Timer's background thread, so it formats the time there and hands only the text
    // update to the UI thread. The result also goes into the shared formattedDate, which the page
    // setup below shows before the first tick arrives.
    var mMyTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            // 24-hour hours and minutes, e.g. 14:05.
            var sdf = SimpleDateFormat("HH:mm")
            var calendar = Calendar.getInstance()
            formattedDate = sdf.format(calendar.time)

            // Skips the UI update while the fragment is not visible, such as an off-screen page
            // kept by the pager.
            if(isVisible) {
                activity!!.runOnUiThread {
                    TextViewTime!!.text = " " + formattedDate
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Nothing is set up unless the arguments carry a page number.
        arguments?.takeIf { it.containsKey(ARGUMENT_PAGE_NUMBER) }?.let {
            pageNumber = it.getInt(ARGUMENT_PAGE_NUMBER)
            val settings = context?.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
            val LayoutPage = view.findViewById<LinearLayout>(R.id.LayoutPage)
            TextViewTime = view.findViewById<TextView>(R.id.TextViewTime)
            // First tick after 1 ms, then every 1000 ms.
            timer = Timer()
            timer!!.scheduleAtFixedRate(mMyTimerTask, 1, 1000)

            (activity as PageShowActivity).PAGES_COUNT = numPages
            (activity as PageShowActivity).PAGES_COUNT = (activity as PageShowActivity).PAGES_COUNT + 1

            // taps count only when pressed and released inside the central third of the screen
            view.setOnTouchListener { v, event ->
                var actionMask = event.action
                var x = event.x
                var y = event.y

                // Zone bounds: on a 1080 x 1920 screen, xc = 360 and yc = 640, so a tap counts
                // only for x strictly between 360 and 720 and y strictly between 640 and 1280.
                var xc = screenWidth / 3
                var yc = screenHeight / 3

                when (actionMask) {
                    MotionEvent.ACTION_DOWN -> {
                        // pressInZone marks a press that began inside the zone. A release counts
                        // only if both the press and the release fell inside it.
                        pressInZone = if(x > xc && x < xc * 2 && y > yc && y < yc * 2) 1 else 0
                    }
                    // A cancel is handled like a release, so a cancelled gesture that ends in the
                    // zone can still count.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if((x > xc && x < xc * 2 && y > yc && y < yc * 2)) {
                            // Clearing the flag here makes each press count at most once.
                            if (pressInZone == 1) {
                                pressInZone = 0
                            // countPages is declared outside this class; while it is set, central
                            // taps only show the book-info toast and skip tap counting.
                            if (countPages) {
                                //--------- Если в этом режиме - было короткое нажатие

                                if (menuClick + 2200 > System.currentTimeMillis()) {
                                } else {
                                    // Reached only when at least 2200 ms have passed since the
                                    // last toast; e.g. taps at 0, 1000 and 2300 ms show toasts at
                                    // 0 and 2300.
                                    val toast = Toast.makeText(activity, resources.getString(R.string.book_about_info), Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                    menuClick = System.currentTimeMillis()
                                }
                            } else {
                                // Double-tap detection: taps at 0 and 400 ms open the menu, while
                                // taps at 0 and 700 ms make the second tap a new first tap.
                                if (clickCount == 0) {//Первый клик
                                    startTime = System.currentTimeMillis()
                                    clickCount++
                                } else if (clickCount == 1) {//Второй клик
                                    val duration_now = System.currentTimeMillis() - startTime
                                    if (duration_now <= MAX_DURATION) {//Это дабл-клик
                                        clickCount = 0
                                        startActivity(Intent(activity, MenuBookActivity::class.java))
                                    } else {
                                        // A slow second tap starts a new pair instead of resetting
                                        // to zero, so a further tap within 500 ms opens the menu.
                                        clickCount = 1
                                        startTime = System.currentTimeMillis()

                                        showMenuHint = !showMenuHint
                                        if (showMenuHint) {
                                            val toast = Toast.makeText(activity, resources.getString(R.string.book_menu), Toast.LENGTH_SHORT)
                                            toast.setGravity(Gravity.CENTER, 0, 0)
                                            toast.show()
                                        }
                                    }
                                }
                            }
                            }
                        }
                    }
                }
                // Always consumes the event, so this handler keeps receiving the release of the
                // same gesture.
                true
            }

            // ImageView holds the cover on page 0; ImageView1 holds the end cover, page images and
            // promo images.
            var ImageView = view.findViewById<ImageView>(R.id.ImageView)
            var ImageView1 = view.findViewById<ImageView>(R.id.ImageView1)
            TextViewPage = view.findViewById<TextView>(R.id.TextViewPage)
            TextViewInfo = view.findViewById<TextView>(R.id.TextViewInfo)
            LinearLayoutAd = view.findViewById<LinearLayout>(R.id.linearAd)

            // switchDayNight 0 selects light colours, a translucent warm background with
            // near-black text; any other value gives a dark grey background with light grey text.
            if(switchDayNight == 0) {
                LayoutPage.setBackgroundColor(Color.argb(155, 250, 240, 230))
                TextViewTime!!.setTextColor(Color.argb(255, 20, 20, 20))

                TextViewPage!!.setTextColor(Color.argb(255, 20, 20, 20))
                TextViewInfo!!.setTextColor(Color.argb(255, 20, 20, 20))
            }
            else {
                LayoutPage.setBackgroundColor(Color.argb(255, 70, 70, 70))
                TextViewTime!!.setTextColor(Color.argb(255, 200, 200, 200))

                TextViewPage!!.setTextColor(Color.argb(255, 200, 200, 200))
                TextViewInfo!!.setTextColor(Color.argb(255, 200, 200, 200))
            }

            var TextViewPublish = view.findViewById<TextView>(R.id.TextViewPublish)
            // Bounds the page text to the screen size and sets its size in scaled pixels from the
            // fontSize table at indexSizeFont.
            TextViewPage!!.setMaxHeight(screenHeight)
            TextViewPage!!.setMaxWidth(screenWidth)
            TextViewPage!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize[indexSizeFont].toFloat())
            TextViewPage!!.setLineSpacing(3f, 1f)

            bookDB = BookDB(activity as Context)

            // Page 0 shows only the cover image, which Picasso loads from the book data URL built
            // from authorId and bookCover.
            if(pageNumber == 0) {
                TextViewPage!!.visibility = View.GONE
                TextViewInfo!!.visibility = View.GONE
                TextViewTime!!.visibility = View.GONE
                LinearLayoutAd!!.visibility = View.GONE
                ImageView1.visibility = View.GONE
                val bookCoverPath = LOAD_DATA_BOOK_URL + "${authorId}/${bookCover}"
                Picasso.get().load(bookCoverPath).into(ImageView)
                ImageView.visibility = View.VISIBLE
            }
            else if(pageNumber == (activity as PageShowActivity).PAGES_COUNT - 1) {
                TextViewPage!!.visibility = View.GONE
                TextViewInfo!!.visibility = View.GONE
                TextViewTime!!.visibility = View.GONE
                LinearLayoutAd!!.visibility = View.GONE
                ImageView.visibility = View.GONE
                val bookCoverPath = LOAD_DATA_BOOK_URL + "${authorId}/${bookCover}"
                Picasso.get().load(bookCoverPath).into(ImageView1)
                ImageView1.visibility = View.VISIBLE
                TextViewPublish.visibility = View.VISIBLE
                TextViewPublish.text = getString(R.string.book_end)
            }
            else {
                ImageView1.visibility = View.GONE
                TextViewPage!!.visibility = View.VISIBLE
                TextViewInfo!!.visibility = View.VISIBLE
                TextViewTime!!.visibility = View.VISIBLE
                LinearLayoutAd!!.visibility = View.GONE
                TextViewPublish.visibility = View.GONE
                ImageView.visibility = View.GONE

                // Count shown to the reader: with PAGES_COUNT 11 this is 9, so page 3 reads "3 /
                // 9".
                var PAGES_MAX = (activity as PageShowActivity).PAGES_COUNT - 2

                val db = bookDB!!.readableDatabase
                // Distinct rows for this book and page. If several match, the loop keeps the last
                // row's values. If none match, the defaults below stay, which makes the page a
                // text page of part 0.
                var cursor = db.query(true, "bookpages_table", arrayOf("pagesbook_id", "page_id", "bookpart_id", "bookpart_name", "first_char_page", "image", "len_page", "page_type"),
                    "pagesbook_id = ? AND page_id = ?", arrayOf("$bookId", "$pageNumber"), null, null, null, null)

                var bookpart_name = ""
                var first_char_page = 0
                var len_page = 0
                var bookpart_id = 0
                var page_image = ""
                var page_type = 0
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    do {
                        bookpart_name = cursor.getString(cursor.getColumnIndex("bookpart_name"))
                        // The numbers are stored as text and parsed; a non-numeric value throws
                        // NumberFormatException.
                        first_char_page = Integer.parseInt(cursor.getString(cursor.getColumnIndex("first_char_page")))
                        len_page = Integer.parseInt(cursor.getString(cursor.getColumnIndex("len_page")))
                        bookpart_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bookpart_id")))
                        page_image = cursor.getString(cursor.getColumnIndex("image"))
                        page_type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("page_type")))
                    } while (cursor.moveToNext())
                }
                cursor.close()

                val bookpart_name_show: String
                // Looks up the part's display name for the counter line and uses the first
                // matching row.
                cursor = db.query(true, "bookparts_table", arrayOf("partsbook_id", "part_id", "part_name", "first_page"),
                    "partsbook_id = ? AND part_id = ?", arrayOf("$bookId", "$bookpart_id"), null, null, null, null)

                if (cursor != null) {
                    cursor.moveToFirst()
                }
                bookpart_name_show = cursor.getString(cursor.getColumnIndex("part_name"))
                cursor.close()

                // page_type picks the layout: 1 is a page image, 2 a promo image, 3 an ad page and
                // 0 text.
                if(page_type == 1) {
                    ImageView1.visibility = View.VISIBLE
                    TextViewPage!!.visibility = View.GONE
                    TextViewInfo!!.text = "${pageNumber} / $PAGES_MAX" + " | " + bookpart_name_show
                    TextViewTime!!.text = " " + formattedDate

                    val filesDir = context?.getFilesDir()
                    // Image pages read <image>.jpg from the book's folder under the app files
                    // directory; if that file is missing, no bitmap is set.
                    val imgFile = File(filesDir, "/$bookId/$page_image" + ".jpg")
                    if (imgFile.exists()) {ImageView1.setImageBitmap(BitmapFactory.decodeFile(imgFile.absolutePath))}
                }
                else if(page_type == 2) {
                    TextViewPage!!.visibility = View.GONE
                    TextViewInfo!!.text = "${pageNumber} / $PAGES_MAX" + " | " + bookpart_name_show
                    TextViewTime!!.text = " " + formattedDate
                    ImageView1.visibility = View.VISIBLE
                    // A downloaded ad1.png in the files directory is used first; otherwise the
                    // bundled drawable is shown, and each choice opens its own web link on click.
                    val imgFile = File(requireActivity().filesDir, "ad1.png")
                    if (imgFile.exists()) {
                        ImageView1.setImageBitmap(BitmapFactory.decodeFile(imgFile.absolutePath))
                        ImageView1.setOnClickListener {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/allappscripts/newbook/meterclick.php?type=1")))
                        }
                    }
                    else {
                        ImageView1.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ad1))
                        ImageView1.setOnClickListener {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(VIRENTER)))
                        }
                    }
                }
                else if(page_type == 3) {
                    val linearPB = view.findViewById<LinearLayout>(R.id.linearPB)
                    TextViewPage!!.visibility = View.GONE
                    TextViewInfo!!.text = "${pageNumber} / $PAGES_MAX" + " | " + bookpart_name_show
                    TextViewTime!!.text = " " + formattedDate
                    ImageView1.visibility = View.GONE
                    TextViewPage!!.visibility = View.GONE
                    TextViewInfo!!.visibility = View.VISIBLE
                    TextViewTime!!.visibility = View.VISIBLE
                    TextViewPublish.visibility = View.GONE
                    ImageView.visibility = View.GONE
                    // The ad page shows only the counter, the clock and the ad block.
                    LinearLayoutAd!!.visibility = View.VISIBLE

                    if(pageNumber == it.getInt(ARGUMENT_PAGE_NUMBER)) {
                        if(settings != null) {
                            // Only when the rewarded flag is 0: a loaded ad makes the progress
                            // block visible, the block fades over 2000 ms in either case, and then
                            // the interstitial is shown if one is held.
                            if(settings.getInt(APP_PREFERENCES_REWARDED_OK, 0) == 0) {
                                if(adWasLoaded) linearPB.visibility = View.VISIBLE
                                linearPB.animate().alpha(0f).setDuration(2000)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            linearPB.visibility = View.GONE
                                            if (mInterstitialAd != null) {
                                                if (activity != null) {
                                                    // Shown once and then cleared, with adWasLoaded
                                                    // reset so the next text page loads a new ad.
                                                    mInterstitialAd!!.show(activity!!)
                                                    mInterstitialAd = null
                                                    adWasLoaded = false
                                                }
                                                linearPB.visibility = View.GONE
                                            }
                                        }
                                    })
                            }
                        }
                    }
                }
                else if(page_type == 0) {
                    // The part text is read only when the part changes; pages of the same part
                    // reuse the activity's contentString.
                    if((activity as PageShowActivity).numberPart != bookpart_id) {
                        (activity as PageShowActivity).contentString = ""

                        val filesDir = context?.getFilesDir()
                        var part_file = File(filesDir, "/$bookId/$bookpart_name")
                        try {
                            // Each line is appended with a trailing "\n", so a file with lines
                            // "ab" and "cd" becomes "ab\ncd\n", and every line break counts as one
                            // character in the page offsets. On IOException the stack trace is
                            // printed and the text read so far is kept.
                            var br = BufferedReader(FileReader(part_file))
                            br.use {
                                br.lines().forEach {
                                    (activity as PageShowActivity).contentString += it + "\n"
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        (activity as PageShowActivity).numberPart = bookpart_id
                        // определяем номер текущей главы
                        currentChapter = bookpart_id
                    }

                    // first_char_page is 1-based: first_char_page 1 with len_page 500 takes
                    // characters 0 to 499 of the part text.
                    val result = (activity as PageShowActivity).contentString.subSequence(first_char_page - 1, first_char_page - 1 + len_page).toString()

                    TextViewPage!!.text = result
                    TextViewInfo!!.text = "${pageNumber} / $PAGES_MAX" + " | " + bookpart_name_show
                    TextViewTime!!.text = " " + formattedDate

                    // Text pages preload an interstitial when the rewarded flag is 0 and none is
                    // loaded yet; the callbacks fill the shared mInterstitialAd and adWasLoaded
                    // that the ad page reads.
                    if(settings != null) {
                        if (settings.getInt(APP_PREFERENCES_REWARDED_OK, 0) == 0) {
                            if (!adWasLoaded) {
                                activity?.let {
                                    InterstitialAd.load(
                                        it, AD_UNIT_ID,
                                        AdRequest.Builder().build(),
                                        object : InterstitialAdLoadCallback() {
                                            // No retry happens here; adWasLoaded stays false, so
                                            // the next text page tries again.
                                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                                mInterstitialAd = null
                                                println(adError)
                                            }

                                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                                mInterstitialAd = interstitialAd
                                                adWasLoaded = true
                                            }
                                        })
                                }
                            }
                        }
                    }
                }
                // Closed only in the content-page branch, the one place the database is opened.
                db.close()
            }
        }
    }

    override fun onDestroyView() {
        // Cancelled before the view goes away, so the clock task stops posting updates.
        timer?.cancel()
        super.onDestroyView()
    }
}
