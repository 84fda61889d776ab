/*
 * Callback that receives a PreferenceScreen root together with an XML id.
 */
package com.galdalix.packagebuddy.structures;

import android.preference.PreferenceScreen;

public interface OnPreferenceAttachedListener {
    public void onPreferenceAttached(PreferenceScreen root, int xmlId);
}
