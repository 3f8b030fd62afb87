/*
 * Holds the names of the two Android SIP permissions as string constants.
 */
package kz.dorvaro.pb;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
