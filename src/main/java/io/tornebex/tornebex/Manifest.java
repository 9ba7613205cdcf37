/*
 * Holds the app-specific permission name as a string constant for code use.
 */
package io.tornebex.tornebex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="io.tornebex.tornebex.permission.C2D_MESSAGE";
    }
}
