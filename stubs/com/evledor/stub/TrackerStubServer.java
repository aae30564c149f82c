/*
 * STAND-IN: a small working replacement for the maker's race data, device registration and tracking servers,
 * which can't be had here. It is not part of the app. One file on the JDK's com.sun.net.httpserver, so that
 *     java stubs/com/evledor/stub/TrackerStubServer.java [port] [data file]
 * runs it from the project root (defaults: 8765, stubs/clubs.json), and tests start it in-process:
 *     TrackerStubServer server = TrackerStubServer.start(0, "stubs/clubs.json"); ... server.baseUrl() ... server.stop();
 * Point the app at it with the string "server_base" in the preferences file "TrackerPrefsFile".
 *
 * It keeps real state (registered devices, boats, their tracks) and computes every answer from the request, that
 * state and the club data file (an array of clubs; its modification time is the data's timestamp, and it is read
 * again when it changes). The protocol (read off the app's code):
 *   POST /smartPhone/data/            get=[key,ts,...]  -> data/dataT for keys newer than ts, "remaining" when chunked
 *   GET  /register/device                               -> a new device id "pwid<n>"
 *   GET  /tracking/raceTracker?set=trackingId:clubId,raceId,divId:name -> tracking id "t<n>"
 *   GET  /tracking/raceTracker?get=raceId               -> the boats of that race with their points
 *   GET  /tk/<time><lat*1e5><lon*1e5>zRTA!?id=trackingId&deviceUID=id  -> a position appended to the boat's track
 * Errors are HTTP 200 with "status":"FAILED" and an "error" text; an unreadable data file gives HTTP 500, an unknown
 * tracking id on /tk/ HTTP 404.
 */
package com.evledor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerStubServer {

    private static final Pattern SAMPLE = Pattern.compile("(\\d+)([+-]\\d{7})([+-]\\d{8})zRTA!");

    private final HttpServer http;
    private final File dataFile;

    // club data, read from dataFile; dataTime is the file's modification time in seconds
    private List<Object> clubs;
    private long dataTime = -1;

    private final Map<String, String> devices = new LinkedHashMap<>();   // device id -> user agent
    private final Map<String, Boat> boats = new LinkedHashMap<>();       // tracking id -> boat
    private int maxKeysPerReply = 50;
    private int requestCount;

    private static final class Boat {
        final String id;
        String name;
        long clubId, raceId, divId;
        final List<Object> points = new ArrayList<>();

        Boat(String id) {
            this.id = id;
        }
    }

    private TrackerStubServer(int port, String dataFile) throws IOException {
        this.dataFile = new File(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0: a free one) serving the clubs in dataFile. */
    public static TrackerStubServer start(int port, String dataFile) throws IOException {
        TrackerStubServer server = new TrackerStubServer(port, dataFile);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The most keys one club data reply holds; the rest are named in "remaining". */
    public synchronized void setMaxKeysPerReply(int max) {
        maxKeysPerReply = max;
    }

    /** How many requests the server has answered. */
    public synchronized int getRequestCount() {
        return requestCount;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        String file = (args.length > 1) ? args[1] : "stubs/clubs.json";
        TrackerStubServer server = start(port, file);
        System.out.println("TrackerStubServer serving " + file + " at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Map<String, Object> reply;
        try {
            synchronized (this) {
                requestCount++;
                String path = ex.getRequestURI().getRawPath();
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                if (path.startsWith("/smartPhone/data")) {
                    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                    query.putAll(parseForm(body));
                    reply = clubData(query.get("get"));
                } else if (path.equals("/register/device")) {
                    reply = register(ex.getRequestHeaders().getFirst("User-Agent"));
                } else if (path.equals("/tracking/raceTracker") && query.containsKey("set")) {
                    reply = startTracking(query.get("set"));
                } else if (path.equals("/tracking/raceTracker") && query.containsKey("get")) {
                    reply = racePositions(query.get("get"));
                } else if (path.startsWith("/tk/")) {
                    String sample = ex.getRequestURI().getPath().substring(4);   // decoded as a path: a '+' stays a plus
                    Boat boat = boats.get(query.get("id"));
                    Matcher m = SAMPLE.matcher(sample);
                    if (boat == null) {
                        code = 404;
                        reply = failed("unknown trackingId: " + query.get("id"));
                    } else if (!m.matches()) {
                        code = 400;
                        reply = failed("bad sample: " + sample);
                    } else {
                        List<Object> point = new ArrayList<>();
                        point.add(Long.parseLong(m.group(1)));
                        point.add(Long.parseLong(m.group(2)) / 1e5);
                        point.add(Long.parseLong(m.group(3)) / 1e5);
                        boat.points.add(point);
                        reply = ok(null);
                        reply.put("count", boat.points.size());
                    }
                } else {
                    code = 404;
                    reply = failed("no such page: " + path);
                }
            }
        } catch (DataUnavailable e) {
            code = 500;
            reply = failed(e.getMessage());
        } catch (RuntimeException e) {
            reply = failed("bad request: " + e);
        }
        byte[] bytes = toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Map<String, Object> clubData(String get) {
        if (get == null) {
            return failed("missing 'get'");
        }
        List<?> pairs = (List<?>) new Parser(get).value();
        List<Object> all = loadClubs();
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> dataT = new LinkedHashMap<>();
        List<Object> remaining = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i += 2) {
            String key = (String) pairs.get(i);
            long clientTs = (i + 1 < pairs.size()) ? ((Number) pairs.get(i + 1)).longValue() : 0;
            Object value = null;
            if (key.equals("YachtClubList")) {
                value = all;
            } else if (key.startsWith("Club-")) {
                value = findById(all, Long.parseLong(key.substring(5)));
            }
            if (value == null || clientTs >= dataTime) {
                continue;   // unknown key, or the client holds the current data
            }
            if (data.size() < maxKeysPerReply) {
                data.put(key, value);
                dataT.put(key, dataTime);
            } else {
                remaining.add(key);
            }
        }
        Map<String, Object> reply = ok(data);
        reply.put("needsLogin", false);
        reply.put("dataT", dataT);
        if (!remaining.isEmpty()) {
            reply.put("remaining", remaining);
        }
        return reply;
    }

    private Map<String, Object> register(String userAgent) {
        String id = "pwid" + (devices.size() + 1);
        devices.put(id, userAgent);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("deviceId", id);
        return ok(data);
    }

    private Map<String, Object> startTracking(String set) {
        // trackingId:clubId,raceId,divId:name
        String[] parts = set.split(":", 3);
        String[] ids = (parts.length == 3) ? parts[1].split(",") : new String[0];
        if (ids.length != 3) {
            return failed("expected trackingId:clubId,raceId,divId:name, got: " + set);
        }
        long clubId = Long.parseLong(ids[0].trim());
        long raceId = Long.parseLong(ids[1].trim());
        long divId = Long.parseLong(ids[2].trim());
        Map<?, ?> club = findById(loadClubs(), clubId);
        if (club == null) {
            return failed("unknown club " + clubId);
        }
        Map<?, ?> race = findById((List<?>) club.get("races"), raceId);
        if (race == null) {
            return failed("unknown race " + raceId + " in club " + clubId);
        }
        if (findById((List<?>) race.get("divs"), divId) == null) {
            return failed("unknown division " + divId + " in race " + raceId);
        }
        if (parts[2].trim().isEmpty()) {
            return failed("a boat name is required");
        }
        Boat boat = boats.get(parts[0]);
        if (boat == null) {
            boat = new Boat("t" + (boats.size() + 1));
            boats.put(boat.id, boat);
        }
        boat.name = parts[2];
        boat.clubId = clubId;
        boat.raceId = raceId;
        boat.divId = divId;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("trackingId", boat.id);
        return ok(data);
    }

    private Map<String, Object> racePositions(String get) {
        long raceId = Long.parseLong(get.trim());
        boolean known = false;
        for (Object club : loadClubs()) {
            known |= findById((List<?>) ((Map<?, ?>) club).get("races"), raceId) != null;
        }
        if (!known) {
            return failed("unknown race " + raceId);
        }
        List<Object> list = new ArrayList<>();
        for (Boat boat : boats.values()) {
            if (boat.raceId == raceId) {
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("trackingId", boat.id);
                b.put("name", boat.name);
                b.put("divId", boat.divId);
                b.put("points", new ArrayList<>(boat.points));
                list.add(b);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("boats", list);
        return ok(data);
    }

    // ---------------------------------------------------------------- state and helpers

    private static final class DataUnavailable extends RuntimeException {
        DataUnavailable(String msg) {
            super(msg);
        }
    }

    /** The clubs of the data file, read again when the file has changed. */
    @SuppressWarnings("unchecked")
    private List<Object> loadClubs() {
        long modified = dataFile.lastModified() / 1000;
        if (clubs == null || modified != dataTime) {
            try {
                clubs = (List<Object>) new Parser(Files.readString(dataFile.toPath())).value();
                dataTime = modified;
            } catch (Exception e) {
                clubs = null;
                throw new DataUnavailable("club data unavailable: " + e);
            }
        }
        return clubs;
    }

    private static Map<?, ?> findById(List<?> list, long id) {
        if (list != null) {
            for (Object o : list) {
                Object oid = ((Map<?, ?>) o).get("id");
                if (oid instanceof Number && ((Number) oid).longValue() == id) {
                    return (Map<?, ?>) o;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "OK");
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static Map<String, Object> failed(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "FAILED");
        m.put("error", error);
        return m;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                String k = (eq < 0) ? kv : kv.substring(0, eq);
                String v = (eq < 0) ? "" : kv.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- minimal JSON (no library on the command line)

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v);   // numbers, booleans, null
        }
    }

    /** Reads JSON into Map, List, String, Long, Double, Boolean and null. */
    static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String k = (String) value();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("JSON: '}' expected at " + (i - 1));
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("JSON: ']' expected at " + (i - 1));
                }
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(c);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            }
            return (num.contains(".") || num.contains("e") || num.contains("E")) ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
            }
        }
    }
}
