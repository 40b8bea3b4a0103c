/*
 * Keeps the people projection and sort but targets one person by appending the id to the people
 * URI.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.net.Uri;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class PersonLoader extends PeopleLoader {

    public PersonLoader(String id) {
        super();
        setUri(Uri.withAppendedPath(FotobounceContract.People.getUri(), id));
    }

}
