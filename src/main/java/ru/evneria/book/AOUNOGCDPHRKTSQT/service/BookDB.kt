package ru.evneria.book.AOUNOGCDPHRKTSQT.service

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The books on the device: one row per page in bookpages_table and per part in bookparts_table,
 * each keyed by the book's id.
 */
class BookDB(context: Context) : SQLiteOpenHelper(context, "books.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Column names match the keys of book.json's pages and parts, which insertRows copies
        // unchanged. The *book_id column holds the book's id.
        db.execSQL("CREATE TABLE bookpages_table (pagesbook_id TEXT, page_id INTEGER, bookpart_id INTEGER, " +
            "bookpart_name TEXT, first_char_page INTEGER, len_page INTEGER, image TEXT, page_type INTEGER)")
        db.execSQL("CREATE TABLE bookparts_table (partsbook_id TEXT, part_id INTEGER, part_name TEXT, first_page INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The stored pages of a book; 0 when it is not on the device. */
    fun pageCount(id: String): Int = readableDatabase.use {
        // Each call opens and closes a readable database.
        DatabaseUtils.queryNumEntries(it, "bookpages_table", "pagesbook_id = ?", arrayOf(id)).toInt()
    }
}
