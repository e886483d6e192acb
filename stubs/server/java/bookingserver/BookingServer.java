/*
 * Stand-in for the hospital booking server, which can't be had here: a small working replacement of
 * the JSON-over-HTTPS API the app calls. It issues session keys, stores submissions after decrypting
 * and checking them, answers enquiries from the bookings it holds, and keeps cancellations,
 * resubmissions, device-token bindings, survey answers and logs.
 *
 * Settings (shared with the app's res/values/config.xml): stubs/server/server.properties.
 * Data (read afresh on every start): stubs/server/data/*.json.
 * Tests: BookingServer server = BookingServer.start(); ... server.stop();
 * On its own, from the project directory: mvn -q test-compile exec:java
 */
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BookingServer {

    private static final File DIR = new File(System.getProperty("bookingserver.dir", "stubs/server"));
    private static final Properties SETTINGS = settings();

    /** The fixed port, the 8-character encryption suffix and the URL path prefix, as in server.properties. */
    public static final int PORT = Integer.parseInt(SETTINGS.getProperty("port"));
    public static final String SUFFIX = SETTINGS.getProperty("encryptSuffix");
    public static final String PATH_PREFIX = SETTINGS.getProperty("pathPrefix");

    /*
     * Error codes, in the groups of the app's error screen:
     * input      2001 missing or malformed field, 2002 field that does not decrypt, 2004 HKID check digit,
     *            2005 document the patient type or the booking needs, 2009 no referral letter nor QR code,
     *            2013 no such booking for this HKID, or not in a state for this request,
     *            2016 specialty or clinic not offered;
     * connection 2003 unknown session key;
     * other      2014 maintenance (start only, the message as result), 3002 unexpected server error.
     */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static BookingServer running;

    private final HttpsServer https;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessionKeys = new HashSet<>();
    private final Map<String, JSONObject> bookings = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final JSONObject config;
    private final JSONObject clinics;
    private final JSONObject waitingTimes;
    private final JSONObject specialtyRules;
    private final JSONObject survey;
    private final JSONArray haApps;

    private BookingServer() throws Exception {
        config = (JSONObject) read("config.json");
        clinics = (JSONObject) read("clinics.json");
        waitingTimes = (JSONObject) read("waiting_times.json");
        specialtyRules = (JSONObject) read("specialty_rules.json");
        survey = (JSONObject) read("survey.json");
        haApps = (JSONArray) read("ha_apps.json");
        JSONArray stored = (JSONArray) read("bookings.json");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject booking = stored.getJSONObject(i);
            bookings.put(shortRef(booking.getString("longRef")), booking);
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("bookingserver.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // The default provider: inside a Robolectric JVM that is Conscrypt, and SunJSSE would break there.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext(PATH_PREFIX, this::handle);
    }

    /** Binds the port with the data files' state; a server still running in this JVM is stopped first. */
    public static synchronized BookingServer start() throws Exception {
        if (running != null) {
            running.stop();
        }
        running = new BookingServer();
        running.https.start();
        return running;
    }

    public void stop() {
        https.stop(0);
        synchronized (BookingServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The stored bookings by their shown reference ("MB" + 7 digits); live, so tests may seed or change them. */
    public Map<String, JSONObject> bookings() {
        return bookings;
    }

    /** The values `start` hands out, from data/config.json; live (a non-empty "maintenanceMessage" gives 2014). */
    public JSONObject config() {
        return config;
    }

    /** Every errorlog request received, oldest first. */
    public synchronized List<JSONObject> errorLogs() {
        return new ArrayList<>(received.getOrDefault("errorlog", Collections.emptyList()));
    }

    /** The last request received at an endpoint (e.g. "remindercallback"), or null. */
    public synchronized JSONObject lastRequest(String endpoint) {
        List<JSONObject> list = received.get(endpoint);
        return list == null ? null : list.get(list.size() - 1);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Booking server stand-in listening on https://localhost:" + PORT + PATH_PREFIX
                + " (data: " + new File(DIR, "data").getAbsolutePath() + "). Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PATH_PREFIX.length());
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), UTF_8);
            synchronized (this) {
                reply = answer(endpoint, body);
            }
        }
        byte[] bytes = (reply == null ? "No such endpoint" : reply.toString()).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to a request body at an endpoint, or null for an unknown endpoint. */
    private JSONObject answer(String endpoint, String body) {
        try {
            JSONObject request = new JSONObject(body);
            received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(request);
            String language = "EN".equals(request.optString("language")) ? "EN" : "CHI";
            switch (endpoint) {
                case "salt":
                    return ok(new JSONObject().put("key", newSessionKey()));
                case "start":
                    return start(language);
                case "appdata":
                    return appData(request, language);
                case "submission":
                case "qrcodesubmission":
                    return submit(request);
                case "enquiry":
                    return enquiry(request);
                case "cancelappointment":
                    return cancel(request);
                case "devicetokenupdate":
                    return updateToken(request);
                case "enquiryfeedback":
                    return feedback(request);
                case "resubmission":
                case "qrcoderesubmission":
                    return resubmit(request);
                case "surveyquestions":
                    return surveyQuestions(request, language);
                case "survey":
                    return surveyAnswers(request);
                case "logging":
                    return timeLog(request);
                case "errorlog":
                case "remindercallback":
                    return ok("");  // kept in `received`
                default:
                    return null;
            }
        } catch (Refusal refusal) {
            return reply(false, refusal.code, refusal.getMessage());
        } catch (JSONException e) {
            return reply(false, 2001, "Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            return reply(false, 3002, "Server error: " + e);
        }
    }

    private static JSONObject reply(boolean success, int code, Object result) {
        try {
            return new JSONObject().put("success", success).put("return_code", code).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object result) {
        return reply(true, 0, result);
    }

    // ---- start and appdata: values from the data files

    private JSONObject start(String language) throws JSONException {
        String maintenance = config.optString("maintenanceMessage");
        if (!maintenance.isEmpty()) {
            return reply(true, 2014, maintenance);
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> names = config.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject texts = config.optJSONObject(name);
            result.put(name, texts != null && texts.has(language) ? texts.get(language) : config.get(name));
        }
        result.remove("maintenanceMessage");
        JSONArray hospitalsBySpecialty = new JSONArray();
        JSONObject specialties = clinics.getJSONObject("specialties");
        for (Iterator<String> codes = specialties.keys(); codes.hasNext(); ) {
            String specialty = codes.next();
            JSONArray list = new JSONArray();
            JSONArray hospitals = specialties.getJSONArray(specialty);
            for (int i = 0; i < hospitals.length(); i++) {
                list.put(new JSONArray().put(hospital(hospitals.getString(i)).getString("cluster")).put(hospitals.getString(i)));
            }
            hospitalsBySpecialty.put(new JSONArray().put(specialty).put(list));
        }
        return ok(result.put("key", newSessionKey())
                .put("encryptSuffixBase64", Base64.getEncoder().encodeToString(SUFFIX.getBytes(UTF_8)))
                .put("currentDatetime", System.currentTimeMillis())
                .put("specialtyWithHospitalsList", hospitalsBySpecialty)
                .put("sopcWaitingTimeInfo", waitingTimeInfo(language)));
    }

    /** {header, remark, waitTime: [[specialty, [[cluster label, weeks 1, 2, 3] one per cluster]], ...]}. */
    private JSONObject waitingTimeInfo(String language) throws JSONException {
        JSONObject clusters = waitingTimes.getJSONObject("clusters");
        JSONObject weeks = waitingTimes.getJSONObject("weeks");
        JSONArray table = new JSONArray();
        for (Iterator<String> codes = weeks.keys(); codes.hasNext(); ) {
            String specialty = codes.next();
            JSONArray byCluster = weeks.getJSONArray(specialty);
            JSONArray rows = new JSONArray();
            Iterator<String> cluster = clusters.keys();
            for (int i = 0; i < byCluster.length(); i++) {
                JSONArray row = new JSONArray().put(clusters.getJSONObject(cluster.next()).getString(language));
                for (int j = 0; j < byCluster.getJSONArray(i).length(); j++) {
                    row.put(byCluster.getJSONArray(i).getString(j));
                }
                rows.put(row);
            }
            table.put(new JSONArray().put(specialty).put(rows));
        }
        return new JSONObject().put("header", waitingTimes.getJSONObject("header").getJSONArray(language))
                .put("remark", waitingTimes.getJSONObject("remark").getString(language))
                .put("waitTime", table);
    }

    private JSONObject appData(JSONObject request, String language) throws JSONException {
        switch (request.optString("appdatatype")) {
            case "haappslist": {
                String code = request.optString("appcode");
                JSONArray apps = new JSONArray();
                for (int i = 0; i < haApps.length(); i++) {
                    if (code.isEmpty() || code.equals(haApps.getJSONObject(i).getString("appCode"))) {
                        apps.put(haApps.getJSONObject(i));
                    }
                }
                return ok(new JSONObject().put("haAppsList", apps));
            }
            case "appclinicinfo": {
                // [[specialty, [[hospital code, cluster, name, phone, "", building, "", image], ...]], ...]
                String only = request.optString("specialty");
                JSONObject specialties = clinics.getJSONObject("specialties");
                if (!only.isEmpty() && !specialties.has(only)) {
                    throw new Refusal(2016, "No such specialty: " + only);
                }
                JSONArray info = new JSONArray();
                for (Iterator<String> codes = specialties.keys(); codes.hasNext(); ) {
                    String specialty = codes.next();
                    if (!only.isEmpty() && !only.equals(specialty)) {
                        continue;
                    }
                    JSONArray list = new JSONArray();
                    JSONArray hospitals = specialties.getJSONArray(specialty);
                    for (int i = 0; i < hospitals.length(); i++) {
                        JSONObject h = hospital(hospitals.getString(i));
                        list.put(new JSONArray().put(hospitals.getString(i)).put(h.getString("cluster")).put(h.getString(language))
                                .put(h.getString("phone")).put("").put(h.getString("building" + language)).put("").put(""));
                    }
                    info.put(new JSONArray().put(specialty).put(list));
                }
                return ok(new JSONObject().put("appClinicInfo", info));
            }
            case "specialtyrules":
                return ok(new JSONObject().put("specialtyRules", specialtyRules.toString()));
            default:
                throw new Refusal(2001, "Unknown appdatatype");
        }
    }

    private JSONObject hospital(String code) throws JSONException {
        return clinics.getJSONObject("hospitals").getJSONObject(code);
    }

    // ---- submission and resubmission

    private JSONObject submit(JSONObject request) throws JSONException {
        String key = sessionKey(request);
        String hkid = decrypt(request, "hkid", key);
        String phone = decrypt(request, "phone", key);
        String specialty = decrypt(request, "specialty", key);
        String hospital = decrypt(request, "hospital", key);
        if (!validHkid(hkid)) {
            throw new Refusal(2004, "Invalid HKID");
        }
        if (!phone.trim().matches("\\d{8}")) {
            throw new Refusal(2001, "Invalid phone number");
        }
        JSONArray hospitals = clinics.getJSONObject("specialties").optJSONArray(specialty);
        boolean offered = false;
        for (int i = 0; hospitals != null && i < hospitals.length(); i++) {
            offered |= hospitals.getString(i).equals(hospital);
        }
        if (!offered) {
            throw new Refusal(2016, "No " + specialty + " clinic at " + hospital);
        }
        String type = request.optString("patienttype");
        JSONObject booking = new JSONObject().put("status", "OPEN").put("hkid", hkid).put("phone", phone.trim())
                .put("specialty", specialty).put("hospital", hospital).put("patientType", type);
        if ("O".equals(type)) {
            document(request, "engname");
            booking.put("engname", decrypt(request, "engname", key).trim());
        } else if ("N".equals(type) || "U".equals(type)) {
            booking.put("idcard", document(request, "idcard"));
        } else {
            throw new Refusal(2001, "Unknown patient type");
        }
        putAddress(request, booking);
        putReferral(request, booking);
        String longRef = newReference();
        String token = "Y".equals(request.optString("tokenupdate")) ? request.optString("devicetoken") : "";
        bookings.put(shortRef(longRef), booking.put("longRef", longRef).put("submissiondtm", now()).put("devicetoken", token));
        return ok(longRef);
    }

    /** Takes the documents asked for (a code other than "OK", or flagged required); the booking is OPEN again. */
    private JSONObject resubmit(JSONObject request) throws JSONException {
        JSONObject booking = booking(request);
        String status = booking.getString("status");
        if (!status.equals("RESUBMIT") && !status.equals("CONFIRM_RESUBMIT")) {
            throw new Refusal(2013, "No documents are awaited for this booking");
        }
        JSONObject asked = booking.getJSONObject("resubmission");
        if (needed(asked, "idCard", request, "idcardrequired")) {
            booking.put("idcard", document(request, "idcard"));
        }
        if (needed(asked, "addressProof", request, "addressproofrequired")) {
            putAddress(request, booking);
        }
        if (needed(asked, "referralLetter", request, "referralletterrequired")) {
            putReferral(request, booking);
        }
        booking.put("status", "OPEN").put("submissiondtm", now()).remove("resubmission");
        return ok("");
    }

    private static boolean needed(JSONObject asked, String code, JSONObject request, String flag) throws JSONException {
        return !"OK".equals(asked.getJSONArray(code).optString(0)) || "Y".equals(request.optString(flag));
    }

    private static void putAddress(JSONObject request, JSONObject booking) throws JSONException {
        String type = request.optString("addrtype");
        if (!type.equals("T") && !type.equals("I")) {
            throw new Refusal(2001, "addrtype must be T or I");
        }
        booking.put("addressproof", document(request, "addressproof")).put("addrtype", type);
    }

    /** Keeps 1 to 4 referral letter images or the scanned QR code text. */
    private static void putReferral(JSONObject request, JSONObject booking) throws JSONException {
        JSONArray letters = request.optJSONArray("referralletter");
        if (!request.optString("qrcode").trim().isEmpty()) {
            booking.put("qrcode", new String(fromBase64(request.getString("qrcode"), "qrcode"), UTF_8));
        } else if (letters != null && letters.length() > 4) {
            throw new Refusal(2001, "At most 4 referral letters");
        } else if (letters != null && letters.length() > 0) {
            booking.put("referralletter", letters);
        } else {
            throw new Refusal(2009, "No referral letter nor QR code");
        }
    }

    /** A required plain field (an image or text), trimmed. */
    private static String document(JSONObject request, String name) {
        String value = request.optString(name).trim();
        if (value.isEmpty()) {
            throw new Refusal(2005, name + " is required");
        }
        return value;
    }

    // ---- enquiry and what follows it

    private JSONObject enquiry(JSONObject request) throws JSONException {
        String key = sessionKey(request);
        String hkid = decrypt(request, "hkid", key);
        JSONObject booking = bookings.get(shortRef(decrypt(request, "refno", key)));
        JSONObject result = new JSONObject().put("enquirydtm", System.currentTimeMillis()).put("isDeviceTokenUpdate", "N");
        if (booking == null) {
            return ok(result.put("status", "NOTFOUND"));
        }
        if (!sameHkid(booking, hkid)) {
            return ok(result.put("status", "NOTMATCH"));
        }
        String bound = booking.optString("devicetoken");
        String status = booking.getString("status");
        result.put("status", status)
                .put("isDeviceTokenUpdate", bound.isEmpty() ? "U" : bound.equals(request.optString("devicetoken")) ? "N" : "Y");
        switch (status) {
            case "OPEN":
                result.put("submissiondtm", booking.getString("submissiondtm"));
                break;
            case "CONFIRM":
            case "RESUBMIT":
            case "CONFIRM_RESUBMIT":
                result.put("resubmission", booking.getJSONObject("resubmission"));
                break;
            case "COMPLETED":
                JSONArray appointments = new JSONArray();
                JSONArray stored = booking.getJSONArray("appointment");
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject appointment = new JSONObject(stored.getJSONObject(i).toString());
                    boolean future = parseTime(appointment.getString("appointmentDate") + " " + appointment.getString("appointmentTime")).after(new Date());
                    appointments.put(appointment.put("referenceNo", shortRef(booking.getString("longRef")))
                            .put("isFutureAppointment", future ? "Y" : "N"));
                }
                result.put("appointment", appointments);
                break;
            default:
                break;
        }
        return ok(result);
    }

    private JSONObject cancel(JSONObject request) throws JSONException {
        JSONObject booking = booking(request);
        String status = booking.getString("status");
        if (status.equals("CLOSED") || status.equals("CANCELLED")) {
            throw new Refusal(2013, "The booking is already " + status);
        }
        booking.put("status", "CANCELLED");
        return ok("Booking " + shortRef(booking.getString("longRef")) + " cancelled");
    }

    /** From the main screen (olddevicetoken): moves bindings to the new token; from an enquiry: binds (Y) or unbinds (N). */
    private JSONObject updateToken(JSONObject request) throws JSONException {
        String token = request.optString("devicetoken");
        if (request.has("olddevicetoken")) {
            String old = request.getString("olddevicetoken");
            if (old.isEmpty() || token.isEmpty()) {
                throw new Refusal(2001, "Missing device token");
            }
            int moved = 0;
            synchronized (bookings) {
                for (JSONObject booking : bookings.values()) {
                    if (old.equals(booking.optString("devicetoken"))) {
                        booking.put("devicetoken", token);
                        moved++;
                    }
                }
            }
            return ok(moved + " booking(s) moved to the new device token");
        }
        JSONObject booking = booking(request);
        if ("Y".equals(request.optString("tokenupdate"))) {
            booking.put("devicetoken", token);
        } else if ("N".equals(request.optString("tokenupdate"))) {
            if (token.equals(booking.optString("devicetoken"))) {
                booking.put("devicetoken", "");
            }
        } else {
            throw new Refusal(2001, "tokenupdate must be Y or N");
        }
        return ok("");
    }

    /** The user has seen the updated appointments: their isUpdated flags are cleared. */
    private JSONObject feedback(JSONObject request) throws JSONException {
        JSONArray appointments = booking(request).optJSONArray("appointment");
        for (int i = 0; appointments != null && i < appointments.length(); i++) {
            appointments.getJSONObject(i).put("isUpdated", "N");
        }
        return ok("");
    }

    // ---- survey and logs

    private JSONObject surveyQuestions(JSONObject request, String language) throws JSONException {
        sessionKey(request);
        JSONArray questions = new JSONArray();
        JSONArray stored = survey.getJSONArray("questions");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject q = stored.getJSONObject(i);
            questions.put(new JSONObject().put("o", q.getString("o")).put("q", q.getString(language)).put("t", q.getString("t")));
        }
        return ok(new JSONObject().put("questions", questions).put("version", survey.getString("version")));
    }

    /** content is Base64 of "1=answer|2=answer|..."; kept with the booking named by the encrypted longrefno. */
    private JSONObject surveyAnswers(JSONObject request) throws JSONException {
        String key = sessionKey(request);
        JSONObject booking = bookings.get(shortRef(decrypt(request, "longrefno", key)));
        if (booking == null) {
            throw new Refusal(2013, "No such booking");
        }
        String answers = new String(fromBase64(document(request, "content"), "content"), UTF_8);
        if (!answers.startsWith("1=")) {
            throw new Refusal(2001, "Malformed survey content");
        }
        booking.put("survey", new JSONObject().put("version", request.optString("surveyversion")).put("answers", answers));
        return ok("");
    }

    /** The step timings of a submission, kept with its booking (longrefno comes in plain here). */
    private JSONObject timeLog(JSONObject request) throws JSONException {
        sessionKey(request);
        JSONObject booking = bookings.get(shortRef(document(request, "longrefno")));
        if (booking == null) {
            throw new Refusal(2013, "No such booking");
        }
        booking.put("timelog", request.optString("timelog"));
        return ok("");
    }

    // ---- helpers

    private String sessionKey(JSONObject request) {
        String key = request.optString("key");
        if (!sessionKeys.contains(key)) {
            throw new Refusal(2003, "Unknown session key");
        }
        return key;
    }

    /** The booking an enquiry screen's request names by its encrypted refno and hkid. */
    private JSONObject booking(JSONObject request) throws JSONException {
        String key = sessionKey(request);
        JSONObject booking = bookings.get(shortRef(decrypt(request, "refno", key)));
        if (booking == null || !sameHkid(booking, decrypt(request, "hkid", key))) {
            throw new Refusal(2013, "No such booking for this HKID");
        }
        return booking;
    }

    /** An AES/ECB/PKCS5Padding field (= the app's PKCS7), key = session key + suffix, Base64 with line breaks. */
    private static String decrypt(JSONObject request, String name, String key) {
        String text = request.optString(name).trim();
        if (text.isEmpty()) {
            throw new Refusal(2001, name + " is missing");
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec((key + SUFFIX).getBytes(UTF_8), "AES"));
            return new String(aes.doFinal(fromBase64(text, name)), UTF_8);
        } catch (java.security.GeneralSecurityException e) {
            throw new Refusal(2002, name + " does not decrypt");
        }
    }

    private static byte[] fromBase64(String text, String name) {
        try {
            return Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new Refusal(2002, name + " is not Base64");
        }
    }

    private static boolean sameHkid(JSONObject booking, String hkid) {
        return booking.optString("hkid").trim().equalsIgnoreCase(hkid.trim());
    }

    /** HKID "A123456(3)" as " A1234563" or "WX1234569": weights 9..2 (space 36, A-Z 10-35), check digit 11 - sum mod 11, 10 = A. */
    static boolean validHkid(String hkid) {
        String id = hkid.trim().toUpperCase();
        if (!id.matches("[A-Z]{1,2}\\d{6}[\\dA]")) {
            return false;
        }
        id = id.length() == 8 ? " " + id : id;
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            char c = id.charAt(i);
            sum += (c == ' ' ? 36 : Character.isLetter(c) ? c - 'A' + 10 : c - '0') * (9 - i);
        }
        int check = (11 - sum % 11) % 11;
        return id.charAt(8) == (check == 10 ? 'A' : (char) ('0' + check));
    }

    /** The shown form of a reference: its first 2 and last 7 characters. */
    private static String shortRef(String ref) {
        ref = ref.trim();
        return ref.length() > 9 ? ref.substring(0, 2) + ref.substring(ref.length() - 7) : ref;
    }

    /** "MB" + date + 7 digits whose last is the Luhn check digit of the 6 before it, unique by its shown form. */
    private String newReference() {
        String digits;
        do {
            digits = String.format("%06d", random.nextInt(1_000_000));
            int sum = 0;
            for (int i = 0; i < 6; i++) {
                int d = digits.charAt(5 - i) - '0';
                sum += i % 2 == 0 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
            }
            digits += (10 - sum % 10) % 10;
        } while (bookings.containsKey("MB" + digits));
        return "MB" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + digits;
    }

    private String newSessionKey() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder key = new StringBuilder();
        while (key.length() < 8) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        sessionKeys.add(key.toString());
        return key.toString();
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    private static Date parseTime(String text) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(text);
        } catch (ParseException e) {
            throw new IllegalStateException("Bad appointment time in the data: " + text);
        }
    }

    private static Object read(String name) throws IOException, JSONException {
        return new JSONTokener(new String(Files.readAllBytes(new File(DIR, "data/" + name).toPath()), UTF_8)).nextValue();
    }

    private static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(DIR, "server.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + new File(DIR, "server.properties").getAbsolutePath(), e);
        }
        return settings;
    }
}
