/*
 * Builds the signer window, starts the local agent and then polls the agent's status file every
 * two seconds, redrawing the status card on the JavaFX thread. start creates the labels that
 * render later changes, and polling begins only at the end of start, after those labels exist. The
 * PIN card and the log button do their work on background threads and hand UI changes back through
 * Platform.runLater. stop shuts down the poller and the agent with a bounded wait, then ends the
 * JVM.
 */
package com.jalbevo.signer;

import com.jalbevo.agent.AgentManager;

import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * JalbeVo İmza — the small signer-app window.
 * Shows the live token/agent status and owns the agent lifecycle. Polls the local
 * agent's status file every 2s so it reflects the real token state.
 */
public class SignerApp extends Application {

    /**
     * Assigned in start and updated by render on every poll tick.
     */
    private Label icon, holder, sub, detail, footer;
    /**
     * A single thread runs the status reads; stop shuts it down.
     */
    private final java.util.concurrent.ScheduledExecutorService poller =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor();

    @Override
    public void start(Stage stage) {
        com.jalbevo.ui.Fonts.load();
        // ── Brand header
        javafx.scene.image.ImageView logo = new javafx.scene.image.ImageView(
                new javafx.scene.image.Image(java.util.Objects.requireNonNull(
                        getClass().getResourceAsStream("/com/jalbevo/assets/logo.png"))));
        logo.setFitWidth(34); logo.setFitHeight(34); logo.setPreserveRatio(true);

        Label appName = new Label("JalbeVo İmza");
        appName.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 16px; -fx-font-weight: bold;");
        Label by = new Label("by Examplesoft");
        by.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 10px; -fx-font-weight: bold;");
        HBox brand = new HBox(11, logo, new VBox(2, appName, by));
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(20, 22, 18, 22));
        // Border widths of 0 0 1 0 draw only a 1px divider under the header.
        brand.setStyle("-fx-border-color: transparent transparent rgba(240,246,252,0.08) transparent; -fx-border-width: 0 0 1 0;");

        // ── Status card (big icon + name + status)
        icon = new Label("⏳");
        icon.setStyle("-fx-font-size: 46px;");
        // Placeholder texts remain until the first poll, about one second after start.
        holder = new Label("Başlatılıyor...");
        holder.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 19px; -fx-font-weight: bold;");
        holder.setWrapText(true); holder.setAlignment(Pos.CENTER);
        sub = new Label("E-imza token'ı bekleniyor");
        sub.setStyle("-fx-text-fill: #8b949e; -fx-font-size: 13px;");
        sub.setWrapText(true); sub.setAlignment(Pos.CENTER);
        detail = new Label("");
        detail.setStyle("-fx-text-fill: rgba(240,246,252,0.55); -fx-font-size: 12px;");
        detail.setWrapText(true); detail.setAlignment(Pos.CENTER);

        VBox card = new VBox(12, icon, holder, sub, detail);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(34, 26, 34, 26));
        card.setMaxWidth(Double.MAX_VALUE);
        // The card takes the spare vertical height, which keeps the PIN card and footer at the
        // bottom of the window.
        VBox.setVgrow(card, Priority.ALWAYS);

        // ── Footer
        footer = new Label("Bu pencereyi açık bırakın — imzanız uzaktan kullanılabilir.");
        footer.setStyle("-fx-text-fill: rgba(240,246,252,0.4); -fx-font-size: 11px;");
        footer.setWrapText(true); footer.setAlignment(Pos.CENTER);

        Button logsBtn = new Button("Logları Aç");
        logsBtn.setStyle("-fx-background-color: rgba(255,255,255,0.06); -fx-text-fill: rgba(240,246,252,0.7); -fx-font-size: 11px; -fx-background-radius: 7; -fx-cursor: hand; -fx-padding: 6 12 6 12;");
        logsBtn.setOnAction(e -> openLogs());

        VBox bottom = new VBox(12, pinSection(), footer, logsBtn);
        bottom.setAlignment(Pos.CENTER);
        bottom.setPadding(new Insets(14, 22, 22, 22));

        VBox root = new VBox(brand, card, bottom);
        root.setStyle("-fx-background-color: #0d1117;");

        Scene scene = new Scene(root, 400, 480);
        java.net.URL css = getClass().getResource("/com/jalbevo/app.css");
        // A missing stylesheet is tolerated, unlike the logo above.
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        stage.setTitle("JalbeVo İmza · by Examplesoft");
        // A second stream for the window icon, closed by try-with-resources; any failure only
        // leaves the window without an icon.
        try (var in = getClass().getResourceAsStream("/com/jalbevo/assets/logo.png")) {
            if (in != null) stage.getIcons().add(new javafx.scene.image.Image(in));
        } catch (Exception ignored) {}
        stage.setScene(scene);
        stage.setMinWidth(360);
        stage.setMinHeight(440);
        stage.show();

        // The agent starts after the window is shown, and polling starts after all labels exist,
        // so render never meets a null label.
        AgentManager.start();
        startPolling();
    }

    /** PIN card — the user registers their e-imza PIN on this machine via the local agent. */
    private Node pinSection() {
        Label title = new Label("E-imza PIN'i (bu makinede)");
        title.setStyle("-fx-text-fill: rgba(240,246,252,0.75); -fx-font-size: 12px; -fx-font-weight: bold;");

        javafx.scene.control.PasswordField pin = new javafx.scene.control.PasswordField();
        pin.setPromptText("E-imza PIN kodu");
        pin.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-text-fill: #f0f6fc; -fx-font-size: 13px; -fx-background-radius: 8; -fx-border-color: rgba(240,246,252,0.1); -fx-border-radius: 8; -fx-padding: 8 12 8 12;");

        CheckBox remember = new CheckBox("Bu makinede hatırla");
        // Remember is checked by default, so the PIN is sent with rem=true unless the user
        // unchecks it.
        remember.setSelected(true);
        remember.setStyle("-fx-text-fill: rgba(240,246,252,0.6); -fx-font-size: 11px;");

        Button save = new Button("PIN'i Kaydet");
        save.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 12px; -fx-font-weight: bold; -fx-background-radius: 8; -fx-cursor: hand; -fx-padding: 7 14 7 14;");
        Label msg = new Label();
        msg.setWrapText(true);
        msg.setStyle("-fx-font-size: 11px;");

        save.setOnAction(e -> {
            String p = pin.getText();
            // A blank or whitespace-only PIN is rejected on the FX thread before any worker thread
            // starts.
            if (p == null || p.isBlank()) { msg.setText("PIN boş olamaz."); msg.setStyle("-fx-text-fill:#ef4444; -fx-font-size:11px;"); return; }
            // The checkbox is read on the FX thread into a final local, so the worker never
            // touches controls.
            final boolean rem = remember.isSelected();
            // Blocks a second submit while one is running; both the success branch and the error
            // branch re-enable it.
            save.setDisable(true);
            new Thread(() -> {
                try {
                    int port = com.jalbevo.util.LocalAgent.detectPort();
                    // A negative port means no running agent was found; the thrown message reaches
                    // the user through the catch below.
                    if (port < 0) throw new Exception("Ajan hazır değil — birkaç saniye sonra deneyin.");
                    // The PIN is trimmed before it is sent.
                    com.jalbevo.util.LocalAgent.setPin(port, p.trim(), rem);
                    // The worker runs off the FX thread, so every control change goes through
                    // runLater; on success the field is cleared.
                    Platform.runLater(() -> {
                        msg.setText("✓ PIN bu makinede kaydedildi."); msg.setStyle("-fx-text-fill:#16a34a; -fx-font-size:11px;");
                        pin.clear(); save.setDisable(false);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        msg.setText("Hata: " + ex.getMessage()); msg.setStyle("-fx-text-fill:#ef4444; -fx-font-size:11px;");
                        save.setDisable(false);
                    });
                }
            }).start();
        });

        VBox box = new VBox(8, title, pin, remember, save, msg);
        box.setStyle("-fx-background-color: rgba(255,255,255,0.03); -fx-background-radius: 10; -fx-padding: 14;");
        return box;
    }

    private void startPolling() {
        // First run after 1s, then every 2s; the read runs on the poller thread and only render
        // runs on the FX thread, and because read swallows its own exceptions the periodic task is
        // not cancelled by a failure.
        poller.scheduleAtFixedRate(() -> {
            LocalStatus.Status s = LocalStatus.read();
            Platform.runLater(() -> render(s));
        }, 1, 2, TimeUnit.SECONDS);   // every 2s
    }

    /**
     * Picks one of three states: no status or no token shows the insert-token prompt, a token
     * while connected shows the green check, and a token while not yet connected shows the amber
     * hourglass.
     */
    private void render(LocalStatus.Status s) {
        // null covers both a missing file and an unreadable one, as LocalStatus.read reports both
        // as null.
        if (s == null || !s.present()) {
            icon.setText("🔌");
            holder.setText("E-imza token'ı takın");
            holder.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
            sub.setText("Token bekleniyor...");
            sub.setStyle("-fx-text-fill: #8b949e; -fx-font-size: 13px;");
            detail.setText("");
            return;
        }
        // A null or blank holder name falls back to a generic token-read label.
        String name = (s.holderName() != null && !s.holderName().isBlank()) ? s.holderName() : "Token okundu";
        holder.setText(name);
        holder.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 19px; -fx-font-weight: bold;");

        if (s.connected()) {
            icon.setText("✓");
            icon.setStyle("-fx-font-size: 40px; -fx-text-fill: #4ade80; -fx-font-weight: bold; -fx-background-color: rgba(74,222,128,0.12); -fx-min-width: 72; -fx-min-height: 72; -fx-background-radius: 36; -fx-alignment: center;");
            sub.setText("Sunucuya bağlandı — imzaya hazır");
            sub.setStyle("-fx-text-fill: #4ade80; -fx-font-size: 13px; -fx-font-weight: bold;");
        } else {
            icon.setText("⏳");
            icon.setStyle("-fx-font-size: 40px; -fx-text-fill: #fbbf24; -fx-background-color: rgba(251,191,36,0.12); -fx-min-width: 72; -fx-min-height: 72; -fx-background-radius: 36; -fx-alignment: center;");
            sub.setText("Sunucuya bağlanılıyor...");
            sub.setStyle("-fx-text-fill: #fbbf24; -fx-font-size: 13px;");
        }
        // Builds the detail text: the masked TC, then the formatted expiry, separated by four
        // spaces only when TC text came first, and the issuer on a new line.
        StringBuilder sb = new StringBuilder();
        if (s.tcNo() != null && !s.tcNo().isBlank()) sb.append("TC: ").append(maskTc(s.tcNo()));
        // validTo is checked only for null; a short or blank value is shown as "—" by fmtDate.
        if (s.validTo() != null) sb.append(sb.length() > 0 ? "    " : "").append("Geçerlilik: ").append(fmtDate(s.validTo()));
        if (s.issuer() != null && !s.issuer().isBlank()) sb.append("\n").append(s.issuer());
        detail.setText(sb.toString());
    }

    /** Open the agent log with the OS default application. */
    private void openLogs() {
        // A worker thread keeps Desktop.open from blocking the FX thread.
        new Thread(() -> {
            try {
                java.io.File f = AgentManager.logPath().toFile();
                // Creates the parent folders and an empty log file when none exists, so the open
                // call has a file to show.
                if (!f.exists()) { f.getParentFile().mkdirs(); f.createNewFile(); }
                java.awt.Desktop.getDesktop().open(f);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * stop runs the cleanup on a daemon thread and waits at most 2000 ms, so a hanging
     * AgentManager.stop cannot hold up exit; System.exit then ends the process even if non-daemon
     * threads remain.
     */
    @Override
    public void stop() {
        // Force a real process exit even if poller/agent threads linger.
        Thread cleanup = new Thread(() -> {
            try { poller.shutdownNow(); } catch (Throwable ignored) {}
            try { AgentManager.stop(); } catch (Throwable ignored) {}
        }, "oto-signer-shutdown");
        cleanup.setDaemon(true);
        cleanup.start();
        try { cleanup.join(2000); } catch (InterruptedException ignored) {}
        Platform.exit();
        System.exit(0);
    }

    /**
     * Keeps the first 3 and last 4 characters around "****", so "ABCDEFGHIJK" becomes
     * "ABC****HIJK"; null or values shorter than 7 are returned unchanged.
     */
    private static String maskTc(String tc) {
        return (tc != null && tc.length() >= 7) ? tc.substring(0, 3) + "****" + tc.substring(tc.length() - 4) : tc;
    }
    /**
     * Takes the first 10 characters, splits them on '-' and reorders YYYY-MM-DD to DD.MM.YYYY; if
     * the split does not give three parts it returns those 10 characters as they are, and null or
     * input shorter than 10 gives "—".
     */
    private static String fmtDate(String iso) {
        if (iso == null || iso.length() < 10) return "—";
        String[] p = iso.substring(0, 10).split("-");
        return p.length == 3 ? p[2] + "." + p[1] + "." + p[0] : iso.substring(0, 10);
    }

    /**
     * launch creates the Application instance and calls start on the JavaFX thread.
     */
    public static void main(String[] args) { launch(args); }
}
