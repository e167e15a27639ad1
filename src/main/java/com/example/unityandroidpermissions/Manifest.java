/*
 * Holds the same C2D_MESSAGE permission string under a second package name.
 */
package com.example.unityandroidpermissions;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.Dorrilor.MysticMessenger.permission.C2D_MESSAGE";
    }
}
