/*
 * Holds the C2D message permission name as a string constant inside a nested permission class.
 */
package info.evrato.unitygcmplugin;

public final class Manifest {

    /**
     * Manifest.java 内のクラス permission
     */
    public static final class permission {
        /**
         * 文字列.
         */
        public static final String C2D_MESSAGE = "info.evrato.unitygcmplugin.permission.C2D_MESSAGE";
    }
}
