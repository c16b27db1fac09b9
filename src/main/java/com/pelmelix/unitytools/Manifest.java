/*
 * Declares one custom permission name as a constant string.
 */
package com.pelmelix.unitytools;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tinybytes.massivewarfare.permission.C2D_MESSAGE";
    }
}
