/*
 * Exposes one permission name as a public string constant.
 */
package com.tallerex.nintama.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "info.evrato.unitygcmplugin.permission.C2D_MESSAGE";
    }
}
