/*
 * Points the GCM library's broadcast receiver at GCMIntentService by its fully qualified name.
 */
package com.galdalix.push.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends
        com.google.android.gcm.GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.galdalix.push.gcm.GCMIntentService";
    }

}
