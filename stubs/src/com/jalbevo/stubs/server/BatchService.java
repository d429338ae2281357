/*
 * Registers Javalin routes that parse an uploaded workbook into person rows and start a batch on
 * its own background thread. For each row in turn, that thread checks the account's token agent,
 * charges one unit of quota and builds a certificate PDF, then relays the row to the agent at
 * /sign-row. It keeps the returned files in memory for ZIP or single download and refunds the unit
 * if a charged row fails. Pause, resume and cancel only set volatile flags: the worker checks
 * cancel before each row and rechecks pause every 300 ms.
 */
package com.jalbevo.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalbevo.model.Models;
import com.jalbevo.stubs.Refused;
import com.jalbevo.stubs.agent.PdfSigner;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Sunucu yerine geçenin toplu belge işi: Excel'i kişi satırlarına çevirir; başlatılan işte her satır için
 * sertifika PDF'ini satırın verisinden üretir (indirmenin yerine), hesabın token'lı ajanına kutusundan imzalatıp
 * kimlik kartını yaptırır; BatchRowDone / BatchCompleted hub'dan itilir. Duraklat / devam / iptal, ZIP ve tek dosya.
 */
final class BatchService {

    private static final class Batch {
        final String id = UUID.randomUUID().toString();
        ApiServerStub.Account account;
        JsonNode request;
        volatile boolean paused, cancelled;
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final ApiServerStub server;
    private final Map<String, Batch> batches = new ConcurrentHashMap<>();

    BatchService(ApiServerStub server) { this.server = server; }

    void routes(Javalin http) {
        http.post("/api/batch/parse-excel", ctx -> {
            server.auth(ctx);
            UploadedFile f = ctx.uploadedFile("file");
            if (f == null) throw new Refused(400, "Excel dosyası gönderilmedi.");
            try (InputStream in = f.content()) { ctx.json(parseExcel(in)); }
        });
        http.post("/api/batch/start", ctx -> {
            Batch b = new Batch();
            b.account = server.auth(ctx);
            b.request = ApiServerStub.body(ctx);
            int n = b.request.path("rows").size();
            if (n == 0) throw new Refused(400, "İşlenecek kişi yok.");
            batches.put(b.id, b);
            new Thread(() -> run(b), "toplu-" + b.id).start();
            ctx.json(new Models.BatchStartResponse(b.id, n + " kişi için işlem başlatıldı."));
        });
        http.post("/api/batch/control", ctx -> {
            JsonNode body = ApiServerStub.body(ctx);
            Batch b = batch(ctx, body.path("batchJobId").asText(""));
            switch (body.path("action").asText("")) {
                case "pause" -> b.paused = true;
                case "resume" -> b.paused = false;
                case "cancel" -> b.cancelled = true;
                default -> throw new Refused(400, "Bilinmeyen komut.");
            }
            ctx.json(Map.of("ok", true));
        });
        http.get("/api/batch/download-all/{batchId}", ctx -> {
            Batch b = batch(ctx, ctx.pathParam("batchId"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                synchronized (b.files) {
                    for (var e : b.files.entrySet()) {
                        zip.putNextEntry(new ZipEntry(e.getKey()));
                        zip.write(e.getValue());
                        zip.closeEntry();
                    }
                }
            }
            ctx.contentType("application/zip").result(out.toByteArray());
        });
        http.get("/api/batch/download/{batchId}/{fileName}", ctx -> {
            byte[] f;
            Batch b = batch(ctx, ctx.pathParam("batchId"));
            synchronized (b.files) { f = b.files.get(ctx.pathParam("fileName")); }
            if (f == null) throw new Refused(404, "Dosya bulunamadı.");
            ctx.contentType("application/pdf").result(f);
        });
    }

    private Batch batch(Context ctx, String id) {
        Batch b = batches.get(id);
        if (b == null || b.account != server.auth(ctx)) throw new Refused(404, "Toplu iş bulunamadı.");
        return b;
    }

    private void run(Batch b) {
        JsonNode req = b.request;
        int done = 0, failed = 0;
        for (JsonNode row : req.path("rows")) {
            while (b.paused && !b.cancelled) {
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            }
            if (b.cancelled) break;
            Models.BatchRowProgress p = new Models.BatchRowProgress();
            p.batchJobId = b.id;
            p.rowIndex = row.path("rowIndex").asInt();
            p.fullName = row.path("fullName").asText("");
            boolean charged = false;
            try {
                ApiServerStub.AgentReport agent = server.requireTokenAgent(b.account);
                server.useQuota(b.account, 1);
                charged = true;
                ObjectNode sign = row.deepCopy();
                sign.put("certPdfBase64", Base64.getEncoder().encodeToString(certificate(row)))
                    .put("signPage", req.path("signPageNumber").asInt(1))
                    .put("signX", req.path("signX").floatValue()).put("signY", req.path("signY").floatValue())
                    .put("signW", req.path("signWidth").floatValue()).put("signH", req.path("signHeight").floatValue())
                    .put("pin", "");
                if (req.path("appearance").isObject()) sign.set("appearance", req.get("appearance"));
                JsonNode res = ApiServerStub.M.readTree(server.relay(agent, "/sign-row",
                        RequestBody.create(ApiServerStub.M.writeValueAsString(sign), MediaType.get("application/json")), null));
                if (!res.path("success").asBoolean(false)) throw new Refused(400, res.path("error").asText("İmza başarısız"));
                // Saklanan dosya adları (boşluksuz: istemci adı URL'de form kodlamasıyla gönderir)
                String prefix = (p.rowIndex + 1) + "_";
                p.signedCertPath = (prefix + res.path("certName").asText("sertifika.pdf")).replace(' ', '_');
                p.idCardPath = (prefix + res.path("cardName").asText("kimlik.pdf")).replace(' ', '_');
                synchronized (b.files) {
                    b.files.put(p.signedCertPath, Base64.getDecoder().decode(res.path("certBase64").asText()));
                    b.files.put(p.idCardPath, Base64.getDecoder().decode(res.path("cardBase64").asText()));
                }
                p.success = true;
                done++;
            } catch (Exception e) {
                if (charged) server.refund(b.account, 1);
                p.success = false;
                p.error = e.getMessage();
                failed++;
            }
            server.hub.push(b.account.id, "BatchRowDone", p);
        }
        Models.BatchJobSummary s = new Models.BatchJobSummary();
        s.batchJobId = b.id;
        s.total = req.path("rows").size();
        s.done = done;
        s.failed = failed;
        s.isComplete = !b.cancelled;
        server.hub.push(b.account.id, "BatchCompleted", s);
    }

    /** Satırın verisinden sertifika PDF'i (sertifikayı indirmenin yerine). */
    private static byte[] certificate(JsonNode r) throws Exception {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage p = new PDPage(PDRectangle.A4);
            d.addPage(p);
            PDType0Font reg = PdfSigner.font(d, false), bold = PdfSigner.font(d, true);
            String[][] lines = {
                {"b", "28", "SERTİFİKA"},
                {"b", "20", r.path("fullName").asText("")},
                {"r", "12", "T.C. Kimlik No: " + r.path("tcNo").asText("")},
                {"r", "12", "Belge No: " + r.path("belgeNo").asText("")},
                {"r", "12", "Veriliş: " + r.path("belgeDate").asText("") + "   Geçerlilik: " + r.path("gecerlilikDate").asText("")},
                {"r", "12", r.path("egitimMerkezi").asText("")}};
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                float y = 700;
                for (String[] l : lines) {
                    cs.beginText();
                    cs.setFont("b".equals(l[0]) ? bold : reg, Float.parseFloat(l[1]));
                    cs.newLineAtOffset(60, y);
                    cs.showText(l[2]);
                    cs.endText();
                    y -= Float.parseFloat(l[1]) * 2;
                }
                cs.beginText();
                cs.setFont(reg, 11);
                cs.newLineAtOffset(60, 220);
                cs.showText("Mesul Müdür");
                cs.endText();
            }
            d.save(out);
            return out.toByteArray();
        }
    }

    // ── Excel ───────────────────────────────────────────────────────────────

    /** İlk sayfanın ilk satırı başlıktır; boş satırlar atlanır, tarihler yyyy-MM-dd olur. */
    static List<Models.BatchPersonRow> parseExcel(InputStream in) throws Exception {
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sh = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            Map<String, Integer> col = new HashMap<>();
            Row header = sh.getRow(sh.getFirstRowNum());
            if (header != null) for (Cell c : header) {
                String f = field(fmt.formatCellValue(c));
                if (f != null) col.putIfAbsent(f, c.getColumnIndex());
            }
            if (!col.containsKey("tcNo") || !col.containsKey("fullName"))
                throw new Refused(400, "Excel'de tcno ve AdiSoyadi kolonları bulunamadı.");
            List<Models.BatchPersonRow> rows = new ArrayList<>();
            for (int i = sh.getFirstRowNum() + 1; i <= sh.getLastRowNum(); i++) {
                Row row = sh.getRow(i);
                if (row == null) continue;
                Map<String, String> v = new HashMap<>();
                for (var e : col.entrySet()) {
                    String s = value(row.getCell(e.getValue()), fmt);
                    if (!s.isEmpty()) v.put(e.getKey(), s);
                }
                if (v.isEmpty()) continue;
                rows.add(new Models.BatchPersonRow(rows.size(), v.get("fotoNo"), v.get("tcNo"), v.get("fullName"),
                        v.get("belgeNo"), v.get("belgeDate"), v.get("gecerlilikDate"), v.get("qrUrl"),
                        v.get("egitimMerkezi"), null, v.get("egitimNo")));
            }
            return rows;
        }
    }

    /** Başlık adını alana eşler; büyük/küçük harf, boşluk ve Türkçe harfler yok sayılır. */
    private static String field(String header) {
        String n = header.toLowerCase(Locale.forLanguageTag("tr-TR"))
                .replace('ı', 'i').replace('ş', 's').replace('ğ', 'g').replace('ü', 'u').replace('ö', 'o').replace('ç', 'c')
                .replaceAll("[^a-z0-9]", "");
        return switch (n) {
            case "tcno", "tc", "tckimlikno", "tckn" -> "tcNo";
            case "adisoyadi", "adsoyad", "adisoyad", "adsoyadi" -> "fullName";
            case "belgeno" -> "belgeNo";
            case "qrcode", "qr", "qrurl" -> "qrUrl";
            case "fotono" -> "fotoNo";
            case "egitimmerkezi" -> "egitimMerkezi";
            case "egitimno" -> "egitimNo";
            default -> n.contains("gecerlilik") ? "gecerlilikDate"
                    : n.contains("tarih") || n.contains("date") ? "belgeDate" : null;
        };
    }

    private static String value(Cell c, DataFormatter fmt) {
        if (c == null) return "";
        if (c.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(c))
            return c.getLocalDateTimeCellValue().toLocalDate().toString();
        String s = fmt.formatCellValue(c).trim();
        for (String pattern : new String[]{"d.M.yyyy", "d/M/yyyy"}) {
            try { return LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern)).toString(); }
            catch (Exception ignored) {}
        }
        return s;
    }
}
