/*
 * Exposes one contacts table through the ContentProvider interface. Query, insert, update and
 * delete all ignore the URI's path and work on the whole table, narrowed only by the selection.
 * Only insert notifies observers of the URI it was given.
 */
package ru.pelraro.data.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/** The app's contacts (name, email) in SQLite. */
class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // Version 1 with an empty onUpgrade: if the version is raised, an existing table stays as
        // it is.
        helper = object : SQLiteOpenHelper(context, "contacts.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, name TEXT, email TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // The helper opens the database file lazily, on the first read or write, not here.
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        helper.readableDatabase.query("contacts", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // SQLite assigns the new row id through the _id primary key.
        val id = helper.writableDatabase.insert("contacts", null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, id.toString())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        helper.writableDatabase.update("contacts", values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        helper.writableDatabase.delete("contacts", selection, selectionArgs)

    /**
     * Every URI reports the directory type, even one that ends in an id.
     */
    override fun getType(uri: Uri) = "vnd.android.cursor.dir/vnd.com.my.mail.contact"

    companion object {
        val contentUri: Uri = Uri.parse("content://com.my.mail.contacts/contacts")
    }
}
