/*
 * Holds a taximeter's tariff settings and turns a trip's distance, stand time and extra charges
 * into a price. The settings come from the field defaults, the full constructor or the setters.
 * The constructor also parses a comma-separated list of per-kilometre prices. calculatePrice adds
 * four parts: the start value, the distance charge past the free distance, the stand charge from
 * getStandPrice, and each addon's value. The listed per-kilometre prices cover the first paid
 * kilometres one by one, and kilometerPrice covers any distance beyond the list.
 */
package org.quavilia.taxi42.passenger2.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.quavilia.taxi42.common.OrderPriceAddon;

public class TaximeterParams implements Serializable {
    private long timeShift = 0;
    private int startValue = 100;
    private int freeWaitTime = 10;
    private int freeDistance = 3;
    private float standSpeedBorder = 5;
    private float jamSpeedBorder = 10;
    private float standPriceMin = 4; // в минуту
    private float jamPriceMin = 2; // в минуту
    private float kilometerPrice = 15;
    private int jamBorderSec = 40;
    private int jamBufferTimeSec = 5;
    private int standBorderSec = 60;

    /**
     * Prices for successive paid kilometres. Entry 0 is the first kilometre after freeDistance,
     * entry 1 the second, and so on. Any distance beyond the list is charged at kilometerPrice.
     */
    private ArrayList<Float> perKmPrices = new ArrayList<>();

    public TaximeterParams() {
    }

    public TaximeterParams(long timeShift, int startValue, int freeWaitTime, int freeDistance,
                           float standSpeedBorder, float jamSpeedBorder, float standPriceMin, float jamPriceMin,
                           float kilometerPrice, int standBorderSec, int jamBorderSec, int jamBufferTimeSec, String kmPrices) {
        this.timeShift = timeShift;
        this.startValue = startValue;
        this.freeWaitTime = freeWaitTime;
        this.freeDistance = freeDistance;
        this.standSpeedBorder = standSpeedBorder;
        this.jamSpeedBorder = jamSpeedBorder;
        this.standPriceMin = standPriceMin;
        this.jamPriceMin = jamPriceMin;
        this.kilometerPrice = kilometerPrice;
        this.jamBorderSec = jamBorderSec;
        this.jamBufferTimeSec = jamBufferTimeSec;
        this.standBorderSec = standBorderSec;

        perKmPrices.clear();
        // A null or empty string leaves the list empty, so calculatePrice then charges all paid
        // distance at kilometerPrice.
        if (kmPrices != null && !"".equals(kmPrices)) {
            String[] items = kmPrices.split(",");
            if (items != null && items.length > 0) {
                for (String item : items) {
                    try {
                        // Each item is trimmed before parsing, so "20, 18" gives [20.0, 18.0].
                        perKmPrices.add(Float.parseFloat(item.trim()));
                    } catch (Exception e) {
                        // An item that fails to parse, including an empty one between two commas,
                        // still takes its slot at kilometerPrice, so later entries keep their
                        // positions. With kilometerPrice 15, "20,x,18" gives [20, 15, 18]. This
                        // relies on kilometerPrice being assigned above this loop.
                        perKmPrices.add(this.kilometerPrice);
                    }
                }
            }
        }
    }

    public long getTimeShift() {
        return timeShift;
    }

    public int getStartValue() {
        return startValue;
    }

    public int getFreeWaitTime() {
        return freeWaitTime;
    }

    public int getFreeDistance() {
        return freeDistance;
    }

    public float getStandSpeedBorder() {
        return standSpeedBorder;
    }

    public float getJamSpeedBorder() {
        return jamSpeedBorder;
    }

    public float getStandPriceMin() {
        return standPriceMin;
    }

    public float getJamPriceMin() {
        return jamPriceMin;
    }

    public float getKilometerPrice() {
        return kilometerPrice;
    }

    public int getJamBorderSec() {
        return jamBorderSec;
    }

    public int getJamBufferTimeSec() {
        return jamBufferTimeSec;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter later prices.
     */
    public ArrayList<Float> getPerKmPrices() {
        return perKmPrices;
    }

    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
    }

    public void setFreeWaitTime(int freeWaitTime) {
        this.freeWaitTime = freeWaitTime;
    }

    public void setFreeDistance(int freeDistance) {
        this.freeDistance = freeDistance;
    }

    public void setStandSpeedBorder(float standSpeedBorder) {
        this.standSpeedBorder = standSpeedBorder;
    }

    public void setJamSpeedBorder(float jamSpeedBorder) {
        this.jamSpeedBorder = jamSpeedBorder;
    }

    public void setStandPriceMin(float standPriceMin) {
        this.standPriceMin = standPriceMin;
    }

    public void setJamPriceMin(float jamPriceMin) {
        this.jamPriceMin = jamPriceMin;
    }

    public void setKilometerPrice(float kilometerPrice) {
        this.kilometerPrice = kilometerPrice;
    }

    public void setJamBorderSec(int jamBorderSec) {
        this.jamBorderSec = jamBorderSec;
    }

    public void setJamBufferTimeSec(int jamBufferTimeSec) {
        this.jamBufferTimeSec = jamBufferTimeSec;
    }

    /**
     * Stores the reference as given. A null list is accepted, and calculatePrice treats it like an
     * empty one.
     */
    public void setPerKmPrices(ArrayList<Float> perKmPrices) {
        this.perKmPrices = perKmPrices;
    }

    public int getStandBorderSec() {
        return standBorderSec;
    }

    public void setStandBorderSec(int standBorderSec) {
        this.standBorderSec = standBorderSec;
    }

    /**
     * distance is measured in the same unit as freeDistance and as one step of the per-km list.
     * standTime is passed straight to getStandPrice.
     */
    public double calculatePrice(double distance, long standTime, List<OrderPriceAddon> addons) {
        double result = getStartValue();

        // Only distance beyond freeDistance is paid. A distance at or below it adds nothing for
        // distance.
        double curDist = distance - getFreeDistance();

        if (curDist > 0) {
            List<Float> prices = getPerKmPrices();
            if (prices == null || prices.size() == 0) {
                result += getKilometerPrice()*curDist;
            } else {
                // diff is the paid distance not covered by the list, charged at the flat rate.
                // Example: freeDistance 3, distance 5.5, prices [20, 18], rate 15. Then curDist is
                // 2.5, diff is 0.5, and this adds 7.5.
                double diff = curDist - prices.size();
                if (diff > 0) {
                    result += getKilometerPrice() * diff;
                }

                for (int i = 0; i < prices.size(); i++) {
                    // Each entry charges one whole unit while more than one unit remains. A final
                    // fraction, or an exact remaining 1, is charged pro rata and ends the loop.
                    // Continuing the example: +20 leaves curDist 1.5, +18 leaves 0.5, and the list
                    // is exhausted, so the total before stand and addons is 100 + 7.5 + 38 =
                    // 145.5.
                    if (curDist > 1) {
                        result += prices.get(i);
                        curDist -= 1;
                    } else {
                        result += prices.get(i)*curDist;
                        break;
                    }
                }
            }
        }

        result += getStandPrice(standTime);

        // A null or empty addon list adds nothing; otherwise each addon's value is added
        // unchanged.
        if (addons != null && addons.size() > 0) {
            for (OrderPriceAddon addon : addons) {
                result += addon.getValue();
            }
        }

        return result;
    }

    /**
     * Dividing by 60000 converts milliseconds to minutes for the per-minute rate, so 180000 ms at
     * rate 4 gives 12.
     */
    public float getStandPrice(long standTime) {
        return standTime/60000f * getStandPriceMin();
    }
}
