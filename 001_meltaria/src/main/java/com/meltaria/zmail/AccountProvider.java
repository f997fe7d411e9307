/*
 * Exposes one SQLite table as a content provider. The database opens lazily through an
 * SQLiteOpenHelper created in onCreate, and every query, insert, update and delete goes to the
 * same table whatever the Uri says. Only insert notifies observers of the given Uri.
 */
package com.meltaria.zmail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import chiral.emailcommon.provider.Account;

/**
 * Serves the account rows at EmailConstantsImplzMail's account Uri, from SQLite; the table's
 * columns are Account.PROJECTION.
 */
public final class AccountProvider extends ContentProvider {

    private static final String TABLE = "account";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade, so the schema is built only when the database file is
        // first created.
        helper = new SQLiteOpenHelper(getContext(), "accounts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The first projection column becomes the integer primary key and each further one
                // a TEXT column; a projection a, b, c gives CREATE TABLE account (a INTEGER
                // PRIMARY KEY, b TEXT, c TEXT).
                final StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + Account.PROJECTION[0] + " INTEGER PRIMARY KEY");
                for (int i = 1; i < Account.PROJECTION.length; i++) {
                    sql.append(", ").append(Account.PROJECTION[i]).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not written, and that -1 is then
        // appended to the returned Uri as the id.
        final long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
