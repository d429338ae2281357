/*
 * Lets the user pick several PDFs, choose one signature rectangle on the first of them, sign every
 * file at that same page, rectangle and appearance, and then save the signed results into a
 * folder. The steps run in order: selectFiles builds the items and their rows, selectRegion sets
 * region, startSigning fills each item's outcome on a worker thread, and downloadAll writes the
 * successful ones. The items list and region are shared between the FX thread and those workers.
 * Buttons are disabled and enabled so the steps cannot overlap, and workers touch the UI only
 * through Platform.runLater.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.ui.PdfRegionSelector;
import com.jalbevo.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Birden çok PDF'in tek bir imza konumu/biçimiyle topluca imzalanması. */
public class TopluPdfPage extends VBox {

    private final ApiClient api;
    private final Stage owner;

    /**
     * Per-file state: the source file, the status label in its row, and the outcome of the latest
     * signing run. The volatile fields are written by the signing worker and read later by
     * downloadAll on the FX thread. ok marks success; signedBytes is set on the two local-agent
     * paths, and jobId on the server path.
     */
    private static final class Item {
        final java.io.File file;
        Label status;
        volatile String jobId;
        volatile byte[] signedBytes;
        volatile boolean ok;
        Item(java.io.File f) { this.file = f; }
    }

    /**
     * Kept in the same order as the rows in fileList, and replaced as a whole by each new file
     * selection.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Null until a region is chosen, and reset whenever a new set of files is picked, because it
     * was drawn on the previous first file.
     */
    private PdfRegionSelector.Region region;

    private final VBox fileList = new VBox(6);
    private final Label countLbl = new Label("Henüz dosya seçilmedi");
    private final Label regionLbl = new Label("Konum seçilmedi");
    private final Label summary = new Label();
    private final Button selectBtn = new Button("1 · PDF'leri Seç");
    private final Button regionBtn = new Button("2 · İmza Konumu Seç");
    private final Button signBtn = new Button("İmzala");
    private final Button downloadBtn = new Button("Tümünü İndir");

    public TopluPdfPage(ApiClient api, Stage owner) {
        this.api = api;
        this.owner = owner;
        setSpacing(0);
        setPadding(new Insets(32, 36, 32, 36));
        setStyle("-fx-background-color: " + Theme.bg + ";");

        Label title = new Label("Toplu PDF İmzalama");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        Label sub = new Label("Birden çok PDF seçin, tek bir imza konumu belirleyin; hepsi e-imza ile imzalanır.");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");

        VBox.setMargin(sub, new Insets(4, 0, 18, 0));
        getChildren().addAll(title, sub, controlsCard(), filesCard());
    }

    /**
     * The region, sign and download buttons start disabled, so the user must select files first,
     * then a region, then sign, before downloading.
     */
    private VBox controlsCard() {
        VBox card = new VBox(14);
        card.setPadding(new Insets(20, 22, 20, 22));
        card.setStyle(cardStyle());

        styleAccent(selectBtn);
        countLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        HBox row1 = new HBox(12, selectBtn, countLbl); row1.setAlignment(Pos.CENTER_LEFT);

        styleOutline(regionBtn); regionBtn.setDisable(true);
        regionLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        HBox row2 = new HBox(12, regionBtn, regionLbl); row2.setAlignment(Pos.CENTER_LEFT);

        styleAccent(signBtn); signBtn.setDisable(true);
        styleOutline(downloadBtn); downloadBtn.setDisable(true);
        summary.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        HBox row3 = new HBox(12, signBtn, downloadBtn, summary); row3.setAlignment(Pos.CENTER_LEFT);

        // Each button triggers one step of the flow; the step methods themselves re-enable the
        // buttons that follow.
        selectBtn.setOnAction(e -> selectFiles());
        regionBtn.setOnAction(e -> selectRegion());
        signBtn.setOnAction(e -> startSigning());
        downloadBtn.setOnAction(e -> downloadAll());

        card.getChildren().addAll(row1, new Separator(), row2, new Separator(), row3);
        VBox.setMargin(card, new Insets(0, 0, 16, 0));
        return card;
    }

    private VBox filesCard() {
        VBox card = new VBox(10);
        card.setPadding(new Insets(18, 20, 18, 20));
        card.setStyle(cardStyle());
        Label head = new Label("Dosyalar");
        head.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        // Fits the list to the card's width with no horizontal bar, and grows vertically so long
        // file lists scroll inside the card.
        ScrollPane scroll = new ScrollPane(fileList);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        card.getChildren().addAll(head, scroll);
        VBox.setVgrow(card, Priority.ALWAYS);
        return card;
    }

    /**
     * A cancelled dialog or an empty selection returns early, leaving the previous files, region
     * and results untouched.
     */
    private void selectFiles() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("İmzalanacak PDF'leri seçin");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PDF Dosyaları", "*.pdf"));
        List<java.io.File> picked = fc.showOpenMultipleDialog(this.owner);
        if (picked == null || picked.isEmpty()) return;
        // A new selection discards the old items, the chosen region and the summary, and disables
        // sign and download until a new region is chosen.
        items.clear();
        region = null;
        regionLbl.setText("Konum seçilmedi");
        summary.setText("");
        downloadBtn.setDisable(true);
        signBtn.setDisable(true);
        fileList.getChildren().clear();
        for (java.io.File f : picked) {
            Item item = new Item(f);
            Label name = new Label(f.getName());
            name.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.title + ";");
            HBox.setHgrow(name, Priority.ALWAYS); name.setMaxWidth(Double.MAX_VALUE);
            item.status = new Label("Bekliyor");
            item.status.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
            HBox rowBox = new HBox(10, name, item.status);
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.setStyle("-fx-border-color: " + Theme.border + "; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 8 12 8 12;");
            fileList.getChildren().add(rowBox);
            items.add(item);
        }
        countLbl.setText(items.size() + " PDF seçildi");
        // Only the region step is unlocked here; signing stays disabled until selectRegion
        // succeeds.
        regionBtn.setDisable(false);
    }

    private void selectRegion() {
        if (items.isEmpty()) return;
        try {
            // Reads the whole first file for the selector. A read error lands in the catch, shows
            // the message, and keeps any earlier region.
            byte[] bytes = java.nio.file.Files.readAllBytes(items.get(0).file.toPath());
            // Alan ilk PDF üzerinde seçilir ve TÜM PDF'lere uygulanır.
            var r = PdfRegionSelector.show(this.owner, bytes,
                    "İmza Alanını Seçin (tüm PDF'lere uygulanır)", com.jalbevo.util.Prefs.fullName());
            // A null result means the selector closed without a choice, so the existing region and
            // button states stay as they were.
            if (r == null) return;
            region = r;
            regionLbl.setText("✓ Sayfa " + r.page() + " — konum seçildi (tüm dosyalara uygulanacak)");
            regionLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #16a34a; -fx-font-weight: bold;");
            signBtn.setDisable(false);
        } catch (Exception ex) {
            regionLbl.setText("PDF okunamadı: " + ex.getMessage());
        }
    }

    /** Seçicideki görünüm ayarlarını imza ajanının görünüm nesnesine çevirir. */
    private static com.jalbevo.util.LocalAgent.SigAppearance toSigAppearance(
            PdfRegionSelector.Region r) {
        // When the selector carries no appearance, null is passed on to both the agent and the
        // upload calls.
        var a = r.appearance();
        if (a == null) return null;
        return new com.jalbevo.util.LocalAgent.SigAppearance(
                a.topText(), a.fontPt(), a.showFrame(), a.bold(), a.formatName());
    }


    private void startSigning() {
        if (items.isEmpty() || region == null) return;
        // All four buttons are disabled so items and region cannot change, and no second run can
        // start, while the worker iterates.
        signBtn.setDisable(true); regionBtn.setDisable(true); downloadBtn.setDisable(true); selectBtn.setDisable(true);
        summary.setText("İşleniyor…");
        new Thread(() -> {
            // A negative port means no local agent was detected, which leads to the server-upload
            // path for every file.
            int port = com.jalbevo.util.LocalAgent.detectPort();
            boolean local = port >= 0;
            // PIN yalnız yerel token ile imzalamada denetlenir.
            boolean localToken = local && com.jalbevo.util.LocalAgent.localTokenPresent();
            if (localToken) {
                // Yerel token: ajanda PIN kayıtlı olmalı
                if (!com.jalbevo.util.LocalAgent.hasPin(port)) {
                    Platform.runLater(() -> { summary.setText("⚠ E-imza PIN'i girilmemiş — Ayarlar → E-imza PIN'i bölümünden girin."); signBtn.setDisable(false); regionBtn.setDisable(false); selectBtn.setDisable(false); });
                    return;
                }
            } else {
                // The run aborts only on a null or offline status. An exception from the status
                // call is swallowed and signing proceeds anyway.
                try { var st = api.agentStatus(); if (st == null || !st.agentOnline()) { Platform.runLater(() -> { summary.setText("⚠ İmza ajanı çevrimiçi değil. Token bilgisayarınızda imza uygulamasını açın."); signBtn.setDisable(false); regionBtn.setDisable(false); selectBtn.setDisable(false); }); return; } }
                catch (Exception ignored) {}
            }
            // Alan dikdörtgeni tek kez çıkarılır; toplamdaki her PDF aynı konuma imzalanır.
            float fx = region.relX(), fy = region.relY(), fw = region.relW(), fh = region.relH();
            // The appearance is converted once and reused for every file.
            com.jalbevo.util.LocalAgent.SigAppearance appearance = toSigAppearance(region);
            int ok = 0, fail = 0;
            // Files are handled one at a time. An exception on one file only raises fail and sets
            // that row's status, and the loop continues with the next file.
            for (Item item : items) {
                // Önceki çalıştırmanın sonuçları temizlenir; indirme yalnız bu çalıştırmanınkileri alır.
                item.signedBytes = null; item.jobId = null; item.ok = false;
                setStatus(item, "İmzalanıyor…", Theme.muted);
                try {
                    if (localToken) {
                        // One unit of quota is reserved before the file is read. If the
                        // reservation throws, the file is counted as failed and is not signed.
                        api.reserveQuota(1, "toplu-pdf");
                        byte[] pdf = java.nio.file.Files.readAllBytes(item.file.toPath());
                        item.signedBytes = com.jalbevo.util.LocalAgent.sign(port, pdf, region.page(), fx, fy, fw, fh, true, "", appearance);
                        item.ok = true; ok++;
                        setStatus(item, "✓ İmzalandı (yerel)", "#16a34a");
                    } else if (local) {
                        // Yerel ajan var, token uzakta: imza ajan üzerinden istenir.
                        byte[] pdf = java.nio.file.Files.readAllBytes(item.file.toPath());
                        // Sends the PDF through the local agent, together with the API base URL
                        // and the current session token.
                        item.signedBytes = com.jalbevo.util.LocalAgent.signRemote(
                                port, pdf, region.page(), fx, fy, fw, fh, true,
                                ApiClient.BASE_URL, ApiClient.getToken(), appearance);
                        item.ok = true; ok++;
                        setStatus(item, "✓ İmzalandı (uzak token)", "#16a34a");
                    } else {
                        // Server path: the upload returns a job id, which is stored before polling
                        // so that downloadAll can later fetch the result by it.
                        var job = api.uploadPdfBulk(item.file, region.page(), fx, fy, fw, fh, appearance);
                        item.jobId = job.jobId();
                        String status = pollUntilDone(item.jobId);
                        if ("Completed".equals(status)) { item.ok = true; ok++; setStatus(item, "✓ İmzalandı", "#16a34a"); }
                        else { fail++; setStatus(item, "✗ Başarısız", "#ef4444"); }
                    }
                } catch (Exception ex) { fail++; setStatus(item, "✗ Hata: " + shortMsg(ex.getMessage()), "#ef4444"); }
            }
            // Effectively final copies of the counters, needed by the lambda below.
            int okF = ok, failF = fail;
            Platform.runLater(() -> {
                summary.setText(okF + " imzalandı" + (failF > 0 ? ", " + failF + " başarısız" : "") + ".");
                // Download is enabled only if at least one file succeeded; for example, 0 signed
                // and 3 failed leaves it disabled.
                regionBtn.setDisable(false); signBtn.setDisable(false); downloadBtn.setDisable(okF == 0); selectBtn.setDisable(false);
            });
        }).start();
    }

    /**
     * Makes up to 60 attempts, each after a 1.5 s sleep, so it waits about 90 s plus request time.
     * A null job or an exception just moves on to the next attempt. Only Completed or Failed ends
     * the loop early, and running out of attempts returns Failed.
     */
    private String pollUntilDone(String jobId) {
        for (int i = 0; i < 60; i++) {
            try {
                Thread.sleep(1500);
                var j = api.getJob(jobId);
                if (j != null && ("Completed".equals(j.status()) || "Failed".equals(j.status()))) return j.status();
            } catch (Exception ignored) {}
        }
        return "Failed";
    }

    private void downloadAll() {
        // Takes a snapshot of the successful items on the FX thread, so the worker iterates a
        // fixed list even if the selection changes later.
        List<Item> completed = items.stream().filter(i -> i.ok && (i.signedBytes != null || i.jobId != null)).toList();
        if (completed.isEmpty()) return;
        javafx.stage.DirectoryChooser dc = new javafx.stage.DirectoryChooser();
        dc.setTitle("İmzalı PDF'leri kaydetmek için klasör seçin");
        java.io.File dir = dc.showDialog(this.owner);
        // Cancelling the folder dialog leaves the button enabled and writes nothing.
        if (dir == null) return;

        downloadBtn.setDisable(true);
        summary.setText("Kaydediliyor…");
        new Thread(() -> {
            int saved = 0;
            for (Item item : completed) {
                try {
                    // Uses the bytes kept from local signing when present; otherwise it downloads
                    // the server job's result by its id.
                    byte[] bytes = item.signedBytes != null ? item.signedBytes
                        : api.downloadAuthed(api.downloadUrl(item.jobId));
                    // Names the output after the source file with a prefix. Files.write replaces
                    // an existing file, so two sources with the same name end up as one output,
                    // and the later item wins.
                    java.io.File out = new java.io.File(dir, "imzali_" + item.file.getName());
                    java.nio.file.Files.write(out.toPath(), bytes);
                    saved++;
                } catch (Exception ex) { setStatus(item, "✗ Kaydedilemedi: " + shortMsg(ex.getMessage()), "#ef4444"); }
            }
            int savedF = saved;
            Platform.runLater(() -> {
                // Example: 5 completed and 4 written gives "✓ 4 dosya kaydedildi, 1 kaydedilemedi:
                // " followed by the folder path.
                summary.setText("✓ " + savedF + " dosya kaydedildi"
                        + (savedF < completed.size() ? ", " + (completed.size() - savedF) + " kaydedilemedi" : "") + ": " + dir.getAbsolutePath());
                downloadBtn.setDisable(false);
            });
        }).start();
    }

    /**
     * Safe to call from worker threads, because the label change is posted to the FX thread and
     * applied there in order.
     */
    private void setStatus(Item item, String text, String color) {
        Platform.runLater(() -> { item.status.setText(text); item.status.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + color + ";"); });
    }

    /**
     * Null becomes an empty string, and a 75-character message becomes its first 60 characters
     * plus an ellipsis.
     */
    private static String shortMsg(String m) {
        if (m == null) return "";
        return m.length() > 60 ? m.substring(0, 60) + "…" : m;
    }

    /**
     * Uses a fixed green background with white bold text for the primary actions.
     */
    private void styleAccent(Button b) { b.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 9 18 9 18; -fx-cursor: hand;"); }
    /**
     * Takes its colours from Theme, marking the secondary buttons as outlined.
     */
    private void styleOutline(Button b) { b.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-text-fill: " + Theme.text + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 9 18 9 18;"); }
    /**
     * The rounded card look shared by both cards built in the constructor.
     */
    private String cardStyle() { return "-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 14; -fx-background-radius: 14;"; }
}
