/*
 * Holds the package's maps receive permission name as a constant.
 */
package com.galdalix.packagebuddy;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.galdalix.packagebuddy.permission.MAPS_RECEIVE";
    }
}
