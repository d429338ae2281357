/*
 * Checks server-side signing when the token sits on another agent. Uploaded PDFs stay Pending
 * until a token-holding agent reports in, then fail or complete depending on the monthly limit,
 * and HistoryPage and TopluPdfPage show the results. account creates a fresh account and sets its
 * session globally. tokenElsewhere starts the token agent in a second home folder with its PIN and
 * waits until the server sees it. waitDone polls until a job reaches Completed or Failed.
 */
package com.jalbevo.ui.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.Agents;
import com.jalbevo.Fx;
import com.jalbevo.Stubs;
import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.PdfRegionSelector;
import com.jalbevo.util.LocalAgent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 6c, 7, 9: yerel ajan yokken sunucunun imzalama kuyruğu, geçmiş ve toplu PDF. */
class ServerQueueTest {

    /**
     * Uses the static session that account() sets.
     */
    private final ApiClient api = new ApiClient();

    @AfterEach
    void stop() { Agents.stopAll(); }

    private Models.AuthResponse account() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        ApiClient.setToken(acc.token());
        return acc;
    }

    /** Token başka bir makinede (ayrı ev klasörü), PIN orada kayıtlı. */
    private void tokenElsewhere(Models.AuthResponse acc) throws Exception {
        // A separate home folder keeps this agent away from the local one, so the server has to
        // relay work to it.
        int port = Agents.start(Path.of(System.getProperty("user.home") + "2"), Agents.token(true, "ali veli", acc.tcNo(), "1234"));
        LocalAgent.setPin(port, "1234", false);
        Fx.waitFor("token'lı ajan", () -> api.agentStatus().tokenPresent());
    }

    private Models.SigningJob waitDone(String jobId) throws Exception {
        Fx.waitFor("iş bitti", () -> List.of("Completed", "Failed").contains(api.getJob(jobId).status()));
        // Fetches again after the wait so the caller gets the full final job record.
        return api.getJob(jobId);
    }

    @Test
    void uploadedPdfWaitsForTokenAgentThenIsSignedAndHistoryShowsIt() throws Exception {
        Models.AuthResponse acc = account();
        File pdf = Files.write(Files.createTempFile("belge", ".pdf"), Agents.pdf(1)).toFile();
        // Empty top text, 10 pt font, and no frame, bold or name formatting.
        LocalAgent.SigAppearance ap = new LocalAgent.SigAppearance("", 10f, false, false, false);

        // Page 1, box x 40, y 50, w 180, h 40, the same values checked after signing.
        Models.SigningJob unpaid = api.uploadPdf(pdf, 1, 40, 50, 180, 40, ap);
        assertEquals("Pending", unpaid.status());
        // A 1.5 s pause shows that the job does not move while no token-holding agent is online.
        Thread.sleep(1500);
        assertEquals("Pending", api.getJob(unpaid.jobId()).status(), "token'lı ajan yokken bekler");
        tokenElsewhere(acc);
        // A fresh account has a limit of 0, so once the agent appears the job fails instead of
        // being signed.
        assertEquals("Failed", waitDone(unpaid.jobId()).status(), "kota 0 (ödenmemiş) iken imzalanmaz");

        Stubs.SERVER.setMonthlyLimit(acc.email(), 2);
        Models.SigningJob job = api.uploadPdf(pdf, 1, 40, 50, 180, 40, ap);
        assertEquals("Completed", waitDone(job.jobId()).status());
        Agents.assertSigned(api.downloadAuthed(api.downloadUrl(job.jobId())), "ali veli", 1, 40, 50, 180, 40);

        // HistoryPage is built on the FX thread and loads the account's jobs itself.
        HistoryPage page = Fx.call(() -> new HistoryPage(api));
        @SuppressWarnings("unchecked")
        TableView<Models.SigningJob> table = Fx.call(() -> Fx.all(page, TableView.class).get(0));
        // Both jobs are listed: the failed one and the completed one.
        Fx.waitFor("geçmiş yüklendi", () -> table.getItems().size() == 2);
        TableColumn<Models.SigningJob, ?> status = table.getColumns().get(2);
        // Row 0 is the later, completed job, so the list is expected newest first.
        assertEquals("Tamamlandı", Fx.call(() -> status.getCellObservableValue(0).getValue()));
        assertEquals("Başarısız", Fx.call(() -> status.getCellObservableValue(1).getValue()));

        // Sunucu zamanı UTC ("...Z") verir; tablo kullanıcının saatiyle göstermeli.
        TimeZone zone = TimeZone.getDefault();
        // The time column is expected to use the default zone. The finally block restores it so
        // other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        try {
            // createdAt has to carry a zone suffix such as "Z" for Instant.parse to accept it.
            String expected = Instant.parse(table.getItems().get(0).createdAt()).atZone(ZoneId.of("Europe/Istanbul"))
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            assertEquals(expected, Fx.call(() -> table.getColumns().get(1).getCellObservableValue(0).getValue()));
        } finally {
            TimeZone.setDefault(zone);
        }

        ApiClient.setToken("bayat-jeton");   // sunucu listeyi reddeder
        // Reloading with a refused session must replace the old rows with an error placeholder.
        Fx.run(page::loadJobs);
        Fx.waitFor("geçmiş hatası", () -> table.getPlaceholder() instanceof Label l && l.getText().startsWith("Geçmiş yüklenemedi"));
        assertTrue(table.getItems().isEmpty(), "eski liste kalmamalı");
    }

    @Test
    void topluPdfServerPathSignsBothFilesThroughTheQueue() throws Exception {
        Models.AuthResponse acc = account();
        Stubs.SERVER.setMonthlyLimit(acc.email(), 5);
        tokenElsewhere(acc);
        // The second constructor argument is null here.
        TopluPdfPage page = Fx.call(() -> new TopluPdfPage(api, null));

        // Dosya ve alan seçim pencerelerinden sonrası: seçilen iki PDF ve ilk sayfada seçilen kutu.
        Field itemsField = TopluPdfPage.class.getDeclaredField("items");
        itemsField.setAccessible(true);
        @SuppressWarnings("unchecked") List<Object> items = (List<Object>) itemsField.get(page);
        // Items are built through the private nested class, in place of the file chooser.
        Class<?> itemClass = Class.forName(TopluPdfPage.class.getName() + "$Item");
        Constructor<?> ctor = itemClass.getDeclaredConstructor(File.class);
        ctor.setAccessible(true);
        Field statusField = itemClass.getDeclaredField("status");
        statusField.setAccessible(true);
        Field signedField = itemClass.getDeclaredField("signedBytes");
        signedField.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            // Two-page PDFs, so region page 2 exists.
            Object item = ctor.newInstance(Files.write(Files.createTempFile("toplu" + i, ".pdf"), Agents.pdf(2)).toFile());
            statusField.set(item, Fx.call(() -> new Label("Bekliyor")));
            // Stale bytes from a previous run; the last line checks that this run clears them.
            signedField.set(item, "önceki çalıştırmanın dosyası".getBytes());
            items.add(item);
        }
        Field region = TopluPdfPage.class.getDeclaredField("region");
        region.setAccessible(true);
        // Page 2, with a box given as fractions of the page: x 0.5, y 0.1, w 0.3, h 0.05.
        region.set(page, new PdfRegionSelector.Region(2, 0, 0, 0, 0, 0.5f, 0.1f, 0.3f, 0.05f,
                new PdfRegionSelector.Appearance("İmza", 0f, true, true, true)));

        // The button is enabled by hand because the selection dialogs that would enable it are
        // skipped.
        Fx.run(() -> { Button sign = Fx.labeled(page, Button.class, "İmzala"); sign.setDisable(false); sign.fire(); });
        assertTrue(Fx.call(() -> Fx.labeled(page, Button.class, "PDF'leri Seç").isDisabled()), "imzalama sürerken yeni seçim listeyi silmemeli");
        Fx.waitFor("iki dosya imzalandı", () -> Fx.labeled(page, Label.class, "2 imzalandı.") != null);
        List<Models.SigningJob> jobs = api.listJobs();
        assertEquals(2, jobs.size());
        byte[] signed = api.downloadAuthed(api.downloadUrl(jobs.get(0).jobId()));
        // On an A4 page (595.28 × 841.89 pt), the fractions give x 297.64, y 84.189, w 178.584 and
        // h 42.0945 pt.
        Agents.assertSigned(signed, "ali veli", 2, 0.5f * 595.28f, 0.1f * 841.89f, 0.3f * 595.28f, 0.05f * 841.89f);
        // Each of the two queued files uses one signature from the limit of 5.
        assertTrue(api.getProfile().monthlyUsed() == 2);
        for (Object item : items) assertNull(signedField.get(item), "Tümünü İndir bu çalıştırmanın işlerini indirmeli");
    }
}
