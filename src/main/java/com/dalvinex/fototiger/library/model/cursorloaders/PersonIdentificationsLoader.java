/*
 * Narrows the inherited identifications query to rows whose person_id matches the given id.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class PersonIdentificationsLoader extends IdentificationsLoader {

    public PersonIdentificationsLoader(String personId) {
        setSelection("person_id = ?");
        setSelectionArgs(new String[]{personId});
    }
}
