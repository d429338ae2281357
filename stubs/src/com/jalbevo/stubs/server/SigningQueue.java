package com.jalbevo.stubs.server;

import com.jalbevo.stubs.Refused;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Sunucu yerine geçenin imzalama kuyruğu: yüklenen PDF Pending olur; hesabın token'ı takılı ajanı çevrimiçiyken
 * işçi onu ajanın kendi imzasıyla imzalatır (Processing → Completed, ya da nedeniyle Failed). Her imza kotadan düşer.
 */
final class SigningQueue {

    /** İstemciye giden iş (Models.SigningJob adları + başarısızlık nedeni). */
    record JobView(String jobId, String fileName, String status, String createdAt, String downloadUrl, String error) {}

    private static final class Job {
        final String id = UUID.randomUUID().toString();
        final String createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        ApiServerStub.Account account;
        String fileName, query, error;
        byte[] pdf, signed;
        volatile String status = "Pending";
    }

    private final ApiServerStub server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    SigningQueue(ApiServerStub server) { this.server = server; }

    void routes(Javalin http) {
        http.post("/api/signing/upload", ctx -> ctx.json(view(enqueue(ctx, false))));
        http.post("/api/signing/upload-bulk", ctx -> ctx.json(view(enqueue(ctx, true))));   // kutu sayfa oranlarıyla
        http.get("/api/signing", ctx -> {
            ApiServerStub.Account a = server.auth(ctx);
            ctx.json(jobs.values().stream().filter(j -> j.account == a)
                    .sorted(Comparator.comparing((Job j) -> j.createdAt).reversed()).map(SigningQueue::view).toList());
        });
        http.get("/api/signing/download/{jobId}", ctx -> {
            Job j = job(ctx);
            if (j.signed == null) throw new Refused(404, "İmzalı dosya henüz hazır değil.");
            ctx.header("Content-Disposition", "attachment; filename=\"imzali_" + j.fileName + "\"");
            ctx.contentType("application/pdf").result(j.signed);
        });
        http.get("/api/signing/{jobId}", ctx -> ctx.json(view(job(ctx))));
        worker.scheduleWithFixedDelay(this::work, 1, 1, TimeUnit.SECONDS);
    }

    void stop() { worker.shutdownNow(); }

    private Job enqueue(Context ctx, boolean rel) throws Exception {
        ApiServerStub.Account a = server.auth(ctx);
        UploadedFile f = ctx.uploadedFile("file");
        if (f == null) throw new Refused(400, "PDF dosyası gönderilmedi.");
        Job j = new Job();
        j.account = a;
        j.fileName = f.filename();
        try (var in = f.content()) { j.pdf = in.readAllBytes(); }
        StringBuilder q = new StringBuilder("/sign?page=").append(number(ctx, "pageNumber"))
                .append("&x=").append(number(ctx, "x")).append("&y=").append(number(ctx, "y"))
                .append("&w=").append(number(ctx, "width")).append("&h=").append(number(ctx, "height"))
                .append("&rel=").append(rel);
        if ("true".equals(ctx.formParam("hasAppearance"))) {
            q.append("&ap=1&tt=").append(URLEncoder.encode(String.valueOf(ctx.formParam("topText")), StandardCharsets.UTF_8))
             .append("&ft=").append(number(ctx, "fontSizePt"))
             .append("&frame=").append(flag(ctx, "showFrame")).append("&bold=").append(flag(ctx, "bold"))
             .append("&fmt=").append(flag(ctx, "formatName"));
        }
        j.query = q.toString();
        jobs.put(j.id, j);
        return j;
    }

    /** Bekleyen işleri, hesabın token'lı ajanı çevrimiçiyse imzalatır; değilse iş beklemede kalır. */
    private void work() {
        for (Job j : jobs.values().stream().sorted(Comparator.comparing((Job x) -> x.createdAt)).toList()) {
            if (!"Pending".equals(j.status)) continue;
            ApiServerStub.AgentReport agent = server.agentOf(j.account, true);
            if (agent == null) continue;
            j.status = "Processing";
            boolean charged = false;
            try {
                server.useQuota(j.account, 1);
                charged = true;
                j.signed = server.relay(agent, j.query, RequestBody.create(j.pdf, MediaType.get("application/pdf")), "");
                j.status = "Completed";
            } catch (RuntimeException e) {
                if (charged) server.refund(j.account, 1);
                j.error = e.getMessage();
                j.status = "Failed";
            }
        }
    }

    private Job job(Context ctx) {
        Job j = jobs.get(ctx.pathParam("jobId"));
        if (j == null || j.account != server.auth(ctx)) throw new Refused(404, "İş bulunamadı.");
        return j;
    }

    private static JobView view(Job j) {
        return new JobView(j.id, j.fileName, j.status, j.createdAt, "/api/signing/download/" + j.id, j.error);
    }

    private static float number(Context ctx, String name) {
        try { return Float.parseFloat(ctx.formParam(name)); }
        catch (Exception e) { throw new Refused(400, "Geçersiz alan: " + name); }
    }

    private static int flag(Context ctx, String name) { return "true".equals(ctx.formParam(name)) ? 1 : 0; }
}
