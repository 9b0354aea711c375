/*
 * Builds the open book's menu in code from the parts of bookId in the local database, with a
 * day/night switch above the list of parts. A tap on a part and a flip of the switch both go
 * through read, which stores the page in curPage, restarts the reader and closes this menu, so the
 * new reader shows the chosen page or mode.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.activebook

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat

import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/**
 * The book's menu: its parts, the current one marked, and the day/night switch.
 */
class MenuBookActivity : MenuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are parallel lists: index i in each is the same part, in part_id order from the
        // query, and the list rows keep that order.
        val partIds = ArrayList<Int>()
        val partNames = ArrayList<String>()
        val firstPages = ArrayList<Int>()
        // use closes the database once the rows are copied, so the views below work only from
        // these lists.
        BookDB(this).readableDatabase.use { db ->
            db.query("bookparts_table", arrayOf("part_id", "part_name", "first_page"), "partsbook_id = ?",
                arrayOf(bookId), null, null, "part_id").use {
                while (it.moveToNext()) {
                    partIds.add(it.getInt(0))
                    partNames.add(it.getString(1))
                    firstPages.add(it.getInt(2))
                }
            }
        }

        val switchNight = SwitchCompat(this)
        switchNight.setText(R.string.night)
        // Any nonzero stored mode counts as night.
        switchNight.isChecked = switchDayNight != 0
        switchNight.setOnCheckedChangeListener { _, isChecked ->
            switchDayNight = if (isChecked) 1 else 0
            // The page stays the same, and the rebuilt reader shows it in the new mode.
            read(curPage)
        }
        val listParts = ListView(this)
        listParts.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, partNames)
        listParts.choiceMode = ListView.CHOICE_MODE_SINGLE
        // indexOf gives the row of the part whose id currentChapter holds, for example 1 for the
        // second part, or -1 when no part has that id.
        listParts.setItemChecked(partIds.indexOf(currentChapter), true)
        // position can index firstPages because the adapter shows partNames in the same order.
        listParts.setOnItemClickListener { _, _, position, _ -> read(firstPages[position]) }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(switchNight)
        layout.addView(listParts)
        setContentView(layout)
    }

    // back to the reader, rebuilt at the given page
    private fun read(page: Int) {
        // This must be set before the start, because the new reader opens at curPage.
        curPage = page
        // With CLEAR_TOP and the standard launch mode, a reader already in the task is closed with
        // everything above it and then created anew.
        startActivity(Intent(this, PageShowActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
