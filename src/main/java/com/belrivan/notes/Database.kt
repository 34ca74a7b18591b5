/*
 * Keeps notes in one SQLite table through SQLiteOpenHelper, which opens the database on the first
 * readableDatabase or writableDatabase call and runs onCreate once for a new file. insertNotes and
 * updateNotes build their row with the shared values helper, so both write the same four text
 * columns. updateNotes and deleteMyNotes match rows by _id, and fetchAll returns a cursor over
 * every row.
 */
package com.belrivan.notes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The notes table; MainActivity reads its columns by name.
 */
class Database(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "notes.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NOTES = "notes"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // In an empty table, AUTOINCREMENT ids start at 1. fetchAll returns the columns in this
        // declared order.
        db.execSQL("CREATE TABLE $TABLE_NOTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, dates TEXT, remark TEXT, isprotected TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun fetchAll(): Cursor = readableDatabase.query(TABLE_NOTES, null, null, null, null, null, null)

    fun insertNotes(title: String?, date: String?, remarks: String?, isProtected: String?) {
        writableDatabase.insert(TABLE_NOTES, null, values(title, date, remarks, isProtected))
    }

    /**
     * A null id becomes the text "null", which matches no integer _id, so nothing is updated.
     */
    fun updateNotes(id: Int?, title: String?, date: String?, remarks: String?, isProtected: String?) {
        writableDatabase.update(TABLE_NOTES, values(title, date, remarks, isProtected), "_id = ?", arrayOf(id.toString()))
    }

    fun deleteMyNotes(id: String) {
        writableDatabase.delete(TABLE_NOTES, "_id = ?", arrayOf(id))
    }

    private fun values(title: String?, date: String?, remarks: String?, isProtected: String?) = ContentValues().apply {
        put("name", title)
        put("dates", date)
        put("remark", remarks)
        put("isprotected", isProtected)
    }
}
