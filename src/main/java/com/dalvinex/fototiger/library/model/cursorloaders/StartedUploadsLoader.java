/*
 * Selects uploads that have started but have neither a finish date nor a result, keeping the
 * inherited rowid DESC order.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class StartedUploadsLoader extends UploadsLoader {

    public StartedUploadsLoader() {
        super();
        String selection = 
                "date_finished IS NULL AND " +
                "date_started IS NOT NULL AND " +
                "result IS NULL";
        setSelection(selection);
    }
}
