/*
 * Client for a signing agent listening on 127.0.0.1. Its port comes from a status JSON file in the
 * user's home folder and is confirmed with /ping. The PDF signing calls POST raw PDF bytes with
 * the page and box geometry in the query, plus optional appearance flags. The row calls POST a
 * JSON body and return the parsed JSON reply. PIN endpoints set and query the agent's PIN. One
 * static OkHttpClient and ObjectMapper are shared by all calls. Signing and PIN-setting methods
 * throw IOException carrying the agent's error body on non-2xx replies, while detectPort, hasPin
 * and localTokenPresent turn every failure into -1 or false.
 */
package com.jalbevo.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Yerel ajan (127.0.0.1:PORT) istemcisi.
 * İmzalama/PIN işlemleri bu ajan üzerinden yapılır; port ~/.jalbevo/agent-status.json'dan okunur.
 */
public final class LocalAgent {

    /**
     * One client is reused by every request. The 5 s connect limit applies to loopback
     * connections, and reads may take up to 120 s.
     */
    private static final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(5))
            .readTimeout(Duration.ofSeconds(120))
            .writeTimeout(Duration.ofSeconds(60))
            .build();

    /**
     * The same mapper parses agent replies and builds request bodies, and mapper() exposes it to
     * other code.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final MediaType PDF  = MediaType.get("application/pdf");
    private static final MediaType JSON = MediaType.get("application/json");

    private LocalAgent() {}

    /** agent-status.json'daki PORT'u okur ve /ping ile doğrular. Bulunamazsa -1. */
    public static int detectPort() {
        try {
            Path path = Path.of(System.getProperty("user.home"), ".jalbevo", "agent-status.json");
            if (!Files.exists(path)) return -1;
            JsonNode node = mapper.readTree(Files.readAllBytes(path));
            // A missing, zero, negative or non-numeric localPort gives 0 or less, which yields -1.
            int port = node.path("localPort").asInt(0);
            if (port <= 0) return -1;

            Request req = new Request.Builder()
                    .url("http://127.0.0.1:" + port + "/ping")
                    .get().build();
            // The port counts as valid only if /ping answers 2xx. A stale file pointing at a
            // closed port therefore gives -1.
            try (Response resp = http.newCall(req).execute()) {
                return resp.isSuccessful() ? port : -1;
            }
        } catch (Exception e) {
            // File, JSON and network errors all collapse to -1, so callers see only the sentinel.
            return -1;
        }
    }

    /**
     * Each call rereads the status file and sends a fresh /ping.
     */
    public static boolean isAvailable() { return detectPort() >= 0; }

    /**
     * İmzayı yerel ajana yaptırır; imzalı PDF baytlarını döner.
     * PIN X-Pin başlığıyla gönderilir (null → boş).
     */
    public static byte[] sign(int port, byte[] pdf, int page, float x, float y, float w, float h,
                              boolean relative, String pin) throws IOException {
        // Passing a null appearance means no appearance parameters are sent.
        return sign(port, pdf, page, x, y, w, h, relative, pin, null);
    }

    /** Görünüm ayarlarını da ajana geçirir (null → görünüm parametresi gönderilmez). */
    public static byte[] sign(int port, byte[] pdf, int page, float x, float y, float w, float h,
                              boolean relative, String pin, SigAppearance ap) throws IOException {
        // The floats are appended with Float.toString. For example, x=12.5f gives "x=12.5", and
        // relative gives "rel=true" or "rel=false".
        String url = "http://127.0.0.1:" + port + "/sign?page=" + page
                + "&x=" + x + "&y=" + y + "&w=" + w + "&h=" + h + "&rel=" + relative
                + appearanceQuery(ap);

        Request req = new Request.Builder()
                .url(url)
                .addHeader("X-Pin", pin == null ? "" : pin)
                .post(RequestBody.create(pdf, PDF))
                .build();

        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                // The agent's error body becomes the exception message, and the status code is
                // used only when there is no body.
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            }
            // The whole signed PDF is read into memory.
            return resp.body().bytes();
        }
    }

    /** İmza alanı görünümü; sorguya ap=1 ve 0/1 bayrakları olarak eklenir. */
    public record SigAppearance(String topText, float fontPt, boolean showFrame, boolean bold, boolean formatName) {}

    /**
     * Returns "" for null, so the URL carries only geometry. Example: ("Signed by", 9f, true,
     * false, true) gives "&ap=1&tt=Signed+by&ft=9.0&frame=1&bold=0&fmt=1".
     */
    private static String appearanceQuery(SigAppearance a) {
        if (a == null) return "";
        String tt;
        // A null top text is encoded as empty. An encoding failure also falls back to an empty tt.
        try { tt = URLEncoder.encode(a.topText() == null ? "" : a.topText(), "UTF-8"); }
        catch (Exception e) { tt = ""; }
        return "&ap=1&tt=" + tt + "&ft=" + a.fontPt()
                + "&frame=" + (a.showFrame() ? 1 : 0) + "&bold=" + (a.bold() ? 1 : 0)
                + "&fmt=" + (a.formatName() ? 1 : 0);
    }

    /** Ajanın token'ı takılı mı (agent-status.json'daki 'present'). */
    public static boolean localTokenPresent() {
        try {
            // Reads the same status file as detectPort but sends no request, so the result
            // reflects only what the file says.
            Path path = Path.of(System.getProperty("user.home"), ".jalbevo", "agent-status.json");
            if (!Files.exists(path)) return false;
            JsonNode node = mapper.readTree(Files.readAllBytes(path));
            // A missing or non-boolean present field counts as false.
            return node.path("present").asBoolean(false);
        } catch (Exception e) { return false; }
    }

    /**
     * Uzak imzalama: API adresi ve JWT, X-Api / X-Jwt başlıklarıyla ajana iletilir;
     * imzalı PDF baytlarını döner.
     */
    public static byte[] signRemote(int port, byte[] pdf, int page, float x, float y, float w, float h,
                                    boolean relative, String apiBase, String jwt) throws IOException {
        return signRemote(port, pdf, page, x, y, w, h, relative, apiBase, jwt, null);
    }

    /**
     * Works like sign, but targets /sign-remote and sends no PIN. The API base and JWT travel as
     * X-Api and X-Jwt, with null sent as empty.
     */
    public static byte[] signRemote(int port, byte[] pdf, int page, float x, float y, float w, float h,
                                    boolean relative, String apiBase, String jwt, SigAppearance ap) throws IOException {
        String url = "http://127.0.0.1:" + port + "/sign-remote?page=" + page
                + "&x=" + x + "&y=" + y + "&w=" + w + "&h=" + h + "&rel=" + relative
                + appearanceQuery(ap);

        Request req = new Request.Builder()
                .url(url)
                .addHeader("X-Api", apiBase == null ? "" : apiBase)
                .addHeader("X-Jwt", jwt == null ? "" : jwt)
                .post(RequestBody.create(pdf, PDF))
                .build();

        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            }
            return resp.body().bytes();
        }
    }

    /** Bir satırı (JSON gövde) ajanda imzalar; ajanın JSON yanıtını döner. */
    public static JsonNode signRow(int port, String jsonBody) throws IOException {
        // jsonBody is sent exactly as given. The reply text is parsed into a tree, so a non-JSON
        // reply throws.
        Request req = new Request.Builder()
                .url("http://127.0.0.1:" + port + "/sign-row")
                .post(RequestBody.create(jsonBody, JSON))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            }
            return mapper.readTree(resp.body().string());
        }
    }

    /** Bir satırı uzak imzalama ile ajanda imzalar (API adresi ve JWT başlıklarla gönderilir). */
    public static JsonNode signRowRemote(int port, String jsonBody, String apiBase, String jwt) throws IOException {
        // Mirrors signRow on /sign-row-remote, adding the same X-Api and X-Jwt headers as
        // signRemote.
        Request req = new Request.Builder()
                .url("http://127.0.0.1:" + port + "/sign-row-remote")
                .addHeader("X-Api", apiBase == null ? "" : apiBase)
                .addHeader("X-Jwt", jwt == null ? "" : jwt)
                .post(RequestBody.create(jsonBody, JSON))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            }
            return mapper.readTree(resp.body().string());
        }
    }

    /** Ajana PIN tanımlatır; remember=true ise kalıcı kaydedilmesini ister. */
    public static void setPin(int port, String pin, boolean remember) throws IOException {
        // Serialises to an object with pin and remember keys. A null PIN becomes JSON null.
        String body = mapper.writeValueAsString(new HashMap<Object, Object>() {{
            put("pin", pin); put("remember", remember);
        }});
        Request req = new Request.Builder()
                .url("http://127.0.0.1:" + port + "/set-pin")
                .post(RequestBody.create(body, JSON))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                // On success the reply body is ignored.
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            }
        }
    }

    /** Ajanda tanımlı bir PIN olup olmadığını sorar. */
    public static boolean hasPin(int port) {
        // The -1 sentinel from detectPort short-circuits here without a request.
        if (port < 0) return false;
        try {
            Request req = new Request.Builder()
                    .url("http://127.0.0.1:" + port + "/pin-status")
                    .get().build();
            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful()) return false;
                JsonNode n = mapper.readTree(resp.body().string());
                // A missing hasPin field counts as false.
                return n.path("hasPin").asBoolean(false);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static ObjectMapper mapper() { return mapper; }
}
