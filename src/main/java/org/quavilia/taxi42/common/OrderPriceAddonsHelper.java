/*
 * Static checks over order price addons that match by the id constants of OrderPriceAddon. A null
 * collection or a null entry counts as no match.
 */
package org.quavilia.taxi42.common;

public class OrderPriceAddonsHelper {
    /**
     * Stops at the first addon whose id equals addonId, so duplicates do not change the result.
     */
    public static boolean included(final Iterable<OrderPriceAddon> addons, final int addonId) {
        boolean result = false;
        if (addons != null) {
            for (final OrderPriceAddon oa : addons) {
                if (oa != null && oa.getId() == addonId) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean priorityCarIncluded(final Iterable<OrderPriceAddon> addons) {
        return included(addons, OrderPriceAddon.PRIORITY_CAR);
    }

    public static boolean foreignCarIncluded(final Iterable<OrderPriceAddon> addons) {
        return included(addons, OrderPriceAddon.NEW_FOREIGN_CAR_ID);
    }

    /**
     * Returns the value of the first priority-car addon, or 0 when there is none, so an addon
     * whose value is 0 looks the same as a missing one.
     */
    public static int getPriorityCarAddonPrice(final Iterable<OrderPriceAddon> addons) {
        int result = 0;
        if (addons != null) {
            for (final OrderPriceAddon oa : addons) {
                if (oa != null && oa.getId() == OrderPriceAddon.PRIORITY_CAR) {
                    result = oa.getValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same test over raw ids; a null or empty array gives false.
     */
    public static boolean priorityCarIncluded(final int[] addonIds) {
        boolean result = false;
        if (addonIds != null && addonIds.length != 0) {
            for (final int addonId : addonIds) {
                if (addonId == OrderPriceAddon.PRIORITY_CAR) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
