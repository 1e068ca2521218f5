/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package de.torteria.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.torteria.app.permission.C2D_MESSAGE";
    }
}
