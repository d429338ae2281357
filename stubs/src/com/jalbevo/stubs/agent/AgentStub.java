package com.jalbevo.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalbevo.stubs.Refused;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JalbeVo.Agent yerine geçen (stand-in): kullanıcının makinesinde e-imza token'ını süren yerel ajan.
 * 127.0.0.1'de boş bir portta dinler, ~/.jalbevo/agent-status.json'u 2 sn'de bir yazar ve sunucunun ajan
 * kaydına durumunu bildirir. Token'ın yerinde {@link SoftToken} (yazılım anahtarı) vardır; imzalar gerçektir.
 * Ayarlar: ~/.jalbevo/token.properties (present, holderName, tcNo, issuer, validFrom, validTo, pin, tries).
 * Sunucu adresi OTO_HUB_URL'den (…/hubs/signing), yoksa http://localhost:5282.
 */
public final class AgentStub {

    static final String LISTEN = "127.0.0.1";
    private static final MediaType JSON = MediaType.get("application/json");
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final ObjectMapper M = new ObjectMapper();

    private final Path dir;
    private final SoftToken token;
    private final String server;
    private final String agentId = UUID.randomUUID().toString();
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(Duration.ofSeconds(60)).build();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private volatile String savedPin;
    private volatile boolean connected;
    private Javalin http;

    public AgentStub(Path home, Properties settings, String server) throws Exception {
        this.dir = home.resolve(".jalbevo");
        this.token = new SoftToken(settings);
        this.server = server;
        Path pinFile = dir.resolve("agent-pin");
        if (Files.exists(pinFile)) savedPin = Files.readString(pinFile).trim();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Path home = Path.of(System.getProperty("user.home"));
        Properties settings = tokenSettings(home.resolve(".jalbevo").resolve("token.properties"));
        String hub = System.getenv("OTO_HUB_URL");
        String server = hub != null && !hub.isBlank() ? hub.trim().replaceAll("/hubs/signing/?$", "") : "http://localhost:5282";
        AgentStub agent = new AgentStub(home, settings, server);
        Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
        int port = agent.start();
        System.out.println("[Agent] 127.0.0.1:" + port + " dinleniyor; token " + (agent.token.present
                ? "takılı: " + agent.token.holderName : "takılı değil") + "; sunucu " + server);
    }

    /** ~/.jalbevo/token.properties (yoksa boş ayarlar). */
    private static Properties tokenSettings(Path f) throws IOException {
        Properties settings = new Properties();
        if (Files.exists(f)) try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { settings.load(r); }
        return settings;
    }

    /** Dinlemeye başlar; portu döner. */
    public int start() {
        http = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.http.maxRequestSize = 200_000_000L;
        });
        // Hata gövdesi UTF-8 düz metin (imza uçlarının application/pdf'i geçersiz kalır).
        http.exception(Refused.class, (e, ctx) -> ctx.status(e.status).contentType(TEXT).result(e.getMessage()));
        http.exception(Exception.class, (e, ctx) -> ctx.status(500).contentType(TEXT).result("Ajan hatası: " + e.getMessage()));

        http.get("/ping", ctx -> ctx.result("pong"));
        http.get("/pin-status", ctx -> ctx.json(Map.of("hasPin", savedPin != null)));
        http.post("/set-pin", ctx -> {
            JsonNode b = M.readTree(ctx.body());
            String pin = b.path("pin").asText("").trim();
            if (pin.isEmpty()) throw new Refused(400, "PIN boş olamaz.");
            savedPin = pin;
            Path f = dir.resolve("agent-pin");   // işletim sisteminin güvenli kasası yerine
            if (b.path("remember").asBoolean(false)) {
                Files.createDirectories(dir);
                Files.writeString(f, pin);
            } else {
                Files.deleteIfExists(f);
            }
            ctx.json(Map.of("ok", true));
        });
        http.post("/test-pin", ctx -> ctx.json(token.testPin(savedPin)));
        http.post("/sign", ctx -> ctx.contentType("application/pdf")
                .result(signPdf(ctx, localSigner(ctx.header("X-Pin")), token.holderName)));
        http.post("/sign-remote", ctx -> {
            Remote r = remote(ctx);
            ctx.contentType("application/pdf").result(signPdf(ctx, r.signer(), r.holder()));
        });
        http.post("/sign-row", ctx -> {
            JsonNode row = M.readTree(ctx.body());
            ctx.json(signRow(row, localSigner(row.path("pin").asText("")), token.holderName));
        });
        http.post("/sign-row-remote", ctx -> {
            Remote r = remote(ctx);
            ctx.json(signRow(M.readTree(ctx.body()), r.signer(), r.holder()));
        });
        // Sunucunun uzak imza aktarması: yalnızca özet gelir, kayıtlı PIN ile imzalanır.
        http.post("/sign-digest", ctx -> {
            byte[] digest = Base64.getDecoder().decode(M.readTree(ctx.body()).path("digest").asText(""));
            ctx.json(Map.of("cms", Base64.getEncoder().encodeToString(token.cms(savedPin, digest)),
                    "holderName", token.holderName));
        });

        http.start(LISTEN, 0);
        timer.scheduleAtFixedRate(this::tick, 0, 2, TimeUnit.SECONDS);
        return http.port();
    }

    public void stop() {
        timer.shutdownNow();
        if (http != null) http.stop();
        try { Files.deleteIfExists(dir.resolve("agent-status.json")); } catch (IOException ignored) {}
    }

    // ── İmza ────────────────────────────────────────────────────────────────

    private PdfSigner.DigestSigner localSigner(String headerPin) {
        if (!token.present) throw new Refused(409, "E-imza token'ı bu makinede takılı değil.");
        String pin = headerPin == null || headerPin.isBlank() ? savedPin : headerPin;
        return digest -> token.cms(pin, digest);
    }

    private byte[] signPdf(Context ctx, PdfSigner.DigestSigner signer, String holder) throws IOException {
        PdfSigner.Look look = "1".equals(ctx.queryParam("ap"))
                ? new PdfSigner.Look(ctx.queryParam("tt"), num(ctx, "ft"), "1".equals(ctx.queryParam("frame")),
                                     "1".equals(ctx.queryParam("bold")), "1".equals(ctx.queryParam("fmt")))
                : PdfSigner.Look.DEFAULT;
        return PdfSigner.sign(ctx.bodyAsBytes(), (int) num(ctx, "page"), num(ctx, "x"), num(ctx, "y"),
                num(ctx, "w"), num(ctx, "h"), Boolean.parseBoolean(ctx.queryParam("rel")), look, holder, signer);
    }

    /** Toplu belge satırı: sertifikayı kutusundan imzalar ve kimlik kartını üretir. Hata → success=false. */
    private ObjectNode signRow(JsonNode row, PdfSigner.DigestSigner signer, String holder) {
        ObjectNode res = M.createObjectNode();
        try {
            String cert = row.path("certPdfBase64").asText("");
            if (cert.isBlank()) throw new Refused(400, "Bu kişi için sertifika PDF'i yok.");
            JsonNode a = row.path("appearance");
            PdfSigner.Look look = a.isObject()
                    ? new PdfSigner.Look(a.path("topText").asText(""), (float) a.path("fontSizePt").asDouble(0),
                                         a.path("showFrame").asBoolean(false), a.path("bold").asBoolean(true),
                                         a.path("formatName").asBoolean(true))
                    : PdfSigner.Look.DEFAULT;
            byte[] signed = PdfSigner.sign(Base64.getDecoder().decode(cert), row.path("signPage").asInt(1),
                    (float) row.path("signX").asDouble(), (float) row.path("signY").asDouble(),
                    (float) row.path("signW").asDouble(), (float) row.path("signH").asDouble(), false, look, holder, signer);
            String name = row.path("fullName").asText("belge").trim();
            res.put("success", true)
               .put("certName", name + "_sertifika.pdf").put("certBase64", Base64.getEncoder().encodeToString(signed))
               .put("cardName", name + "_kimlik.pdf")
               .put("cardBase64", Base64.getEncoder().encodeToString(PdfSigner.idCard(row)));
        } catch (Refused | IOException e) {
            res.removeAll();
            res.put("success", false).put("error", e.getMessage());
        }
        return res;
    }

    private record Remote(String holder, PdfSigner.DigestSigner signer) {}

    /** Uzak token: sahibini sunucudan öğrenir; özet sunucu üzerinden token'ın olduğu ajana imzalatılır. */
    private Remote remote(Context ctx) throws IOException {
        String api = ctx.header("X-Api"), jwt = ctx.header("X-Jwt");
        if (api == null || api.isBlank() || jwt == null || jwt.isBlank())
            throw new Refused(400, "Uzak imza için sunucu adresi ve oturum gerekli.");
        JsonNode st = call(api + "/api/signing/agent-status", jwt, null);
        if (!st.path("tokenPresent").asBoolean(false))
            throw new Refused(409, "Hesabınıza bağlı, takılı bir e-imza token'ı çevrimiçi değil.");
        return new Remote(st.path("holderName").asText(""), digest -> Base64.getDecoder().decode(
                call(api + "/api/signing/remote-sign", jwt,
                        M.writeValueAsString(Map.of("digest", Base64.getEncoder().encodeToString(digest))))
                        .path("cms").asText()));
    }

    private JsonNode call(String url, String jwt, String json) throws IOException {
        Request.Builder b = new Request.Builder().url(url).header("Authorization", "Bearer " + jwt);
        if (json != null) b.post(RequestBody.create(json, JSON));
        try (Response r = client.newCall(b.build()).execute()) {
            String body = r.body() != null ? r.body().string() : "";
            if (!r.isSuccessful())
                throw new Refused(r.code() >= 500 ? 502 : r.code(), body.isBlank() ? "Sunucu hatası: HTTP " + r.code() : body);
            return M.readTree(body);
        }
    }

    // ── Durum ───────────────────────────────────────────────────────────────

    /** Token'ın takılı olup olmadığını yeniden okur, sunucuya bildirir, sonra durum dosyasını yazar. */
    private void tick() {
        Path f = dir.resolve("token.properties");   // token çıkarılıp takılması: present=false / true
        try { if (Files.exists(f)) token.present = Boolean.parseBoolean(tokenSettings(f).getProperty("present", "true")); }
        catch (IOException ignored) {}
        ObjectNode s = M.createObjectNode();
        s.put("localPort", http.port()).put("present", token.present);
        if (token.present) s.put("holderName", token.holderName).put("tcNo", token.tcNo)
                .put("validFrom", token.validFrom.toString()).put("validTo", token.validTo.toString()).put("issuer", token.issuer);
        try {
            ObjectNode rep = s.deepCopy().put("agentId", agentId).put("host", LISTEN).put("tcNo", token.tcNo)
                    .put("label", token.issuer).put("certSerial", token.present ? token.certSerial() : null);
            try (Response r = client.newCall(new Request.Builder().url(server + "/api/agents/report")
                    .post(RequestBody.create(M.writeValueAsString(rep), JSON)).build()).execute()) {
                connected = r.isSuccessful();
            }
        } catch (Exception e) {
            connected = false;
        }
        s.put("connected", connected).put("updatedAt", Instant.now().toString());
        try {
            Files.createDirectories(dir);
            Path tmp = dir.resolve("agent-status.json.tmp");
            Files.write(tmp, M.writeValueAsBytes(s));
            Files.move(tmp, dir.resolve("agent-status.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {}
    }

    private static float num(Context ctx, String name) {
        try { return Float.parseFloat(ctx.queryParam(name)); }
        catch (Exception e) { throw new Refused(400, "Geçersiz parametre: " + name); }
    }
}
