/*
 * Declares removal of a model object from a given SQLite database.
 */
package com.dalvinex.fototiger.library.model;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseDeletable {
    void delete(SQLiteDatabase database);
}
