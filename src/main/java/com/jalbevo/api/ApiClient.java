/*
 * Wraps the backend's HTTP API using OkHttp for transport and Jackson for JSON, covering
 * authentication, profile, signing jobs, uploads and batch signing. The base URL is fixed once at
 * class load, and the bearer token is static, so every instance shares it after setToken. Most
 * calls go through the private get and post helpers, which attach the Authorization header, turn a
 * non-2xx response into an IOException and map the body onto a Models type. List results,
 * multipart uploads and raw downloads build their own requests because they need a collection
 * type, form data or bytes.
 */
package com.jalbevo.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jalbevo.model.Models;
import com.jalbevo.util.LocalAgent;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    // API adresi. Farklı bir adrese yönlendirmek için:
    //   JVM: -Doto.api.url=http://localhost:5282
    //   Shell: OTO_API_URL=http://localhost:5282 <komut>
    // Belirtilmezse http://localhost:5282 kullanılır.
    public static final String BASE_URL = resolveBaseUrl();

    private static String resolveBaseUrl() {
        String p = System.getProperty("oto.api.url");
        if (p != null && !p.isBlank()) return p.trim().replaceAll("/+$", "");
        String e = System.getenv("OTO_API_URL");
        if (e != null && !e.isBlank()) return e.trim().replaceAll("/+$", "");
        // Aksi halde yerel sunucuya bağlanılır.
        return "http://localhost:5282";
    }
    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * Each ApiClient builds its own OkHttpClient with a 10 s connect timeout and a 30 s read
     * timeout; slower responses surface as IOException.
     */
    private final OkHttpClient http;
    private final ObjectMapper mapper;
    /**
     * Shared by all instances and null until setToken; most requests then send an empty bearer
     * value.
     */
    private static String token = null;

    public ApiClient() {
        http = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(30))
                .build();
        // The JavaTimeModule lets Jackson map java.time fields in the model types.
        mapper = new ObjectMapper().registerModule(new JavaTimeModule());
    }

    public static void setToken(String t) { token = t; }
    public static String getToken() { return token; }

    // --- Auth ---
    public Models.AuthResponse login(String email, String password) throws IOException {
        // Request bodies are built as maps and serialized to a JSON object, here
        // {"email":…,"password":…}.
        var body = mapper.writeValueAsString(new HashMap<>() {{
            put("email", email); put("password", password);
        }});
        return post("/api/auth/login", body, Models.AuthResponse.class);
    }

    public Models.AuthResponse register(String fullName, String email, String password,
                                        String tcNo, String companyName, boolean consent,
                                        String consentUrl) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{
            put("fullName", fullName); put("email", email);
            put("password", password); put("tcNo", tcNo);
            put("companyName", companyName);
            // consent is serialized as a JSON boolean, not a string.
            put("consent", consent); put("consentUrl", consentUrl);
        }});
        return post("/api/auth/register", body, Models.AuthResponse.class);
    }

    public Models.AuthResponse confirmEmail(String code) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{ put("code", code); }});
        return post("/api/auth/confirm-email", body, Models.AuthResponse.class);
    }

    public void resendConfirmation() throws IOException {
        // Sends an empty JSON object, and Void.class makes post return null without reading the
        // response body.
        post("/api/auth/resend-confirmation", "{}", Void.class);
    }

    public void forgotPassword(String email) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{ put("email", email); }});
        post("/api/auth/forgot-password", body, Void.class);
    }

    public void resetPassword(String email, String code, String newPassword) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{
            put("email", email); put("code", code); put("newPassword", newPassword);
        }});
        post("/api/auth/reset-password", body, Void.class);
    }

    // --- Profile ---
    public Models.Profile getProfile() throws IOException {
        return get("/api/auth/me", Models.Profile.class);
    }
    public Models.Profile updateProfile(String fullName, String companyName, String email) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{
            put("fullName", fullName); put("companyName", companyName); put("email", email);
        }});
        return post("/api/auth/profile", body, Models.Profile.class);
    }

    // --- E-imza PIN işlemleri ---
    public Models.TestPinResult testPin() throws IOException {
        return post("/api/signing/test-pin", "{}", Models.TestPinResult.class);
    }

    public void reserveQuota(int amount, String kind) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{
            // amount goes out as a JSON number.
            put("amount", amount); put("kind", kind);
        }});
        post("/api/signing/quota", body, Void.class);
    }

    public String getPrivacyUrl() throws IOException {
        // Reads the same /api/config as getAppConfig, but as a tree; a missing privacyUrl yields
        // the empty string through path and asText's default.
        var node = get("/api/config", JsonNode.class);
        return node.path("privacyUrl").asText("");
    }

    public Models.AppConfig getAppConfig() throws IOException {
        return get("/api/config", Models.AppConfig.class);
    }

    // --- Ajan durumu ---
    public Models.AgentStatus agentStatus() throws IOException {
        return get("/api/signing/agent-status", Models.AgentStatus.class);
    }

    // --- İmzalama ---
    /** İmza işlerini listeler. */
    public List<Models.SigningJob> listJobs() throws IOException {
        // Built by hand because a generic List needs a constructed collection type; on failure
        // only the status code, not the body, reaches the exception.
        Request req = new Request.Builder()
                .url(BASE_URL + "/api/signing")
                .header("Authorization", "Bearer " + (token != null ? token : ""))
                .get().build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            return mapper.readValue(resp.body().string(),
                    mapper.getTypeFactory().constructCollectionType(List.class, Models.SigningJob.class));
        }
    }

    public Models.SigningJob uploadPdf(File file, int page, float x, float y, float w, float h)
            throws IOException {
        // Without an appearance, only the position fields are sent and the hasAppearance part is
        // omitted.
        return uploadTo("/api/signing/upload", file, page, x, y, w, h, null);
    }

    /** Görünüm ayarlarıyla (üst metin, yazı boyutu, çerçeve, kalınlık, biçim) yükleme. */
    public Models.SigningJob uploadPdf(File file, int page, float x, float y, float w, float h,
                                       LocalAgent.SigAppearance appearance) throws IOException {
        return uploadTo("/api/signing/upload", file, page, x, y, w, h, appearance);
    }

    /** Toplu imza için yükleme. */
    public Models.SigningJob uploadPdfBulk(File file, int page, float x, float y, float w, float h,
                                           LocalAgent.SigAppearance appearance) throws IOException {
        return uploadTo("/api/signing/upload-bulk", file, page, x, y, w, h, appearance);
    }

    private Models.SigningJob uploadTo(String path, File file, int page, float x, float y, float w, float h,
                                       LocalAgent.SigAppearance appearance) throws IOException {
        // Coordinates go out as text form fields via String.valueOf, e.g. 12.5f becomes "12.5";
        // the PDF is sent under the part name "file".
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.get("application/pdf")))
                .addFormDataPart("pageNumber", String.valueOf(page))
                .addFormDataPart("x", String.valueOf(x))
                .addFormDataPart("y", String.valueOf(y))
                .addFormDataPart("width", String.valueOf(w))
                .addFormDataPart("height", String.valueOf(h));
        if (appearance != null) {
            // The appearance fields are added only when an appearance is given, flagged by
            // hasAppearance; a null topText is sent as an empty string.
            mb.addFormDataPart("hasAppearance", "true")
                    .addFormDataPart("topText", appearance.topText() == null ? "" : appearance.topText())
                    .addFormDataPart("fontSizePt", String.valueOf(appearance.fontPt()))
                    .addFormDataPart("showFrame", String.valueOf(appearance.showFrame()))
                    .addFormDataPart("bold", String.valueOf(appearance.bold()))
                    .addFormDataPart("formatName", String.valueOf(appearance.formatName()));
        }
        MultipartBody body = mb.build();
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .post(body).build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful())
                throw new IOException(resp.body() != null ? resp.body().string() : "HTTP " + resp.code());
            return mapper.readValue(resp.body().string(), Models.SigningJob.class);
        }
    }

    public Models.SigningJob getJob(String jobId) throws IOException {
        // jobId is appended to the path as-is.
        return get("/api/signing/" + jobId, Models.SigningJob.class);
    }

    /** İmzalı dosyanın indirme adresi. */
    public String downloadUrl(String jobId) {
        // Only builds the address and makes no request; downloadBytes sends no Authorization
        // header, while downloadAuthed does.
        return BASE_URL + "/api/signing/download/" + jobId;
    }

    // --- Toplu imza ---
    public List<Models.BatchPersonRow> parseExcel(File file) throws IOException {
        // The spreadsheet goes out as an octet-stream part named "file", and the reply is parsed
        // as a list of BatchPersonRow.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        Request req = new Request.Builder()
                .url(BASE_URL + "/api/batch/parse-excel")
                .header("Authorization", "Bearer " + token)
                .post(body).build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IOException(resp.body().string());
            return mapper.readValue(resp.body().string(),
                    mapper.getTypeFactory().constructCollectionType(List.class, Models.BatchPersonRow.class));
        }
    }

    public Models.BatchStartResponse startBatch(Models.BatchStartRequest req) throws IOException {
        // The whole request object is serialized by Jackson, so its field names become the JSON
        // keys.
        return post("/api/batch/start", mapper.writeValueAsString(req), Models.BatchStartResponse.class);
    }

    public String batchDownloadAllUrl(String batchId) {
        return BASE_URL + "/api/batch/download-all/" + batchId;
    }
    public String batchDownloadFileUrl(String batchId, String fileName) {
        // The file name is form-encoded by URLEncoder, e.g. "a b.pdf" becomes "a+b.pdf", while
        // batchId is appended unencoded.
        return BASE_URL + "/api/batch/download/" + batchId + "/"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    /** Toplu işe verilen kontrol komutunu (action) sunucuya iletir. */
    public void controlBatch(String batchId, String action) throws IOException {
        var body = mapper.writeValueAsString(new HashMap<>() {{
            put("batchJobId", batchId); put("action", action);
        }});
        post("/api/batch/control", body, Void.class);
    }

    /** Bir indirme adresinden baytları al. */
    public byte[] downloadBytes(String url) throws IOException {
        // The url is used exactly as given, with no base URL prefix and no token.
        Request req = new Request.Builder().url(url).get().build();
        try (Response resp = http.newCall(req).execute()) {
            // Fails on a non-2xx status or a missing body; otherwise the whole body is read into
            // memory.
            if (!resp.isSuccessful() || resp.body() == null) throw new IOException("İndirilemedi: HTTP " + resp.code());
            return resp.body().bytes();
        }
    }

    /** Oturum başlığıyla (yetkilendirmeli) bir indirme adresinden baytları al. */
    public byte[] downloadAuthed(String url) throws IOException {
        Request req = new Request.Builder().url(url).header("Authorization", "Bearer " + (token != null ? token : "")).get().build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new IOException("İndirilemedi: HTTP " + resp.code());
            return resp.body().bytes();
        }
    }

    // --- Low-level helpers ---
    private <T> T get(String path, Class<T> type) throws IOException {
        // An absent token still sends the header, as "Bearer " with an empty value.
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + (token != null ? token : ""))
                .get().build();
        try (Response resp = http.newCall(req).execute()) {
            // Only the status code is kept on failure; the response body is discarded.
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            return mapper.readValue(resp.body().string(), type);
        }
    }

    private <T> T post(String path, String json, Class<T> type) throws IOException {
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + (token != null ? token : ""))
                .post(RequestBody.create(json, JSON)).build();
        try (Response resp = http.newCall(req).execute()) {
            // Unlike get, the error body text becomes the exception message, so server validation
            // messages reach the caller.
            if (!resp.isSuccessful()) throw new IOException(resp.body().string());
            // Checked after the success test, so Void calls still fail on error statuses but skip
            // JSON parsing on success.
            if (type == Void.class) return null;
            return mapper.readValue(resp.body().string(), type);
        }
    }
}
