/*
 * A JavaFX page that lets the user pick a PDF, mark where the signature goes, and sign it by one
 * of three routes, then saves or reports the result. The constructor builds the layout and wires a
 * click handler on the drop zone. That handler runs the file chooser and the modal region selector
 * on the FX thread, then starts a worker thread. The worker picks a route from the agent port and
 * whether a local token is present. Every UI update from the worker goes back through
 * Platform.runLater; local results end in saveSigned, which writes to the signed folder and falls
 * back to a save dialog.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.ui.Downloads;
import com.jalbevo.ui.PdfRegionSelector;
import com.jalbevo.ui.Theme;
import com.jalbevo.util.LocalAgent;
import com.jalbevo.util.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * "PDF İmzala" sekmesi.
 *
 * <p>Kullanıcı bir PDF seçer, imzanın görüneceği alanı önizleme penceresinde belirler.
 * Yerel agent ve takılı token varsa imza yerelde üretilir; agent var ama yerel token
 * yoksa uzak token ile imzalanır (PDF gönderilmez); agent hiç yoksa PDF imzalama
 * kuyruğuna yüklenir.</p>
 */
public class SignPage extends VBox {

    /**
     * Used only by the worker, to reserve quota on the local-token route and to upload on the
     * no-agent route.
     */
    private final ApiClient api;
    /**
     * Parent window for the open and save choosers and the modal region selector.
     */
    private final Window    owner;

    public SignPage(ApiClient api, Window owner) {
        this.api   = api;
        this.owner = owner;

        setSpacing(0);
        setPadding(new Insets(32, 36, 32, 36));
        setStyle("-fx-background-color: " + Theme.bg + ";");

        Label title = new Label("PDF İmzala");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label sub = new Label("PDF dosyası seçin, imzanın görüneceği yeri çizin, imzalayın.");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(sub, new Insets(4, 0, 24, 0));

        // ── Bırakma alanı ────────────────────────────────────────────────────────
        VBox dropZone = new VBox(14);
        dropZone.setAlignment(Pos.CENTER);
        dropZone.setPadding(new Insets(60, 40, 60, 40));

        // The two styles differ only in background and border colour; the enter and exit handlers
        // swap between them.
        final String dropBase  = "-fx-background-color: " + Theme.dropBg + "; "
                + "-fx-border-color: " + Theme.border + "; "
                + "-fx-border-style: dashed; -fx-border-width: 1.5; -fx-border-radius: 14; -fx-background-radius: 14;";
        final String dropHover = "-fx-background-color: " + Theme.dropHover + "; "
                + "-fx-border-color: #00C48C; "
                + "-fx-border-style: dashed; -fx-border-width: 1.5; -fx-border-radius: 14; -fx-background-radius: 14;";
        dropZone.setStyle(dropBase);

        Label dropIcon = new Label("📂");
        dropIcon.setStyle("-fx-font-size: 44px;");

        Label dropText = new Label("PDF dosyası seçmek için tıklayın");
        dropText.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label dropSub = new Label("Her dosya için imza konumunu kendiniz seçersiniz");
        dropSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");

        dropZone.getChildren().addAll(dropIcon, dropText, dropSub);
        dropZone.setOnMouseEntered(e -> dropZone.setStyle(dropHover));
        dropZone.setOnMouseExited (e -> dropZone.setStyle(dropBase));

        Label statusLbl = new Label();
        statusLbl.setStyle("-fx-text-fill: " + Theme.muted + "; -fx-font-size: 13px;");

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setStyle("-fx-accent: #00C48C;");
        progressBar.setVisible(false);
        VBox.setMargin(progressBar, new Insets(16, 0, 6, 0));

        // ── Tıklama → dosya seç → önizleme+konum seç → imzala ───────────────────
        dropZone.setOnMouseClicked(e -> {
            // Runs on the FX thread, and each dialog below blocks until closed, so no worker
            // starts until a file and a region are both chosen.
            FileChooser chooser = new FileChooser();
            chooser.setTitle("PDF Dosyası Seçin");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Dosyaları", "*.pdf"));
            File file = chooser.showOpenDialog(owner);
            // A null file means the chooser was cancelled; the status label is left unchanged.
            if (file == null) return;

            byte[] pdfBytes;
            try {
                // The whole file is read into memory once; the same bytes feed the selector
                // preview and both agent routes, while the upload route sends the File itself.
                pdfBytes = Files.readAllBytes(file.toPath());
            } catch (Exception ex) {
                statusLbl.setText("Dosya okunamadı: " + ex.getMessage());
                return;
            }

            // İmza sayfasını ve konumunu kullanıcı modal pencerede seçer.
            PdfRegionSelector.Region region = PdfRegionSelector.show(
                    owner, pdfBytes, file.getName() + " — İmza Alanını Seçin", Prefs.fullName());
            // A null region means the selector was closed without a choice, so no progress is
            // shown and no thread starts.
            if (region == null) {
                statusLbl.setText("İmza konumu seçilmedi, işlem iptal edildi.");
                return;
            }

            progressBar.setVisible(true);
            // Stays indeterminate until the worker ends; it is set to 1 on success and hidden on
            // an error or a missing PIN.
            progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            statusLbl.setText("İmzalanıyor: " + file.getName() + " (sayfa " + region.page() + ")");

            // Converted on the FX thread before the worker starts; it is null when the region
            // carries no appearance, and that null is passed on to all three routes.
            final LocalAgent.SigAppearance appearance = toSigAppearance(region);

            new Thread(() -> {
                try {
                    // A negative port means no agent was found; that skips both agent routes and
                    // leads to the upload queue.
                    int port = LocalAgent.detectPort();
                    // Agent çalışıyor ve token bu makinede takılı: yerelde imzala.
                    if (port >= 0 && LocalAgent.localTokenPresent()) {
                        // The PIN check returns before reserveQuota, so a missing PIN uses up no
                        // quota.
                        if (!LocalAgent.hasPin(port)) {
                            Platform.runLater(() -> {
                                progressBar.setVisible(false);
                                statusLbl.setText("E-imza PIN'i girilmemiş — Ayarlar → E-imza PIN'i bölümünden girin.");
                            });
                            return;
                        }
                        // Hakkı önce sunucudan rezerve et; başarısızsa imza üretilmez.
                        api.reserveQuota(1, "single");
                        byte[] signed = LocalAgent.sign(port, pdfBytes,
                                region.page(), region.x(), region.y(), region.width(), region.height(),
                                false, "", appearance);
                        // The worker cannot touch JavaFX nodes, and saveSigned may open a
                        // FileChooser, so saving is handed to the FX thread.
                        Platform.runLater(() -> {
                            progressBar.setProgress(1);
                            statusLbl.setText("✓ İmzalandı (yerel), kaydediliyor…");
                            saveSigned(statusLbl, signed, "imzali_" + file.getName());
                        });
                        return;
                    }

                    // Agent var ama yerel token yok: uzak token üzerinden imzala.
                    if (port >= 0) {
                        // The agent receives the server base URL and the session token and signs
                        // through the remote token; only the PDF bytes go to the agent.
                        byte[] signed = LocalAgent.signRemote(port, pdfBytes,
                                region.page(), region.x(), region.y(), region.width(), region.height(),
                                false, ApiClient.BASE_URL, ApiClient.getToken(), appearance);
                        Platform.runLater(() -> {
                            progressBar.setProgress(1);
                            statusLbl.setText("✓ İmzalandı (uzak token — PDF gönderilmedi), kaydediliyor…");
                            saveSigned(statusLbl, signed, "imzali_" + file.getName());
                        });
                        return;
                    }

                    // Agent yok: PDF sunucudaki imzalama kuyruğuna yüklenir.
                    api.uploadPdf(file, region.page(), region.x(), region.y(), region.width(), region.height(),
                            appearance);
                    // Nothing is saved locally on this route; the status only points the user to
                    // the history page.
                    Platform.runLater(() -> {
                        progressBar.setProgress(1);
                        statusLbl.setText("✓ " + file.getName()
                                + " imzalama kuyruğuna alındı. Geçmiş'ten indirebilirsiniz.");
                    });
                } catch (Exception ex) {
                    // Catches failures from every route, including a quota reservation that
                    // throws, so no signing call follows it; the bar is hidden and the exception
                    // message is shown.
                    Platform.runLater(() -> {
                        progressBar.setVisible(false);
                        statusLbl.setText("Hata: " + ex.getMessage());
                    });
                }
            }).start();
        });

        // The order here is the top-to-bottom order on the page, with the status label under the
        // progress bar.
        getChildren().addAll(title, sub, dropZone, progressBar, statusLbl);
    }

    /** PdfRegionSelector.Appearance → LocalAgent.SigAppearance dönüşümü. */
    private static LocalAgent.SigAppearance toSigAppearance(PdfRegionSelector.Region r) {
        PdfRegionSelector.Appearance a = r.appearance();
        // A region without an appearance maps to null rather than to a default appearance.
        if (a == null) return null;
        return new LocalAgent.SigAppearance(a.topText(), a.fontPt(), a.showFrame(),
                a.bold(), a.formatName());
    }

    /**
     * İmzalı PDF'i kullanıcıya sormadan imzalı-kaydet klasörüne kaydeder ve açmaya
     * çalışır. Klasöre yazılamazsa saveSignedWithDialog'a düşülür.
     */
    private void saveSigned(Label statusLbl, byte[] data, String suggestedName) {
        try {
            // The folder comes from Prefs and is created if missing, so the first save works on a
            // fresh install.
            final Path dir = Prefs.signedDir();
            Files.createDirectories(dir);
            // Picks a free name so an earlier signed copy with the same name is kept.
            Path out = uniquePath(dir, suggestedName);
            Files.write(out, data);
            statusLbl.setText("✓ Kaydedildi: " + out);
            // The error callback replaces the status text, keeping the saved path and appending
            // the open error.
            Downloads.openLocal(out.toString(), err -> statusLbl.setText("✓ Kaydedildi: " + out + " (açılamadı: " + err + ")"));
        } catch (Exception ex) {
            // Any exception from creating the folder, writing, or the openLocal call falls back to
            // asking the user where to save.
            saveSignedWithDialog(statusLbl, data, suggestedName);
        }
    }

    /** Klasöre kaydetmek başarısız olduğunda kullanıcıya kayıt yerini sorar. */
    private void saveSignedWithDialog(Label statusLbl, byte[] data, String suggestedName) {
        final FileChooser fc = new FileChooser();
        fc.setTitle("İmzalı PDF'i kaydet");
        fc.setInitialFileName(suggestedName);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        final File out = fc.showSaveDialog(owner);
        // Cancelling the save dialog discards the signed bytes; the only trace is the status
        // message.
        if (out == null) { statusLbl.setText("İmzalı dosya kaydedilmedi."); return; }
        try {
            Files.write(out.toPath(), data);
            statusLbl.setText("✓ Kaydedildi: " + out.getAbsolutePath());
            Downloads.openLocal(out.getAbsolutePath(), err -> statusLbl.setText("✓ Kaydedildi: " + out.getAbsolutePath() + " (açılamadı: " + err + ")"));
        } catch (Exception ex) {
            statusLbl.setText("Kaydedilemedi: " + ex.getMessage());
        }
    }

    /** dosya.pdf varsa "dosya (1).pdf", "dosya (2).pdf"… — üzerine yazmayı önler. */
    private static Path uniquePath(Path dir, String fileName) {
        Path p = dir.resolve(fileName);
        // The plain name is used when it is free.
        if (!Files.exists(p)) return p;
        String base = fileName, ext = "";
        int dot = fileName.lastIndexOf('.');
        // The extension is split only when the dot is past the first character, so a name with no
        // dot gets suffixes at the end and a leading-dot name is treated as all base. Example:
        // with "imzali_a.pdf" taken, base is "imzali_a" and ext is ".pdf", giving "imzali_a
        // (1).pdf".
        if (dot > 0) { base = fileName.substring(0, dot); ext = fileName.substring(dot); }
        // Counts up with no upper bound and returns the first name that does not exist; if "(1)"
        // is also taken, "(2)" is tried next.
        for (int i = 1;; i++) {
            Path cand = dir.resolve(base + " (" + i + ")" + ext);
            if (!Files.exists(cand)) return cand;
        }
    }
}
