/*
 * Immutable price addon: an id, a name, an integer value and two edit flags, all fixed at
 * construction.
 */
package org.quavilia.taxi42.common;

public class OrderPriceAddon {

    /**
     * OrderPriceAddonsHelper compares these ids against getId. foreignCarIncluded checks
     * NEW_FOREIGN_CAR_ID, not the deprecated FOREIGN_CAR_ID.
     */
    public static final int FAR_PLACE_ID = 1;
    public static final int NEW_FOREIGN_CAR_ID = 8;
    public static final int PRIORITY_CAR = 9;
    @Deprecated
    public static final int FOREIGN_CAR_ID = 100;
    private int id;
    private String name;
    private int value;
    /**
     * Separate flags for whether a driver or a client may edit the value.
     */
    private boolean driverEditable;
    private boolean clientEditable;

    public OrderPriceAddon(int id, String name, int value, boolean driverEditable, boolean clientEditable) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.driverEditable = driverEditable;
        this.clientEditable = clientEditable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public boolean isDriverEditable() {
        return driverEditable;
    }

    public boolean isClientEditable() {
        return clientEditable;
    }
}
