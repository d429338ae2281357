/*
 * Runs BatchPage end to end against the test server and agents. The xlsx helper writes a sheet
 * with chosen headers. appBatchPage builds an App whose BatchPage already holds parsed rows and a
 * signature box, injected by reflection. Each test then fires buttons through Fx and waits for
 * label text. appBatchPage needs a session, a monthly limit and a token-holding agent in a second
 * home folder before App.start, and it waits for the hub connection. Server runs are checked
 * through the downloaded ZIP and the signature geometry, local runs through the page's failure
 * labels, and cancellation through the summary counts.
 */
package com.jalbevo.ui.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.Agents;
import com.jalbevo.App;
import com.jalbevo.Fx;
import com.jalbevo.Stubs;
import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.PdfRegionSelector;
import com.jalbevo.util.LocalAgent;
import com.jalbevo.util.Prefs;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipInputStream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 8 (sunucu yolu): Excel → kişi listesi, sunucudaki toplu iş hub ilerlemesiyle; iptal. */
class BatchPageTest {

    /**
     * ApiClient.setToken is static, so this instance uses whichever session the test set last.
     */
    private final ApiClient api = new ApiClient();
    /**
     * Only appBatchPage sets this, so it stays null in the Excel-only test; that is why stop
     * checks for null.
     */
    private Stage stage;

    @AfterEach
    void stop() throws Exception {
        // Stops every agent a test started, so the next test does not find a leftover token or
        // port.
        Agents.stopAll();
        if (stage != null) Fx.run(stage::close);
    }

    /**
     * Writes a header row, then four people at sheet rows 1, 2, 3 and 6. For person r, column 0 is
     * the number 12345678900+r, column 4 is the text 370+r, column 5 is a real date cell and
     * column 6 is the same kind of date stored as text, so the parser has to handle both forms.
     */
    static File xlsx(String... headers) throws Exception {
        File f = Files.createTempFile("liste", ".xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            XSSFSheet sh = wb.createSheet();
            Row h = sh.createRow(0);
            for (int i = 0; i < headers.length; i++) h.createCell(i).setCellValue(headers[i]);
            XSSFCellStyle date = wb.createCellStyle();
            date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
            for (int r = 1; r <= 4; r++) {
                // The fourth person lands on sheet row 6, so the parser must skip the blank rows
                // between.
                Row row = sh.createRow(r == 4 ? 6 : r);   // 4–5 boş satır
                row.createCell(0).setCellValue(12345678900.0 + r);
                row.createCell(1).setCellValue("kişi " + r + " yılmaz");
                row.createCell(2).setCellValue("B-" + r);
                row.createCell(3).setCellValue("https://dogrula.example/" + r);
                row.createCell(4).setCellValue(String.valueOf(370 + r));
                row.createCell(5).setCellValue(LocalDate.of(2026, 3, r));
                row.getCell(5).setCellStyle(date);
                row.createCell(6).setCellValue("01.02.2027");
                row.createCell(7).setCellValue("Merkez " + r);
            }
            wb.write(out);
        }
        return f;
    }

    /**
     * Checks header matching and the conversion of each cell type, then checks that a sheet
     * lacking the two required columns is refused.
     */
    @Test
    void excelHeadersAreMatchedLooselyAndFileWithoutColumnsIsRefused() throws Exception {
        ApiClient.setToken(Stubs.account(null).token());
        // These spaced and mixed-case headers must resolve to the same columns as "tcno",
        // "AdiSoyadi" and "BelgeNo" in appBatchPage; "Adı" with a dotless ı must also match "Adi".
        List<Models.BatchPersonRow> rows = api.parseExcel(xlsx("TC No", "Adı Soyadı", "BELGE NO", "Qrcode",
                "Foto No", "Belge Tarihi", "Geçerlilik Tarihi", "Eğitim Merkezi"));
        assertEquals(4, rows.size());
        Models.BatchPersonRow last = rows.get(3);
        // rowIndex counts returned people from 0, so the person on sheet row 6 gets 3, not 6.
        assertEquals(3, last.rowIndex());
        // The numeric cell 12345678904.0 must come back as plain digits, with no ".0" and no
        // exponent.
        assertEquals("12345678904", last.tcNo());
        assertEquals("kişi 4 yılmaz", last.fullName());
        // The real date cell 4 March 2026 becomes ISO "2026-03-04".
        assertEquals("2026-03-04", last.belgeDate());
        // The text "01.02.2027" is read as day.month.year and reordered to "2027-02-01".
        assertEquals("2027-02-01", last.gecerlilikDate());
        assertEquals("374", last.fotoNo());
        assertEquals("Merkez 4", last.egitimMerkezi());

        // Neither "Ad" nor "Soyad" matches a required header, so parsing fails and the message
        // names both columns.
        IOException e = assertThrows(IOException.class, () -> api.parseExcel(xlsx("Ad", "Soyad")));
        assertTrue(e.getMessage().contains("tcno ve AdiSoyadi"), e.getMessage());
    }

    /** App'in kurduğu (lisans sekmesi gizli) BatchPage: Excel ve imza alanı seçildikten sonraki hali. */
    private BatchPage appBatchPage(int persons) throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        // A limit of 20 covers every batch size used here; with the default limit of 0 the server
        // refuses to sign.
        Stubs.SERVER.setMonthlyLimit(acc.email(), 20);
        // The token agent gets its own home folder (user.home + "2"), so it sits apart from the
        // app's own home and is reached through the server.
        int port = Agents.start(Path.of(System.getProperty("user.home") + "2"), Agents.token(true, "ali veli", acc.tcNo(), "1234"));
        // The PIN matches the token's PIN, so signing through this agent can succeed.
        LocalAgent.setPin(port, "1234", false);
        // Stored so that App.start finds a session for this account.
        Prefs.saveSession(acc.token(), acc.email(), acc.fullName());
        App app = new App();
        // App.start must run on the FX thread; the stage is kept so that stop can close it.
        stage = Fx.call(() -> { Stage s = new Stage(); app.start(s); return s; });
        // Waits for both the hub connection and the server's view of the token. Hub progress in
        // later tests, such as the sidebar count, needs this connection.
        Fx.waitFor("hub bağlandı ve token çevrimiçi", () -> {
            HubConnection hc = (HubConnection) field(App.class, "hubConn").get(app);
            return hc != null && hc.getConnectionState() == HubConnectionState.CONNECTED && api.agentStatus().tokenPresent();
        });
        BatchPage page = (BatchPage) field(App.class, "batchPage").get(app);
        // The xlsx helper yields four people, so persons must be 1–4 for subList.
        List<Models.BatchPersonRow> rows = api.parseExcel(xlsx("tcno", "AdiSoyadi", "BelgeNo", "Qrcode",
                "FotoNo", "BelgeTarihi", "GecerlilikTarihi", "EgitimMerkezi")).subList(0, persons);
        // Fields are set on the FX thread, in place of the Excel and region dialogs. showPreview
        // then builds the view whose "Üret (n kişi)" button the tests fire.
        Fx.run(() -> {
            try {
                field(BatchPage.class, "rows").set(page, rows);
                // Page 1 at x 60, y 200; serverBatchRunsToTheEndWithHubProgressAndZip later finds
                // the signature box at exactly these coordinates.
                field(BatchPage.class, "sigPage").set(page, 1);
                field(BatchPage.class, "sigX").set(page, 60f);
                field(BatchPage.class, "sigY").set(page, 200f);
                field(BatchPage.class, "sigAppearance").set(page, new PdfRegionSelector.Appearance("Mesul Müdür", 0f, false, true, true));
                field(BatchPage.class, "regionSelected").set(page, true);
                var m = BatchPage.class.getDeclaredMethod("showPreview");
                m.setAccessible(true);
                m.invoke(page);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        return page;
    }

    /**
     * getDeclaredField looks only in the given class, not in superclasses; setAccessible opens
     * private fields.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void serverBatchRunsToTheEndWithHubProgressAndZip() throws Exception {
        BatchPage page = appBatchPage(3);
        Fx.run(() -> Fx.labeled(page, Button.class, "Üret (3 kişi)").fire());
        // The page label and the sidebar label both come from hub progress for the server batch.
        Fx.waitFor("tamamlandı", () -> Fx.labeled(page, Label.class, "Tamamlandı ✓") != null);
        assertNotNull(Fx.call(() -> Fx.labeled(page, Label.class, "3 başarılı, 0 başarısız")));
        // The sidebar label has two spaces before the count, "3 / 3".
        assertNotNull(Fx.call(() -> Fx.labeled(Stubs.sidebar(stage), Label.class, "Tamamlandı ✓  3 / 3")),
                "kenar çubuğu ilerlemesi hub'dan gelmeli");

        // batchId is set once the server accepts the batch and is needed to build both download
        // URLs.
        String batchId = (String) field(BatchPage.class, "batchId").get(page);
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(api.downloadAuthed(api.batchDownloadAllUrl(batchId))))) {
            while (zip.getNextEntry() != null) entries++;
        }
        // 3 people × (signed certificate + ID card) = 6 entries.
        assertEquals(6, entries, "her kişi için imzalı sertifika + kimlik kartı");
        // The file name is a leading number plus the full name with spaces turned into
        // underscores, followed by "_sertifika.pdf".
        byte[] cert = api.downloadAuthed(api.batchDownloadFileUrl(batchId, "1_kişi_1_yılmaz_sertifika.pdf"));
        // Checks the holder, page 1 and the box 60, 200, 160, 50 injected by appBatchPage.
        Agents.assertSigned(cert, "ali veli", 1, 60, 200, 160, 50);
    }

    @Test
    @SuppressWarnings("unchecked")
    void refusedLocalStartClosesTheSidebarBatchBox() throws Exception {
        BatchPage page = appBatchPage(2);
        int port = Agents.startLocal(Agents.token(true, "ali veli", "12345678901", "1234"));   // PIN kaydedilmedi
        Fx.waitFor("yerel token", LocalAgent::localTokenPresent);
        // Klasör seçildikten sonrası (Üret → yerel ajan): kenar çubuğu kutusu açılır, üretim arka planda başlar.
        List<Models.BatchPersonRow> rows = (List<Models.BatchPersonRow>) field(BatchPage.class, "rows").get(page);
        // Opens the sidebar box the way the Üret handler would, then runs runLocalBatch on its own
        // thread. The FX thread stays free to show the labels the test waits for.
        Fx.run(() -> {
            try {
                ((java.util.function.Consumer<Integer>) field(BatchPage.class, "onBatchStart").get(page)).accept(rows.size());
                var run = BatchPage.class.getDeclaredMethod("runLocalBatch", List.class, int.class);
                run.setAccessible(true);
                new Thread(() -> { try { run.invoke(page, rows, port); } catch (Exception e) { throw new RuntimeException(e); } }).start();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        Fx.waitFor("PIN uyarısı", () -> Fx.labeled(page, Label.class, "E-imza PIN'i girilmemiş") != null);
        // A refused local start still closes the box, with 0 of 2 done.
        Fx.waitFor("kenar çubuğu kutusu kapandı", () -> Fx.labeled(Stubs.sidebar(stage), Label.class, "Tamamlandı ✓  0 / 2") != null);

        Fx.run(() -> Stubs.sidebar(stage).batchStart(1));   // yeni iş, öncekinin bitişinden 6 sn geçmeden
        // 6.5 s is longer than the 6 s hide delay, so a stale hide timer from the previous job
        // would already have fired.
        Thread.sleep(6500);
        assertNotNull(Fx.call(() -> Fx.labeled(Stubs.sidebar(stage), Label.class, "İmzalanıyor… 0 / 1")),
                "önceki işin gizlemesi yeni işin kutusunu kapatmamalı");
    }

    @Test
    @SuppressWarnings("unchecked")
    void localRowWhoseSignedFileCannotBeSavedIsReportedFailed() throws Exception {
        BatchPage page = appBatchPage(1);
        // A PIN is saved here, so signing itself succeeds and only saving the signed file can
        // fail.
        int port = Agents.startLocal(Agents.token(true, "ali veli", "12345678901", "1234"));
        LocalAgent.setPin(port, "1234", false);
        Fx.waitFor("yerel token", LocalAgent::localTokenPresent);
        // Önceki yerel çalıştırmada başarısız kalan satır yeniden denenir; seçilen "klasör" yazılamaz (bir dosya).
        Models.BatchRowProgress failed = new Models.BatchRowProgress();
        // rowCerts is keyed by the failed entry's rowIndex, so retryFailedLocal finds a one-page
        // certificate to sign again.
        Fx.run(() -> {
            try {
                ((java.util.Map<Integer, String>) field(BatchPage.class, "rowCerts").get(page))
                        .put(failed.rowIndex, java.util.Base64.getEncoder().encodeToString(Agents.pdf(1)));
                ((List<Models.BatchRowProgress>) field(BatchPage.class, "results").get(page)).add(failed);
                // localMode sends the retry to the local agent rather than to the server.
                field(BatchPage.class, "localMode").set(page, true);
                field(BatchPage.class, "localFolder").set(page, Files.createTempFile("klasor", ".pdf").toFile());
                var retry = BatchPage.class.getDeclaredMethod("retryFailedLocal");
                retry.setAccessible(true);
                retry.invoke(page);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        Fx.waitFor("tamamlandı", () -> Fx.labeled(page, Label.class, "Tamamlandı ✓") != null);
        // The signed bytes exist, but because the write fails the row is counted as failed.
        assertNotNull(Fx.call(() -> Fx.labeled(page, Label.class, "0 başarılı, 1 başarısız")));
        assertNotNull(Fx.call(() -> Fx.labeled(page, Label.class, "İmzalı dosya kaydedilemedi")));
    }

    @Test
    void cancelStopsTheServerBatch() throws Exception {
        // Four people leave rows still unprocessed when cancel takes effect.
        BatchPage page = appBatchPage(4);
        Fx.run(() -> Fx.labeled(page, Button.class, "Üret (4 kişi)").fire());
        Fx.waitFor("kontrol düğmeleri", () -> Fx.labeled(page, Button.class, "Duraklat") != null);
        // The real session is kept so it can be restored after the refused pause.
        String jwt = ApiClient.getToken();
        ApiClient.setToken("bayat-jeton");   // sunucu duraklatma isteğini reddeder
        Fx.run(() -> Fx.labeled(page, Button.class, "Duraklat").fire());
        // A refused pause only shows an error; the batch keeps running and the button stays
        // usable.
        Fx.waitFor("istek hatası", () -> Fx.labeled(page, Label.class, "İstek gönderilemedi") != null);
        ApiClient.setToken(jwt);
        Fx.run(() -> Fx.labeled(page, Button.class, "Duraklat").fire());
        Fx.run(() -> Fx.labeled(page, Button.class, "İptal Et").fire());
        // After a cancel the page shows the same finished label as a complete run.
        Fx.waitFor("iş durdu", () -> Fx.labeled(page, Label.class, "Tamamlandı ✓") != null);
        String summary = Fx.call(() -> Fx.labeled(page, Label.class, "başarılı,").getText());
        // Removing everything except digits and spaces turns, for example, "2 başarılı, 0
        // başarısız" into "2  0", which then splits into ["2", "0"].
        String[] n = summary.replaceAll("[^0-9 ]", "").trim().split("\\s+");
        // A sum below 4 means at least one row was never processed.
        assertTrue(Integer.parseInt(n[0]) + Integer.parseInt(n[1]) < 4, summary);
    }
}
