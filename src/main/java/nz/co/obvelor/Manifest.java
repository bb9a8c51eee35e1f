/*
 * Exposes one custom Android permission name as a compile-time string constant.
 */
package nz.co.obvelor;

public final class Manifest {
    /**
     * Referenced as Manifest.permission.MAPS_RECEIVE.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ixnonix.app.permission.MAPS_RECEIVE";
    }
}
