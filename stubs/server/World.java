/*
 * STAND-IN, not the real dispatch server: the in-memory data of the dispatch server stand-in
 * (drivers, places, open calls, announcements, card bindings, payments) and the loader of its
 * plain text data file (see data.txt for the format). Only DispatchServer and HttpStub use it,
 * always while holding DispatchServer.LOCK.
 */
package org.quavilia.taxi42.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.common.DriverCallName;
import org.quavilia.taxi42.common.Location;

final class World {

    /** Driver states, numbered as in passenger2/models/State.java (the app's side). */
    static final int OFFLINE = 1, FREE = 2, ACCEPTING_ORDER = 3, ON_ORDER = 4, ON_ORDER_READY = 5,
            ON_ORDER_STARTED = 6, PAUSED = 7, BLOCKED = 8, CLIENT_NEED_HURRY = 11, CLIENT_HURRIED = 12,
            CLIENT_NOT_AVAILABLE = 13, ON_ORDER_SIT = 15, NO_SUCH_DRIVER = 100, NO_DRIVER_DEFINED = 102;

    static boolean onOrder(int st) {
        return st == ON_ORDER || st == ON_ORDER_READY || st == ON_ORDER_STARTED || st == CLIENT_NEED_HURRY
                || st == CLIENT_HURRIED || st == CLIENT_NOT_AVAILABLE || st == ON_ORDER_SIT;
    }

    static final class Place {
        int id;
        String name;
        Location center;
    }

    /** Request types, car types, cargo types, car classes, problems, reject reasons. */
    static final class Named {
        int id;
        String name;
    }

    static final class Addon {
        int id;
        String name;
        int value;
        boolean editable;
    }

    static final class Announcement {
        int id;
        String from;
        String text;
        long time;
    }

    static final class Binding {
        String driver, uid, pan, exp;
    }

    static final class Payment {
        String uid, driver, binding;
        double sum;
        String status = "unpaid";
        Op op; // its row in the driver's statistics
    }

    /** One statistics row: "header:text". */
    static final class Op {
        final String header;
        String text;

        Op(String header, String text) {
            this.header = header;
            this.text = text;
        }
    }

    static final class Call {
        int id, place, price, bonuses, overprice, credit, cargoTypeId, cargoCarTypeId, cargoCarClassId;
        String town, street, house, flat, entry, remark, destStreet, destHouse, cargo;
        boolean tax, rush;
        long time; // 0 = as soon as possible; otherwise epoch ms of a timed order
        Location at, dest;
        String holder; // call name of the driver it is offered to or taken by; null = open
        int fixedPrice; // the order's fixed price while taken (rfp sets 0)
        int[] addons = new int[0];

        boolean isCargo() {
            return (cargo != null && !cargo.isEmpty()) || cargoTypeId > 0 || cargoCarTypeId > 0 || cargoCarClassId > 0;
        }

        boolean isOpen() {
            return holder == null;
        }

        String address() {
            StringBuilder sb = new StringBuilder(street == null ? "" : street);
            if (house != null) sb.append(", ").append(house);
            if (entry != null) sb.append(", подъезд ").append(entry);
            if (flat != null) sb.append(", кв. ").append(flat);
            if (town != null) sb.append(" (").append(town).append(")");
            return sb.toString();
        }

        String destination() {
            if (destStreet == null) return null;
            return destStreet + (destHouse != null ? ", " + destHouse : "");
        }
    }

    static final class Driver {
        String cn, pw;
        boolean blocked;
        double balance;
        int bonuses;
        int state = OFFLINE;
        long stateSince;
        int place;
        long queueSince;
        Location pos; // last known position, null = unknown
        double speed;
        boolean autoPlace;
        double radiusKm = 2.0; // until a poll sends "aad": the app's default (TaxiDriver.autoAssignDistance)
        String pushId;
        Call order; // offered (state 3) or taken call
        long orderTime; // "t" while on order: promised arrival minus 10 minutes (the app adds 10)
        boolean sos;
        final Set<Integer> rejected = new HashSet<>();
        final Set<Integer> readAnnouncements = new HashSet<>();
        final List<Op> ops = new ArrayList<>(); // newest last
        int ordersDone;
        long ordersSum;
        long priorityUntil;

        boolean isLight() {
            return DriverCallName.isLight(cn);
        }

        void setState(int st, long now) {
            if (st != state) stateSince = now;
            if ((st == FREE || st == PAUSED) && !(state == FREE || state == PAUSED)) queueSince = now;
            state = st;
        }
    }

    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    final Map<Integer, Named> requestTypes = new LinkedHashMap<>();
    final Map<Integer, Named> carTypes = new LinkedHashMap<>();
    final Map<Integer, Named> cargoTypes = new LinkedHashMap<>();
    final Map<Integer, Named> carClasses = new LinkedHashMap<>();
    final Map<Integer, Named> problems = new LinkedHashMap<>();
    final Map<Integer, Named> rejectReasons = new LinkedHashMap<>();
    final Map<Integer, Addon> addons = new LinkedHashMap<>();
    final Map<Integer, Call> calls = new LinkedHashMap<>();
    final Map<Integer, Announcement> announcements = new LinkedHashMap<>();
    final List<Binding> bindings = new ArrayList<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    /** Taximeter parameters by wire name without the "tax-" prefix (per-km-prices keeps its name). */
    final Map<String, String> taximeter = new LinkedHashMap<>();
    String priorityName = "Приоритет";
    int priorityDays = 7, priorityPrice = 100;
    long loadedAt;
    int paymentSeq;

    int nextCallId() {
        int max = 0;
        for (int id : calls.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    int nextAnnouncementId() {
        int max = 0;
        for (int id : announcements.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    // ---------------------------------------------------------------- data file

    static World load(Path file) throws IOException {
        World w = new World();
        w.loadedAt = System.currentTimeMillis();
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String kind = sp < 0 ? line : line.substring(0, sp);
            Map<String, String> f = fields(sp < 0 ? "" : line.substring(sp + 1));
            try {
                w.add(kind, f);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage() + ": " + line, e);
            }
        }
        return w;
    }

    /** "a=1; b=two words" -> {a=1, b=two words}. */
    static Map<String, String> fields(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : s.split(";")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("expected key=value, got '" + p + "'");
            f.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
        }
        return f;
    }

    void add(String kind, Map<String, String> f) {
        switch (kind) {
            case "driver": {
                Driver d = new Driver();
                d.cn = req(f, "cn");
                if (!DriverCallName.isValid(d.cn)) throw new IllegalArgumentException("bad call name");
                d.pw = req(f, "pw");
                d.balance = Double.parseDouble(f.getOrDefault("balance", "0"));
                d.bonuses = Integer.parseInt(f.getOrDefault("bonuses", "0"));
                d.blocked = "1".equals(f.get("blocked"));
                d.place = Integer.parseInt(f.getOrDefault("place", "0"));
                if (f.containsKey("at")) d.pos = new Location(f.get("at"), "data");
                d.setState(Integer.parseInt(f.getOrDefault("state", String.valueOf(OFFLINE))), loadedAt);
                d.stateSince = loadedAt;
                d.queueSince = loadedAt;
                drivers.put(d.cn, d);
                break;
            }
            case "place": {
                Place p = new Place();
                p.id = Integer.parseInt(req(f, "id"));
                p.name = req(f, "name");
                if (f.containsKey("at")) p.center = new Location(f.get("at"), "data");
                places.put(p.id, p);
                break;
            }
            case "reqtype": named(requestTypes, f); break;
            case "cartype": named(carTypes, f); break;
            case "cargotype": named(cargoTypes, f); break;
            case "carclass": named(carClasses, f); break;
            case "problem": named(problems, f); break;
            case "reject": named(rejectReasons, f); break;
            case "addon": {
                Addon a = new Addon();
                a.id = Integer.parseInt(req(f, "id"));
                a.name = req(f, "name");
                a.value = Integer.parseInt(req(f, "value"));
                a.editable = "1".equals(f.get("editable"));
                addons.put(a.id, a);
                break;
            }
            case "call": {
                Call c = call(f, f.containsKey("id") ? Integer.parseInt(f.get("id")) : nextCallId(), loadedAt);
                calls.put(c.id, c);
                break;
            }
            case "announcement": {
                Announcement a = new Announcement();
                a.id = Integer.parseInt(req(f, "id"));
                a.from = f.getOrDefault("from", "Диспетчер");
                a.text = req(f, "text");
                a.time = loadedAt - Long.parseLong(f.getOrDefault("ago", "0")) * 60000L;
                announcements.put(a.id, a);
                break;
            }
            case "binding": {
                Binding b = new Binding();
                b.driver = req(f, "driver");
                b.uid = req(f, "uid");
                b.pan = req(f, "pan");
                b.exp = req(f, "exp");
                bindings.add(b);
                break;
            }
            case "taximeter":
                taximeter.putAll(f);
                break;
            case "priority":
                priorityName = f.getOrDefault("name", priorityName);
                priorityDays = Integer.parseInt(f.getOrDefault("days", String.valueOf(priorityDays)));
                priorityPrice = Integer.parseInt(f.getOrDefault("price", String.valueOf(priorityPrice)));
                break;
            default:
                throw new IllegalArgumentException("unknown line kind '" + kind + "'");
        }
    }

    /** Builds a call from data file / desk fields; time is minutes from base ("+90" or "90"). */
    static Call call(Map<String, String> f, int id, long base) {
        Call c = new Call();
        c.id = id;
        c.place = Integer.parseInt(f.getOrDefault("place", "0"));
        c.town = f.get("town");
        c.street = req(f, "street");
        c.house = f.get("house");
        c.flat = f.get("flat");
        c.entry = f.get("entry");
        c.remark = f.get("remark");
        if (f.containsKey("at")) c.at = new Location(f.get("at"), "data");
        c.destStreet = f.get("to");
        c.destHouse = f.get("tohouse");
        if (f.containsKey("dest")) c.dest = new Location(f.get("dest"), "data");
        c.price = Integer.parseInt(f.getOrDefault("price", "0"));
        c.bonuses = Integer.parseInt(f.getOrDefault("bonuses", "0"));
        c.overprice = Integer.parseInt(f.getOrDefault("op", "0"));
        c.credit = Integer.parseInt(f.getOrDefault("credit", "0"));
        c.tax = "1".equals(f.get("tax"));
        c.rush = "1".equals(f.get("rush"));
        c.cargo = f.get("cargo");
        c.cargoTypeId = Integer.parseInt(f.getOrDefault("ctid", "0"));
        c.cargoCarTypeId = Integer.parseInt(f.getOrDefault("ctpid", "0"));
        c.cargoCarClassId = Integer.parseInt(f.getOrDefault("cclid", "0"));
        if (f.containsKey("time")) {
            long minutes = Long.parseLong(f.get("time").replace("+", "").trim());
            c.time = (base / 60000L + minutes) * 60000L; // whole minutes
        }
        return c;
    }

    private static void named(Map<Integer, Named> into, Map<String, String> f) {
        Named n = new Named();
        n.id = Integer.parseInt(req(f, "id"));
        n.name = req(f, "name");
        into.put(n.id, n);
    }

    private static String req(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return v;
    }
}
