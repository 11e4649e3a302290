/*
 * STAND-IN for the taxi dispatch server, NOT the real one. It exists so that the driver app
 * (src/main/java/org/quavilia/taxi42/passenger2) can be run and tested without the real server:
 * it keeps drivers, places and open calls in memory (loaded from data.txt beside it) and answers
 * every command that passenger2/tasks/Commander builds, in the forms the app's parsers read.
 * HttpStub (same JVM) stands in for the log server and the card payment page.
 *
 * Start:  stubs/server/run.sh [options]      (compiles, then runs in the foreground)
 * Options: --port 55560  --http-port 8080  --host 127.0.0.1 (host put into rurl/termurl)
 *          --bind ADDRESS (default: all interfaces)  --data stubs/server/data.txt
 *          --log-file target/logserver.log (relative to the current directory)
 *          --failure-url URL (where the payment page sends the browser; default
 *                             AcquiringConstants.FAILURE_URL)
 *
 * Wire: TCP frames 00 00 <UTF-8 text> FF FF. A request "[id]d=<call name>|p=<password>|v=..|c=<command>|..."
 * gets exactly one answer "[id]<body>", in order, on the same connection (the app sends the
 * commands of one task one after another over one connection, all with the same id).
 *
 * DESK (the dispatcher's hand work): one command per line on standard input. After each line
 * one line is printed to stdout: "desk: ok <line>" (sometimes followed by " -> <detail>") or
 * "desk: error <line> -> <reason>". End of input is not fatal: reading is retried every 0.2 s, so
 * standard input may be a FIFO whose writers come and go.
 *   offer <call name> <call id>       offer an open call to a driver that is free or paused
 *                                     (driver -> 3 ACCEPTING_ORDER)
 *   order <call name> <11|12|13>      move the driver's current order to state 11 (re-calling
 *                                     the client), 12 (client is coming out) or 13 (client not
 *                                     reachable)
 *   announce <from> <text...>         add an announcement for all drivers (unread)
 *   call <fields>                     add an open call; fields as in data.txt "call" lines, e.g.
 *                                     call street=ул. Весенняя; house=5; at=86.0870 55.3550
 *                                     (id is optional; the detail is " -> id=<new id>")
 *   state <call name>                 print the driver's state answer (detail " -> st=...")
 *   reset                             reload the data file (all drivers, calls... as loaded)
 *   help                              list these commands
 *
 * Stdout also carries one line per TCP exchange ("tcp ... <request> -> <answer>", shortened),
 * one per HTTP request ("http ..."), and "record:" / "offer:" lines for what a dispatcher
 * would see (ms, req, cm, ccl, rejects, SOS, automatic offers).
 */
package org.quavilia.taxi42.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.quavilia.taxi42.common.AcquiringConstants;
import org.quavilia.taxi42.common.BufferHandler;
import org.quavilia.taxi42.common.DriverConstants;
import org.quavilia.taxi42.common.Location;
import org.quavilia.taxi42.stubs.World.Addon;
import org.quavilia.taxi42.stubs.World.Announcement;
import org.quavilia.taxi42.stubs.World.Binding;
import org.quavilia.taxi42.stubs.World.Call;
import org.quavilia.taxi42.stubs.World.Driver;
import org.quavilia.taxi42.stubs.World.Named;
import org.quavilia.taxi42.stubs.World.Op;
import org.quavilia.taxi42.stubs.World.Payment;
import org.quavilia.taxi42.stubs.World.Place;

import static org.quavilia.taxi42.stubs.World.*;

public final class DispatchServer {

    /** Every read or change of the world happens while holding this lock. */
    static final Object LOCK = new Object();
    static World world;
    static Path dataFile = Paths.get("data.txt");
    static String host = "127.0.0.1";
    static int httpPort = 8080;
    static String failureUrl = AcquiringConstants.FAILURE_URL;

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final int NEAREST_LIMIT = 10;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        int port = 55560;
        String bind = null;
        Path logFile = Paths.get("target", "logserver.log");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--help".equals(a) || "-h".equals(a)) {
                System.out.println("options: --port N --http-port N --host NAME --bind ADDR --data FILE --log-file FILE --failure-url URL");
                return;
            }
            if (i + 1 >= args.length) throw new IllegalArgumentException("option " + a + " needs a value");
            String v = args[++i];
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--http-port": httpPort = Integer.parseInt(v); break;
                case "--host": host = v; break;
                case "--bind": bind = v; break;
                case "--data": dataFile = Paths.get(v); break;
                case "--log-file": logFile = Paths.get(v); break;
                case "--failure-url": failureUrl = v; break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        world = World.load(dataFile);
        InetAddress bindAddr = bind == null ? null : InetAddress.getByName(bind);
        HttpStub.start(bindAddr, httpPort, logFile);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddr, port));
        Thread desk = new Thread(DispatchServer::deskLoop, "desk");
        desk.setDaemon(true);
        desk.start();
        log("ready: dispatch stand-in tcp=" + port + " http=" + httpPort + " data=" + dataFile
                + " drivers=" + world.drivers.size() + " calls=" + world.calls.size() + " log-file=" + logFile);
        AtomicInteger connections = new AtomicInteger();
        while (true) {
            Socket s = server.accept();
            int no = connections.incrementAndGet();
            Thread t = new Thread(() -> serve(s, no), "conn-" + no);
            t.setDaemon(true);
            t.start();
        }
    }

    static void log(String line) {
        System.out.println(LocalDateTime.now().format(CLOCK) + " " + line);
    }

    static String shorten(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…(" + s.length() + ")";
    }

    // ---------------------------------------------------------------- TCP

    static void serve(Socket s, int no) {
        String who = "tcp#" + no + " " + s.getRemoteSocketAddress();
        log(who + " connected");
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String frame;
            while ((frame = readFrame(in)) != null) {
                String answer = answerFrame(frame, who);
                out.write(BufferHandler.stringToBytes(answer)); // one write per answer
                out.flush();
            }
            log(who + " closed by client");
        } catch (IOException e) {
            log(who + " closed: " + e.getMessage());
        }
    }

    /** Reads one 00 00 ... FF FF frame; null at end of stream. */
    static String readFrame(InputStream in) throws IOException {
        int prev = -1, b;
        while (true) { // skip to the start pair
            b = in.read();
            if (b < 0) return null;
            if (b == 0 && prev == 0) break;
            prev = b;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        prev = -1;
        while (true) {
            b = in.read();
            if (b < 0) return null;
            if (b == 0xFF && prev == 0xFF) break;
            if (prev >= 0) buf.write(prev);
            prev = b;
        }
        byte[] bytes = buf.toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) start++; // a third 00 is not text
        return new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
    }

    static String answerFrame(String frame, String who) {
        String id = "";
        String body = frame;
        if (frame.startsWith("[") && frame.indexOf(']') > 0) {
            id = frame.substring(1, frame.indexOf(']'));
            body = frame.substring(frame.indexOf(']') + 1);
        }
        Map<String, String> p = params(body);
        String answer;
        try {
            synchronized (LOCK) {
                answer = handle(world, p, System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            answer = "st=" + World.NO_SUCH_DRIVER + "|m=Ошибка стенда: " + clean(String.valueOf(e));
            e.printStackTrace(System.out);
        }
        Map<String, String> shown = new LinkedHashMap<>(p);
        shown.remove("p");
        shown.remove("v");
        log(who + " [" + id + "] " + shorten(shown.toString(), 200) + " -> " + shorten(answer, 300));
        return "[" + id + "]" + answer;
    }

    /**
     * "a=1|b=2" -> {a=1, b=2}. Commander does not escape values, so a piece without "=" (a
     * remark that held "|") is glued back onto the previous value.
     */
    static Map<String, String> params(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        String last = null;
        for (String piece : body.split("\\|", -1)) {
            int eq = piece.indexOf('=');
            if (eq < 0) {
                if (last != null) p.put(last, p.get(last) + "|" + piece);
                continue;
            }
            last = piece.substring(0, eq);
            p.put(last, piece.substring(eq + 1));
        }
        return p;
    }

    // ---------------------------------------------------------------- commands

    static String handle(World w, Map<String, String> p, long now) {
        String cn = p.get("d");
        if (cn == null || cn.isEmpty() || "null".equals(cn)) return "st=" + NO_DRIVER_DEFINED;
        Driver d = w.drivers.get(cn);
        if (d == null || !d.pw.equals(p.get("p"))) return "st=" + NO_SUCH_DRIVER;
        if (d.blocked) return "st=" + BLOCKED;
        String c = p.getOrDefault(DriverConstants.PARAM_COMMAND, "");
        switch (c) {
            case DriverConstants.COMMAND_STATE:
                keepPosition(d, p);
                if (d.state == ON_ORDER_READY) d.setState(ON_ORDER_STARTED, now); // the client has been told
                autoPlace(w, d, now);
                autoOffer(w, d, now);
                return state(w, d, null, now);
            case DriverConstants.COMMAND_LOCATION:
                keepPosition(d, p);
                autoPlace(w, d, now);
                autoOffer(w, d, now);
                return state(w, d, null, now);
            case DriverConstants.COMMAND_TAXIMETER_PARAMS:
                if (p.containsKey(DriverConstants.PARAM_PUSH_ID)) d.pushId = p.get(DriverConstants.PARAM_PUSH_ID);
                return state(w, d, null, now) + taximeterParams(w, now);
            case DriverConstants.COMMAND_DRIVER_ON:
            case DriverConstants.COMMAND_SET_STATE:
                return shift(w, d, p.get(DriverConstants.PARAM_STATE_ID), now);
            case DriverConstants.COMMAND_DRIVER_OFF:
                return off(w, d, now);
            case DriverConstants.COMMAND_SET_PLACE:
                return setPlace(w, d, p.get(DriverConstants.PARAM_PLACE_ID), now);
            case DriverConstants.COMMAND_TAKE_ORDER:
                return take(w, d, p, now);
            case DriverConstants.COMMAND_ACCEPT_ORDER:
                if (d.state != ACCEPTING_ORDER || d.order == null) return state(w, d, "Нет предложенного заказа", now);
                d.orderTime = arrivalBase(p, now);
                d.setState(ON_ORDER, now);
                return state(w, d, null, now);
            case DriverConstants.COMMAND_REJECT_ORDER:
                return reject(w, d, p, now);
            case DriverConstants.COMMAND_SET_ORDER_STATE:
                return orderState(w, d, p.get(DriverConstants.PARAM_STATE_ID), now);
            case DriverConstants.COMMAND_END_ORDER:
                return endOrder(w, d, p, now);
            case DriverConstants.COMMAND_RESET_FIXED_PRICE:
                if (!onOrder(d.state)) return state(w, d, "Нет заказа", now);
                d.order.fixedPrice = 0;
                return state(w, d, null, now);
            case DriverConstants.COMMAND_SET_ORDER_ADDONS:
                return setAddons(w, d, p.get(DriverConstants.PARAM_PRICE_ADDONS), now);
            case DriverConstants.COMMAND_MANUAL_STAND:
                log("record: " + d.cn + " manual stand at=" + p.get("at") + " lt=" + p.get("lt") + orderRef(d));
                return state(w, d, null, now);
            case DriverConstants.COMMAND_REQUEST: {
                Named rt = w.requestTypes.get(parseInt(p.get(DriverConstants.PARAM_ID), -1));
                if (rt == null) return state(w, d, "Неизвестный запрос", now);
                String remark = p.get(DriverConstants.PARAM_REMARK);
                log("record: " + d.cn + " request id=" + rt.id + " (" + rt.name + ")"
                        + (remark != null ? " remark=" + remark : "") + orderRef(d));
                return state(w, d, "Запрос «" + rt.name + "» отправлен диспетчеру", now);
            }
            case DriverConstants.COMMAND_CALL_ME:
                log("record: " + d.cn + " call-me (driver asks the operator to call)" + orderRef(d));
                return state(w, d, "Оператор свяжется с вами", now);
            case DriverConstants.COMMAND_CALL_CLIENT:
                log("record: " + d.cn + " call-client (connect driver with client)" + orderRef(d));
                return state(w, d, "Запрос на соединение с клиентом отправлен", now);
            case DriverConstants.COMMAND_99:
                d.sos = true;
                log("record: " + d.cn + " SOS on" + (d.pos != null ? " at " + d.pos.getLat() + "," + d.pos.getLon() : ""));
                return state(w, d, null, now);
            case DriverConstants.COMMAND_CANCEL_99:
                d.sos = false;
                log("record: " + d.cn + " SOS off");
                return state(w, d, null, now);
            case DriverConstants.COMMAND_LIST_99: {
                List<String> names = new ArrayList<>();
                for (Driver x : w.drivers.values()) if (x.sos) names.add(x.cn);
                return state(w, d, names.isEmpty() ? "Сигналов SOS нет" : "SOS: " + String.join(", ", names), now);
            }
            case DriverConstants.COMMAND_TRANSFER_MONEY:
                return transfer(w, d, p, false, now);
            case DriverConstants.COMMAND_TRANSFER_BONUS:
                return transfer(w, d, p, true, now);
            case DriverConstants.COMMAND_BONUSES_TO_BILL: {
                int sum = parseInt(p.get(DriverConstants.PARAM_SUM), 0);
                if (sum <= 0) return state(w, d, "Количество бонусов должно быть больше нуля", now);
                if (sum > d.bonuses) return state(w, d, "Недостаточно бонусов: " + d.bonuses, now);
                d.bonuses -= sum;
                d.balance += sum;
                d.ops.add(new Op("Бонусы на счёт", "-" + sum + " бонусов, +" + sum + " руб."));
                return state(w, d, sum + " бонусов зачислено на счёт", now);
            }
            case DriverConstants.COMMAND_PRIORITY_BUY_PARAMS:
                return state(w, d, null, now)
                        + "|" + DriverConstants.PARAM_PRIORITY + "=" + clean(w.priorityName)
                        + "|" + DriverConstants.PARAM_PRIORITY_STARTS + "=" + dateTime(Math.max(now, d.priorityUntil))
                        + "|" + DriverConstants.PARAM_PRIORITY_BUY_DAYS + "=" + w.priorityDays
                        + "|" + DriverConstants.PARAM_PRIORITY_BUY_PRICE + "=" + w.priorityPrice;
            case DriverConstants.COMMAND_PRIORITY_BUY: {
                if (d.bonuses < w.priorityPrice)
                    return state(w, d, "Недостаточно бонусов для покупки приоритета: нужно " + w.priorityPrice, now);
                d.bonuses -= w.priorityPrice;
                d.priorityUntil = Math.max(now, d.priorityUntil) + w.priorityDays * 86400000L;
                d.ops.add(new Op("Покупка приоритета", "-" + w.priorityPrice + " бонусов"));
                return state(w, d, "Приоритет куплен до " + dateTime(d.priorityUntil), now);
            }
            case DriverConstants.COMMAND_START_ACQUIRING_PAYMENT:
                return startPayment(w, d, p, now);
            case DriverConstants.COMMAND_ACQUIRING_BINDINGS: {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (Binding b : w.bindings) {
                    if (!b.driver.equals(d.cn)) continue;
                    item(sb, ++i, "uid$" + rec(b.uid) + "#mp$" + rec(b.pan) + "#ed$" + rec(b.exp));
                }
                return sb.toString();
            }
            case DriverConstants.COMMAND_STATISTICS:
                return statistics(w, d, now);
            case DriverConstants.COMMAND_ANNOUNCEMENT_NOTIFICATIONS: {
                StringBuilder sb = new StringBuilder();
                List<Announcement> list = new ArrayList<>(w.announcements.values());
                list.sort(Comparator.comparingLong((Announcement a) -> a.time).reversed());
                for (Announcement a : list) {
                    item(sb, a.id, "from$" + rec(a.from) + "#m$" + rec(a.text) + "#dt$" + dateTime(a.time)
                            + (d.readAnnouncements.contains(a.id) ? "#rd$1" : ""));
                    d.readAnnouncements.add(a.id); // shown now, so read from here on
                }
                return sb.toString();
            }
            case DriverConstants.COMMAND_SOUND_NOTIFICATIONS:
                return ""; // the stand-in has no sound notifications
            case DriverConstants.COMMAND_PLACES: {
                StringBuilder sb = new StringBuilder();
                for (Place pl : w.places.values()) item(sb, pl.id, clean(pl.name));
                return sb.toString();
            }
            case DriverConstants.COMMAND_COUNTS: {
                StringBuilder sb = new StringBuilder();
                for (Place pl : w.places.values()) {
                    int n = 0;
                    for (Driver x : w.drivers.values()) if (x.state == FREE && x.place == pl.id && !x.blocked) n++;
                    item(sb, pl.id, String.valueOf(n));
                }
                return sb.toString();
            }
            case DriverConstants.COMMAND_REQUESTS: return namedList(w.requestTypes);
            case DriverConstants.COMMAND_CAR_TYPES: return namedList(w.carTypes);
            case DriverConstants.COMMAND_CARGO_TYPES: return namedList(w.cargoTypes);
            case DriverConstants.COMMAND_CAR_CLASSES: return namedList(w.carClasses);
            case DriverConstants.COMMAND_PROBLEMS: return namedList(w.problems);
            case DriverConstants.COMMAND_REJECTS: return namedList(w.rejectReasons);
            case DriverConstants.COMMAND_ORDER_ADDONS: {
                StringBuilder sb = new StringBuilder();
                for (Addon a : w.addons.values())
                    item(sb, a.id, "name$" + rec(a.name) + "#value$" + a.value + "#editable$" + (a.editable ? 1 : 0));
                return sb.toString();
            }
            case DriverConstants.COMMAND_DISTRIBUTED_CALLS:
                if (!p.containsKey(DriverConstants.PARAM_PLACE_ID)) return callCounts(w, d);
                return callList(w, d, parseInt(p.get(DriverConstants.PARAM_PLACE_ID), 0), 1);
            case DriverConstants.COMMAND_DISTRIBUTED_CALLS_NEAR:
                return nearCalls(w, d, p);
            case DriverConstants.COMMAND_DISTRIBUTED_CALLS_ADV:
                return callList(w, d, 0, 3);
            default:
                return state(w, d, "Неизвестная команда: " + c, now);
        }
    }

    static void keepPosition(Driver d, Map<String, String> p) {
        String lat = p.get(DriverConstants.PARAM_LAT), lon = p.get(DriverConstants.PARAM_LON);
        if (lat != null && lon != null) {
            try {
                Location l = new Location(Double.parseDouble(lat), Double.parseDouble(lon));
                if (!l.isEmpty()) d.pos = l;
            } catch (NumberFormatException ignored) {
            }
        }
        if (p.containsKey(DriverConstants.PARAM_SPEED)) d.speed = parseDouble(p.get(DriverConstants.PARAM_SPEED), d.speed);
        if (p.containsKey(DriverConstants.PARAM_AUTO_PLACE)) d.autoPlace = "1".equals(p.get(DriverConstants.PARAM_AUTO_PLACE));
        if (p.containsKey(DriverConstants.PARAM_AUTO_ACCEPT_DISTANCE))
            d.radiusKm = parseDouble(p.get(DriverConstants.PARAM_AUTO_ACCEPT_DISTANCE), d.radiusKm);
    }

    /** With auto-place on, a free or paused driver with a known position stands at the nearest place. */
    static void autoPlace(World w, Driver d, long now) {
        if (!d.autoPlace || d.pos == null || !(d.state == FREE || d.state == PAUSED)) return;
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place pl : w.places.values()) {
            if (pl.center == null || pl.center.isEmpty()) continue;
            double km = km(d.pos, pl.center);
            if (km < bestKm) {
                bestKm = km;
                best = pl;
            }
        }
        if (best != null && best.id != d.place) {
            d.place = best.id;
            d.queueSince = now;
        }
    }

    /** An open call within the radius of a free light driver with a known position is offered to it. */
    static void autoOffer(World w, Driver d, long now) {
        if (!d.isLight() || d.state != FREE || d.order != null || d.pos == null || d.radiusKm <= 0) return;
        Call best = null;
        double bestKm = Double.MAX_VALUE;
        for (Call c : w.calls.values()) {
            if (!c.isOpen() || c.isCargo() || c.time > 0 || c.at == null || c.at.isEmpty() || d.rejected.contains(c.id))
                continue;
            double km = km(d.pos, c.at);
            if (km <= d.radiusKm && km < bestKm) {
                bestKm = km;
                best = c;
            }
        }
        if (best != null) {
            offer(d, best, now);
            log("offer: call " + best.id + " to " + d.cn + String.format(Locale.ROOT, " (%.2f km, radius %.1f km)", bestKm, d.radiusKm));
        }
    }

    static void offer(Driver d, Call c, long now) {
        c.holder = d.cn;
        c.fixedPrice = c.price;
        c.addons = new int[0];
        d.order = c;
        d.setState(ACCEPTING_ORDER, now);
    }

    /** Puts the call back among the open ones. */
    static void release(Driver d) {
        if (d.order != null) {
            d.order.holder = null;
            d.order.fixedPrice = d.order.price;
            d.order.addons = new int[0];
        }
        d.order = null;
    }

    /** "t" while on order: the app shows arrival at t + 10 min, so t = now + (atime - 10) min. */
    static long arrivalBase(Map<String, String> p, long now) {
        int atime = parseInt(p.get(DriverConstants.PARAM_ARRIVE_TIME), 10);
        return now + (atime - 10) * 60000L;
    }

    static String shift(World w, Driver d, String stid, long now) {
        int target;
        if ("0".equals(stid)) target = FREE;
        else if ("2".equals(stid)) target = PAUSED;
        else return state(w, d, "Неизвестное состояние: " + stid, now);
        if (d.state == ACCEPTING_ORDER || onOrder(d.state)) return state(w, d, "Сначала завершите заказ", now);
        d.setState(target, now);
        return state(w, d, null, now);
    }

    static String off(World w, Driver d, long now) {
        if (onOrder(d.state)) return state(w, d, "Нельзя уйти со смены во время заказа", now);
        if (d.state == ACCEPTING_ORDER) release(d);
        d.setState(OFFLINE, now);
        return state(w, d, null, now);
    }

    static String setPlace(World w, Driver d, String plid, long now) {
        int id = parseInt(plid, -1);
        if (id != 0 && !w.places.containsKey(id)) return state(w, d, "Неизвестный район: " + plid, now);
        if (d.state == ACCEPTING_ORDER || onOrder(d.state)) return state(w, d, "Район нельзя сменить во время заказа", now);
        if (d.place != id) {
            d.place = id;
            d.queueSince = now;
        }
        return state(w, d, null, now);
    }

    static String take(World w, Driver d, Map<String, String> p, long now) {
        if (!(d.state == FREE || d.state == PAUSED)) return state(w, d, "Взять заказ можно, только когда вы свободны", now);
        Call c = w.calls.get(parseInt(p.get(DriverConstants.PARAM_CALL_ID), -1));
        if (c == null || c.isCargo() == d.isLight()) return state(w, d, "Заказ не найден", now);
        if (!c.isOpen()) return state(w, d, "Заказ уже взят другим водителем", now);
        offer(d, c, now);
        d.rejected.remove(c.id);
        d.orderTime = arrivalBase(p, now);
        d.setState(ON_ORDER, now);
        return state(w, d, null, now);
    }

    static String reject(World w, Driver d, Map<String, String> p, long now) {
        if (d.order == null || !(d.state == ACCEPTING_ORDER || onOrder(d.state))) return state(w, d, "Нет заказа", now);
        Named reason = w.rejectReasons.get(parseInt(p.get(DriverConstants.PARAM_REASON_ID), -1));
        log("record: " + d.cn + " rejects call " + d.order.id + " rid=" + p.get(DriverConstants.PARAM_REASON_ID)
                + (reason != null ? " (" + reason.name + ")" : "") + " in state " + d.state);
        d.rejected.add(d.order.id);
        release(d);
        d.setState(FREE, now);
        return state(w, d, null, now);
    }

    static String orderState(World w, Driver d, String stid, long now) {
        if (!onOrder(d.state)) return state(w, d, "Нет заказа", now);
        switch (stid == null ? "" : stid) {
            case "1": d.setState(ON_ORDER_READY, now); break;
            case "3": d.setState(CLIENT_NEED_HURRY, now); break;
            case "5":
            case "7": d.setState(ON_ORDER_SIT, now); break;
            default: return state(w, d, "Неизвестное состояние заказа: " + stid, now);
        }
        return state(w, d, null, now);
    }

    static String endOrder(World w, Driver d, Map<String, String> p, long now) {
        if (!onOrder(d.state) || d.order == null) return state(w, d, "Нет заказа", now);
        Call c = d.order;
        String stid = p.get(DriverConstants.PARAM_STATE_ID);
        if ("2".equals(stid)) {
            int price = parseInt(p.get(DriverConstants.PARAM_PRICE), 0);
            d.ordersDone++;
            d.ordersSum += price;
            d.ops.add(new Op("Заказ №" + c.id + " (" + c.address() + ")", price + " руб."));
            if (c.bonuses > 0) { // the client paid this part with bonuses; the driver gets it back
                d.balance += c.bonuses;
                d.ops.add(new Op("Бонусы клиента по заказу №" + c.id, "+" + c.bonuses + " руб."));
            }
            log("record: " + d.cn + " ended call " + c.id + " price=" + price + " mode=" + p.get("mode")
                    + " stand=" + p.get("stand") + " distance=" + p.get("distance"));
        } else if ("9".equals(stid)) {
            d.ops.add(new Op("Заказ №" + c.id + " снят", "0 руб."));
            log("record: " + d.cn + " removed call " + c.id);
        } else {
            return state(w, d, "Неизвестное завершение заказа: " + stid, now);
        }
        w.calls.remove(c.id);
        d.order = null;
        d.setState(FREE, now);
        return state(w, d, null, now);
    }

    static String setAddons(World w, Driver d, String list, long now) {
        if (!onOrder(d.state)) return state(w, d, "Нет заказа", now);
        List<Integer> ids = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (String s : list.split(",")) {
                int id = parseInt(s.trim(), -1);
                if (!w.addons.containsKey(id)) return state(w, d, "Неизвестная услуга: " + s, now);
                if (!ids.contains(id)) ids.add(id);
            }
        }
        d.order.addons = ids.stream().mapToInt(Integer::intValue).toArray();
        return state(w, d, null, now);
    }

    static String transfer(World w, Driver d, Map<String, String> p, boolean bonuses, long now) {
        String rcn = p.get(DriverConstants.PARAM_RECEIVER_CALL_NAME);
        int sum = parseInt(p.get(DriverConstants.PARAM_SUM), 0);
        Driver r = rcn == null ? null : w.drivers.get(rcn);
        String unit = bonuses ? " бонусов" : " руб.";
        if (r == null) return state(w, d, "Позывной " + rcn + " не найден", now);
        if (r == d) return state(w, d, "Нельзя переводить самому себе", now);
        if (sum <= 0) return state(w, d, "Сумма должна быть больше нуля", now);
        if (bonuses ? sum > d.bonuses : sum > d.balance)
            return state(w, d, "Недостаточно средств: на счету " + (bonuses ? d.bonuses + unit : money(d.balance) + unit), now);
        if (bonuses) {
            d.bonuses -= sum;
            r.bonuses += sum;
        } else {
            d.balance -= sum;
            r.balance += sum;
        }
        String what = bonuses ? "Перевод бонусов" : "Перевод";
        d.ops.add(new Op(what + " позывному " + r.cn, "-" + sum + unit));
        r.ops.add(new Op(what + " от позывного " + d.cn, "+" + sum + unit));
        return state(w, d, "Переведено " + sum + unit + " позывному " + r.cn, now);
    }

    static String startPayment(World w, Driver d, Map<String, String> p, long now) {
        double sum = parseDouble(p.get(DriverConstants.PARAM_SUM), 0);
        if (!(sum > 0)) return state(w, d, "Неверная сумма платежа", now);
        String uid = p.get(DriverConstants.PARAM_UID);
        if (uid != null) {
            boolean known = false;
            for (Binding b : w.bindings) known |= b.driver.equals(d.cn) && b.uid.equals(uid);
            if (!known) return state(w, d, "Карта не найдена", now);
        }
        Payment pay = new Payment();
        pay.uid = "pay-" + (++w.paymentSeq) + "-" + d.cn;
        pay.driver = d.cn;
        pay.binding = uid;
        pay.sum = sum;
        w.payments.put(pay.uid, pay);
        pay.op = new Op("Оплата картой, платёж " + pay.uid, money(sum) + " руб. ожидает оплаты");
        d.ops.add(pay.op);
        String pareq = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (pay.uid + ";" + d.cn + ";" + money(sum) + ";" + (uid == null ? "new-card" : uid)).getBytes(StandardCharsets.UTF_8));
        String base = "http://" + host + ":" + httpPort;
        return DriverConstants.PARAM_REDIRECT_URL + "=" + base + HttpStub.PAY_PATH
                + "|" + DriverConstants.PARAM_PA_REQ + "=" + pareq
                + "|" + DriverConstants.PARAM_TERM_URL + "=" + base + HttpStub.TERM_PATH
                + "|" + DriverConstants.PARAM_UID + "=" + pay.uid;
    }

    /** Called by HttpStub when the payment page is shown: the stand-in never takes the money. */
    static void paymentSeen(String uid) {
        synchronized (LOCK) {
            Payment pay = uid == null ? null : world.payments.get(uid);
            if (pay == null) return;
            pay.status = "declined";
            pay.op.text = money(pay.sum) + " руб. не оплачено";
        }
    }

    // ---------------------------------------------------------------- answers

    static String state(World w, Driver d, String message, long now) {
        StringBuilder s = new StringBuilder("st=").append(d.state);
        Call o = d.order;
        if (o != null && (d.state == ACCEPTING_ORDER || onOrder(d.state))) {
            kv(s, "pl", o.address());
            if (o.destination() != null) kv(s, "plto", o.destination());
            if (o.at != null) {
                kv(s, "lat", o.at.getLat());
                kv(s, "lon", o.at.getLon());
            }
            if (o.dest != null) {
                kv(s, "dlat", o.dest.getLat());
                kv(s, "dlon", o.dest.getLon());
            }
            if (o.remark != null) kv(s, "r", o.remark);
            if (o.credit == 1 || o.credit == 2) kv(s, "cr", 1);
            kv(s, "rp", o.fixedPrice);
            if (o.time > 0) kv(s, "wt", o.time);
            kv(s, "t", d.state == ACCEPTING_ORDER ? d.stateSince : d.orderTime);
            if (o.addons.length > 0) {
                StringBuilder a = new StringBuilder();
                for (int id : o.addons) a.append(a.length() > 0 ? "," : "").append(id);
                kv(s, "price-addons", a);
            }
            if (o.isCargo()) {
                if (o.cargo != null) kv(s, "crg", o.cargo);
                kv(s, "ctid", o.cargoTypeId);
                kv(s, "ctpid", o.cargoCarTypeId);
                kv(s, "cclid", o.cargoCarClassId);
            }
            kv(s, "bns", o.bonuses);
        } else {
            int[] q = queue(w, d);
            kv(s, "pl", d.place);
            kv(s, "pln", q[0]);
            kv(s, "pln2", q[1]);
            kv(s, "t", d.stateSince);
            kv(s, "bns", 0);
        }
        int open = 0;
        for (Call c : w.calls.values()) if (visible(d, c)) open++;
        kv(s, "dc", open);
        boolean anySos = false;
        for (Driver x : w.drivers.values()) anySos |= x.sos;
        kv(s, "has99", anySos ? 1 : 0);
        kv(s, "m99", d.sos ? 1 : 0);
        kv(s, "balance", money(d.balance));
        kv(s, "b-balance", d.bonuses);
        int unread = 0;
        for (int id : w.announcements.keySet()) if (!d.readAnnouncements.contains(id)) unread++;
        kv(s, "anncnt", unread);
        if (message != null && !message.isEmpty()) kv(s, "m", message);
        return s.toString();
    }

    /** [number at the driver's place, number in the whole queue]; priority holders stand first. */
    static int[] queue(World w, Driver d) {
        if (!(d.state == FREE || d.state == PAUSED)) return new int[] {0, 0};
        long now = System.currentTimeMillis();
        Comparator<Driver> order = Comparator.comparing((Driver x) -> x.priorityUntil > now ? 0 : 1)
                .thenComparingLong(x -> x.queueSince).thenComparing(x -> x.cn);
        int atPlace = 1, all = 1;
        for (Driver x : w.drivers.values()) {
            if (x == d || x.blocked || !(x.state == FREE || x.state == PAUSED) || order.compare(x, d) >= 0) continue;
            all++;
            if (x.place == d.place) atPlace++;
        }
        return new int[] {d.place == 0 ? 0 : atPlace, all};
    }

    static String taximeterParams(World w, long now) {
        StringBuilder s = new StringBuilder();
        kv(s, DriverConstants.PARAM_TAXIMETER_TIME, now);
        for (Map.Entry<String, String> e : w.taximeter.entrySet()) {
            String key = e.getKey().equals(DriverConstants.PARAM_TAXIMETER_MOVE_PER_KM_PRICES) ? e.getKey() : "tax-" + e.getKey();
            kv(s, key, e.getValue());
        }
        return s.toString();
    }

    static String statistics(World w, Driver d, long now) {
        StringBuilder s = new StringBuilder();
        row(s, null, "Позывной", d.cn);
        row(s, "balance", "Баланс", money(d.balance) + " руб.");
        row(s, "bonuses", "Бонусы", String.valueOf(d.bonuses));
        row(s, null, "Приоритет", d.priorityUntil > now ? "до " + date(d.priorityUntil) : "нет");
        row(s, null, "Выполнено заказов", String.valueOf(d.ordersDone));
        row(s, null, "Сумма заказов", d.ordersSum + " руб.");
        for (int i = d.ops.size() - 1, shown = 0; i >= 0 && shown < 30; i--, shown++) {
            Op op = d.ops.get(i);
            row(s, null, op.header, op.text);
        }
        return s.toString();
    }

    /** StatisticsActivity splits rows on "|", then on ":" (exactly two parts), then "ops#header". */
    static void row(StringBuilder s, String ops, String header, String text) {
        if (s.length() > 0) s.append('|');
        String h = header.replace('|', '/').replace(':', '.').replace('#', '№');
        s.append(ops != null ? ops + "#" : "").append(h).append(':').append(text.replace('|', '/').replace(':', '.'));
    }

    static boolean visible(Driver d, Call c) {
        return c.isOpen() && c.isCargo() != d.isLight();
    }

    /** "-1=<all open calls>|<place id>=<open calls there>|..." for "dc" without plid. */
    static String callCounts(World w, Driver d) {
        StringBuilder sb = new StringBuilder();
        int all = 0;
        Map<Integer, Integer> per = new LinkedHashMap<>();
        for (Integer id : w.places.keySet()) per.put(id, 0);
        for (Call c : w.calls.values()) {
            if (!visible(d, c)) continue;
            all++;
            per.merge(c.place, 1, Integer::sum);
        }
        item(sb, -1, String.valueOf(all));
        for (Map.Entry<Integer, Integer> e : per.entrySet()) item(sb, e.getKey(), String.valueOf(e.getValue()));
        return sb.toString();
    }

    /** mode goes into "dcm": 1 all (dc), 2 nearest (dcnear), 3 timed (dcadv). */
    static String callList(World w, Driver d, int placeId, int mode) {
        List<Call> list = new ArrayList<>();
        for (Call c : w.calls.values()) {
            if (!visible(d, c) || (placeId != 0 && c.place != placeId) || (mode == 3 && c.time == 0)) continue;
            list.add(c);
        }
        if (mode == 3) list.sort(Comparator.comparingLong(c -> c.time));
        StringBuilder sb = new StringBuilder();
        for (Call c : list) item(sb, c.id, record(c, d.pos == null || c.at == null ? 0 : km(d.pos, c.at), mode));
        return sb.toString();
    }

    static String nearCalls(World w, Driver d, Map<String, String> p) {
        Location from = d.pos;
        try {
            Location asked = new Location(Double.parseDouble(p.getOrDefault("lat", "0")), Double.parseDouble(p.getOrDefault("lon", "0")));
            if (!asked.isEmpty()) from = asked;
        } catch (NumberFormatException ignored) {
        }
        if (from == null) return ""; // no position known: nothing is near
        List<Call> list = new ArrayList<>();
        for (Call c : w.calls.values()) if (visible(d, c) && c.at != null && !c.at.isEmpty()) list.add(c);
        final Location f = from;
        list.sort(Comparator.comparingDouble(c -> km(f, c.at)));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() && i < NEAREST_LIMIT; i++) item(sb, list.get(i).id, record(list.get(i), km(f, list.get(i).at), 2));
        return sb.toString();
    }

    /** One record as passenger2.Parser.parseDistributedCalls reads it: name$value pairs joined by "#". */
    static String record(Call c, double km, int mode) {
        StringBuilder r = new StringBuilder();
        sub(r, "twn", c.town);
        sub(r, "str", c.street);
        sub(r, "h", c.house);
        sub(r, "f", c.flat);
        sub(r, "e", c.entry);
        sub(r, "r", c.remark);
        if (c.tax) sub(r, "tax", "1");
        if (c.rush) sub(r, "rush", "1");
        if (c.time > 0) sub(r, "t", String.valueOf(c.time));
        if (c.credit > 0) sub(r, "cr", String.valueOf(c.credit));
        sub(r, "plid", String.valueOf(c.place));
        sub(r, "distance", String.format(Locale.ROOT, "%.2f", km));
        sub(r, "dstr", c.destStreet);
        sub(r, "dh", c.destHouse);
        if (c.price > 0) sub(r, "pr", String.valueOf(c.price));
        if (c.overprice > 0) sub(r, "op", String.valueOf(c.overprice));
        if (c.at != null) {
            sub(r, "lat", String.valueOf(c.at.getLat()));
            sub(r, "lon", String.valueOf(c.at.getLon()));
        }
        if (c.dest != null) {
            sub(r, "dlat", String.valueOf(c.dest.getLat()));
            sub(r, "dlon", String.valueOf(c.dest.getLon()));
        }
        sub(r, "call-state", "0");
        if (c.bonuses > 0) sub(r, "bns", String.valueOf(c.bonuses));
        sub(r, "crg", c.cargo);
        if (c.cargoTypeId > 0) sub(r, "ctid", String.valueOf(c.cargoTypeId));
        if (c.cargoCarTypeId > 0) sub(r, "ctpid", String.valueOf(c.cargoCarTypeId));
        sub(r, "dcm", String.valueOf(mode));
        return r.toString();
    }

    static String namedList(Map<Integer, Named> m) {
        StringBuilder sb = new StringBuilder();
        for (Named n : m.values()) item(sb, n.id, clean(n.name));
        return sb.toString();
    }

    static String orderRef(Driver d) {
        return d.order != null ? " (call " + d.order.id + ", state " + d.state + ")" : "";
    }

    // ---------------------------------------------------------------- formatting helpers

    static double km(Location a, Location b) {
        double m = a.getDistance(b);
        return Double.isNaN(m) ? 0 : m / 1000.0; // acos of 1.0000000000000002 for equal points
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String dateTime(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(DATE_TIME);
    }

    static String date(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(DATE);
    }

    /** A top-level value: "|" would split it. */
    static String clean(String v) {
        return v.replace('|', '/');
    }

    /** A value inside a record: "|", "#" and "$" would split it. */
    static String rec(String v) {
        return clean(v).replace('#', '№').replace('$', 'S');
    }

    static void kv(StringBuilder s, String k, Object v) {
        s.append('|').append(k).append('=').append(clean(String.valueOf(v)));
    }

    static void item(StringBuilder sb, int id, String value) {
        if (sb.length() > 0) sb.append('|');
        sb.append(id).append('=').append(value);
    }

    static void sub(StringBuilder r, String k, String v) {
        if (v == null) return;
        if (r.length() > 0) r.append('#');
        r.append(k).append('$').append(rec(v));
    }

    static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static double parseDouble(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- desk

    static void deskLoop() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            String line;
            try {
                line = in.readLine();
            } catch (IOException e) {
                line = null;
            }
            if (line == null) { // no writer right now (e.g. a FIFO between writers): try again later
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String result;
            try {
                result = desk(line);
                System.out.println("desk: ok " + line + (result == null ? "" : " -> " + result));
            } catch (RuntimeException | IOException e) {
                System.out.println("desk: error " + line + " -> " + e.getMessage());
            }
        }
    }

    static String desk(String line) throws IOException {
        String[] w = line.split("\\s+", 3);
        long now = System.currentTimeMillis();
        switch (w[0]) {
            case "reset": {
                World fresh = World.load(dataFile);
                synchronized (LOCK) {
                    world = fresh;
                }
                return "drivers=" + fresh.drivers.size() + " calls=" + fresh.calls.size();
            }
            case "help":
                return "offer <cn> <call id> | order <cn> <11|12|13> | announce <from> <text> | call <fields> | state <cn> | reset";
            case "call": {
                if (w.length < 2) throw new IllegalArgumentException("usage: call street=...; at=<lon> <lat>; ...");
                synchronized (LOCK) {
                    Map<String, String> f = World.fields(line.substring(4).trim());
                    int id = f.containsKey("id") ? Integer.parseInt(f.get("id")) : world.nextCallId();
                    if (world.calls.containsKey(id)) throw new IllegalArgumentException("call " + id + " exists");
                    Call c = World.call(f, id, now);
                    world.calls.put(c.id, c);
                    return "id=" + c.id;
                }
            }
            case "announce": {
                if (w.length < 3) throw new IllegalArgumentException("usage: announce <from> <text>");
                synchronized (LOCK) {
                    Announcement a = new Announcement();
                    a.id = world.nextAnnouncementId();
                    a.from = w[1];
                    a.text = w[2];
                    a.time = now;
                    world.announcements.put(a.id, a);
                    return "id=" + a.id;
                }
            }
            default:
                break;
        }
        if (w.length < 2) throw new IllegalArgumentException("unknown or incomplete desk command (try help)");
        synchronized (LOCK) {
            Driver d = world.drivers.get(w[1]);
            if (d == null) throw new IllegalArgumentException("no driver " + w[1]);
            switch (w[0]) {
                case "state":
                    return state(world, d, null, now);
                case "offer": {
                    if (w.length < 3) throw new IllegalArgumentException("usage: offer <cn> <call id>");
                    Call c = world.calls.get(Integer.parseInt(w[2].trim()));
                    if (c == null) throw new IllegalArgumentException("no call " + w[2]);
                    if (!c.isOpen()) throw new IllegalArgumentException("call " + c.id + " is held by " + c.holder);
                    if (!(d.state == FREE || d.state == PAUSED))
                        throw new IllegalArgumentException("driver " + d.cn + " is not free (state " + d.state + ")");
                    offer(d, c, now);
                    return "st=" + d.state;
                }
                case "order": {
                    if (w.length < 3) throw new IllegalArgumentException("usage: order <cn> <11|12|13>");
                    int st = Integer.parseInt(w[2].trim());
                    if (st != CLIENT_NEED_HURRY && st != CLIENT_HURRIED && st != CLIENT_NOT_AVAILABLE)
                        throw new IllegalArgumentException("state must be 11, 12 or 13");
                    if (!onOrder(d.state)) throw new IllegalArgumentException("driver " + d.cn + " has no order (state " + d.state + ")");
                    d.setState(st, now);
                    return "st=" + d.state;
                }
                default:
                    throw new IllegalArgumentException("unknown desk command (try help)");
            }
        }
    }
}
