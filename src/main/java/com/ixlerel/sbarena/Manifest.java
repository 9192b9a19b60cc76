/*
 * Holds a permission name as a compile-time string constant.
 */
package com.ixlerel.sbarena;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixlerel.sbarena.permission.C2D_MESSAGE";
    }
}
