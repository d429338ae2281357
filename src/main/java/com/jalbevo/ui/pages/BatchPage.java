/*
 * Runs a three-step batch flow for producing signed certificates and ID cards: an Excel file is
 * parsed by the API into person rows, the preview step attaches certificate PDFs and optional
 * photos to those rows, and the processing step signs each row. Attachments are kept as base64
 * strings in maps keyed by each row's rowIndex. One signature rectangle, chosen on a sample
 * certificate, is reused for every row. If a local agent port is detected, a background thread
 * signs rows one by one and writes the files to a chosen folder; otherwise the batch goes to the
 * server, and progress arrives through handleRowDone and handleBatchComplete. Worker threads
 * change the UI only through Platform.runLater. The volatile paused and cancelled flags are the
 * only state the worker reads while the FX thread writes it.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Downloads;
import com.jalbevo.ui.PdfRegionSelector;
import com.jalbevo.ui.Theme;
import com.jalbevo.util.LocalAgent;
import com.jalbevo.util.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Each phase clears and rebuilds the children of content, so no node built for one phase stays
 * valid after the next show method runs.
 */
public class BatchPage extends VBox {

    /**
     * The phase gates redraws: handleRowDone redraws only while PROCESSING, and only
     * handleBatchComplete sets DONE, which adds the summary and action buttons.
     */
    private enum Phase { IDLE, PREVIEW, PROCESSING, DONE }

    /**
     * Tracks which view content holds; handleRowDone and togglePause's failure path read it to
     * decide whether to touch the current nodes.
     */
    private Phase phase = Phase.IDLE;
    /**
     * Replaced as a whole by pickExcel; each row's rowIndex is the key for rowPhotos, rowCerts,
     * localCertFile and localCardFile, so those maps assume indexes are unique within one Excel
     * file.
     */
    private List<Models.BatchPersonRow> rows = new ArrayList<>();
    /**
     * Assigned only when the server accepts a batch; used for pause/resume/cancel calls and for
     * building download URLs in the DONE view and result rows.
     */
    private String batchId;
    /**
     * Incremented once per handleRowDone call; it is the numerator of the progress bar and label.
     */
    private int doneCount = 0;
    /**
     * Row count of the current run, either all rows or only the failed ones on a retry; it is the
     * denominator for progress.
     */
    private int procTotal = 0;

    // Signature placement — applied to EVERY row in the batch.
    private int   sigPage     = 1;
    /**
     * These defaults are overwritten from the region returned by PdfRegionSelector; the start
     * button stays disabled until that selection succeeds.
     */
    private float sigX        = 60f;
    private float sigY        = 155f;
    private float sigW        = 160f;
    private float sigH        = 50f;
    /**
     * Cleared by showIdle; it controls whether the start button is enabled and how the signature
     * panel is labelled and coloured.
     */
    private boolean regionSelected = false;
    /**
     * When null, appearanceDto returns null and localRowMap leaves out the "appearance" key, so no
     * appearance settings are sent.
     */
    private PdfRegionSelector.Appearance sigAppearance = null;

    // rowIndex → base64 photo / sertifika PDF (matched from uploaded folders)
    private final java.util.Map<Integer, String> rowPhotos = new java.util.HashMap<>();
    /**
     * Filled by matchCertsFromFolder; a row with no entry is sent with a null certPdfBase64.
     */
    private final java.util.Map<Integer, String> rowCerts  = new java.util.HashMap<>();
    // Photo matching mode: TC number (default) or the Excel "Foto No" column.
    private boolean matchByFotoNo = false;

    private final ApiClient api;
    private final Window owner;
    /**
     * The only child of this page; code elsewhere treats its child 0 as the phase title label.
     */
    private final VBox content;

    /**
     * Stored by its setter, but nothing shown here invokes it.
     */
    private Consumer<Models.BatchRowProgress> onRowDone;
    private Runnable onBatchComplete;
    /**
     * Receives the number of rows in the run, which is the full list or only the failed subset on
     * a retry.
     */
    private Consumer<Integer> onBatchStart; // calls with totalRows
    /**
     * Volatile because runLocalBatch polls both flags on a worker thread while button handlers
     * change them on the FX thread.
     */
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    private Button pauseBtn;
    private Button cancelBtn;
    private HBox ctrlRow;
    /**
     * The control row is inserted just above this scroll pane and removed when the batch reaches
     * DONE.
     */
    private ScrollPane procScroll;

    // ── Local-agent batch state ──────────────────────────────────────────────
    private boolean localMode = false;
    /**
     * Root folder for writeLocal; files go either directly here or into an egitimNo subfolder.
     */
    private File localFolder;
    // rowIndex → written file
    private final java.util.Map<Integer, File> localCertFile = new java.util.HashMap<>();
    /**
     * Filled only by successful writes; result rows look files up here to open them in local mode.
     */
    private final java.util.Map<Integer, File> localCardFile = new java.util.HashMap<>();
    // Called after each processed local batch row.
    private Runnable onRowTick;

    /**
     * Builds the fixed outer frame once, then shows the idle step, so the page always starts in
     * the IDLE phase.
     */
    public BatchPage(ApiClient api, Window owner) {
        this.api = api;
        this.owner = owner;

        setSpacing(0);
        setPadding(new Insets(32, 36, 32, 36));
        setStyle("-fx-background-color: " + Theme.bg + ";");

        content = new VBox(0);
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().add(content);
        showIdle();
    }

    // ── Public callbacks ────────────────────────────────────────────────────

    public void setRowDoneCallback(Consumer<Models.BatchRowProgress> cb) { this.onRowDone = cb; }
    /**
     * Stored by its setter, but nothing shown here invokes it.
     */
    public void setBatchCompleteCallback(Runnable cb) { this.onBatchComplete = cb; }
    public void setBatchStartCallback(Consumer<Integer> cb) { this.onBatchStart = cb; }
    /**
     * Runs on the FX thread after each local row's progress has been queued.
     */
    public void setRowTickCallback(Runnable cb) { this.onRowTick = cb; }

    // Called when a local batch run finishes.
    private Runnable onBatchFinish;
    /**
     * Runs when a local run ends, including the early exits for a missing PIN or a failed start,
     * so the caller can release whatever it holds for the run.
     */
    public void setBatchFinishCallback(Runnable cb) { this.onBatchFinish = cb; }

    /**
     * Flips the flag first so the UI responds at once. In local mode the flag alone is enough,
     * because the worker loop polls it. In server mode, pause or resume is also sent on a
     * background thread, and if that request fails the flag and labels are set back.
     */
    private void togglePause() {
        paused = !paused;
        String action = paused ? "pause" : "resume";
        pauseBtn.setText(paused ? "Devam Et" : "Duraklat");
        // Update status label
        if (!content.getChildren().isEmpty() && content.getChildren().get(0) instanceof Label lbl) {
            lbl.setText(paused ? "Duraklatıldı ⏸" : "İşleniyor...");
        }
        if (!localMode && batchId != null) {
            // action is captured before the thread starts, so the request matches the state chosen
            // on this click even if the user clicks again before it is sent.
            new Thread(() -> { try { api.controlBatch(batchId, action); } catch (Exception ex) {
                // İstek başarısız (ağ hatası ya da ret): sunucudaki durum değişmedi, düğme ve durum yazısı geri alınır.
                Platform.runLater(() -> {
                    // Flipping back restores the value from before the click, because the request
                    // never changed the server's state.
                    paused = !paused;
                    pauseBtn.setText(paused ? "Devam Et" : "Duraklat");
                    // The phase check stops the revert from renaming the title of a view that
                    // replaced the processing screen while the request was pending.
                    if (phase == Phase.PROCESSING && content.getChildren().get(0) instanceof Label lbl) lbl.setText(paused ? "Duraklatıldı ⏸" : "İşleniyor...");
                    showError("İstek gönderilemedi: " + ex.getMessage());
                });
            } }).start();
        }
    }

    /**
     * Sets cancelled immediately; the local worker sees it before the next row and between retry
     * attempts. In server mode a "cancel" request is also sent, and if it fails the buttons are
     * enabled again so the user can retry.
     */
    private void cancelBatch() {
        cancelled = true;
        // pauseBtn is checked for null but cancelBtn is not; both are created together by
        // addControlButtons before this handler can fire.
        if (pauseBtn != null) pauseBtn.setDisable(true);
        cancelBtn.setDisable(true);
        cancelBtn.setText("İptal ediliyor…");
        if (!localMode && batchId != null) {
            new Thread(() -> { try { api.controlBatch(batchId, "cancel"); } catch (Exception ex) {
                Platform.runLater(() -> {
                    cancelled = false;
                    if (pauseBtn != null) pauseBtn.setDisable(false);
                    cancelBtn.setDisable(false);
                    cancelBtn.setText("İptal Et");
                    showError("İptal isteği gönderilemedi: " + ex.getMessage());
                });
            } }).start();
        }
    }

    // ── Progress entry points ────────────────────────────────────────────────

    public void handleRowDone(Models.BatchRowProgress progress) {
        // Safe to call from any thread because the work is queued to the FX thread. runLocalBatch
        // already calls it from inside runLater, so its update is queued one more time. doneCount
        // rises even outside PROCESSING, but the view changes only during processing.
        Platform.runLater(() -> {
            doneCount++;
            if (phase == Phase.PROCESSING) refreshProcessingView(progress);
        });
    }

    /**
     * Passing null makes refreshProcessingView skip the per-row update and draw only the DONE
     * summary.
     */
    public void handleBatchComplete() {
        Platform.runLater(() -> {
            phase = Phase.DONE;
            refreshProcessingView(null);
        });
    }

    // ────────────────────────────────────────────────────────────────────────
    // Phase 1: Idle
    // ────────────────────────────────────────────────────────────────────────

    private void showIdle() {
        // Clears the region choice and attached photos and certificates so a new Excel file starts
        // without old matches. rows, matchByFotoNo and the last signature coordinates are kept.
        phase = Phase.IDLE;
        regionSelected = false;
        rowPhotos.clear();
        rowCerts.clear();
        content.getChildren().clear();

        Label title = new Label("Toplu Belge Üretimi");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label sub = new Label("Excel dosyasını yükleyin — sertifikaları otomatik imzalar ve kimlik kartlarını üretir.");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + "; -fx-wrap-text: true;");
        VBox.setMargin(sub, new Insets(4, 0, 24, 0));

        // Steps
        VBox stepsBox = new VBox(10);
        stepsBox.getChildren().addAll(
            howStep("1", "Excel Yükle", "tcno, AdiSoyadi, BelgeNo, Qrcode kolonları"),
            howStep("2", "Gözden Geçir", "Kişi listesini kontrol edin, imza konumunu ayarlayın"),
            howStep("3", "Üret",  "Sertifika indir → İmzala → Kimlik kartı + QR oluştur")
        );
        VBox.setMargin(stepsBox, new Insets(0, 0, 28, 0));

        Button uploadBtn = new Button("Excel Dosyası Seç");
        uploadBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold; -fx-background-radius: 10; -fx-padding: 11 28 11 28; -fx-cursor: hand;");
        // Choosing a file moves to the preview only after a successful parse; cancelling the
        // chooser leaves the idle view as it is.
        uploadBtn.setOnAction(e -> pickExcel());

        content.getChildren().addAll(title, sub, stepsBox, uploadBtn);
    }

    private HBox howStep(String num, String title, String desc) {
        Label numCircle = new Label(num);
        numCircle.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-min-width: 28; -fx-min-height: 28; -fx-background-radius: 14; -fx-alignment: center;");

        Label titleLbl = new Label(title);
        titleLbl.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label descLbl = new Label(desc);
        descLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");

        VBox textBox = new VBox(3, titleLbl, descLbl);

        HBox row = new HBox(14, numCircle, textBox);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(14, 18, 14, 18));
        row.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 11; -fx-background-radius: 11;");
        return row;
    }

    /**
     * Parsing runs on a background thread so the FX thread stays free; both outcomes come back
     * through runLater. On success rows is replaced before showPreview reads it.
     */
    private void pickExcel() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Excel Dosyası Seçin");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Dosyaları", "*.xls", "*.xlsx"));
        File file = chooser.showOpenDialog(owner);
        // A null file means the dialog was closed without a choice.
        if (file == null) return;

        new Thread(() -> {
            try {
                List<Models.BatchPersonRow> parsed = api.parseExcel(file);
                Platform.runLater(() -> { rows = parsed; showPreview(); });
            } catch (Exception ex) {
                Platform.runLater(() -> showError("Excel okunamadı: " + ex.getMessage()));
            }
        }).start();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Phase 2: Preview
    // ────────────────────────────────────────────────────────────────────────

    private void showPreview() {
        // Called on first entry and again after any failure to start, so every panel is rebuilt
        // from the current maps and flags.
        phase = Phase.PREVIEW;
        content.getChildren().clear();

        // Header row
        Label title = new Label("Kişi Listesi");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        // Shows the count of parsed rows from pickExcel.
        Label sub = new Label(rows.size() + " kişi bulundu");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");

        Button backBtn = new Button("← Geri");
        backBtn.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-text-fill: " + Theme.text + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 9 16 9 16;");
        backBtn.setOnAction(e -> showIdle());

        Button startBtn = new Button("Üret (" + rows.size() + " kişi)");
        startBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 9 20 9 20;");
        // The start button is enabled only when a signature region already exists; otherwise
        // signLocationPanel enables it after a successful selection.
        startBtn.setDisable(!regionSelected);
        startBtn.setOnAction(e -> startProcessing());

        VBox titleBox = new VBox(4, title, sub);
        HBox btnBox = new HBox(10, backBtn, startBtn);
        btnBox.setAlignment(Pos.CENTER_RIGHT);
        HBox header = new HBox(titleBox, new Region(), btnBox);
        // The empty Region at index 1 takes the spare width, which pushes the button box to the
        // right edge.
        HBox.setHgrow(header.getChildren().get(1), Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(header, new Insets(0, 0, 16, 0));

        // Sertifika kaynağı: kullanıcı, sertifikaları bir PDF klasörü olarak yükler.
        // Her dosyanın adı kişinin ADI ya da TC'si olmalı; sistem bunu satırlarla otomatik eşleştirir.
        HBox certBox = certPanel();
        // Certificates come before the signature panel because the signature location is chosen on
        // a matched certificate.
        VBox.setMargin(certBox, new Insets(0, 0, 12, 0));

        // Signature location panel — required before generating.
        HBox signBox = signLocationPanel(startBtn);
        // startBtn is passed in so the signature panel can enable it as soon as a region is
        // chosen.
        VBox.setMargin(signBox, new Insets(0, 0, 12, 0));

        HBox photoBox = photoPanel();
        VBox.setMargin(photoBox, new Insets(0, 0, 16, 0));

        TableView<Models.BatchPersonRow> table = buildPreviewTable();
        VBox.setVgrow(table, Priority.ALWAYS);
        // The order in content is header, certificates, signature, photos, table; the table takes
        // any extra height.
        content.getChildren().addAll(header, certBox, signBox, photoBox, table);
    }

    // ── Sertifika klasörü paneli ─────────────────────────────────────────
    private HBox certPanel() {
        // The status label is refreshed after each folder choice; matches add up over several
        // folders.
        HBox box = new HBox(14);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(14, 16, 14, 16));
        box.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 11; -fx-background-radius: 11;");

        Label icon = new Label("📄");
        icon.setStyle("-fx-font-size: 20px;");

        Label titleLbl = new Label("Sertifikalar (PDF klasörü)");
        titleLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label statusLbl = new Label(certStatusText());
        statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        statusLbl.setWrapText(true);

        VBox textBox = new VBox(3, titleLbl, statusLbl);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Button selectBtn = new Button("Sertifika Klasörü Seç");
        selectBtn.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-text-fill: " + Theme.text + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 9 16 9 16;");
        selectBtn.setOnAction(e -> {
            javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
            chooser.setTitle("Sertifika PDF klasörü (dosya adı = ad ya da TC)");
            File dir = chooser.showDialog(owner);
            if (dir == null) return;
            // The returned count is not needed here; certStatusText reads the map size itself.
            matchCertsFromFolder(dir);
            statusLbl.setText(certStatusText());
        });

        box.getChildren().addAll(icon, textBox, selectBtn);
        return box;
    }

    /**
     * With 3 of 5 rows matched this reads "3 / 5 sertifika eşleşti" plus the warning; when every
     * row matched it ends with a check mark.
     */
    private String certStatusText() {
        if (rowCerts.isEmpty()) {
            return "Klasör seçin — dosya adı kişinin ADI ya da TC'si olmalı (ör. \"AHMET YILMAZ.pdf\" veya \"12345678901.pdf\").";
        }
        return rowCerts.size() + " / " + rows.size() + " sertifika eşleşti"
            + (rowCerts.size() < rows.size() ? " — eşleşmeyen satırlar imzalanmaz; eksik PDF'leri ekleyip klasörü tekrar seçin" : " ✓");
    }

    // Normalize a name for case/space-insensitive filename matching (Turkish-aware uppercase).
    private static String normName(String s) {
        // null becomes an empty string. NFC makes composed and decomposed letters compare equal,
        // runs of whitespace become one space, and the Turkish locale keeps the dotted and dotless
        // i distinct. For example "Ahmet   Yılmaz " becomes "AHMET YILMAZ".
        if (s == null) return "";
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC).trim();
        n = n.replaceAll("\\s+", " ");
        return n.toUpperCase(new java.util.Locale("tr", "TR"));
    }

    // Scans the certificates folder and matches PDFs to rows by normalized file name OR TC number.
    // Already-attached certs are preserved (so adding/filling another folder accumulates). Returns the match count.
    private int matchCertsFromFolder(File dir) {
        // listFiles returns null when the path is not a readable directory; the current count is
        // returned and nothing changes.
        File[] files = dir.listFiles();
        if (files == null) return rowCerts.size();

        // Two indexes are built from the file stems: one by normalized name and one by the digits
        // in the name.
        java.util.HashMap<String, File> byName = new java.util.HashMap<>();
        java.util.HashMap<String, File> byTc  = new java.util.HashMap<>();
        for (File f : files) {
            // Subdirectories and other non-files are skipped, so the scan does not recurse.
            if (f == null || !f.isFile()) continue;
            String fn = f.getName();
            int dot = fn.lastIndexOf('.');
            // The extension check ignores case, so "X.PDF" counts; names without a dot are
            // skipped.
            if (dot < 0 || !fn.substring(dot + 1).equalsIgnoreCase("pdf")) continue;
            String stem = fn.substring(0, dot);
            // putIfAbsent keeps the first file seen for a key. listFiles gives no fixed order, so
            // which of two same-named files wins is not defined.
            byName.putIfAbsent(normName(stem), f);
            String digits = stem.replaceAll("\\D", "");   // keep only digits → strict TC match only
            // Only stems with at least 10 digits go into the TC index. For example "TC 12345678901
            // ahmet.pdf" is indexed as "12345678901", while "Sertifika 12.pdf" is not.
            if (digits.length() >= 10) byTc.putIfAbsent(digits, f);
        }

        for (Models.BatchPersonRow r : rows) {
            // Rows that already have a certificate are skipped, so a second folder can only fill
            // gaps and never replaces an earlier match.
            if (rowCerts.containsKey(r.rowIndex())) continue;          // already attached — supplement only
            File f = byName.get(normName(r.fullName()));
            // The name match is tried first; the TC digits are used only when the name finds
            // nothing and the row has a TC value.
            if (f == null && r.tcNo() != null) f = byTc.get(r.tcNo().replaceAll("\\D", ""));
            if (f != null) {
                try {
                    // If the read fails, the exception is swallowed and the row stays unmatched,
                    // so it shows up in the unmatched count.
                    rowCerts.put(r.rowIndex(), Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
                } catch (Exception ignored) {}
            }
        }
        return rowCerts.size();
    }

    // ── Fotoğraf klasörü paneli ──────────────────────────────────────────────
    private HBox photoPanel() {
        // The status label, the manual-match button and the mode toggle all reflect rowPhotos,
        // which the select, toggle and manual actions change.
        HBox box = new HBox(14);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(14, 16, 14, 16));
        box.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 11; -fx-background-radius: 11;");

        Label icon = new Label("🖼");
        icon.setStyle("-fx-font-size: 20px;");

        Label titleLbl = new Label("Fotoğraflar (opsiyonel)");
        titleLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label statusLbl = new Label(photoStatusText());
        statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");

        VBox textBox = new VBox(3, titleLbl, statusLbl);

        Button selectBtn = new Button("Fotoğraf Klasörü Seç");
        selectBtn.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-text-fill: " + Theme.text + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 9 16 9 16;");
        Button manualBtn = new Button("Manuel Eşleştir");
        manualBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 9 16 9 16;");
        // The manual button appears only after a partial match: it stays hidden when nothing
        // matched and when every row has a photo.
        manualBtn.setVisible(!rowPhotos.isEmpty() && rowPhotos.size() < rows.size());

        // ── Match-field mode toggle: match by Excel "Foto No" column vs TC ──
        Button tcMode = new Button("TC ile");
        Button fnMode = new Button("Foto No ile");
        tcMode.setStyle(modeSegStyle(!matchByFotoNo));
        fnMode.setStyle(modeSegStyle(matchByFotoNo));
        // Switching mode clears every attached photo, because matches made with the other key
        // would no longer line up with the chosen mode.
        Runnable applyMode = () -> {
            tcMode.setStyle(modeSegStyle(!matchByFotoNo));
            fnMode.setStyle(modeSegStyle(matchByFotoNo));
            rowPhotos.clear();
            manualBtn.setVisible(false);
            statusLbl.setText(photoStatusText());
        };
        tcMode.setOnAction(e -> { matchByFotoNo = false; applyMode.run(); });
        fnMode.setOnAction(e -> { matchByFotoNo = true;  applyMode.run(); });
        HBox modeBox = new HBox(tcMode, fnMode);
        modeBox.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-background-radius: 8; -fx-padding: 2;");

        // The dialog title changes with the mode to tell the user which file-name rule applies.
        selectBtn.setOnAction(e -> {
            javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
            chooser.setTitle(matchByFotoNo ? "Fotoğraf klasörü (dosya adı foto no ile başlar)"
                                           : "Fotoğraf klasörü (dosya adı = TC)");
            File dir = chooser.showDialog(owner);
            if (dir == null) return;
            matchPhotosFromFolder(dir);
            statusLbl.setText(photoStatusText());
            // Shown only while some rows still lack a photo, and hidden again once all are
            // matched.
            manualBtn.setVisible(rowPhotos.size() < rows.size());
        });
        // showAndWait in the dialog blocks, so the status text is refreshed only after the dialog
        // closes, with the final count.
        manualBtn.setOnAction(e -> { manualMatchDialog(); statusLbl.setText(photoStatusText()); });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        box.getChildren().addAll(icon, textBox, spacer, modeBox, manualBtn, selectBtn);
        return box;
    }

    /**
     * The active segment gets the card background and accent text; the inactive one is transparent
     * with muted text.
     */
    private String modeSegStyle(boolean active) {
        return active
            ? "-fx-background-color: " + Theme.card + "; -fx-text-fill: #00C48C; -fx-font-size: 11px; -fx-font-weight: bold; -fx-background-radius: 6; -fx-cursor: hand; -fx-padding: 6 12 6 12;"
            : "-fx-background-color: transparent; -fx-text-fill: " + Theme.muted + "; -fx-font-size: 11px; -fx-font-weight: bold; -fx-background-radius: 6; -fx-cursor: hand; -fx-padding: 6 12 6 12;";
    }

    // Leading numeric part of a file/photo No, e.g. "376-Ad Soyad" → "376".
    private static String leadingDigits(String name) {
        // Stops at the first non-digit. "376-Ad Soyad.jpg" gives "376", "IMG_376.jpg" gives "",
        // and leading zeros are kept, so "0376-x.jpg" does not match a Foto No of 376.
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (!Character.isDigit(c)) break;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The TC hint shows the first row's real TC when rows exist, or a generic placeholder for an
     * empty list.
     */
    private String photoStatusText() {
        if (rowPhotos.isEmpty()) {
            if (matchByFotoNo)
                return "Klasör seçin — dosya adı foto no ile başlamalı (ör. 376-Ad Soyad.jpg). Foto olmadan da üretebilirsiniz.";
            return "Klasör seçin — dosya adı TC olmalı (ör. "
                + (rows.isEmpty() ? "12345678901" : rows.get(0).tcNo())
                + ".jpg). Foto olmadan da üretebilirsiniz.";
        }
        return rowPhotos.size() + " / " + rows.size() + " kişinin fotoğrafı eşleşti"
            + (rowPhotos.size() < rows.size() ? " — kalanları 'Manuel Eşleştir' ile ekleyin" : " ✓");
    }

    /**
     * In Foto No mode, image files are indexed by their leading digits and each row's fotoNo is
     * reduced to digits before lookup, so "F-376" finds "376-Ad.jpg". In TC mode the file is
     * looked up directly as tcNo plus an extension. Unlike certificates, a new match replaces an
     * earlier photo for the same row.
     */
    private int matchPhotosFromFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return rowPhotos.size();
        if (matchByFotoNo) {
            java.util.HashMap<String, File> byNo = new java.util.HashMap<>();
            for (File f : files) {
                if (f.isFile()) {
                    String lower = f.getName().toLowerCase();
                    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                        String lead = leadingDigits(f.getName());
                        // Files whose name does not start with a digit are left out of the index;
                        // for a repeated number, the first file listed wins.
                        if (!lead.isEmpty()) byNo.putIfAbsent(lead, f);
                    }
                }
            }
            for (Models.BatchPersonRow r : rows) {
                String fn = r.fotoNo() == null ? "" : r.fotoNo().replaceAll("\\D", "");
                // Rows with no usable Foto No are skipped rather than matched on an empty key.
                if (fn.isEmpty()) continue;
                File f = byNo.get(fn);
                if (f != null) putPhoto(r.rowIndex(), f);
            }
        } else {
            // Upper- and lower-case extensions are both listed because names are compared
            // case-sensitively on some file systems; the first existing variant in this order
            // wins.
            String[] exts = {".jpg", ".jpeg", ".png", ".JPG", ".JPEG", ".PNG"};
            for (Models.BatchPersonRow r : rows) {
                for (String ext : exts) {
                    File f = new File(dir, r.tcNo() + ext);
                    if (f.exists()) { putPhoto(r.rowIndex(), f); break; }
                }
            }
        }
        return rowPhotos.size();
    }

    /**
     * If the read fails, the exception is swallowed and the row simply stays without a photo.
     */
    private void putPhoto(int rowIndex, File f) {
        try { rowPhotos.put(rowIndex, Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))); }
        catch (Exception ignored) {}
    }

    // Fotoğrafı eşleşmeyen kişilere tek tek foto seçtiren küçük dialog
    private void manualMatchDialog() {
        // If every row already has a photo there is nothing to ask for, and no window opens.
        List<Models.BatchPersonRow> unmatched = rows.stream()
            .filter(r -> !rowPhotos.containsKey(r.rowIndex())).toList();
        if (unmatched.isEmpty()) return;

        Stage stage = new Stage();
        stage.initOwner(owner);
        // Window-modal with the page's window as owner, so that window is blocked until this
        // dialog closes.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Manuel Fotoğraf Eşleştirme");

        VBox list = new VBox(8);
        list.setPadding(new Insets(16));

        // A one-element array lets the lambda call itself after each pick, because a lambda cannot
        // refer to its own local variable.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            list.getChildren().clear();
            // The unmatched list is recomputed on each rebuild, so a row disappears as soon as its
            // photo is stored.
            List<Models.BatchPersonRow> still = rows.stream()
                .filter(r -> !rowPhotos.containsKey(r.rowIndex())).toList();
            Label head = new Label(still.size() + " kişi eşleşmedi — her biri için foto seçin:");
            head.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
            list.getChildren().add(head);
            for (Models.BatchPersonRow r : still) {
                // The TC is shown masked, as in the preview table.
                Label nameLbl = new Label(r.fullName() + "  (" + maskTc(r.tcNo()) + ")");
                nameLbl.setStyle("-fx-font-size: 12px;");
                HBox.setHgrow(nameLbl, Priority.ALWAYS);
                Button pick = new Button("Foto Seç");
                pick.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-background-radius: 7; -fx-cursor: hand; -fx-padding: 4 12 4 12;");
                pick.setOnAction(ev -> {
                    FileChooser fc = new FileChooser();
                    fc.setTitle(r.fullName() + " için foto seçin");
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Resim", "*.jpg", "*.jpeg", "*.png"));
                    File f = fc.showOpenDialog(stage);
                    if (f != null) {
                        try {
                            String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
                            rowPhotos.put(r.rowIndex(), b64);
                            // The list is rebuilt only when the read succeeds; a failed read
                            // leaves the row in place so the user can pick again.
                            rebuild[0].run();
                        } catch (Exception ignored) { }
                    }
                });
                HBox row = new HBox(10, nameLbl, pick);
                row.setAlignment(Pos.CENTER_LEFT);
                list.getChildren().add(row);
            }
            // When the last row is matched, the list shows a confirmation instead of closing the
            // dialog.
            if (still.isEmpty()) {
                Label done = new Label("✓ Hepsi eşleşti");
                done.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                list.getChildren().add(done);
            }
        };
        rebuild[0].run();

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        Scene scene = new Scene(scroll, 460, 420);
        java.net.URL css = getClass().getResource("/com/jalbevo/app.css");
        // The stylesheet is optional; if the resource is missing the dialog uses default styling.
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * The box's colours are fixed when it is built. After a new selection only the label, button
     * text and start button change, and the green box colour appears the next time the preview is
     * rebuilt.
     */
    private HBox signLocationPanel(Button startBtn) {
        HBox box = new HBox(14);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(14, 16, 14, 16));

        Label icon = new Label("✍");
        icon.setStyle("-fx-font-size: 20px;");

        Label titleLbl = new Label("İmza Konumu");
        titleLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label statusLbl = new Label(regionSelected
            ? "✓ Seçildi — sayfa " + sigPage + " (tüm kişilere uygulanacak)"
            : "Henüz seçilmedi. Önce sertifika klasörünü seçin, sonra imza yerini seçin.");
        statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + (regionSelected ? "#16a34a" : Theme.muted) + ";");

        VBox textBox = new VBox(3, titleLbl, statusLbl);

        Button selectBtn = new Button(regionSelected ? "Konumu Değiştir" : "İmza Konumunu Seç");
        selectBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 9 18 9 18;");
        selectBtn.setOnAction(e -> {
            if (rows.isEmpty()) return;
            // Uses the certificate of the first row, in table order, that has one; the chosen
            // rectangle is then applied to every row.
            String sampleB64 = rows.stream()
                .map(r -> rowCerts.get(r.rowIndex())).filter(Objects::nonNull)
                .findFirst().orElse(null);
            // Without any matched certificate there is no PDF to draw on, so the user is told to
            // match one first.
            if (sampleB64 == null) {
                statusLbl.setText("Önce \"Sertifika Klasörü Seç\" ile PDF'leri eşleştirin.");
                statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #dc2626;");
                return;
            }
            byte[] bytes;
            // The stored string was produced by the same Base64 encoder, but the decode is still
            // guarded and shows any error in the status label.
            try { bytes = Base64.getDecoder().decode(sampleB64); }
            catch (Exception ex) {
                statusLbl.setText("Örnek sertifika okunamadı: " + ex.getMessage());
                statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #dc2626;");
                return;
            }
            // A null result means the selector was closed without a choice; the signer's full name
            // from Prefs is passed along to the selector.
            PdfRegionSelector.Region region = PdfRegionSelector.show(
                owner, bytes, "Örnek Sertifika — İmza Alanını Seçin (\"Mesul Müdür\")", Prefs.fullName());
            if (region != null) {
                sigPage = region.page();
                sigX = region.x();
                sigY = region.y();
                sigW = region.width();
                sigH = region.height();
                sigAppearance = region.appearance();
                // Until this is set the start button stays disabled, and a later showIdle resets
                // it.
                regionSelected = true;
                statusLbl.setText("✓ Seçildi — sayfa " + sigPage + " (tüm " + rows.size() + " kişiye uygulanacak)");
                statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #16a34a;");
                selectBtn.setText("Konumu Değiştir");
                // The start button passed in from showPreview is enabled here, so no preview
                // rebuild is needed.
                startBtn.setDisable(false);
            } else {
                statusLbl.setText("Seçim iptal edildi.");
            }
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        String selBg = Theme.isDark() ? "#0f2a20" : "#f0fdf8";
        String selBorder = Theme.isDark() ? "#1f6f52" : "#a7f3d0";
        box.getChildren().addAll(icon, textBox, spacer, selectBtn);
        // regionSelected is read here at build time to choose the highlighted or plain colours.
        box.setStyle("-fx-background-color: " + (regionSelected ? selBg : Theme.card) + "; -fx-border-color: " + (regionSelected ? selBorder : Theme.border) + "; -fx-border-radius: 11; -fx-background-radius: 11;");
        return box;
    }

    /**
     * Read-only preview of the parsed rows, with the TC masked and dates reformatted for display.
     */
    private TableView<Models.BatchPersonRow> buildPreviewTable() {
        TableView<Models.BatchPersonRow> tv = new TableView<>();
        tv.setStyle("-fx-background-color: white; -fx-border-color: #e5e7eb; -fx-border-radius: 11; -fx-background-radius: 11;");
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // rowIndex is zero-based, so one is added for display.
        addCol(tv, "#",        40,  r -> String.valueOf(r.rowIndex() + 1));
        addCol(tv, "Ad Soyad", 200, r -> r.fullName());
        addCol(tv, "TC No",    130, r -> maskTc(r.tcNo()));
        addCol(tv, "Belge No", 140, r -> r.belgeNo());
        addCol(tv, "Veriliş",  100, r -> formatDate(r.belgeDate()));
        addCol(tv, "Geçerlilik", 100, r -> formatDate(r.gecerlilikDate()));
        tv.getItems().addAll(rows);
        return tv;
    }

    private void addCol(TableView<Models.BatchPersonRow> tv, String name, int minW,
                        java.util.function.Function<Models.BatchPersonRow, String> val) {
        TableColumn<Models.BatchPersonRow, String> col = new TableColumn<>(name);
        // Each cell gets a fresh property built from the row, so the column shows the value at
        // build time.
        col.setCellValueFactory(d -> new javafx.beans.property.SimpleStringProperty(val.apply(d.getValue())));
        col.setMinWidth(minW);
        tv.getColumns().add(col);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Phase 3: Processing
    // ────────────────────────────────────────────────────────────────────────

    private final List<Models.BatchRowProgress> results = new ArrayList<>();
    /**
     * These three nodes are replaced each time a processing view is built; refreshProcessingView
     * always writes to the current ones.
     */
    private ProgressBar progressBar;
    private Label progressLbl;
    private VBox resultsList;

    /**
     * Builds the processing view with a placeholder per row, then chooses a path. If an agent port
     * is detected, the user picks an output folder and a worker signs the rows locally. Otherwise
     * the rows go to the server, and the view then changes only through handleRowDone and
     * handleBatchComplete.
     */
    private void startProcessing() {
        phase = Phase.PROCESSING;
        // Counters and results are reset so a new run does not add to the previous one's totals.
        doneCount = 0;
        results.clear();
        procTotal = rows.size();
        content.getChildren().clear();

        Label title = new Label("İşleniyor...");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label sub = new Label("0 / " + rows.size() + " kişi");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(sub, new Insets(4, 0, 16, 0));

        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setStyle("-fx-accent: #00C48C;");
        progressBar.setPrefHeight(8);
        VBox.setMargin(progressBar, new Insets(0, 0, 20, 0));

        // The subtitle doubles as the live progress label that refreshProcessingView updates.
        progressLbl = sub;

        resultsList = new VBox(6);
        procScroll = new ScrollPane(resultsList);
        procScroll.setFitToWidth(true);
        procScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(procScroll, Priority.ALWAYS);

        // Pre-fill waiting entries for all rows
        for (Models.BatchPersonRow r : rows) {
            // Placeholders are later replaced in the order results arrive, not by row index.
            resultsList.getChildren().add(pendingRow(r.fullName()));
        }

        content.getChildren().addAll(title, sub, progressBar, procScroll);

        // ── Local E-imza Agent yolu (tercih edilen) ──────────────────────────
        localMode = false;
        // Cleared for the new run so a cancel from an earlier run does not stop this one at once.
        cancelled = false;
        localCertFile.clear();
        localCardFile.clear();
        // Photos are merged into copies of the rows through withPhoto; rows without a photo are
        // passed on unchanged.
        List<Models.BatchPersonRow> rowsWithPhotos = rows.stream()
            .map(r -> rowPhotos.containsKey(r.rowIndex()) ? r.withPhoto(rowPhotos.get(r.rowIndex())) : r)
            .toList();

        // A negative port means no agent was found, and the server path is taken.
        int port = LocalAgent.detectPort();
        if (port >= 0) {
            javafx.stage.DirectoryChooser dc = new javafx.stage.DirectoryChooser();
            dc.setTitle("İmzalı belgelerin kaydedileceği klasör");
            File folder = dc.showDialog(owner);
            // Cancelling the folder dialog goes back to the idle step, which also clears the
            // certificate and photo matches.
            if (folder == null) { showIdle(); return; }

            localMode = true;
            localFolder = folder;
            // The controls go directly above the results list.
            addControlButtons(procScroll);
            if (onBatchStart != null) onBatchStart.accept(rows.size());

            // The list and port are captured for the worker, so later edits to rows or rowPhotos
            // do not affect a run in progress.
            new Thread(() -> runLocalBatch(rowsWithPhotos, port)).start();
            return;
        }

        // ── Agent yoksa: sunucu üzerinden imzalama ───────────────────────────
        new Thread(() -> {
            // The request carries the photo-merged rows, the shared signature rectangle and the
            // optional appearance.
            try {
                Models.BatchStartRequest req = new Models.BatchStartRequest(
                    rowsWithPhotos,
                    sigPage,
                    sigX, sigY, sigW, sigH,
                    appearanceDto()
                );
                Models.BatchStartResponse res = api.startBatch(req);
                Platform.runLater(() -> {
                    // batchId is set before the control buttons exist, so pause and cancel
                    // requests always have an id.
                    batchId = res.batchId();
                    addControlButtons(procScroll);
                    if (onBatchStart != null) onBatchStart.accept(rows.size());
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    // If the start fails, the view goes back to the preview, keeping the matches
                    // and region, and the error is shown under it.
                    phase = Phase.PREVIEW;
                    showPreview();
                    showError("İşlem başlatılamadı: " + ex.getMessage());
                });
            }
        }).start();
    }

    // ── Local agent toplu üretim ─────────────────────────────────────────────
    private void runLocalBatch(List<Models.BatchPersonRow> rws, int port) {
        // Yerel token yoksa satırlar signRowRemote ile imzalanır.
        boolean remote = !LocalAgent.localTokenPresent();
        // fcompany is assigned once inside the try so it can be final; every failure path returns
        // first.
        final String fcompany;
        try {
            if (!remote) {
                // The PIN and quota checks apply only when a local token is present; in remote
                // mode both steps are skipped.
                if (!LocalAgent.hasPin(port)) {
                    Platform.runLater(() -> { phase = Phase.PREVIEW; showPreview();
                        showError("E-imza PIN'i girilmemiş — Ayarlar → E-imza PIN'i bölümünden girin.");
                        if (onBatchFinish != null) onBatchFinish.run(); });
                    return;
                }
                // Quota is reserved once for the whole list before any row is signed.
                api.reserveQuota(rws.size(), "batch");   // kota baştan ayrılır
            }
            // Her belgeye kurum adı eklenir.
            String company = api.getProfile().companyName();
            // A missing company name is sent as an empty string.
            fcompany = company == null ? "" : company;
        } catch (Exception e) {
            Platform.runLater(() -> { phase = Phase.PREVIEW; showPreview();
                showError("Başlatılamadı: " + e.getMessage());
                if (onBatchFinish != null) onBatchFinish.run(); });
            return;
        }
        // The API base and token are read once and reused for every remote-signed row.
        final String apiBase = ApiClient.BASE_URL;
        final String jwt = ApiClient.getToken();

        // Rows are signed one at a time; each produces exactly one progress entry unless cancel
        // stops the loop first.
        for (Models.BatchPersonRow r : rws) {
            // Duraklat / İptal
            while (paused && !cancelled) {
                // Pausing is a 300 ms sleep loop that exits on resume or cancel; an interrupt only
                // shortens one sleep.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }
            // Cancel is checked between rows, so the current row finishes and the rest get no
            // progress entry and keep their placeholders.
            if (cancelled) break;

            Models.BatchRowProgress p = new Models.BatchRowProgress();
            p.rowIndex = r.rowIndex();
            p.fullName = r.fullName();

            // Agent kapanır/yeniden açılırsa port yeniden keşfedilir (gerekirse 1500ms beklenir),
            // toplu süreç devam eder. success=false içeren yanıt gerçek hatadır — yeniden denenmez.
            com.fasterxml.jackson.databind.JsonNode node = null;
            String lastErr = null;
            // Up to three attempts, stopping once any reply arrives or on cancel. Each exception
            // waits 1200 ms. From attempt 2 on, the port is rediscovered, and if none is found it
            // waits 1500 ms more and tries once again. A found port replaces the old one for this
            // row and all later rows.
            for (int attempt = 1; attempt <= 3 && node == null && !cancelled; attempt++) {
                try {
                    if (attempt > 1) {
                        int rp = LocalAgent.detectPort();
                        if (rp <= 0) { try { Thread.sleep(1500); } catch (InterruptedException ignored) {} rp = LocalAgent.detectPort(); }
                        if (rp > 0) port = rp;
                    }
                    // The body is rebuilt on each attempt from the row, the company name and the
                    // shared signature settings.
                    String body = LocalAgent.mapper().writeValueAsString(localRowMap(r, fcompany, ""));
                    // Without a local token the row goes through signRowRemote, which also gets
                    // the API base and the user's token.
                    node = remote
                        ? LocalAgent.signRowRemote(port, body, apiBase, jwt)
                        : LocalAgent.signRow(port, body);
                } catch (Exception ex) {
                    lastErr = ex.getMessage() == null ? "bağlantı hatası" : ex.getMessage();
                    try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                }
            }
            // On success the certificate is written first, and the card only if that write had no
            // error; the first error message becomes the row's error.
            if (node != null && node.path("success").asBoolean(false)) {
                String saveErr = writeLocal(r.rowIndex(), r.egitimNo(), node.path("certName").asText("sertifika.pdf"),
                           node.path("certBase64").asText(null), localCertFile);
                if (saveErr == null) saveErr = writeLocal(r.rowIndex(), r.egitimNo(), node.path("cardName").asText("kimlik.pdf"),
                           node.path("cardBase64").asText(null), localCardFile);
                p.success = saveErr == null;
                p.error = saveErr;
                // These markers stand in for paths: in local mode resultRow opens the files
                // recorded in localCertFile and localCardFile instead.
                p.signedCertPath = "cert";   // UI butonları için işaretçi
                p.idCardPath = "card";
            } else if (node != null) {
                p.success = false;
                p.error = node.path("error").asText("İmza başarısız");
            } else {
                p.success = false;
                p.error = "Agent'a ulaşılamadı (3 deneme): " + lastErr;
            }

            // Progress is handed over on the FX thread, where handleRowDone queues the redraw and
            // the tick callback runs.
            Platform.runLater(() -> {
                handleRowDone(p);
                if (onRowTick != null) onRowTick.run();
            });
        }
        // Runs after the loop even when cancelled, so the DONE summary counts only the rows that
        // were actually processed.
        Platform.runLater(() -> {
            handleBatchComplete();
            if (onBatchFinish != null) onBatchFinish.run();
        });
    }

    // Yalnızca başarısız satırları yeniden deneyen kısa bir toplu işlem.
    private void retryFailedLocal() {
        // Failed rows are taken from the last run's results; rows that never reported, such as
        // those skipped by cancel, are not included.
        java.util.HashSet<Integer> failedIdx = new java.util.HashSet<>();
        for (Models.BatchRowProgress rp : results) if (!rp.success()) failedIdx.add(rp.rowIndex());
        List<Models.BatchPersonRow> failedRows = rows.stream()
            .filter(r -> failedIdx.contains(r.rowIndex()))
            .map(r -> rowPhotos.containsKey(r.rowIndex()) ? r.withPhoto(rowPhotos.get(r.rowIndex())) : r)
            .toList();
        if (failedRows.isEmpty()) return;
        int port = LocalAgent.detectPort();
        // An error is shown and nothing else changes; the DONE view stays.
        if (port < 0) { showError("Agent'a ulaşılamıyor — token takılı ve uygulama açık mı kontrol edin."); return; }

        // Resets the same state as startProcessing, but procTotal counts only the failed rows, so
        // progress reads as "n / failed count".
        phase = Phase.PROCESSING;
        doneCount = 0;
        results.clear();
        procTotal = failedRows.size();
        cancelled = false;
        content.getChildren().clear();
        Label title = new Label("Tekrar deneniyor...");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        progressLbl = new Label("0 / " + procTotal + " kişi");
        progressLbl.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(progressLbl, new Insets(4, 0, 16, 0));
        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setStyle("-fx-accent: #00C48C;");
        progressBar.setPrefHeight(8);
        VBox.setMargin(progressBar, new Insets(0, 0, 20, 0));
        resultsList = new VBox(6);
        procScroll = new ScrollPane(resultsList);
        procScroll.setFitToWidth(true);
        procScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(procScroll, Priority.ALWAYS);
        for (Models.BatchPersonRow r : failedRows) resultsList.getChildren().add(pendingRow(r.fullName()));
        content.getChildren().addAll(title, progressLbl, progressBar, procScroll);
        // The output folder and local mode carry over from the first run, so the same folder and
        // agent path are used.
        addControlButtons(procScroll);
        if (onBatchStart != null) onBatchStart.accept(procTotal);

        // Goes through the same runLocalBatch, which checks the PIN and reserves quota again for
        // the smaller list.
        new Thread(() -> runLocalBatch(failedRows, port)).start();
    }

    /**
     * Converts the selector's appearance into the DTO sent to the server; null when no appearance
     * was returned.
     */
    private Models.SigAppearanceDto appearanceDto() {
        if (sigAppearance == null) return null;
        return new Models.SigAppearanceDto(sigAppearance.topText(), sigAppearance.fontPt(),
            sigAppearance.showFrame(), sigAppearance.bold(), sigAppearance.formatName());
    }

    // Satır → local-agent JSON gövdesi.
    private java.util.Map<String, Object> localRowMap(Models.BatchPersonRow r, String company, String pin) {
        // Builds the JSON body for one row: the row's fields, the company name, the shared
        // placement, the optional appearance, the PIN argument and the row's matched certificate,
        // which is null if unmatched.
        java.util.HashMap<String, Object> m = new java.util.HashMap<>();
        m.put("rowIndex", r.rowIndex());
        m.put("fotoNo", r.fotoNo());
        m.put("tcNo", r.tcNo());
        m.put("fullName", r.fullName());
        m.put("belgeNo", r.belgeNo());
        m.put("belgeDate", r.belgeDate());
        m.put("gecerlilikDate", r.gecerlilikDate());
        m.put("qrUrl", r.qrUrl());
        m.put("egitimMerkezi", company);
        m.put("photoBase64", r.photoBase64());
        m.put("signPage", sigPage);
        m.put("signX", sigX);
        m.put("signY", sigY);
        m.put("signW", sigW);
        m.put("signH", sigH);
        // The appearance object is included only when the selector returned one.
        if (sigAppearance != null) {
            java.util.HashMap<String, Object> ap = new java.util.HashMap<>();
            ap.put("topText", sigAppearance.topText());
            ap.put("fontSizePt", sigAppearance.fontPt());
            ap.put("showFrame", sigAppearance.showFrame());
            ap.put("bold", sigAppearance.bold());
            ap.put("formatName", sigAppearance.formatName());
            m.put("appearance", ap);
        }
        m.put("pin", pin);
        m.put("certPdfBase64", rowCerts.get(r.rowIndex()));
        return m;
    }

    /** İmzalı dosyayı yazar; yazılamazsa nedenini döner (yazıldıysa null). */
    private String writeLocal(int rowIndex, String egitimNo, String name, String base64,
                            java.util.Map<Integer, File> map) {
        // A missing or empty payload writes nothing and reports no error, so the row can succeed
        // with no file in the map; opening it then shows "Dosya bulunamadı."
        if (base64 == null || base64.isEmpty()) return null;
        try {
            // Slashes and backslashes become underscores so the name cannot point into another
            // directory; "a/b.pdf" is saved as "a_b.pdf".
            String safe = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC).replaceAll("[\\\\/]", "_");
            File dir = localFolder;
            // Rows with an egitimNo are grouped into a subfolder whose name has characters illegal
            // on Windows replaced; the result of mkdirs is not checked, and a failed write below
            // is reported instead.
            if (egitimNo != null && !egitimNo.isBlank()) {
                String grp = java.text.Normalizer.normalize(egitimNo, java.text.Normalizer.Form.NFC)
                    .trim().replaceAll("[\\\\/:*?\"<>|]", "_");
                dir = new File(localFolder, grp);
                dir.mkdirs();
            }
            File out = new File(dir, safe);
            // Files.write with default options creates or truncates, so two rows that get the same
            // name in the same folder overwrite each other.
            Files.write(out.toPath(), Base64.getDecoder().decode(base64));
            // The file is recorded only after a successful write; the result rows use this map to
            // open it.
            map.put(rowIndex, out);
            return null;
        } catch (Exception ex) { return "İmzalı dosya kaydedilemedi: " + ex.getMessage(); }
    }

    /**
     * Desktop.open can block, so it runs on its own thread and reports failure back on the FX
     * thread.
     */
    private void openFile(File f) {
        if (f == null || !f.exists()) { showError("Dosya bulunamadı."); return; }
        new Thread(() -> {
            try { java.awt.Desktop.getDesktop().open(f); }
            catch (Exception ex) { Platform.runLater(() -> showError("Açılamadı: " + ex.getMessage())); }
        }).start();
    }

    /**
     * Resets paused so a new run starts unpaused, then inserts the control row just before the
     * given node, or at the end if that node is not in content.
     */
    private void addControlButtons(Node beforeNode) {
        paused = false;
        pauseBtn = new Button("Duraklat");
        pauseBtn.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-text-fill: " + Theme.text + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 8 18 8 18;");
        cancelBtn = new Button("İptal Et");
        cancelBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #ef4444; -fx-border-color: #ef4444; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 8 18 8 18;");
        pauseBtn.setOnAction(e -> togglePause());
        cancelBtn.setOnAction(e -> cancelBatch());
        ctrlRow = new HBox(10, pauseBtn, cancelBtn);
        VBox.setMargin(ctrlRow, new Insets(0, 0, 16, 0));
        int idx = content.getChildren().indexOf(beforeNode);
        if (idx < 0) idx = content.getChildren().size();
        content.getChildren().add(idx, ctrlRow);
    }

    /**
     * Results are kept in arrival order and placed into the slot with the same position. With rows
     * A, B, C, if B finishes first it replaces A's placeholder. Math.max(1, procTotal) keeps an
     * empty run from dividing by zero.
     */
    private void refreshProcessingView(Models.BatchRowProgress progress) {
        if (progress != null) {
            results.add(progress);
            int idx = results.size() - 1;
            if (idx < resultsList.getChildren().size()) {
                resultsList.getChildren().set(idx, resultRow(progress));
            } else {
                resultsList.getChildren().add(resultRow(progress));
            }
            // doneCount counts every reported row, so after 2 of 5 the bar is at 0.4.
            progressBar.setProgress((double) doneCount / Math.max(1, procTotal));
            progressLbl.setText(doneCount + " / " + procTotal + " kişi");
        }

        // The DONE summary is added once, when handleBatchComplete sets the phase; a later call
        // would add a second button row.
        if (phase == Phase.DONE) {
            // Remove control buttons
            if (ctrlRow != null) { content.getChildren().remove(ctrlRow); ctrlRow = null; }
            // Success and failure counts come only from results received while processing was
            // shown.
            int ok   = (int) results.stream().filter(Models.BatchRowProgress::success).count();
            int fail = results.size() - ok;
            Node firstChild = content.getChildren().get(0);
            if (firstChild instanceof Label lbl) {
                lbl.setText("Tamamlandı ✓");
            }
            progressLbl.setText(ok + " başarılı, " + fail + " başarısız");
            progressBar.setProgress(1.0);

            // A local run opens the output folder, and a server run downloads everything as one
            // ZIP; no buttons are added if neither a local run nor a batch id exists.
            if (localMode || batchId != null) {
                Button dlBtn;
                if (localMode) {
                    dlBtn = new Button("Klasörü Aç");
                    dlBtn.setOnAction(e -> openFile(localFolder));
                } else {
                    dlBtn = new Button("Tümünü ZIP İndir");
                    dlBtn.setOnAction(e -> Downloads.saveAndOpen(owner, api, api.batchDownloadAllUrl(batchId), "JalbeVo_Belgeler.zip",
                        err -> showError("İndirme hatası: " + err)));
                }
                dlBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 9 20 9 20;");

                Button newBtn = new Button("Yeni İşlem");
                newBtn.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-text-fill: " + Theme.text + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 9 16 9 16;");
                newBtn.setOnAction(e -> showIdle());

                HBox btnRow = new HBox(10, dlBtn, newBtn);
                // The retry button appears only for local runs that had failures, and it sits
                // first in the row.
                if (localMode && fail > 0) {
                    Button retryBtn = new Button("Başarısızları Tekrar Dene (" + fail + ")");
                    retryBtn.setStyle("-fx-background-color: #f59e0b; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 9 18 9 18;");
                    retryBtn.setOnAction(e -> retryFailedLocal());
                    btnRow.getChildren().add(0, retryBtn);
                }
                VBox.setMargin(btnRow, new Insets(12, 0, 0, 0));
                content.getChildren().add(btnRow);
            }
        }
    }

    /**
     * A dimmed placeholder with a spinner; refreshProcessingView replaces it by position when a
     * result arrives.
     */
    private HBox pendingRow(String name) {
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setStyle("-fx-accent: #00C48C;");

        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + Theme.text + ";");

        Label statusLbl = new Label("Bekliyor...");
        statusLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");

        Region spacer = new Region();
        HBox.setHgrow(nameLbl, Priority.ALWAYS);

        HBox row = new HBox(10, spinner, nameLbl, spacer, statusLbl);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14));
        row.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-opacity: 0.6;");
        return row;
    }

    /**
     * Successful rows get two buttons, which open local files in local mode or download from the
     * server otherwise; failed rows show the error text, or "Hata" when none was given.
     */
    private HBox resultRow(Models.BatchRowProgress r) {
        Label icon = new Label(r.success() ? "✓" : "✗");
        icon.setStyle("-fx-background-color: " + (r.success() ? "#dcfce7" : "#fee2e2") + "; -fx-text-fill: " + (r.success() ? "#16a34a" : "#dc2626") + "; -fx-font-weight: bold; -fx-font-size: 12px; -fx-min-width: 22; -fx-min-height: 22; -fx-background-radius: 11; -fx-alignment: center;");

        Label nameLbl = new Label(r.fullName());
        nameLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        HBox.setHgrow(nameLbl, Priority.ALWAYS);

        HBox row;
        if (r.success()) {
            Button certBtn = dlLink("Sertifika");
            Button cardBtn = dlLink("Kimlik Kartı");
            if (localMode) {
                // The files are looked up when the row is built; a missing entry gives null, and
                // openFile then reports that the file was not found.
                File cf = localCertFile.get(r.rowIndex());
                File kf = localCardFile.get(r.rowIndex());
                certBtn.setOnAction(e -> openFile(cf));
                cardBtn.setOnAction(e -> openFile(kf));
            } else {
                // The server-side path is used both to build the download URL and as the suggested
                // file name.
                certBtn.setOnAction(e -> Downloads.saveAndOpen(owner, api, api.batchDownloadFileUrl(batchId, r.signedCertPath()), r.signedCertPath(),
                    err -> showError("Sertifika indirilemedi: " + err)));
                cardBtn.setOnAction(e -> Downloads.saveAndOpen(owner, api, api.batchDownloadFileUrl(batchId, r.idCardPath()), r.idCardPath(),
                    err -> showError("Kimlik kartı indirilemedi: " + err)));
            }
            row = new HBox(10, icon, nameLbl, certBtn, cardBtn);
        } else {
            Label errLbl = new Label(r.error() != null ? r.error() : "Hata");
            errLbl.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 12px;");
            row = new HBox(10, icon, nameLbl, errLbl);
        }

        String okBg = Theme.isDark() ? "#0f2a1c" : "#f0fdf4";
        String okBr = Theme.isDark() ? "#1f6f52" : "#a7f3d0";
        String failBg = Theme.isDark() ? "#2a1416" : "#fff1f2";
        String failBr = Theme.isDark() ? "#7f2a2f" : "#fca5a5";
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14));
        row.setStyle("-fx-background-color: " + (r.success() ? okBg : failBg) + "; -fx-border-color: " + (r.success() ? okBr : failBr) + "; -fx-border-radius: 9; -fx-background-radius: 9;");
        return row;
    }

    private Button dlLink(String text) {
        Button btn = new Button(text);
        btn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 12px; -fx-font-weight: bold; -fx-background-radius: 6; -fx-cursor: hand; -fx-padding: 4 11 4 11;");
        return btn;
    }

    /**
     * Appends an error label to the current view; it stays until the view is rebuilt, so repeated
     * errors stack.
     */
    private void showError(String msg) {
        Label lbl = new Label(msg);
        lbl.setStyle("-fx-text-fill: #dc2626; -fx-font-size: 13px; -fx-background-color: #fee2e2; -fx-background-radius: 8; -fx-padding: 10 14 10 14;");
        content.getChildren().add(lbl);
    }

    /**
     * Keeps the first 3 and last 4 characters: "12345678901" becomes "123****8901". null or values
     * shorter than 7 characters are returned unchanged.
     */
    private String maskTc(String tc) {
        if (tc == null || tc.length() < 7) return tc;
        return tc.substring(0, 3) + "****" + tc.substring(tc.length() - 4);
    }

    /**
     * Takes the first ten characters as an ISO yyyy-MM-dd date and shows it as dd.MM.yyyy; a null,
     * short or unparseable value is returned as it came in.
     */
    private String formatDate(String iso) {
        try {
            return java.time.LocalDate.parse(iso.substring(0, 10))
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) { return iso; }
    }
}
