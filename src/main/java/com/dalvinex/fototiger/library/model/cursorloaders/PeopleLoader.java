/*
 * Loads every person row with all People columns, built on the application context rather than a
 * caller's.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class PeopleLoader extends CursorLoader {

    public PeopleLoader() {
        super(FotobounceApplication.getAppContext());
        setUri(FotobounceContract.People.getUri());
        setProjection(FotobounceContract.People.getAllColumns());
        // lower() makes the sort ignore case, so the names "bob" and "Alice" come out as Alice,
        // bob.
        setSortOrder("lower(people.name)");
    }

}
