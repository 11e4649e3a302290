/*
 * Holds the cloud-to-device messaging permission name as a string constant.
 */
package org.quavilia.taxi42.passenger2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="org.quavilia.taxi42.passenger2.permission.C2D_MESSAGE";
    }
}
