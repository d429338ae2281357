/*
 * Runs a Javalin server whose handlers share in-memory maps: accounts by id, session tokens to
 * account ids, and the latest agent reports with their last-seen times. Account routes resolve the
 * bearer token through auth, and a Refused exception becomes its own status code and message.
 * Signing routes pick an agent whose TC matches the account and that reported in the last six
 * seconds, then forward the call over HTTP with relay. Remote signing takes one unit of monthly
 * quota first and refunds it if relaying throws. A new agent report, or one whose presence or
 * holder changed, pushes a TokenStatusChanged event through the hub to each account with that TC.
 */
package com.jalbevo.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalbevo.App;
import com.jalbevo.model.Models;
import com.jalbevo.stubs.Refused;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JalbeVo API sunucusunun (ASP.NET + SignalR) yerine geçen (stand-in). Hesaplar bellekte tutulur; doğrulama
 * ve sıfırlama kodları e-posta yerine konsola bir satır olarak yazılır. Lisans sunucusu yerine geçer: özellik
 * listesi her zaman boştur. Faturalama yerine geçer: her hesabın aylık imza kotası 0 (ödenmemiş) başlar;
 * kotayı yalnızca testin kendi süreç içi çağrısı ({@link #setMonthlyLimit}) açabilir.
 * Token gerektiren işleri, hesabın TC'siyle eşleşen token'ı takılı ajana (kendi kaydından) aktarır.
 * Ayarlar (sistem özellikleri): stub.port, stub.privacyUrl, stub.latestVersion, stub.downloadUrlMac, stub.downloadUrlWin.
 */
public final class ApiServerStub {

    static final ObjectMapper M = new ObjectMapper();
    private static final MediaType JSON = MediaType.get("application/json");

    static final class Account {
        final String id = UUID.randomUUID().toString();
        String fullName, email, password, tcNo, companyName, confirmCode, resetCode;
        boolean emailConfirmed;
        int monthlyUsed, monthlyLimit;   // ödenmemiş: 0
        YearMonth month = YearMonth.now();
    }

    /** Ajan yerine geçenin birkaç saniyede bir gönderdiği durum bildirimi. */
    record AgentReport(String agentId, String host, int localPort, boolean present, String label, String holderName,
                       String tcNo, String validFrom, String validTo, String issuer, String certSerial) {}

    private final Properties settings;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // jeton → hesap
    private final Map<String, AgentReport> agents = new ConcurrentHashMap<>();
    private final Map<String, Long> agentSeen = new ConcurrentHashMap<>();
    /** Gönderilen son e-posta (e-posta adresi → metin); konsola da yazılır. */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    final Hub hub = new Hub();
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(Duration.ofSeconds(120)).build();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final SigningQueue queue = new SigningQueue(this);
    private Javalin http;

    public ApiServerStub(Properties settings) { this.settings = settings; }

    public static void main(String[] args) {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        ApiServerStub s = new ApiServerStub(System.getProperties());
        int port = s.start(Integer.parseInt(System.getProperty("stub.port", "5282")));
        System.out.println("[Sunucu] http://localhost:" + port + " (JalbeVo API yerine geçen) hazır.");
    }

    public int start(int port) {
        http = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.http.maxRequestSize = 200_000_000L;
        });
        http.exception(Refused.class, (e, ctx) -> ctx.status(e.status).result(e.getMessage()));
        http.exception(Exception.class, (e, ctx) -> ctx.status(500).result("Sunucu hatası: " + e.getMessage()));

        // ── Hesap ──
        http.post("/api/auth/login", ctx -> {
            JsonNode b = body(ctx);
            Account a = byEmail(b.path("email").asText(""));
            if (a == null || !a.password.equals(b.path("password").asText(""))) throw new Refused(401, "E-posta veya şifre hatalı.");
            ctx.json(authResponse(a, newToken(a)));
        });
        http.post("/api/auth/register", ctx -> {
            JsonNode b = body(ctx);
            Account a = new Account();
            a.fullName = b.path("fullName").asText("").trim();
            a.email = b.path("email").asText("").trim();
            a.password = b.path("password").asText("");
            a.tcNo = b.path("tcNo").asText("").trim();
            a.companyName = b.path("companyName").asText("").trim();
            if (a.fullName.isEmpty() || a.email.isEmpty() || a.password.isEmpty() || a.companyName.isEmpty())
                throw new Refused(400, "Tüm alanları doldurun.");
            if (!a.tcNo.matches("\\d{11}")) throw new Refused(400, "TC Kimlik No 11 haneli olmalı.");
            if (!b.path("consent").asBoolean(false)) throw new Refused(400, "Gizlilik Sözleşmesi kabul edilmeli.");
            synchronized (accounts) {
                if (byEmail(a.email) != null) throw new Refused(409, "Bu e-posta ile kayıtlı bir hesap var.");
                accounts.put(a.id, a);
            }
            sendConfirmation(a);
            ctx.json(authResponse(a, newToken(a)));
        });
        http.post("/api/auth/confirm-email", ctx -> {
            Account a = auth(ctx);
            String code = body(ctx).path("code").asText("").trim();
            if (a.confirmCode == null || !a.confirmCode.equals(code)) throw new Refused(400, "Kod hatalı veya süresi dolmuş.");
            a.emailConfirmed = true;
            a.confirmCode = null;
            ctx.json(authResponse(a, bearer(ctx)));
        });
        http.post("/api/auth/resend-confirmation", ctx -> {
            Account a = auth(ctx);
            if (a.emailConfirmed) throw new Refused(400, "E-posta adresiniz zaten doğrulanmış.");
            sendConfirmation(a);
            ctx.json(Map.of("ok", true));
        });
        http.post("/api/auth/forgot-password", ctx -> {
            Account a = byEmail(body(ctx).path("email").asText(""));
            if (a == null) throw new Refused(404, "Bu e-posta ile kayıtlı bir hesap yok.");
            a.resetCode = code();
            mail(a.email, "Şifre sıfırlama kodu: " + a.resetCode);
            ctx.json(Map.of("ok", true));
        });
        http.post("/api/auth/reset-password", ctx -> {
            JsonNode b = body(ctx);
            Account a = byEmail(b.path("email").asText(""));
            if (a == null || a.resetCode == null || !a.resetCode.equals(b.path("code").asText("").trim()))
                throw new Refused(400, "Kod hatalı veya süresi dolmuş.");
            String pw = b.path("newPassword").asText("");
            if (pw.length() < 6) throw new Refused(400, "Şifre en az 6 karakter olmalı.");
            a.password = pw;
            a.resetCode = null;
            ctx.json(Map.of("ok", true));
        });
        http.get("/api/auth/me", ctx -> ctx.json(profile(auth(ctx))));
        http.post("/api/auth/profile", ctx -> {
            Account a = auth(ctx);
            JsonNode b = body(ctx);
            String email = b.path("email").asText("").trim(), name = b.path("fullName").asText("").trim();
            if (email.isEmpty() || name.isEmpty()) throw new Refused(400, "Ad ve e-posta boş olamaz.");
            synchronized (accounts) {
                Account other = byEmail(email);
                if (other != null && other != a) throw new Refused(409, "Bu e-posta başka bir hesapta kayıtlı.");
                a.email = email;
            }
            a.fullName = name;
            a.companyName = b.path("companyName").asText("").trim();
            ctx.json(profile(a));
        });
        http.get("/api/config", ctx -> ctx.json(new Models.AppConfig(
                settings.getProperty("stub.privacyUrl", "https://privacy.example/kvkk-aydinlatma"),
                settings.getProperty("stub.latestVersion", App.VERSION),
                settings.getProperty("stub.downloadUrlMac", "https://downloads.example/JalbeVo.dmg"),
                settings.getProperty("stub.downloadUrlWin", "https://downloads.example/JalbeVo.msi"))));

        // ── Kota, ajan durumu, PIN testi, uzak imza ──
        http.post("/api/signing/quota", ctx -> {
            useQuota(auth(ctx), Math.max(1, body(ctx).path("amount").asInt(1)));
            ctx.json(Map.of("ok", true));
        });
        http.get("/api/signing/agent-status", ctx -> {
            Account a = auth(ctx);
            AgentReport r = agentOf(a, false);
            ctx.json(r == null
                    ? new Models.AgentStatus(false, false, null, null, null, null, null, null, null)
                    : new Models.AgentStatus(true, r.present(), r.label(), r.holderName(), r.tcNo(), r.validFrom(),
                                             r.validTo(), r.issuer(), Instant.ofEpochMilli(agentSeen.get(r.agentId())).toString()));
        });
        http.post("/api/signing/test-pin", ctx -> {
            AgentReport r = agentOf(auth(ctx), true);
            if (r == null) {
                ctx.json(new Models.TestPinResult(false, "İmza ajanı çevrimiçi değil — token'ın takılı olduğu "
                        + "bilgisayarda JalbeVo İmza açık olmalı.", false));
                return;
            }
            ctx.contentType("application/json").result(relay(r, "/test-pin", RequestBody.create("{}", JSON), null));
        });
        http.post("/api/signing/remote-sign", ctx -> {
            Account a = auth(ctx);
            AgentReport r = requireTokenAgent(a);
            useQuota(a, 1);
            try {
                ctx.contentType("application/json").result(relay(r, "/sign-digest", RequestBody.create(ctx.body(), JSON), null));
            } catch (RuntimeException e) {
                refund(a, 1);
                throw e;
            }
        });

        // ── Ajan kaydı (yerine geçen ajanın kendi uç noktası) ──
        http.post("/api/agents/report", ctx -> {
            AgentReport r = ctx.bodyAsClass(AgentReport.class);
            AgentReport old = agents.put(r.agentId(), r);
            agentSeen.put(r.agentId(), System.currentTimeMillis());
            if (old == null || old.present() != r.present() || !Objects.equals(old.holderName(), r.holderName())) {
                Models.TokenStatusInfo info = new Models.TokenStatusInfo(r.present(), r.label(), r.holderName(), r.tcNo(),
                        r.validFrom(), r.validTo(), r.issuer(), r.certSerial(), Instant.now().toString());
                for (Account a : accounts.values())
                    if (a.tcNo.equals(r.tcNo())) hub.push(a.id, "TokenStatusChanged", info);
            }
            ctx.json(Map.of("ok", true));
        });

        // ── SignalR hub ──
        http.post("/hubs/signing/negotiate", ctx -> {
            auth(ctx);
            String id = UUID.randomUUID().toString();
            ctx.json(Map.of("negotiateVersion", 1, "connectionId", id, "connectionToken", id,
                    "availableTransports", List.of(Map.of("transport", "WebSockets", "transferFormats", List.of("Text")))));
        });
        http.ws("/hubs/signing", ws -> {
            ws.onConnect(ctx -> {
                String acc = tokens.get(Objects.requireNonNullElse(ctx.queryParam("access_token"), ""));
                if (acc == null) ctx.closeSession(1008, "Yetkisiz");
                else hub.open(ctx, acc);
            });
            ws.onMessage(hub::message);
            ws.onClose(hub::close);
            ws.onError(hub::close);
        });
        timer.scheduleAtFixedRate(hub::pingAll, 10, 10, TimeUnit.SECONDS);

        // ── İmzalama kuyruğu ve toplu belge (bölüm 2) ──
        queue.routes(http);
        new BatchService(this).routes(http);

        http.start(port);
        return http.port();
    }

    public void stop() {
        timer.shutdownNow();
        queue.stop();
        if (http != null) http.stop();
    }

    /** Faturalama yerine geçenin tek açık kapısı: yalnızca testin kendi süreç içi çağrısı. */
    public void setMonthlyLimit(String email, int limit) {
        Account a = byEmail(email);
        if (a != null) a.monthlyLimit = limit;
    }

    // ── Yardımcılar ─────────────────────────────────────────────────────────

    static JsonNode body(Context ctx) throws Exception {
        return ctx.body().isBlank() ? M.createObjectNode() : M.readTree(ctx.body());
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static String bearer(Context ctx) {
        String h = ctx.header("Authorization");
        if (h != null && h.startsWith("Bearer ") && h.length() > 7) return h.substring(7).trim();
        return Objects.requireNonNullElse(ctx.queryParam("access_token"), "");
    }

    /** İsteğin oturum jetonundaki hesap; yoksa 401. */
    Account auth(Context ctx) {
        String id = tokens.get(bearer(ctx));
        Account a = id == null ? null : accounts.get(id);
        if (a == null) throw new Refused(401, "Oturum geçersiz — yeniden giriş yapın.");
        return a;
    }

    private String newToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
        tokens.put(t, a.id);
        return t;
    }

    private static Models.AuthResponse authResponse(Account a, String token) {
        return new Models.AuthResponse(token, a.email, a.fullName, a.tcNo, a.id, new String[0], a.emailConfirmed);
    }

    private Models.Profile profile(Account a) {
        return new Models.Profile(a.fullName, a.email, a.tcNo, a.companyName, new String[0],
                a.monthlyUsed, a.monthlyLimit, a.emailConfirmed);
    }

    private String code() { return String.format("%06d", random.nextInt(1_000_000)); }

    private void sendConfirmation(Account a) {
        a.confirmCode = code();
        mail(a.email, "E-posta doğrulama kodu: " + a.confirmCode);
    }

    private void mail(String to, String text) {
        outbox.put(to, text);
        System.out.println("[E-posta] " + to + " → " + text);
    }

    /** Kotadan düşer; aylık limiti aşacaksa reddeder. */
    synchronized void useQuota(Account a, int amount) {
        if (!YearMonth.now().equals(a.month)) { a.month = YearMonth.now(); a.monthlyUsed = 0; }
        if (a.monthlyUsed + amount > a.monthlyLimit)
            throw new Refused(402, "Aylık imza kotanız yetersiz (" + a.monthlyUsed + " / " + a.monthlyLimit + ").");
        a.monthlyUsed += amount;
    }

    synchronized void refund(Account a, int amount) { a.monthlyUsed = Math.max(0, a.monthlyUsed - amount); }

    /** Hesabın TC'siyle eşleşen, yakında bildirimde bulunmuş ajan; token'ı takılı olan önce. */
    AgentReport agentOf(Account a, boolean tokenRequired) {
        long now = System.currentTimeMillis();
        return agents.values().stream()
                .filter(r -> a.tcNo.equals(r.tcNo()) && now - agentSeen.getOrDefault(r.agentId(), 0L) < 6000)
                .filter(r -> r.present() || !tokenRequired)
                .max(Comparator.comparing(AgentReport::present).thenComparing(r -> agentSeen.get(r.agentId())))
                .orElse(null);
    }

    AgentReport requireTokenAgent(Account a) {
        AgentReport r = agentOf(a, true);
        if (r == null) throw new Refused(409, "Token'ın takılı olduğu imza ajanı çevrimiçi değil.");
        return r;
    }

    /** İşi ajanın yerel HTTP portuna aktarır (hub aktarımının kısa yolu). */
    byte[] relay(AgentReport r, String pathAndQuery, RequestBody body, String pin) {
        Request.Builder b = new Request.Builder().url("http://" + r.host() + ":" + r.localPort() + pathAndQuery).post(body);
        if (pin != null) b.header("X-Pin", pin);
        try (Response resp = client.newCall(b.build()).execute()) {
            byte[] out = resp.body() != null ? resp.body().bytes() : new byte[0];
            if (!resp.isSuccessful()) throw new Refused(resp.code() >= 500 ? 502 : resp.code(), new String(out, java.nio.charset.StandardCharsets.UTF_8));
            return out;
        } catch (java.io.IOException e) {
            throw new Refused(502, "İmza ajanına ulaşılamadı: " + e.getMessage());
        }
    }
}
