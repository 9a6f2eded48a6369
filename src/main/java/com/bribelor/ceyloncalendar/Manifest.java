/*
 * Declares this app's C2D_MESSAGE permission name as a string constant.
 */
package com.bribelor.ceyloncalendar;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.bribelor.ceyloncalendar.permission.C2D_MESSAGE";
    }
}
