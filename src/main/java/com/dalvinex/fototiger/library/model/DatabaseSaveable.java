/*
 * Declares writing a model object to a given SQLite database, returning whether it is now saved.
 */
package com.dalvinex.fototiger.library.model;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseSaveable {
    boolean save(SQLiteDatabase database);
}
