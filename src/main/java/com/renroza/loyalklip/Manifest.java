/*
 * Holds the app's permission name for cloud-to-device messages as a constant.
 */
package com.renroza.loyalklip;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.renroza.loyalklip.permission.C2D_MESSAGE";
    }
}
