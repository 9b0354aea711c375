package ru.evneria.book.AOUNOGCDPHRKTSQT.load

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.TextView

import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.activebook.PageShowActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.catalog.CatalogActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/** The last catalog loaded from the server, kept in filesDir. */
const val CATALOG_FILE = "catalog.json"

/**
 * The launcher. Before catalog access it makes sure the app's own book is on the device and opens
 * it; after access it reloads a stale catalog and opens the catalog.
 */
class StartActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textStart = TextView(this)
        textStart.setText(R.string.app_name)
        setContentView(textStart)

        val sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        // All times in the preferences are epoch seconds.
        val now = Instant.now().epochSecond
        // a reward lasts seven days
        if (now - sPref.getLong(APP_PREFERENCES_REWARDED_TIME, 0) > sevenDays) {
            sPref.edit().putInt(APP_PREFERENCES_REWARDED_OK, 0).apply()
        }
        // An empty bookId falls back to the app's own book from the string resources.
        if (bookId == "") {
            bookId = getString(R.string.book_id)
            authorId = getString(R.string.author_id)
            bookCover = getString(R.string.book_cover)
        }
        val showCatalog = sPref.getInt(APP_PREFERENCES_SHOWCATALOG, 0) == 1
        Thread {
            val ready = if (showCatalog) {
                // Short-circuit order matters. A catalog fetched within oneDay skips the network,
                // and CatalogActivity loads the file itself if it is missing. Otherwise the
                // catalog is reloaded, and the time is stored only after a good load. Failing
                // that, an older file still opens.
                now - sPref.getLong(APP_PREFERENCES_PREVIOUSCONNECT, 0) <= oneDay ||
                    loadCatalog(this) && sPref.edit().putLong(APP_PREFERENCES_PREVIOUSCONNECT, now).commit() ||
                    File(filesDir, CATALOG_FILE).exists()
            } else {
                loadBook(this, bookId, authorId)
            }
            runOnUiThread {
                if (ready) {
                    val screen = if (showCatalog) CatalogActivity::class.java else PageShowActivity::class.java
                    startActivity(Intent(this, screen))
                    finish()
                } else {
                    // The app stays on this screen with no retry.
                    textStart.setText(R.string.no_internet)
                }
            }
        }.start()
    }
}

/** Copies url into file; false, with connectInternet cleared, when the server can't be reached. */
fun fetch(url: String, file: File): Boolean {
    // connectInternet is global and set by every fetch, so it tells only the last attempt.
    connectInternet = try {
        // The whole body is read before the file is touched, so a failed download leaves an
        // existing file as it was.
        val bytes = URL(url).readBytes()
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    } catch (e: IOException) {
        false
    }
    return connectInternet
}

/** The list of books on the server, into filesDir. */
fun loadCatalog(context: Context): Boolean =
    fetch(CATALOG_URL + context.getString(R.string.book_id), File(context.filesDir, CATALOG_FILE))

/**
 * Makes sure a book is on the device: unless BookDB holds it, its book.json, part files and
 * pictures from the server into filesDir/<id>/, then its rows into BookDB.
 */
fun loadBook(context: Context, id: String, author: String): Boolean {
    // Rows are written in one transaction, so any stored page means the whole book was stored.
    if (BookDB(context).pageCount(id) > 0) return true
    val dir = File(context.filesDir, id)
    val url = "$LOAD_DATA_BOOK_URL$author/$id/"
    if (!fetch(url + "book.json", File(dir, "book.json"))) return false
    val book = JSONObject(File(dir, "book.json").readText())
    val pages = book.getJSONArray("pages")
    // A set, so a part file shared by many pages is fetched once.
    val files = HashSet<String>()
    for (i in 0 until pages.length()) {
        val page = pages.getJSONObject(i)
        files.add(page.getString("bookpart_name"))
        // Only pages of type 1 have a picture, named image + ".jpg".
        if (page.getInt("page_type") == 1) files.add(page.getString("image") + ".jpg")
    }
    // all stops at the first failure. Files fetched before it stay in dir, but nothing enters
    // BookDB.
    if (!files.all { fetch(url + it, File(dir, it)) }) return false

    val db = BookDB(context).writableDatabase
    // Both tables are written in one transaction, so pageCount turns nonzero only with the parts
    // in place.
    db.beginTransaction()
    insertRows(db, "bookparts_table", "partsbook_id", id, book.getJSONArray("parts"))
    insertRows(db, "bookpages_table", "pagesbook_id", id, pages)
    db.setTransactionSuccessful()
    db.endTransaction()
    db.close()
    return true
}

private fun insertRows(db: SQLiteDatabase, table: String, idColumn: String, id: String, rows: JSONArray) {
    // Old rows of this id go first, so a reload never leaves duplicates.
    db.delete(table, "$idColumn = ?", arrayOf(id))
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        val values = ContentValues()
        values.put(idColumn, id)
        // Every JSON key becomes the column of the same name. Values go in as strings, and
        // SQLite's INTEGER affinity stores numeric ones as numbers.
        row.keys().forEach { values.put(it, row.getString(it)) }
        db.insert(table, null, values)
    }
}
