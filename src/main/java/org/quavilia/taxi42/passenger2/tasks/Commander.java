/*
 * Builds the text command strings a driver client sends, with one static method per command. Each
 * public method lists its key/value pairs and hands them to makeCommand. makeCommand joins the
 * pairs as key=value separated by | and puts the driver's login, password and version in front.
 * Most methods put the command code under key c first. The class keeps no state, so each result
 * depends only on the arguments and the DriverInfo. Several methods drop an optional pair when its
 * argument is empty.
 */
package org.quavilia.taxi42.passenger2.tasks;

import org.quavilia.taxi42.passenger2.models.DriverInfo;

public class Commander {

    /**
     * Each inner array needs at least two elements, and only the first two are used. An empty
     * outer array returns null before driverInfo is read. Every public method here passes at least
     * one pair, so none of them returns null, and each needs a non-null driverInfo. Example:
     * driverOff gives d=<login>|p=<password>|v=<version>|c=off.
     */
    private static String makeCommand(String[][] commands, DriverInfo driverInfo){
        String command =  null;

        if (commands.length > 0) {
            // Pairs keep their array order. Keys and values are joined verbatim, and a null value
            // becomes the text null through string concatenation.
            command = commands[0][0] + "=" + commands[0][1];
            for (int i = 1; i < commands.length; i++) {
                command += "|";
                command += commands[i][0] + "=" + commands[i][1];
            }

            // The credentials are prepended after the body is built, so they always come first, in
            // the order d, p, v.
            command = "d=" + driverInfo.getLogin() + "|p=" + driverInfo.getPassword() +
                    "|v=" + driverInfo.getVersion() + "|" + command;
        }

        return command;
    }

    /**
     * Booleans are sent as 1 or 0. String.valueOf switches float and double to exponent form below
     * 0.001 and from 10^7 upward in magnitude, so a latitude of 0.0001 is sent as 1.0E-4.
     */
    public static String sendLocation(double lat, double lon, float speed, float course, boolean useAutoPlace, float radius, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "loc"},
                {"lat", String.valueOf(lat)},
                {"lon", String.valueOf(lon)},
                {"spd", String.valueOf(speed)},
                {"crs", String.valueOf(course)},
                {"ap", useAutoPlace ? "1" : "0"},
                {"aad", String.valueOf(radius)}
        }, driverInfo);
    }

    /**
     * Uses the same keys as sendLocation except crs, and takes speed and radius as double instead
     * of float.
     */
    public static String retrieveDriverState(double lat, double lon, double speed, boolean useAutoPlace, double radius, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "state"},
                {"lat", String.valueOf(lat)},
                {"lon", String.valueOf(lon)},
                {"spd", String.valueOf(speed)},
                {"ap", useAutoPlace ? "1" : "0"},
                {"aad", String.valueOf(radius)}
        }, driverInfo);
    }

    /**
     * Asks for state without a position: only the auto-place flag and radius follow c=state.
     */
    public static String retrieveDriverState(boolean useAutoPlace, double radius, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "state"},
                {"ap", useAutoPlace ? "1" : "0"},
                {"aad", String.valueOf(radius)}
        }, driverInfo);
    }

    public static String singleRetrieveDriverState(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "state"}
        }, driverInfo);
    }

    /**
     * Sends the position and auto-place flag but, unlike retrieveDriverState, no spd or aad pair.
     */
    public static String singleRetrieveDriverState(double lat, double lon, boolean autoPlace, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "state"},
                {"lat", String.valueOf(lat)},
                {"lon", String.valueOf(lon)},
                {"ap", autoPlace ? "1" : "0"}
        }, driverInfo);
    }

    /**
     * driverOn and setDriverState both send the state id under stid and differ only in the command
     * code.
     */
    public static String driverOn(int stateId, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "on"},
                {"stid", String.valueOf(stateId)}
        }, driverInfo);
    }

    public static String driverOff(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "off"}
        }, driverInfo);
    }

    public static String setPlace(int placeId, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "plc"},
                {"plid", "" + placeId}
        }, driverInfo);
    }

    public static String setDriverState(int stateId, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "stt"},
                {"stid", "" + stateId}
        }, driverInfo);
    }

    /**
     * Uses the same stid key as setDriverState, but with the command code ostt.
     */
    public static String setOrderState(int stateId, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "ostt"},
                {"stid", "" + stateId}
        }, driverInfo);
    }

    public static String retrievePlaces(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "places"}
        }, driverInfo);
    }

    /**
     * Sends c=dc with no plid, whereas retrieveDistributedCalls sends the same code together with
     * a place id.
     */
    public static String retrieveDcCounts(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "dc"}
        }, driverInfo);
    }

    public static String retrieveCounts(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "counts"}
        }, driverInfo);
    }

    public static String retrieveOtherSos(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "l99"}
        }, driverInfo);
    }

    public static String resetFixedPrice(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "rfp"}
        }, driverInfo);
    }

    public static String retrieveProblems(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "problems"}
        }, driverInfo);
    }

    public static String retrieveStatistics(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "st"}
        }, driverInfo);
    }

    public static String retrieveRejects(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "rejects"}
        }, driverInfo);
    }

    /**
     * Price goes out as a whole number, stand as the given long and distance as a double. All
     * values are passed through without rounding.
     */
    public static String endOrder(int ostateId, int price, int mode, long realStand, double realDistance, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "eo"},
                {"stid", "" + ostateId},
                {"pr", "" + price},
                {"mode", String.valueOf(mode)},
                {"stand", String.valueOf(realStand)},
                {"distance", String.valueOf(realDistance)}
        }, driverInfo);
    }

    public static String acceptOrder(int time, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "ao"},
                {"atime", String.valueOf(time)}
        }, driverInfo);
    }

    public static String rejectOrder(int reasonId, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "ro"},
                {"rid", String.valueOf(reasonId)}
        }, driverInfo);
    }

    /**
     * Produces exactly the same string as retrieveNearDistributedCalls(int, DriverInfo) for the
     * same arguments.
     */
    public static String retrieveDistributedCalls(int placeId, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "dc"},
                {"plid", String.valueOf(placeId)}
        }, driverInfo);
    }

    public static String takeOrder(int callId, int time, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "to"},
                {"cid", String.valueOf(callId)},
                {"atime", String.valueOf(time)}
        }, driverInfo);
    }

    /**
     * callName is inserted verbatim under rcn. transferBonus builds the same pairs under the code
     * trnsfrb.
     */
    public static String transferMoney(String callName, int sum, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "trnsfr"},
                {"rcn", callName},
                {"sum", String.valueOf(sum)}
        }, driverInfo);
    }

    public static String transferBonus(String callName, int sum, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "trnsfrb"},
                {"rcn", callName},
                {"sum", String.valueOf(sum)}
        }, driverInfo);
    }

    public static String addDriverCallRequest(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "cm"}
        }, driverInfo);
    }

    public static String addDriverClientRequest(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "ccl"}
        }, driverInfo);
    }

    public static String sos(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "99"}
        }, driverInfo);
    }
    public static String cancelSos(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "c99"}
        }, driverInfo);
    }

    /**
     * The position-based lookup has its own code, dcnear. The int overload below sends c=dc with
     * plid instead.
     */
    public static String retrieveNearDistributedCalls(double lat, double lon, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "dcnear"},
                {"lat", String.valueOf(lat)},
                {"lon", String.valueOf(lon)}
        }, driverInfo);
    }

    public static String retrieveNearDistributedCalls(int placeId, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "dc"},
                {"plid", String.valueOf(placeId)}
        }, driverInfo);
    }

    public static String retrieveAdvDistributedCalls(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "dcadv"}
        }, driverInfo);
    }


    /**
     * Here pushid comes before c, so the command code is not the first pair after the credentials.
     * A null pushRegId is sent as pushid=null.
     */
    public static String retrieveTaximeterParamsWithPushId(String pushRegId, DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"pushid", pushRegId},
                {"c", "tax-params"}
        }, driverInfo);
    }

    public static String retrieveTaximeterParams(DriverInfo driverInfo) {
        return makeCommand(new String[][]{
                {"c", "tax-params"}
        }, driverInfo);
    }

    public static String retrieveOrderPriceAddons(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "price-addons"}
        }, driverInfo);
    }

    /**
     * Addon ids are joined with commas, so {3, 7, 12} gives price-addons=3,7,12. A null or empty
     * array sends c=set-price-addons with no price-addons pair at all.
     */
    public static String setOrderPriceAddons(int[] addons, DriverInfo driverInfo) {
        String res;

        if (addons != null && addons.length > 0) {
            StringBuilder strAddons = new StringBuilder();
            for (int addon : addons) {
                // A comma is written only between ids, so the list has no leading or trailing
                // separator.
                if (strAddons.length() > 0) strAddons.append(",");
                strAddons.append(addon);
            }

            res = makeCommand(new String[][] {
                    {"c", "set-price-addons"},
                    {"price-addons", strAddons.toString()}
            }, driverInfo);
        } else {
            res = makeCommand(new String[][] {
                    {"c", "set-price-addons"}
            }, driverInfo);
        }

        return res;
    }

    /**
     * at carries standTime and lt carries stopTime, both as the raw long values given.
     */
    public static String sendManualStand(long standTime, long stopTime, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "ms"},
                {"at", String.valueOf(standTime)},
                {"lt", String.valueOf(stopTime)}
        }, driverInfo);
    }

    public static String bonusesToBill(int sum, DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "btb"},
                {"sum", String.valueOf(sum) }
        }, driverInfo);
    }

    public static String retrievePriorityBuyParams(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "pbp"}
        }, driverInfo);
    }

    public static String buyPriority(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "pb"}
        }, driverInfo);
    }

    public static String retrieveDriverRequests(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "reqs"}
        }, driverInfo);
    }

    /**
     * placeId goes under the key id here, not plid as in the other place-based commands.
     */
    public static String addDriverRequest(int placeId, String remark, DriverInfo driverInfo) {
        String command;

        // The remark is trimmed only for this check and is sent untrimmed. A null, empty or blank
        // remark drops the r pair.
        if (remark != null && !"".equals(remark.trim())) {
            command = makeCommand(new String[][] {
                    {"c", "req"},
                    {"id", String.valueOf(placeId)},
                    {"r", remark}
            }, driverInfo);
        } else {
            command = makeCommand(new String[][] {
                    {"c", "req"},
                    {"id", String.valueOf(placeId)}
            }, driverInfo);
        }

        return command;
    }

    public static String retrieveCarTypes(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "cartypes"}
        }, driverInfo);
    }

    public static String retrieveCarClasses(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "carclasses"}
        }, driverInfo);
    }

    public static String retrieveCargoTypes(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "cargotypes"}
        }, driverInfo);
    }

    public static String retrieveSoundNotifications(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "sntfs"}
        }, driverInfo);
    }

    public static String retrieveAnnouncements(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "antfs"}
        }, driverInfo);
    }

    public static String retrieveAcquiringBindings(DriverInfo driverInfo) {
        return makeCommand(new String[][] {
                {"c", "acqb"}
        }, driverInfo);
    }

    /**
     * driverInfo is the first parameter here, unlike the other methods, which take it last.
     */
    public static String startAcquiringPayment(DriverInfo driverInfo, String uid, double sum) {
        String command;

        // Only a null or empty uid is dropped. Unlike addDriverRequest there is no trim, so a
        // blank uid is still sent. sum is a double, so 150 goes out as 150.0.
        if (uid == null || uid.isEmpty()) {
            command = makeCommand(new String[][] {
                    {"c", "stacqp"},
                    {"sum", String.valueOf(sum)}
            }, driverInfo);
        } else {
            command = makeCommand(new String[][] {
                    {"c", "stacqp"},
                    {"uid", uid},
                    {"sum", String.valueOf(sum)}
            }, driverInfo);
        }

        return command;
    }
}
