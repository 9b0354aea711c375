/*
 * Lists the catalog kept in filesDir. A worker thread downloads it only when the file is missing,
 * and the rows are then built on the UI thread. Rows are sorted by the stored sort code, and each
 * row gets an icon for opened, stored or still to download. A tap runs loadBook off the UI thread
 * and, when it succeeds, points the shared book globals at that book and starts the reader.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.catalog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.activebook.PageShowActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.load.*
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/**
 * The books on the server, in the order of type_sorting[sort], each marked open, on the device or
 * to download; a tap loads the book when needed and opens it.
 */
class CatalogActivity : MenuActivity() {

    // These keys are indexed by the stored sort code: 0 sorts by title and 1 sorts by author.
    private val sortKeys = arrayOf("title", "author")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listBooks = ListView(this)
        setContentView(listBooks)
        val catalogFile = File(filesDir, CATALOG_FILE)
        // Network and file work stay off the UI thread, and view changes are posted back with
        // runOnUiThread.
        Thread {
            // An existing file is reused as it is, so this screen never refreshes it.
            if (!catalogFile.exists()) loadCatalog(this)
            runOnUiThread {
                // The file is checked again after the load, so a load that wrote nothing ends in
                // the no-connection toast.
                if (catalogFile.exists()) show(listBooks, JSONArray(catalogFile.readText())) else noConnection()
            }
        }.start()
    }

    private fun show(listBooks: ListView, catalog: JSONArray) {
        val sortCode = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getInt(APP_PREFERENCES_SORTCATALOG, 0)
        // sortedBy compares the strings in plain case-sensitive order, so "A Winter Garden" comes
        // before "The Lighthouse Keeper" by title.
        val books = (0 until catalog.length()).map { catalog.getJSONObject(it) }.sortedBy { it.getString(sortKeys[sortCode]) }
        val bookDB = BookDB(this)
        val rows = books.map {
            val icon = when {
                // The open book is checked first, so it shows as opened even though its pages are
                // also stored.
                it.getString("id") == bookId -> R.drawable.opened_book
                bookDB.pageCount(it.getString("id")) > 0 -> R.drawable.loaded_book
                else -> R.drawable.download_book
            }
            mapOf("icon" to icon, "text" to it.getString("title") + "\n" + it.getString("author"))
        }
        listBooks.adapter = SimpleAdapter(this, rows, android.R.layout.activity_list_item,
            arrayOf("icon", "text"), intArrayOf(android.R.id.icon, android.R.id.text1))
        // position indexes books because rows were mapped from books in the same sorted order.
        listBooks.setOnItemClickListener { _, _, position, _ -> open(books[position]) }
    }

    private fun open(book: JSONObject) {
        val id = book.getString("id")
        Thread {
            val ready = loadBook(this, id, book.getString("author_id"))
            runOnUiThread {
                if (ready) {
                    // A different book starts at its cover, page 0, while reopening the current
                    // book keeps curPage. The test has to run before bookId is overwritten.
                    if (id != bookId) curPage = 0
                    bookId = id
                    authorId = book.getString("author_id")
                    bookCover = book.getString("cover")
                    startActivity(Intent(this, PageShowActivity::class.java))
                } else {
                    noConnection()
                }
            }
        }.start()
    }

    private fun noConnection() = Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
}
