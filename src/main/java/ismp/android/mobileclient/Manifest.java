package ismp.android.mobileclient;

/**
 * Helper class to get access to various information in the AndroidManifest.xml of our project.
 *
 */
public final class Manifest {
    
    public static final class permission {
        /**
         * Compile-time constant, so callers inline this string and must be rebuilt after a change.
         */
        public static final String MAPS_RECEIVE = "acti.android.ActiveMobileClient.permission.MAPS_RECEIVE";
    }

}
