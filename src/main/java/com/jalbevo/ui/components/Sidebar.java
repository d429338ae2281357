/*
 * Builds the application's left-hand JavaFX side panel: navigation buttons that switch tabs, a
 * light/dark theme switch, an agent and e-signature token status box, agent power/restart/log
 * buttons, the user row with logout, and a batch-signing progress box that starts hidden. A single
 * background scheduler polls the agent every four seconds and hands each result to the JavaFX
 * thread through Platform.runLater, where applyStatus updates the dots, labels and tooltip. The
 * same scheduler also hides the batch box six seconds after batchFinish. The tab buttons, their
 * icons and activeTab are shared by setActive and the hover handlers, so the highlight stays on
 * one tab. Callers drive the batch box with batchStart, any number of batchTick calls, then
 * batchFinish, and call shutdown to stop the scheduler.
 */
package com.jalbevo.ui.components;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Theme;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class Sidebar extends VBox {

    /**
     * setActive walks all five values, so a new value also needs a button and an entry in its pair
     * table.
     */
    public enum Tab { SIGN, HISTORY, BATCH, TOPLU_PDF, SETTINGS }

    // Özellik kodları; ilgili sekme yalnızca features kümesi bu kodu içeriyorsa gösterilir.
    public static final String FEAT_ILKYARDIM = "ilkyardim";
    public static final String FEAT_TOPLU_PDF = "toplu-pdf";

    /**
     * Hover handlers read this to leave the highlighted button alone. It starts at SIGN, and the
     * constructor also calls setActive(Tab.SIGN).
     */
    private Tab activeTab = Tab.SIGN;

    private final Button btnSign, btnHistory, btnBatch, btnTopluPdf, btnSettings;
    /**
     * Filled by navBtn as each button is made; setActive looks icons up here to recolour them.
     */
    private final java.util.Map<Tab, FontIcon> navIcons = new java.util.EnumMap<>(Tab.class);
    private final Label   lblAgentStatus, lblTokenStatus;
    private final Circle  dotAgent, dotToken;
    /**
     * Null whenever no tooltip is installed on the token label; applyStatus creates it lazily and
     * clears it back to null.
     */
    private Tooltip tokenTip;
    private final ApiClient api;
    /**
     * One thread runs both the status polling and the delayed batch-box hide, so those tasks never
     * overlap; it stops only when shutdown is called.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    // ── Toplu işlem (batch signing) göstergesi ───────────────────────────
    private VBox        batchBox;   // durum kutusu (başta gizli; batchStart/batchFinish ile gösterilir/gizlenir)
    private Label       batchLbl;
    private ProgressBar batchBar;
    /**
     * batchTick increments batchDoneCount against the total set by batchStart, and both counts
     * feed the label text.
     */
    private int         batchTotal, batchDoneCount;
    /**
     * Kept so a later batchStart can cancel a pending hide.
     */
    private ScheduledFuture<?> batchHide;   // bitişten 6 sn sonra kutuyu gizler

    /**
     * Read once at construction and used in final fields, so these colours do not change if the
     * theme changes while this instance lives.
     */
    private final boolean dark         = Theme.isDark();
    private final String  sbBg         = dark ? "#0d1117"                       : "#ffffff";
    private final String  sbBorder     = dark ? "rgba(240,246,252,0.08)"        : "#e5e7eb";
    private final String  navInactive  = dark ? "rgba(240,246,252,0.62)"        : "#4b5563";
    private final String  textStrong   = dark ? "#f0f6fc"                       : "#111827";
    private final String  tiny         = dark ? "rgba(240,246,252,0.4)"         : "#9ca3af";
    private final String  hoverBg      = dark ? "rgba(255,255,255,0.07)"        : "#f3f4f6";
    private final String  statusBg     = dark ? "rgba(255,255,255,0.04)"        : "#f9fafb";
    private final String  accent       = "#00C48C";
    private final String  iconInactiveCol = dark ? "#7d8590" : "#9ca3af";

    /**
     * fullName must be non-null because isEmpty is called on it, and onLogout and onTab are run on
     * click without null checks. features may be null, which hides both feature-gated tabs.
     * onTheme may be null.
     */
    public Sidebar(ApiClient api, String fullName, java.util.Set<String> features,
                   Consumer<Tab> onTab, Runnable onLogout,
                   Consumer<Theme.Mode> onTheme) {
        this.api = api;
        setStyle("-fx-background-color: " + sbBg + ";");
        setPrefWidth(220);
        setMinWidth(220);
        setSpacing(0);

        // ── Brand / Header ───────────────────────────────────────────
        ImageView logoImg = new ImageView(new Image(Objects.requireNonNull(
                getClass().getResourceAsStream(Theme.logoResource()))));
        logoImg.setFitWidth(28);
        logoImg.setFitHeight(28);
        logoImg.setPreserveRatio(true);

        Label appName = new Label("JalbeVo");
        appName.setStyle("-fx-text-fill: " + textStrong + "; -fx-font-size: 14px; -fx-font-weight: bold;");
        Label byLabel = new Label("by Exampleware");
        byLabel.setStyle("-fx-text-fill: " + accent + "; -fx-font-size: 9px; -fx-font-weight: bold;");
        VBox brandText = new VBox(2, appName, byLabel);
        HBox brand = new HBox(10, logoImg, brandText);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(20, 18, 16, 18));
        brand.setStyle("-fx-border-color: transparent transparent " + sbBorder + " transparent; -fx-border-width: 0 0 1 0;");

        // ── Navigation ──────────────────────────────────────────────
        btnSign     = navBtn("İmzala", Feather.EDIT_3,  Tab.SIGN,     onTab);
        btnBatch    = navBtn("Toplu Belge", Feather.COPY, Tab.BATCH,      onTab);
        btnTopluPdf = navBtn("Toplu PDF", Feather.FILE_PLUS, Tab.TOPLU_PDF, onTab);
        btnHistory  = navBtn("Geçmiş", Feather.CLOCK,   Tab.HISTORY,  onTab);
        btnSettings = navBtn("Ayarlar", Feather.SETTINGS,Tab.SETTINGS, onTab);
        // Özellik yoksa ilgili sekmeler hiç gösterilmez.
        boolean hasIlk = features != null && features.contains(FEAT_ILKYARDIM);
        boolean hasPdf = features != null && features.contains(FEAT_TOPLU_PDF);
        btnBatch.setVisible(hasIlk);    btnBatch.setManaged(hasIlk);
        btnTopluPdf.setVisible(hasPdf); btnTopluPdf.setManaged(hasPdf);

        // This order, not the creation order above, is the on-screen order.
        VBox nav = new VBox(2, btnSign, btnHistory, btnBatch, btnTopluPdf, btnSettings);
        nav.setPadding(new Insets(10, 10, 10, 10));

        // ── Theme toggle (segmented Açık / Koyu) ────────────────────
        HBox themeToggle = themeToggle(onTheme);
        VBox.setMargin(themeToggle, new Insets(0, 10, 10, 10));

        // ── Status ──────────────────────────────────────────────────
        dotAgent      = new Circle(4, Color.web("#f87171")); // kırmızı başlangıç
        dotToken      = new Circle(4, Color.web("#fbbf24"));
        lblAgentStatus = new Label("Bağlı değil");
        lblAgentStatus.setStyle("-fx-text-fill: " + navInactive + "; -fx-font-size: 11px; -fx-font-weight: bold;");
        lblTokenStatus = new Label("—");
        lblTokenStatus.setStyle("-fx-text-fill: " + navInactive + "; -fx-font-size: 11px; -fx-font-weight: bold;");

        Label agentLbl = new Label("Ajan");
        agentLbl.setStyle("-fx-text-fill: " + tiny + "; -fx-font-size: 9px;");
        Label tokenLbl = new Label("E-İmza Token");
        tokenLbl.setStyle("-fx-text-fill: " + tiny + "; -fx-font-size: 9px;");

        HBox agentRow = new HBox(8, dotAgent, new VBox(1, agentLbl, lblAgentStatus));
        agentRow.setAlignment(Pos.CENTER_LEFT);
        HBox tokenRow = new HBox(8, dotToken, new VBox(1, tokenLbl, lblTokenStatus));
        tokenRow.setAlignment(Pos.CENTER_LEFT);

        Label titleLbl = new Label("AJAN DURUMU");
        titleLbl.setStyle("-fx-text-fill: " + tiny + "; -fx-font-size: 9px; -fx-font-weight: bold;");

        // agentControls() runs here, which assigns powerIcon before any refreshPowerIcon call can
        // reach it.
        VBox statusBox = new VBox(9, titleLbl, agentRow, tokenRow, agentControls());
        statusBox.setStyle("-fx-background-color: " + statusBg + "; -fx-border-color: " + sbBorder +
                "; -fx-border-radius: 10; -fx-background-radius: 10;");
        statusBox.setPadding(new Insets(11, 13, 11, 13));
        VBox.setMargin(statusBox, new Insets(0, 10, 8, 10));

        // ── User row ────────────────────────────────────────────────
        String initial = fullName.isEmpty() ? "?" : String.valueOf(fullName.charAt(0)).toUpperCase();
        Label avatar = new Label(initial);
        avatar.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 12px; " +
                "-fx-font-weight: bold; -fx-min-width: 30; -fx-min-height: 30; " +
                "-fx-background-radius: 15; -fx-alignment: center;");

        Label nameLbl = new Label(fullName);
        nameLbl.setStyle("-fx-text-fill: " + textStrong + "; -fx-font-size: 12px; -fx-font-weight: bold;");
        Button logoutBtn = new Button("Çıkış Yap");
        logoutBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: " + navInactive + "; -fx-font-size: 10px; " +
                "-fx-padding: 0; -fx-cursor: hand;");
        logoutBtn.setOnAction(e -> onLogout.run());

        VBox userInfo = new VBox(1, nameLbl, logoutBtn);
        HBox userRow = new HBox(10, avatar, userInfo);
        userRow.setAlignment(Pos.CENTER_LEFT);
        userRow.setPadding(new Insets(12, 16, 12, 16));
        userRow.setStyle("-fx-border-color: " + sbBorder + " transparent transparent transparent; -fx-border-width: 1 0 0 0;");

        // ── Toplu işlem göstergesi — başta gizli ─────────────────────
        Label batchCaption = new Label("TOPLU İŞLEM");
        batchCaption.setStyle("-fx-text-fill: " + tiny + "; -fx-font-size: 9px; -fx-font-weight: bold;");
        batchLbl = new Label("");
        batchLbl.setStyle("-fx-text-fill: " + textStrong + "; -fx-font-size: 11px; -fx-font-weight: bold;");
        batchBar = new ProgressBar(0);
        batchBar.setMaxWidth(Double.MAX_VALUE);
        batchBar.setPrefHeight(6);
        batchBar.setStyle("-fx-accent: " + accent + ";");
        batchBox = new VBox(6, batchCaption, batchLbl, batchBar);
        batchBox.setStyle("-fx-background-color: rgba(0,196,140,0.10); -fx-border-color: rgba(0,196,140,0.35); " +
                "-fx-border-radius: 10; -fx-background-radius: 10;");
        batchBox.setPadding(new Insets(10, 13, 12, 13));
        VBox.setMargin(batchBox, new Insets(0, 10, 6, 10));
        // Hidden and unmanaged, so the box takes no space until batchStart shows it.
        batchBox.setVisible(false);
        batchBox.setManaged(false);

        // ── Spacer (push user row to bottom) ─────────────────────────
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        // The spacer grows to fill free height, which pushes the theme switch, status box and user
        // row to the bottom.
        getChildren().addAll(brand, nav, batchBox, spacer, themeToggle, statusBox, userRow);

        setActive(Tab.SIGN);
        // Polling starts last because its first run fires with no delay and needs every status
        // label and dot to exist.
        startStatusPolling();
    }

    /** Açık / Koyu seçimi. Seçili mod her zaman tam vurgulu gösterilir;
     *  yalnızca seçili olmayan moda tıklanınca geri çağrı tetiklenir. */
    private HBox themeToggle(Consumer<Theme.Mode> onTheme) {
        // The segment for the current mode gets active=true; for example, in dark mode only the
        // Koyu segment is highlighted.
        Button light = themeSeg("☀", "Açık", Theme.Mode.LIGHT,
                !dark, onTheme);
        Button night = themeSeg("🌙", "Koyu", Theme.Mode.DARK,
                dark, onTheme);
        HBox box = new HBox(light, night);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-background-color: " +
                (dark ? "rgba(255,255,255,0.05)" : "#f3f4f6") +
                "; -fx-background-radius: 9; -fx-padding: 3;");
        HBox.setHgrow(light, Priority.ALWAYS);
        HBox.setHgrow(night, Priority.ALWAYS);
        return box;
    }

    private Button themeSeg(String icon, String label, Theme.Mode mode,
                            boolean active, Consumer<Theme.Mode> onTheme) {
        Button btn = new Button(icon + "  " + label);
        btn.setMaxWidth(Double.MAX_VALUE);
        // Simetrik yatay padding → iconlu etiket segment içinde ortalanır.
        btn.setPadding(new Insets(6, 0, 6, 0));
        btn.setStyle(active
                ? "-fx-background-color: " + (dark ? "rgba(0,196,140,0.18)" : "#ffffff") +
                  "; -fx-text-fill: " + accent + "; -fx-font-size: 11px; -fx-font-weight: bold; " +
                  "-fx-background-radius: 7; -fx-cursor: hand;"
                : "-fx-background-color: transparent; -fx-text-fill: " + navInactive +
                  "; -fx-font-size: 11px; -fx-font-weight: bold; -fx-background-radius: 7; -fx-cursor: hand;");
        btn.setOnAction(e -> {
            // active is captured when the button is built, so clicking the segment for the current
            // mode does nothing.
            if (onTheme != null && !active) onTheme.accept(mode);
        });
        return btn;
    }

    private Button navBtn(String label, org.kordamp.ikonli.Ikon ikon, Tab tab, Consumer<Tab> onTab) {
        FontIcon fi = new FontIcon(ikon);
        fi.setIconSize(18);
        fi.setIconColor(Color.web(iconInactiveCol));
        navIcons.put(tab, fi);
        Button btn = new Button(label, fi);
        btn.setGraphicTextGap(12);
        btn.setContentDisplay(ContentDisplay.LEFT);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setAlignment(Pos.CENTER_LEFT);
        btn.setPadding(new Insets(9, 12, 9, 12));
        btn.setStyle(inactiveStyle());
        // The highlight is updated first, then the caller is told which tab was chosen.
        btn.setOnAction(e -> { setActive(tab); onTab.accept(tab); });
        btn.setOnMouseEntered(e -> {
            // Without this guard, hovering the active tab would overwrite its accent style with
            // the hover style.
            if (activeTab != tab) {
                btn.setStyle("-fx-background-color: " + hoverBg + "; -fx-text-fill: " + textStrong +
                        "; -fx-font-size: 13px; -fx-cursor: hand; -fx-background-radius: 8;");
                fi.setIconColor(Color.web(textStrong));
            }
        });
        btn.setOnMouseExited(e -> {
            if (activeTab != tab) {
                btn.setStyle(inactiveStyle());
                fi.setIconColor(Color.web(iconInactiveCol));
            }
        });
        return btn;
    }

    public void setActive(Tab tab) {
        activeTab = tab;
        // Buttons hidden by missing features are restyled too; that is harmless because they are
        // not shown.
        for (Object[] pair : new Object[][]{ {btnSign,Tab.SIGN}, {btnHistory,Tab.HISTORY},
                {btnBatch,Tab.BATCH}, {btnTopluPdf,Tab.TOPLU_PDF}, {btnSettings,Tab.SETTINGS} }) {
            Button b = (Button) pair[0]; Tab t = (Tab) pair[1];
            boolean active = t == tab;
            b.setStyle(active ? activeStyle() : inactiveStyle());
            FontIcon fi = navIcons.get(t);
            // The null check skips any tab with no registered icon.
            if (fi != null) fi.setIconColor(Color.web(active ? accent : iconInactiveCol));
        }
    }

    private void startStatusPolling() {
        // Runs at once and then every 4 seconds. The catch keeps a failed call from ending the
        // repeating task, and a failure leaves the last shown status in place.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                Models.AgentStatus s = api.agentStatus();
                // The call runs on the scheduler thread, so control updates are posted to the
                // JavaFX thread.
                Platform.runLater(() -> applyStatus(
                        s.agentOnline(), s.tokenPresent(), s.tokenLabel(),
                        s.holderName(), s.tcNo(), s.validFrom(), s.validTo(), s.issuer()));
            } catch (Exception ignored) {}
        }, 0, 4, TimeUnit.SECONDS);
    }

    /** Dışarıdan bildirilen anlık token bilgisini uygular; ajan çevrimiçi kabul edilir
     *  (4 sn'lik polling beklenmez). */
    public void applyTokenPush(Models.TokenStatusInfo info) {
        // A null push is ignored. Otherwise the agent is shown as online, because a push implies
        // it is reachable.
        if (info == null) return;
        // Unlike polling, this calls applyStatus on the caller's thread with no runLater.
        applyStatus(true, info.present(), info.label(), info.holderName(),
                info.tcNo(), info.validFrom(), info.validTo(), info.issuer());
    }

    private void applyStatus(boolean agentOnline, boolean tokenPresent, String tokenLabel,
                             String holderName, String tcNo, String validFrom,
                             String validTo, String issuer) {
        lblAgentStatus.setText(agentOnline ? "Bağlı" : "Bağlı değil");
        dotAgent.setFill(Color.web(agentOnline ? "#4ade80" : "#f87171"));

        // Token durumu: sahip adı varsa ayrıntılı, yoksa mevcut etikete düş.
        String tokenText;
        // The fallback order is holder name, then token label, then plain "Takılı". For example, a
        // present token with a blank holder name and the label "X" shows "X".
        if (!tokenPresent) tokenText = "Takılı değil";
        else if (holderName != null && !holderName.isBlank()) tokenText = holderName;
        else if (tokenLabel != null && !tokenLabel.isBlank()) tokenText = tokenLabel;
        else tokenText = "Takılı";
        lblTokenStatus.setText(tokenText);
        dotToken.setFill(Color.web(tokenPresent ? "#4ade80" : "#fbbf24"));

        // Hover tooltip'i güncelle/temizle.
        if (tokenPresent && holderName != null && !holderName.isBlank()) {
            StringBuilder sb = new StringBuilder("Sahip: ").append(holderName);
            if (tcNo != null && !tcNo.isBlank()) sb.append("\nTC: ").append(maskTc(tcNo));
            // The validity line appears if either date is non-null, and fmtDate turns a missing
            // one into "—".
            if (validFrom != null || validTo != null)
                sb.append("\nGeçerlilik: ").append(fmtDate(validFrom)).append(" – ").append(fmtDate(validTo));
            if (issuer != null && !issuer.isBlank()) sb.append("\nVeren: ").append(issuer);
            // The tooltip is installed once and then only its text is replaced on later updates.
            if (tokenTip == null) { tokenTip = new Tooltip(); Tooltip.install(lblTokenStatus, tokenTip); }
            tokenTip.setText(sb.toString());
        } else if (tokenTip != null) {
            Tooltip.uninstall(lblTokenStatus, tokenTip);
            tokenTip = null;
        }
    }

    /** Agent denetim satırı: Başlat/Durdur · Yeniden Başlat · Logları Aç. */
    private HBox agentControls() {
        // Kept in a field so refreshPowerIcon can recolour it after start, stop or restart.
        powerIcon = new FontIcon(Feather.POWER);
        Button power = ctlButton(powerIcon, "Agent'ı Başlat / Durdur", () -> {
            // Start or stop runs on the JavaFX thread, and the icon is recoloured right after from
            // isRunning.
            if (com.jalbevo.agent.AgentManager.isRunning())
                com.jalbevo.agent.AgentManager.stop();
            else
                com.jalbevo.agent.AgentManager.start();
            refreshPowerIcon();
        });
        Button restart = ctlButton(new FontIcon(Feather.REFRESH_CW),
                "Agent'ı Yeniden Başlat", () -> new Thread(() -> {
                    com.jalbevo.agent.AgentManager.restart();
                    Platform.runLater(this::refreshPowerIcon);
                }).start());
        Button logs = ctlButton(new FontIcon(Feather.FILE_TEXT),
                "Logları Aç", this::openLogs);
        // Sets the power icon's colour from the agent's state at construction.
        refreshPowerIcon();

        HBox row = new HBox(8, power, restart, logs);
        row.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(row, new Insets(2, 0, 0, 0));
        return row;
    }

    /**
     * Sets the icon's size and colour, adds the tooltip, and swaps the style on mouse enter and
     * exit.
     */
    private Button ctlButton(FontIcon icon, String tip, Runnable action) {
        icon.setIconSize(14);
        icon.setIconColor(Color.web(iconInactiveCol));
        Button b = new Button(null, icon);
        b.setTooltip(new Tooltip(tip));
        b.setStyle(ctlStyle());
        b.setOnAction(e -> action.run());
        b.setOnMouseEntered(e -> b.setStyle(ctlStyleHover()));
        b.setOnMouseExited(e -> b.setStyle(ctlStyle()));
        return b;
    }

    /**
     * Null until agentControls assigns it; refreshPowerIcon checks for that.
     */
    private FontIcon powerIcon;

    private void refreshPowerIcon() {
        // Green when AgentManager reports running, red otherwise.
        if (powerIcon != null)
            powerIcon.setIconColor(Color.web(
                    com.jalbevo.agent.AgentManager.isRunning() ? "#4ade80" : "#f87171"));
    }

    /** Log dosyasını (yoksa boş oluşturup) varsayılan düzenleyiciyle açar. */
    private void openLogs() {
        // Runs off the JavaFX thread. Missing parent folders and the file are created first so the
        // open call has a file to show, and any failure is swallowed.
        new Thread(() -> {
            try {
                java.io.File f = com.jalbevo.agent.AgentManager.logPath().toFile();
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }
                java.awt.Desktop.getDesktop().open(f);
            } catch (Exception ignored) {}
        }).start();
    }

    private String ctlStyle() {
        return "-fx-background-color: " + (dark ? "rgba(255,255,255,0.06)" : "#eef0f2") +
                "; -fx-background-radius: 7; -fx-padding: 5 9 5 9; -fx-cursor: hand;";
    }
    private String ctlStyleHover() {
        return "-fx-background-color: " + (dark ? "rgba(255,255,255,0.12)" : "#e2e5e8") +
                "; -fx-background-radius: 7; -fx-padding: 5 9 5 9; -fx-cursor: hand;";
    }

    /**
     * Keeps the first three and last four characters; for example, "11122233344" becomes
     * "111****3344". Null or strings shorter than 7 are returned as they are.
     */
    private static String maskTc(String tc) {
        if (tc == null || tc.length() < 7) return tc;
        return tc.substring(0, 3) + "****" + tc.substring(tc.length() - 4);
    }

    /**
     * Reorders the first ten characters from YYYY-MM-DD to DD.MM.YYYY, ignoring any time part.
     * Null or shorter input gives "—", and if splitting on '-' does not give three parts, the
     * first ten characters are returned as they are.
     */
    private static String fmtDate(String iso) {
        if (iso == null || iso.length() < 10) return "—";
        String[] p = iso.substring(0, 10).split("-");
        return p.length == 3 ? p[2] + "." + p[1] + "." + p[0] : iso.substring(0, 10);
    }

    // ── Toplu imzalama ilerleme göstergesi ───────────────────────────
    public void batchStart(int total) {
        if (batchHide != null) batchHide.cancel(false);   // önceki işin gizlemesi yeni işi gizlemesin
        // Resets the counters so ticks left from an earlier batch do not carry over.
        batchTotal = total; batchDoneCount = 0;
        batchLbl.setText("İmzalanıyor… 0 / " + total);
        batchBar.setProgress(0);
        batchBox.setVisible(true); batchBox.setManaged(true);
    }

    /**
     * This and the other batch methods set controls directly, so they are meant to be called on
     * the JavaFX thread.
     */
    public void batchTick() {
        batchDoneCount++;
        // A total of zero or less keeps the bar at 0 and avoids division by zero. For example, 3
        // done of 4 gives 0.75.
        double p = batchTotal > 0 ? (double) batchDoneCount / batchTotal : 0;
        batchBar.setProgress(p);
        batchLbl.setText("İmzalanıyor… " + batchDoneCount + " / " + batchTotal);
    }

    public void batchFinish() {
        // The bar is forced to full even if fewer ticks than the total arrived; the label still
        // shows the real count, such as "3 / 4".
        batchBar.setProgress(1);
        batchLbl.setText("Tamamlandı ✓  " + batchDoneCount + " / " + batchTotal);
        // Scheduled on the shared scheduler and posted back to the JavaFX thread. After shutdown,
        // this schedule call throws RejectedExecutionException.
        batchHide = scheduler.schedule(() -> Platform.runLater(() -> {
            batchBox.setVisible(false); batchBox.setManaged(false);
        }), 6, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Stops polling and drops any pending batch-box hide.
        scheduler.shutdownNow();
    }

    /**
     * Used by both the constructor path and the mouse-exit handler, so the two stay in the same
     * look.
     */
    private String inactiveStyle() {
        return "-fx-background-color: transparent; -fx-text-fill: " + navInactive +
               "; -fx-font-size: 13px; -fx-cursor: hand; -fx-background-radius: 8;";
    }
    private String activeStyle() {
        return "-fx-background-color: rgba(0,196,140,0.15); -fx-text-fill: " + accent + ";" +
               " -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-background-radius: 8;";
    }
}
