/*
 * Two payment types, each with a fixed numeric id from getId.
 */
package org.quavilia.taxi42.common;

public enum PaymentType {
    SYSTEM(3),DRIVER_LICENSE(18);

    int id;

    PaymentType(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

}
