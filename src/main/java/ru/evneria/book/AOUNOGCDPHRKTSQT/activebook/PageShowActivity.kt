package ru.evneria.book.AOUNOGCDPHRKTSQT.activebook

import android.os.Bundle
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/**
 * The reader: a pager of PageFragments over the open book, from the cover (page 0) to the
 * closing page (PAGES_COUNT - 1), opened at curPage.
 */
class PageShowActivity : AppActivity() {

    var PAGES_COUNT = 0
    // the part whose text contentString holds; -1 before any part is read
    var numberPart = -1
    var contentString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_show)
        // Set before the pager creates its first PageFragment.
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels
        // Stored pages plus the cover. With 7 stored pages, numPages is 8 and PAGES_COUNT is 9, so
        // the closing page is at 8.
        numPages = BookDB(this).pageCount(bookId) + 1
        PAGES_COUNT = numPages + 1

        val pager = findViewById<ViewPager>(R.id.pager)
        // A new PageFragment for each page that comes back: each one schedules its clock once.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = PAGES_COUNT

            override fun getItem(position: Int) = PageFragment().apply {
                // A page's number is its pager position, so 0 is always the cover.
                arguments = Bundle().apply { putInt(ARGUMENT_PAGE_NUMBER, position) }
            }
        }
        // Set before the listener is added. From here on, curPage follows every swipe, so the book
        // menu can reopen the reader at that page.
        pager.currentItem = curPage
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                curPage = position
            }
        })
    }
}
