// Stand-in for the practice's server: the patients API, the update host, the assets host (pictures)
// and the Covid page, all on one local port. State lives in memory, seeded from stubs/server/patients.json.
package sallyserver;

/*
 * CONTRACT (the app's helpers, AddMedication, Support and the tests are written against this)
 *
 * Hosts, all answered on one port (the app reads them from system properties):
 *   sally.api    -> http://127.0.0.1:PORT/patients/     (API.URL_BASE; the calls below are POSTs to it)
 *   sally.assets -> http://127.0.0.1:PORT/              (GET images/hospitals/NAME, images/patients/NAME)
 *   sally.covid  -> http://127.0.0.1:PORT/covid.php     (GET ?language=xx-us: a small HTML page naming it)
 *   sally.update -> http://127.0.0.1:PORT/update/       (GET app_version -> {version, priority, info};
 *                                                        GET Sally.apk -> the configured file, 404 if none)
 *
 * Every API call is a form POST (application/x-www-form-urlencoded) answered with JSON
 * {"status": "...", "data": ...}; "data" only where named below. "id" is the patient ID (uid).
 * Unknown patient ID -> {"status":"error"} for every call.
 *
 * login
 *   {confirm: id}                -> success | no_pin (no PIN set yet: a set-PIN code is mailed) | error
 *   {login: id, pin}             -> success, data = PROFILE | no_pin (code mailed) | error (wrong PIN)
 *   {setpassword: id, code, pin} -> success (PIN set, code spent) | invalid_code | code_used | code_expired
 *                                   | error (unknown id or empty pin)
 * forgot
 *   {confirm: id}                -> success (a reset code is mailed) | error
 *   {setpassword: id, code, pin} -> as on login
 *   Codes: 6 digits, single-use, expire 30 minutes after they are mailed; any code mailed to the
 *   patient (set-PIN or reset) is accepted on either URL. "Mailing" = one log line on stdout, and the
 *   code is kept for tests (lastMailCode).
 * profile
 *   {profile: id}                -> success, data = PROFILE
 *   {update: id, fname, lname, photo, phone, title, email, street, city, zip, state, country,
 *    nok_name, nok_email, nok_phone, nok_address}
 *                                -> success (the fields change; photo = base64 PNG is stored as
 *                                   images/patients/<file> and <file> goes into "photo"; photo "" keeps
 *                                   the old one) | error (fname, lname, phone or email empty)
 *   {diagnosis: id, phone}       -> success (a call request is kept) | error (empty phone)
 *   PROFILE = {uid, title, fname, lname, phone, email, gender "M"/"F", dob "yyyy-M-d", photo, test
 *              ("bpm,spo2,temp,weight,glucose": the tests the physician requested), practice_name,
 *              practice_email, practice_address, practice_photo, street, city, zip, state, country,
 *              nok_name, nok_phone, nok_email, nok_address}  (all strings, all keys present)
 * devices   (type codes: 0 ecg, 1 bpm (blood pressure), 2 spo2, 3 thermometer, 4 covid, 5 weight, 6 glucose)
 *   {devices: id}                -> success, data = {ecg, thermometer, spo2, bpm, weight, glucose}
 *                                   (the patient's device serials, "" when none; all keys present)
 *   {user: id, single, start, end, type}
 *                                -> success, data = {readings: [READING...], weeks: [date...]}
 *                                   readings: that type's readings with start <= date_added < end
 *                                   (start/end "yyyy-MM-dd"); both empty = the current week
 *                                   (Sunday to Sunday); newest first. "single" (device serial) is
 *                                   not used for filtering.
 *                                   weeks: week boundaries "yyyy-MM-dd" (Sundays), ascending, from
 *                                   the Sunday of the week of the oldest reading of that type (or the
 *                                   current week) to the Sunday after the current week; consecutive
 *                                   pairs are the spinner's "start - end" ranges.
 *   {add: id, device, type, reading[, date]}
 *                                -> success (reading kept) | device_not_found (device non-empty and
 *                                   not the patient's serial for that type; "" is allowed) | error
 *                                   (reading not JSON / no value / not numeric, bad type)
 *                                   reading: {"value": "98.6"} or, type 1, {"sys","dys","pulse"};
 *                                   date "yyyy-MM-dd HH:mm:ss" = when it was taken (offline store),
 *                                   default now.
 *   {add_device: id, device, type} -> success (the serial becomes the patient's for that type)
 *                                   | error (empty device or bad type)
 *   READING = {type (int), device, data (JSON string as sent), date_added "yyyy-MM-dd HH:mm:ss",
 *              day (English "EEE" of date_added: Sun..Sat), analysis "low"|"normal"|"high"}
 *   analysis ranges: 1 low if sys<90 or dys<60, high if sys>=140 or dys>=90; 2 low <95, high >100;
 *   3 (F) low <97, high >99.5; 5 (lbs) low <100, high >250; 6 (mg/dL) low <70, high >140;
 *   others normal.
 * medications   (day codes sun mon tue wed thu fri sat; slots morning noon afternoon night; lists are
 *                comma-separated, a trailing comma and case are ignored, and longer names count by
 *                their first three letters for days: "Monday" = mon)
 *   {medications: id}            -> success, data = SCHEDULE
 *   {drugs: id}                  -> success, data = DRUGS
 *   {add: id, drug, pills, instructions, days: "mon,wed,", times: "morning,night,"}
 *                                -> success (adds the drug, or replaces one with that name)
 *                                   | error (empty drug, pills not a whole number > 0, no valid day
 *                                   or no valid time)
 *   {edit: id, old, drug, pills, instructions, days, times}
 *                                -> success (drug "old" is replaced, keeping its place) | error
 *                                   (old unknown, or as for add)
 *   {delete: id, drug}           -> success (the drug is gone from every day) | error (unknown drug)
 *   DRUGS    = {"<drug>": {pills (int), instructions, days: ["mon",...], times: ["morning",...]}, ...}
 *   SCHEDULE = {sun: DAY, mon: DAY, ... sat: DAY}  (all seven keys)
 *              DAY = "" when no drug that day, else a JSON object as a string:
 *                    {morning: SLOT, noon: SLOT, afternoon: SLOT, night: SLOT}
 *              SLOT = "" when empty, else a JSON array as a string: [{drug, pills (int), instructions}]
 * calendar
 *   {calendar: id}               -> success, data = {readings: [{date_added, type (int), data}] (all
 *                                   types, newest first), medications: [{date "yyyy-MM-dd", morning,
 *                                   noon, afternoon, night}] (each day of the current week, Sunday to
 *                                   Saturday, that has doses; slots as in SCHEDULE)}
 * support
 *   {support: id, message}       -> success (message kept) | error (empty message)
 *
 * App side (utils.helpers): the "data" of each answer is stored as a string in SharePrefUtil:
 *   getProfile {profile} -> "profile"; fetchAll {devices} -> "devices"; getMedications {medications}
 *   -> "medications"; getMedicationDrugs {drugs} -> "medicationdrugs"; getCalendar {calendar} ->
 *   "calendar"; getReadings(type) {user, type} -> "bpmReadings" (1), "spo2Readings" (2),
 *   "tempReadings" (3), "weightReadings" (5), "glucoseReadings" (6); saveOffline sends each entry of
 *   "test_offline" as {add, device, type, reading, date}.
 *
 * For tests: start(port) (0 = a free port; data file from -Dsally.server.data, default
 * stubs/server/patients.json relative to the working directory), start(port, file), port(), stop(),
 * apiUrl()/assetsUrl()/covidUrl()/updateUrl() (values for the sally.* properties), lastMailCode(uid),
 * mails(), expireCodes(), pin(uid), profile(uid), devices(uid), drugs(uid), readings(uid, type),
 * supportMessages(uid), callRequests(uid), addReading(uid, type, device, data, dateAdded),
 * setUpdate(version, priority, info, apkFile), picture("patients/NAME").
 * Alone: java -cp <classes>:<android-all jar (for org.json)> sallyserver.PracticeServer [port] [data file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PracticeServer {

    public static final String DEFAULT_DATA = "stubs/server/patients.json";
    public static final long CODE_LIFETIME = 30 * 60 * 1000L;

    static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    static final String[] SLOTS = {"morning", "noon", "afternoon", "night"};
    // Index = type code; "" where a type has no device
    static final String[] DEVICE_KEYS = {"ecg", "bpm", "spo2", "thermometer", "", "weight", "glucose"};

    private final HttpServer http;
    private final Map<String, Patient> patients = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject update = new JSONObject();
    private File apk;
    private final File data;

    private static class Code {
        String code;
        long expires;
        boolean used;
    }

    private static class Patient {
        JSONObject profile;
        String pin;
        JSONObject devices = new JSONObject();
        LinkedHashMap<String, JSONObject> drugs = new LinkedHashMap<>();
        List<JSONObject> readings = new ArrayList<>();
        List<Code> codes = new ArrayList<>();
        List<String> support = new ArrayList<>();
        List<String> calls = new ArrayList<>();
    }

    private PracticeServer(int port, File data) throws IOException {
        this.data = data;
        load(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PracticeServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("sally.server.data", DEFAULT_DATA)));
    }

    public static PracticeServer start(int port, File data) throws IOException {
        return new PracticeServer(port, data);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PracticeServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("Practice server on port " + server.port() + ". Run the app with:");
        System.out.println("  -Dsally.api=" + server.apiUrl() + " -Dsally.assets=" + server.assetsUrl()
                + " -Dsally.covid=" + server.covidUrl() + " -Dsally.update=" + server.updateUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String apiUrl() {
        return assetsUrl() + "patients/";
    }

    public String assetsUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String covidUrl() {
        return assetsUrl() + "covid.php";
    }

    public String updateUrl() {
        return assetsUrl() + "update/";
    }

    // ---- for tests ----

    /** Back to the seeded state: every patient, picture and mail as the data file has them. */
    public synchronized void reset() throws IOException {
        patients.clear();
        pictures.clear();
        mails.clear();
        update = new JSONObject();
        apk = null;
        load(data);
    }

    /** The last code mailed to the patient, or null. */
    public synchronized String lastMailCode(String uid) {
        Patient p = patients.get(uid);
        if (p == null || p.codes.isEmpty()) return null;
        return p.codes.get(p.codes.size() - 1).code;
    }

    /** Every mail sent so far, one line each: "to <email> (<uid>): <text>". */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** Makes every code mailed so far expired. */
    public synchronized void expireCodes() {
        for (Patient p : patients.values()) {
            for (Code c : p.codes) c.expires = new Date().getTime() - 1;
        }
    }

    public synchronized String pin(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : p.pin;
    }

    public synchronized JSONObject profile(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : copy(p.profile);
    }

    public synchronized JSONObject devices(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : devicesOf(p);
    }

    /** DRUGS as the {drugs: id} call answers it. */
    public synchronized JSONObject drugs(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : drugsOf(p);
    }

    /** READINGs of one type, newest first. */
    public synchronized JSONArray readings(String uid, int type) {
        Patient p = patients.get(uid);
        if (p == null) return null;
        JSONArray out = new JSONArray();
        for (JSONObject r : newestFirst(p)) {
            if (r.optInt("type") == type) out.put(reading(r));
        }
        return out;
    }

    public synchronized List<String> supportMessages(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : new ArrayList<>(p.support);
    }

    public synchronized List<String> callRequests(String uid) {
        Patient p = patients.get(uid);
        return p == null ? null : new ArrayList<>(p.calls);
    }

    /** Stores a reading as {add: ...} would; dateAdded "yyyy-MM-dd HH:mm:ss". */
    public synchronized void addReading(String uid, int type, String device, String data, String dateAdded) {
        JSONObject r = new JSONObject();
        try {
            r.put("type", type);
            r.put("device", device);
            r.put("data", data);
            r.put("date_added", dateAdded);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        patients.get(uid).readings.add(r);
    }

    /** The update host's settings; apk is what GET Sally.apk serves (null: 404). */
    public synchronized void setUpdate(String version, int priority, String info, File apk) {
        try {
            update = new JSONObject().put("version", version).put("priority", priority).put("info", info);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.apk = apk;
    }

    /** A stored picture by its path under images/, e.g. "patients/P1001_1.png"; null when none. */
    public synchronized byte[] picture(String path) {
        return pictures.get(path);
    }

    // ---- seed ----

    private void load(File data) throws IOException {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            File dir = data.getAbsoluteFile().getParentFile();
            JSONObject u = root.optJSONObject("update");
            if (u != null) {
                update = new JSONObject().put("version", u.optString("version", "1"))
                        .put("priority", u.optInt("priority", 0)).put("info", u.optString("info", ""));
                if (!u.optString("apk", "").equals("")) apk = new File(dir, u.getString("apk"));
            }
            JSONArray list = root.getJSONArray("patients");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Patient p = new Patient();
                p.pin = o.optString("pin", "");
                p.profile = new JSONObject();
                for (String key : new String[]{"uid", "title", "fname", "lname", "phone", "email", "gender", "dob",
                        "photo", "test", "practice_name", "practice_email", "practice_address", "practice_photo",
                        "street", "city", "zip", "state", "country", "nok_name", "nok_phone", "nok_email", "nok_address"}) {
                    p.profile.put(key, o.optString(key, ""));
                }
                JSONObject dev = o.optJSONObject("devices");
                for (String key : DEVICE_KEYS) {
                    if (!key.equals("")) p.devices.put(key, dev == null ? "" : dev.optString(key, ""));
                }
                JSONObject drugs = o.optJSONObject("drugs");
                if (drugs != null) {
                    Iterator<String> names = drugs.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        JSONObject d = drugs.getJSONObject(name);
                        p.drugs.put(name, drug(d.getInt("pills"), d.optString("instructions", ""),
                                d.getJSONArray("days"), d.getJSONArray("times")));
                    }
                }
                patients.put(p.profile.getString("uid"), p);
                // Seed readings are dated relative to today: days_ago and time "HH:mm:ss"
                JSONArray readings = o.optJSONArray("readings");
                if (readings != null) {
                    for (int j = 0; j < readings.length(); j++) {
                        JSONObject r = readings.getJSONObject(j);
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DAY_OF_MONTH, -r.optInt("days_ago", 0));
                        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime())
                                + " " + r.optString("time", "09:00:00");
                        addReading(p.profile.getString("uid"), r.getInt("type"), r.optString("device", ""),
                                r.getJSONObject("data").toString(), date);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data + ": " + e.getMessage(), e);
        }
        File images = new File(data.getAbsoluteFile().getParentFile(), "images");
        loadPictures(images, "");
    }

    private void loadPictures(File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) loadPictures(f, prefix + f.getName() + "/");
            else pictures.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(ex);
            if (path.startsWith("/patients/") && ex.getRequestMethod().equals("POST")) {
                String call = path.substring("/patients/".length());
                log(ex.getRequestMethod() + " " + path + " " + form.keySet());
                JSONObject answer = api(call, form);
                if (answer == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/update/app_version")) {
                byte[] body;
                synchronized (this) {
                    body = update.toString().getBytes(StandardCharsets.UTF_8);
                }
                send(ex, 200, "application/json", body);
            } else if (path.equals("/update/Sally.apk")) {
                File f;
                synchronized (this) {
                    f = apk;
                }
                if (f == null || !f.isFile()) send(ex, 404, "text/plain", "No file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
            } else if (path.startsWith("/images/")) {
                String name = path.substring("/images/".length());
                byte[] pic = picture(name);
                if (pic == null) send(ex, 404, "text/plain", "No picture".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg", pic);
            } else if (path.equals("/covid.php")) {
                String language = form.containsKey("language") ? form.get("language") : "(none requested)";
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Covid-19 Self Checker</title></head>"
                        + "<body><h1>Covid-19 Self Checker</h1><p id=\"language\">Language: " + escape(language) + "</p>"
                        + "<p>Answer a few questions about your symptoms to see what to do next.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parse(query, map);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8), map);
        return map;
    }

    private static void parse(String s, Map<String, String> map) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void log(String line) {
        System.out.println("[practice-server] " + line);
    }

    // ---- API ----

    private synchronized JSONObject api(String call, Map<String, String> f) throws JSONException {
        switch (call) {
            case "login":
                if (f.containsKey("setpassword")) return setPassword(f);
                if (f.containsKey("login")) return login(f.get("login"), f.get("pin"));
                if (f.containsKey("confirm")) return confirm(f.get("confirm"));
                return status("error");
            case "forgot":
                if (f.containsKey("setpassword")) return setPassword(f);
                if (f.containsKey("confirm")) {
                    Patient p = patients.get(f.get("confirm"));
                    if (p == null) return status("error");
                    mail(p, "PIN reset code");
                    return status("success");
                }
                return status("error");
            case "profile":
                if (f.containsKey("profile")) {
                    Patient p = patients.get(f.get("profile"));
                    return p == null ? status("error") : status("success").put("data", copy(p.profile));
                }
                if (f.containsKey("update")) return updateProfile(f);
                if (f.containsKey("diagnosis")) {
                    Patient p = patients.get(f.get("diagnosis"));
                    String phone = f.getOrDefault("phone", "").trim();
                    if (p == null || phone.equals("")) return status("error");
                    p.calls.add(phone);
                    log("call request from " + f.get("diagnosis") + ": " + phone);
                    return status("success");
                }
                return status("error");
            case "devices":
                if (f.containsKey("add_device")) return addDevice(f);
                if (f.containsKey("add")) return addReading(f);
                if (f.containsKey("user")) return readings(f);
                if (f.containsKey("devices")) {
                    Patient p = patients.get(f.get("devices"));
                    return p == null ? status("error") : status("success").put("data", devicesOf(p));
                }
                return status("error");
            case "medications":
                if (f.containsKey("add")) return saveDrug(f.get("add"), null, f);
                if (f.containsKey("edit")) return saveDrug(f.get("edit"), f.getOrDefault("old", ""), f);
                if (f.containsKey("delete")) {
                    Patient p = patients.get(f.get("delete"));
                    if (p == null || p.drugs.remove(f.getOrDefault("drug", "")) == null) return status("error");
                    return status("success");
                }
                if (f.containsKey("medications")) {
                    Patient p = patients.get(f.get("medications"));
                    return p == null ? status("error") : status("success").put("data", schedule(p));
                }
                if (f.containsKey("drugs")) {
                    Patient p = patients.get(f.get("drugs"));
                    return p == null ? status("error") : status("success").put("data", drugsOf(p));
                }
                return status("error");
            case "calendar":
                if (f.containsKey("calendar")) {
                    Patient p = patients.get(f.get("calendar"));
                    return p == null ? status("error") : status("success").put("data", calendar(p));
                }
                return status("error");
            case "support":
                if (f.containsKey("support")) {
                    Patient p = patients.get(f.get("support"));
                    String message = f.getOrDefault("message", "").trim();
                    if (p == null || message.equals("")) return status("error");
                    p.support.add(message);
                    log("support message from " + f.get("support") + ": " + message);
                    return status("success");
                }
                return status("error");
            default:
                return null;
        }
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- PIN and codes ----

    private JSONObject confirm(String uid) throws JSONException {
        Patient p = patients.get(uid);
        if (p == null) return status("error");
        if (p.pin.equals("")) {
            mail(p, "Code to set your PIN");
            return status("no_pin");
        }
        return status("success");
    }

    private JSONObject login(String uid, String pin) throws JSONException {
        Patient p = patients.get(uid);
        if (p == null) return status("error");
        if (p.pin.equals("")) {
            mail(p, "Code to set your PIN");
            return status("no_pin");
        }
        if (!p.pin.equals(pin)) return status("error");
        return status("success").put("data", copy(p.profile));
    }

    private JSONObject setPassword(Map<String, String> f) throws JSONException {
        Patient p = patients.get(f.get("setpassword"));
        String pin = f.getOrDefault("pin", "");
        if (p == null || pin.equals("")) return status("error");
        String given = f.getOrDefault("code", "").trim();
        for (Code c : p.codes) {
            if (c.code.equals(given)) {
                if (c.used) return status("code_used");
                if (new Date().getTime() > c.expires) return status("code_expired");
                c.used = true;
                p.pin = pin;
                return status("success");
            }
        }
        return status("invalid_code");
    }

    private void mail(Patient p, String subject) {
        Code c = new Code();
        c.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        c.expires = new Date().getTime() + CODE_LIFETIME;
        p.codes.add(c);
        String line = "to " + p.profile.optString("email") + " (" + p.profile.optString("uid") + "): "
                + subject + ": " + c.code + " (valid 30 minutes)";
        mails.add(line);
        log("MAIL " + line);
    }

    // ---- profile ----

    private JSONObject updateProfile(Map<String, String> f) throws JSONException {
        Patient p = patients.get(f.get("update"));
        if (p == null) return status("error");
        for (String key : new String[]{"fname", "lname", "phone", "email"}) {
            if (f.getOrDefault(key, "").trim().equals("")) return status("error");
        }
        String photo = f.getOrDefault("photo", "");
        if (!photo.equals("")) {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(photo);
            } catch (IllegalArgumentException e) {
                return status("error");
            }
            String name = f.get("update") + "_" + new Date().getTime() + ".png";
            pictures.put("patients/" + name, png);
            p.profile.put("photo", name);
        }
        for (String key : new String[]{"fname", "lname", "phone", "title", "email", "street", "city", "zip",
                "state", "country", "nok_name", "nok_email", "nok_phone", "nok_address"}) {
            if (f.containsKey(key)) p.profile.put(key, f.get(key));
        }
        return status("success");
    }

    // ---- devices and readings ----

    private static String deviceKey(String type) {
        try {
            int t = Integer.parseInt(type.trim());
            return t >= 0 && t < DEVICE_KEYS.length ? DEVICE_KEYS[t] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject devicesOf(Patient p) {
        return copy(p.devices);
    }

    private JSONObject addDevice(Map<String, String> f) throws JSONException {
        Patient p = patients.get(f.get("add_device"));
        String key = deviceKey(f.getOrDefault("type", ""));
        String device = f.getOrDefault("device", "").trim();
        if (p == null || key == null || key.equals("") || device.equals("")) return status("error");
        p.devices.put(key, device);
        return status("success");
    }

    private JSONObject addReading(Map<String, String> f) throws JSONException {
        Patient p = patients.get(f.get("add"));
        String key = deviceKey(f.getOrDefault("type", ""));
        if (p == null || key == null) return status("error");
        int type = Integer.parseInt(f.get("type").trim());
        String device = f.getOrDefault("device", "").trim();
        if (!device.equals("") && (key.equals("") || !device.equals(p.devices.optString(key)))) {
            return status("device_not_found");
        }
        JSONObject data;
        try {
            data = new JSONObject(f.getOrDefault("reading", ""));
            if (type == 1) {
                Double.parseDouble(data.getString("sys"));
                Double.parseDouble(data.getString("dys"));
                Double.parseDouble(data.getString("pulse"));
            } else if (type == 0 || type == 4) {
                data.getString("value");
            } else {
                Double.parseDouble(data.getString("value"));
            }
        } catch (JSONException | NumberFormatException e) {
            return status("error");
        }
        String date = f.getOrDefault("date", "").trim();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (date.equals("")) {
            date = format.format(new Date());
        } else {
            try {
                date = format.format(format.parse(date));
            } catch (ParseException e) {
                return status("error");
            }
        }
        addReading(f.get("add"), type, device, f.get("reading"), date);
        return status("success");
    }

    private JSONObject readings(Map<String, String> f) throws JSONException {
        Patient p = patients.get(f.get("user"));
        if (p == null || deviceKey(f.getOrDefault("type", "")) == null) return status("error");
        int type = Integer.parseInt(f.get("type").trim());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String start = f.getOrDefault("start", "").trim();
        String end = f.getOrDefault("end", "").trim();
        Date from;
        Date to;
        try {
            if (start.equals("") || end.equals("")) {
                from = weekStart(new Date());
                to = addDays(from, 7);
            } else {
                from = day.parse(start);
                to = day.parse(end);
            }
        } catch (ParseException e) {
            return status("error");
        }
        JSONArray list = new JSONArray();
        Date oldest = new Date();
        for (JSONObject r : newestFirst(p)) {
            if (r.getInt("type") != type) continue;
            Date at = dateOf(r);
            if (at.before(oldest)) oldest = at;
            if (!at.before(from) && at.before(to)) list.put(reading(r));
        }
        JSONArray weeks = new JSONArray();
        Date last = addDays(weekStart(new Date()), 7);
        for (Date d = weekStart(oldest); !d.after(last); d = addDays(d, 7)) {
            weeks.put(day.format(d));
        }
        return status("success").put("data", new JSONObject().put("readings", list).put("weeks", weeks));
    }

    private JSONObject reading(JSONObject r) {
        try {
            JSONObject out = copy(r);
            out.put("day", new SimpleDateFormat("EEE", Locale.US).format(dateOf(r)));
            out.put("analysis", analysis(r.getInt("type"), new JSONObject(r.getString("data"))));
            return out;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String analysis(int type, JSONObject d) {
        try {
            if (type == 1) {
                double sys = Double.parseDouble(d.getString("sys"));
                double dys = Double.parseDouble(d.getString("dys"));
                if (sys >= 140 || dys >= 90) return "high";
                if (sys < 90 || dys < 60) return "low";
                return "normal";
            }
            double[][] ranges = {null, null, {95, 100}, {97, 99.5}, null, {100, 250}, {70, 140}};
            if (type < 0 || type >= ranges.length || ranges[type] == null) return "normal";
            double value = Double.parseDouble(d.getString("value"));
            if (value < ranges[type][0]) return "low";
            if (value > ranges[type][1]) return "high";
            return "normal";
        } catch (JSONException | NumberFormatException e) {
            return "normal";
        }
    }

    private static Date dateOf(JSONObject r) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(r.optString("date_added"));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static List<JSONObject> newestFirst(Patient p) {
        List<JSONObject> list = new ArrayList<>(p.readings);
        list.sort((a, b) -> dateOf(b).compareTo(dateOf(a)));
        return list;
    }

    /** Sunday 00:00 of the week that holds the date. */
    private static Date weekStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    // ---- medications ----

    private static JSONObject drug(int pills, String instructions, JSONArray days, JSONArray times) throws JSONException {
        return new JSONObject().put("pills", pills).put("instructions", instructions).put("days", days).put("times", times);
    }

    /** The known codes named in a comma-separated list, in canonical order. */
    private static JSONArray codes(String list, String[] known, boolean prefix) {
        JSONArray out = new JSONArray();
        List<String> given = new ArrayList<>();
        for (String s : list.split(",")) {
            String v = s.trim().toLowerCase(Locale.US);
            if (prefix && v.length() > 3) v = v.substring(0, 3);
            given.add(v);
        }
        for (String k : known) {
            if (given.contains(k)) out.put(k);
        }
        return out;
    }

    private JSONObject saveDrug(String uid, String old, Map<String, String> f) throws JSONException {
        Patient p = patients.get(uid);
        if (p == null) return status("error");
        String name = f.getOrDefault("drug", "").trim();
        int pills;
        try {
            pills = Integer.parseInt(f.getOrDefault("pills", "").trim());
        } catch (NumberFormatException e) {
            return status("error");
        }
        JSONArray days = codes(f.getOrDefault("days", ""), DAYS, true);
        JSONArray times = codes(f.getOrDefault("times", ""), SLOTS, false);
        if (name.equals("") || pills <= 0 || days.length() == 0 || times.length() == 0) return status("error");
        JSONObject drug = drug(pills, f.getOrDefault("instructions", "").trim(), days, times);
        if (old == null) {
            p.drugs.put(name, drug);
            return status("success");
        }
        if (!p.drugs.containsKey(old)) return status("error");
        LinkedHashMap<String, JSONObject> next = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : p.drugs.entrySet()) {
            if (e.getKey().equals(old)) next.put(name, drug);
            else if (!e.getKey().equals(name)) next.put(e.getKey(), e.getValue());
        }
        p.drugs = next;
        return status("success");
    }

    private JSONObject drugsOf(Patient p) {
        JSONObject out = new JSONObject();
        try {
            for (Map.Entry<String, JSONObject> e : p.drugs.entrySet()) out.put(e.getKey(), copy(e.getValue()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(v)) return true;
        }
        return false;
    }

    /** The slots of one weekday: {morning, noon, afternoon, night}, each "" or a JSON array string. */
    private JSONObject slots(Patient p, String dayCode) throws JSONException {
        JSONObject day = new JSONObject();
        for (String slot : SLOTS) {
            JSONArray doses = new JSONArray();
            for (Map.Entry<String, JSONObject> e : p.drugs.entrySet()) {
                JSONObject d = e.getValue();
                if (has(d.getJSONArray("days"), dayCode) && has(d.getJSONArray("times"), slot)) {
                    doses.put(new JSONObject().put("drug", e.getKey()).put("pills", d.getInt("pills"))
                            .put("instructions", d.getString("instructions")));
                }
            }
            day.put(slot, doses.length() == 0 ? "" : doses.toString());
        }
        return day;
    }

    private static boolean empty(JSONObject slots) {
        for (String slot : SLOTS) {
            if (!slots.optString(slot).equals("")) return false;
        }
        return true;
    }

    private JSONObject schedule(Patient p) throws JSONException {
        JSONObject out = new JSONObject();
        for (String day : DAYS) {
            JSONObject slots = slots(p, day);
            out.put(day, empty(slots) ? "" : slots.toString());
        }
        return out;
    }

    private JSONObject calendar(Patient p) throws JSONException {
        JSONArray readings = new JSONArray();
        for (JSONObject r : newestFirst(p)) {
            readings.put(new JSONObject().put("date_added", r.getString("date_added"))
                    .put("type", r.getInt("type")).put("data", r.getString("data")));
        }
        JSONArray medications = new JSONArray();
        Date sunday = weekStart(new Date());
        for (int i = 0; i < 7; i++) {
            JSONObject slots = slots(p, DAYS[i]);
            if (empty(slots)) continue;
            slots.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(addDays(sunday, i)));
            medications.put(slots);
        }
        return new JSONObject().put("readings", readings).put("medications", medications);
    }
}
