/*
 * Holds one permission name as a constant for compile-time reference.
 */
package me.hada.share;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
