package com.prinenix.ceylontvapp;

import android.content.Context;

/**
 * Supplies the simple class names of the screens a list of sections opens, one per row.
 */
public interface ClassNameProvider {

    /**
     * Get the class names, in row order
     * @param context The context to read the resources from
     * @return The simple class names
     */
    String[] getClassNamesArray(Context context);
}
