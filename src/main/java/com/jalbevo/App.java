/*
 * Runs a JavaFX desktop client: at start it either checks a saved session by fetching the profile
 * on a worker thread or shows the login screen, and it checks the server for a newer release
 * alongside. A successful login or profile fetch builds the main layout (sidebar plus one page per
 * tab) and opens a SignalR hub connection. Hub batch and token events are forwarded to the batch
 * page and sidebar on the FX thread. One Scene is kept, and its root is swapped between splash,
 * auth pages and main layout.
 */
package com.jalbevo;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Fonts;
import com.jalbevo.ui.Theme;
import com.jalbevo.ui.components.Sidebar;
import com.jalbevo.ui.pages.BatchPage;
import com.jalbevo.ui.pages.HistoryPage;
import com.jalbevo.ui.pages.LoginPage;
import com.jalbevo.ui.pages.RegisterPage;
import com.jalbevo.ui.pages.SettingsPage;
import com.jalbevo.ui.pages.SignPage;
import com.jalbevo.ui.pages.TopluPdfPage;
import com.jalbevo.update.Updater;
import com.jalbevo.util.Prefs;

import java.net.URL;
import java.text.Normalizer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class App extends Application {

    /** Uygulama sürümü. Auto-updater bu sürümü sunucudaki latest değerle karşılaştırır. */
    public static final String VERSION = "1.0.12";

    private Stage primaryStage;
    /**
     * Single API client passed to every page and used for profile and config calls; the bearer
     * token is set through the static ApiClient.setToken rather than on this instance.
     */
    private final ApiClient api = new ApiClient();
    /**
     * Most recently built hub connection; it is replaced on each reconnect attempt and read by
     * disconnectSignalR to stop it.
     */
    private HubConnection hubConn;

    // Thread-safe callbacks for SignalR events
    private final AtomicReference<Consumer<Models.BatchRowProgress>> batchRowCb = new AtomicReference<>(null);
    private final AtomicReference<Runnable>                   batchDoneCb = new AtomicReference<>(null);

    private Sidebar      sidebar;
    private SignPage     signPage;
    private HistoryPage  historyPage;
    private BatchPage    batchPage;
    private TopluPdfPage topluPdfPage;
    private SettingsPage settingsPage;
    private BorderPane   mainLayout;
    /**
     * Kept so a theme change can rebuild the layout with the same display name.
     */
    private String        currentFullName = "";
    /**
     * Feature strings granted by the server; replaced as a whole at each login or profile load and
     * consulted by isTabAllowed.
     */
    private java.util.Set<String> currentFeatures = new java.util.HashSet<>();
    /**
     * Survives layout rebuilds so a theme switch returns to the same tab; reset to SIGN on logout.
     */
    private Sidebar.Tab   currentTab      = Sidebar.Tab.SIGN;

    @Override
    public void start(Stage stage) {
        this.primaryStage = stage;
        Fonts.load();
        Theme.applyUserAgent();
        stage.setTitle("JalbeVo · by Examplesoft");
        setAppIcon(stage);
        stage.setMinWidth(880);
        stage.setMinHeight(600);
        stage.setWidth(1100);
        stage.setHeight(700);

        // A saved session is verified against the server before the main UI opens, with a splash
        // shown meanwhile.
        if (Prefs.hasSession()) {
            ApiClient.setToken(Prefs.token());
            showSplash();
            new Thread(() -> {
                Models.Profile prof = null;
                Exception err = null;
                // The profile call runs off the FX thread so the splash keeps animating; the
                // result is copied into the effectively final p so the lambda can use it.
                try { prof = api.getProfile(); } catch (Exception e) { err = e; }
                Models.Profile p = prof;
                // Kayıtlı oturum yalnızca sunucu onu reddettiyse (4xx) silinir; ağ ya da sunucu hatasında kalır.
                boolean rejected = err == null || String.valueOf(err.getMessage()).startsWith("HTTP 4");
                Platform.runLater(() -> {
                    if (p != null) {
                        currentFeatures = toSet(p.features());
                        // The server's name wins; a blank one falls back to the locally saved
                        // name, then to an empty string.
                        String fn = (p.fullName() != null && !p.fullName().isBlank())
                                ? p.fullName()
                                : (Prefs.fullName() != null ? Prefs.fullName() : "");
                        buildMainLayout(fn);
                        connectSignalR();
                    } else {
                        // If getProfile returned null without throwing, err is null and rejected
                        // is true, so the session is cleared; a message such as "HTTP 401" also
                        // clears it, while any other failure keeps it for the next start.
                        if (rejected) Prefs.clearSession();
                        // The token is cleared even when the saved session is kept, so the login
                        // screen starts without credentials.
                        ApiClient.setToken(null);
                        showAuth(false);
                    }
                });
            }).start();
        } else {
            showAuth(false);
        }

        // The stage is shown only after a root (splash or login) is set, and the update check runs
        // whether or not a session exists.
        stage.show();
        checkForUpdateAsync();
    }

    // ── Otomatik güncelleme kontrolü ──────────────────────────────────────────
    /**
     * Açılışta arka planda sunucuya bakar. Sunucudaki son sürüm bu sürümden
     * yeniyse OS'a göre indirme URL'iyle bir dialog gösterir.
     * Zorunlu güncelleme yok — uygulama yine de açılır; kullanıcı isterse günceller.
     */
    private void checkForUpdateAsync() {
        new Thread(() -> {
            try {
                Models.AppConfig cfg = api.getAppConfig();
                // A missing config or blank version ends the check silently; exceptions are
                // ignored as well, so a failed check never blocks startup.
                if (cfg == null || cfg.latestVersion() == null || cfg.latestVersion().isBlank()) return;
                if (!isNewer(cfg.latestVersion(), VERSION)) return;

                // Any os.name containing "mac" picks the macOS link; every other system gets the
                // Windows link.
                boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
                String url = mac ? cfg.downloadUrlMac() : cfg.downloadUrlWin();
                Platform.runLater(() -> showUpdateDialog(cfg.latestVersion(), url));
            } catch (Exception ignored) {}
        }).start();
    }

    /** a > b (semver karşılaştırması: 1.0.4 > 1.0.3, 1.0.10 > 1.0.9). */
    private static boolean isNewer(String a, String b) {
        try {
            String[] pa = a.trim().split("\\.");
            String[] pb = b.trim().split("\\.");
            // Missing segments count as 0, so "1.0" against "1.0.0" is equal and returns false;
            // the first differing segment decides, e.g. "1.1" against "1.0.12" stops at the second
            // segment with 1 > 0.
            int n = Math.max(pa.length, pb.length);
            for (int i = 0; i < n; i++) {
                // Non-digits are stripped per segment, so "3-beta" reads as 3; a segment with no
                // digits makes parseInt throw and the whole comparison returns false.
                int x = i < pa.length ? Integer.parseInt(pa[i].replaceAll("\\D", "")) : 0;
                int y = i < pb.length ? Integer.parseInt(pb[i].replaceAll("\\D", "")) : 0;
                if (x != y) return x > y;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void showUpdateDialog(String latest, String downloadUrl) {
        // Three outcomes: install automatically when a URL exists and Updater supports this
        // platform, open the browser when only a URL exists, or offer just a dismiss button when
        // no URL is given.
        boolean hasUrl = downloadUrl != null && !downloadUrl.isBlank();
        boolean canAuto = hasUrl && Updater.isSupported();

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().setStyle("-fx-font-family: 'Inter';");
        alert.setTitle(nfc("Güncelleme"));
        alert.setHeaderText(nfc("Yeni sürüm mevcut: " + latest));
        alert.setContentText(nfc("Şu anki sürüm: " + VERSION
                + (canAuto ? "\n\n\"Güncelle\"ye basın — yeni sürüm indirilip kurulacak, uygulama otomatik yeniden başlatılacak."
                : (hasUrl ? "\n\nGüncellemeyi indirmek için \"İndir\"e tıklayın." : "\n\nLütfen yöneticinizden güncel sürümü isteyin."))));

        ButtonType primary = new ButtonType(nfc(canAuto ? "Güncelle" : "İndir"));
        ButtonType later = new ButtonType(nfc("Daha sonra"), ButtonBar.ButtonData.CANCEL_CLOSE);
        if (hasUrl) {
            alert.getButtonTypes().setAll(primary, later);
        } else {
            alert.getButtonTypes().setAll(later);
        }
        Optional<ButtonType> res = alert.showAndWait();
        // The primary button is matched by identity, and it is only offered when a URL exists.
        if (res.isPresent() && res.get() == primary && hasUrl) {
            if (canAuto) {
                startAutoUpdate(downloadUrl, latest);
            } else {
                openInBrowser(downloadUrl);
            }
        }
    }

    /** İndir + kur + yeniden başlat akışını başlatır (ilerleme dialogu ile). */
    private void startAutoUpdate(String downloadUrl, String latest) {
        ProgressBar bar = new ProgressBar();
        bar.setPrefWidth(340);
        // A value of -1 makes the bar indeterminate until the updater reports a fraction.
        bar.setProgress(-1);
        Label head = new Label(nfc("JalbeVo " + latest + " güncelleniyor"));
        head.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        Label msg = new Label(nfc("Hazırlanıyor…"));
        msg.setStyle("-fx-font-size: 12px;");
        VBox box = new VBox(14, head, bar, msg);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 30; -fx-font-family: 'Inter';");

        Stage dialog = new Stage();
        dialog.initOwner(primaryStage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Güncelleme");
        Scene scene = new Scene(box);
        // Copies the main scene's stylesheets so the dialog matches the main window's styling.
        if (primaryStage.getScene() != null) scene.getStylesheets().addAll(primaryStage.getScene().getStylesheets());
        dialog.setScene(scene);
        dialog.setResizable(false);
        dialog.setOnCloseRequest(javafx.event.Event::consume);   // indirme bitmeden kapatma

        new Thread(() -> {
            try {
                // Progress reported on the worker thread is posted to the FX thread; a negative
                // fraction switches the bar back to indeterminate.
                Updater.runUpdate(downloadUrl, (frac, m) -> Platform.runLater(() -> {
                    bar.setProgress(frac < 0 ? -1 : frac);
                    msg.setText(nfc(m));
                }));
            } catch (Exception ex) {
                // On failure the uncloseable progress dialog is closed first, then a browser
                // download is offered as the fallback.
                Platform.runLater(() -> {
                    dialog.close();
                    Alert err = new Alert(Alert.AlertType.ERROR);
                    err.getDialogPane().setStyle("-fx-font-family: 'Inter';");
                    err.setTitle(nfc("Güncelleme"));
                    err.setHeaderText(nfc("Otomatik güncelleme tamamlanamadı"));
                    err.setContentText(nfc((ex.getMessage() == null ? "Bilinmeyen hata" : ex.getMessage())
                            + "\n\nGüncellemeyi tarayıcıdan indirmek ister misiniz?"));
                    ButtonType dl = new ButtonType(nfc("Tarayıcıda Aç"));
                    ButtonType cancel = new ButtonType(nfc("Vazgeç"), ButtonBar.ButtonData.CANCEL_CLOSE);
                    err.getButtonTypes().setAll(dl, cancel);
                    Optional<ButtonType> r = err.showAndWait();
                    if (r.isPresent() && r.get() == dl) openInBrowser(downloadUrl);
                });
            }
        }, "oto-updater").start();

        dialog.show();
    }

    private void openInBrowser(String url) {
        // Failures to open the browser are ignored.
        try { getHostServices().showDocument(url); } catch (Exception ignored) {}
    }

    /** Metni NFC formuna çevirir (Türkçe karakterlerin ayrışık birleşme karakterleriyle
     *  gösterilmesini önler). */
    private static String nfc(String s) {
        // Null passes through unchanged.
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    private void setAppIcon(Stage stage) {
        try {
            // A missing logo resource leaves the default icon in place.
            URL url = getClass().getResource("/com/jalbevo/assets/logo.png");
            if (url == null) return;
            try (java.io.InputStream in = url.openStream()) {
                stage.getIcons().add(new javafx.scene.image.Image(in));
            }
            // macOS Dock veya genel Taskbar için doğrudan AWT seviyesinde ayarla.
            try {
                // AWT errors are caught separately as Throwable, so a taskbar failure still keeps
                // the JavaFX icon already added.
                java.awt.Image awtImg = java.awt.Toolkit.getDefaultToolkit().getImage(url);
                if (java.awt.Taskbar.isTaskbarSupported()) {
                    java.awt.Taskbar tb = java.awt.Taskbar.getTaskbar();
                    if (tb.isSupported(java.awt.Taskbar.Feature.ICON_IMAGE)) {
                        tb.setIconImage(awtImg);
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Shown only while a saved session is being verified; the main layout or login screen replaces
     * it.
     */
    private void showSplash() {
        VBox logoBox = new VBox(14);
        logoBox.setAlignment(Pos.CENTER);

        Label name = new Label("JalbeVo");
        name.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 20px; -fx-font-weight: bold;");

        Label by = new Label("by Examplesoft");
        by.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 11px; -fx-font-weight: bold;");

        ProgressIndicator spin = new ProgressIndicator();
        spin.setPrefSize(28, 28);
        spin.setStyle("-fx-accent: #00C48C;");

        logoBox.getChildren().addAll( name, by, spin);

        StackPane root = new StackPane(logoBox);
        root.setStyle("-fx-background-color: linear-gradient(to bottom right, #0a0f1a, #0d1117, #0a1a12);");
        setSceneRoot(root);
    }

    private void showAuth(boolean goRegister) {
        if (goRegister) {
            // Register and login pages switch to each other by calling showAuth again, and both
            // report success through onAuthSuccess.
            RegisterPage reg = new RegisterPage(api, this::onAuthSuccess, () -> showAuth(false));
            setSceneRoot(reg);
        } else {
            LoginPage login = new LoginPage(api,
                    this::onAuthSuccess,
                    () -> showAuth(true),
                    this::showForgotPassword);
            setSceneRoot(login);
        }
    }

    private void showForgotPassword() {
        com.jalbevo.ui.pages.ForgotPasswordPage page =
                new com.jalbevo.ui.pages.ForgotPasswordPage(api, () -> showAuth(false));
        setSceneRoot(page);
    }

    private void setSceneRoot(Parent root) {
        // Reusing the existing Scene keeps its size and stylesheets; only the first call creates
        // one at 1100x700 and attaches app.css when that resource exists.
        Scene existing = primaryStage.getScene();
        if (existing != null) {
            existing.setRoot(root);
            Theme.decorate(existing);   // macOS başlık çubuğunu temaya uydur (açık/koyu)
            return;
        }
        Scene scene = new Scene(root, 1100, 700);
        URL css = getClass().getResource("/com/jalbevo/app.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        primaryStage.setScene(scene);
        Theme.decorate(scene);   // macOS başlık çubuğunu temaya uydur (açık/koyu)
    }

    private void onAuthSuccess(Models.AuthResponse res, boolean remember) {
        ApiClient.setToken(res.token());
        currentFeatures = toSet(res.features());
        // The email serves as the display name when the server sends no full name.
        String fullName = res.fullName() != null ? res.fullName() : res.email();
        // Without "remember", any previously saved session is removed, so the next start goes
        // straight to login.
        if (remember) {
            Prefs.saveSession(res.token(), res.email(), fullName);
        } else {
            Prefs.clearSession();
        }
        buildMainLayout(fullName);
        connectSignalR();
    }

    private void buildMainLayout(String fullName) {
        currentFullName = fullName;

        if (sidebar != null) sidebar.shutdown();   // varsa eski sidebar'ı kapat

        // Every page is recreated on each call, so state held by the old pages is dropped; the
        // sidebar receives the tab, logout and theme handlers.
        sidebar      = new Sidebar(api, fullName, currentFeatures, this::switchTab, this::logout, this::applyTheme);
        signPage     = new SignPage(api, primaryStage);
        historyPage  = new HistoryPage(api);
        batchPage    = new BatchPage(api, primaryStage);
        topluPdfPage = new TopluPdfPage(api, primaryStage);
        settingsPage = new SettingsPage(api);

        // Row results from the batch page go first to the optional external listener, then back
        // into the batch page itself.
        batchPage.setRowDoneCallback(r -> {
            Consumer<Models.BatchRowProgress> cb = batchRowCb.get();
            if (cb != null) cb.accept(r);
            batchPage.handleRowDone(r);
        });
        batchPage.setBatchCompleteCallback(() -> {
            Runnable cb = batchDoneCb.get();
            if (cb != null) cb.run();
            batchPage.handleBatchComplete();
        });
        // Toplu imza işinin ilerlemesini sidebar'a bildir
        batchPage.setBatchStartCallback(total ->
            Platform.runLater(() -> {
                // Sidebar progress updates are posted to the FX thread, so the batch page may fire
                // these callbacks from any thread; the null check covers a missing sidebar.
                if (sidebar != null) sidebar.batchStart(total);
            }));
        batchPage.setRowTickCallback(() ->
            Platform.runLater(() -> {
                if (sidebar != null) sidebar.batchTick();
            }));
        batchPage.setBatchFinishCallback(() ->
            Platform.runLater(() -> {
                if (sidebar != null) sidebar.batchFinish();
            }));

        mainLayout = new BorderPane();
        mainLayout.setLeft(sidebar);
        mainLayout.setStyle("-fx-background-color: " + Theme.bg + ";");

        // A remembered tab that the new feature set no longer allows, such as BATCH, falls back to
        // SIGN.
        if (!isTabAllowed(currentTab)) {
            currentTab = Sidebar.Tab.SIGN;
        }
        // The sidebar highlight is set before the center page so the two agree.
        sidebar.setActive(currentTab);
        switchTab(currentTab);
        setSceneRoot(mainLayout);
    }

    private boolean isTabAllowed(Sidebar.Tab t) {
        return switch (t) {
            // BATCH and TOPLU_PDF each require a specific feature string; every other tab is
            // always allowed.
            case BATCH     -> currentFeatures.contains("ilkyardim");
            case TOPLU_PDF -> currentFeatures.contains("toplu-pdf");
            default        -> true;
        };
    }

    private static java.util.Set<String> toSet(String[] arr) {
        java.util.HashSet<String> s = new java.util.HashSet<>();
        // A null array yields an empty set, which allows only the ungated tabs.
        if (arr != null) java.util.Collections.addAll(s, arr);
        return s;
    }

    private void switchTab(Sidebar.Tab tab) {
        // Calls arriving before the first layout is built are ignored.
        if (mainLayout == null) return;
        if (!isTabAllowed(tab)) tab = Sidebar.Tab.SIGN;   // lisans dışı sekmeye geçişi engelle
        currentTab = tab;
        switch (tab) {
            case BATCH     -> mainLayout.setCenter(batchPage);
            case TOPLU_PDF -> mainLayout.setCenter(topluPdfPage);
            case SIGN      -> mainLayout.setCenter(signPage);
            // History reloads its jobs every time the tab is opened.
            case HISTORY   -> { historyPage.loadJobs(); mainLayout.setCenter(historyPage); }
            case SETTINGS  -> mainLayout.setCenter(settingsPage);
        }
    }

    /** Kullanıcı sidebar'dan tema anahtarına bastı: kaydet + tüm arayüzü yeniden kur. */
    private void applyTheme(Theme.Mode mode) {
        // The theme is set, persisted and re-applied before the rebuild recreates every page with
        // it; on the auth screens the mode is only stored.
        Theme.set(mode);
        Theme.persist();
        Theme.applyUserAgent();
        if (mainLayout != null) {
            buildMainLayout(currentFullName); // sayfaları yeni temayla yeniden kur (switchTab dahil)
        }
    }

    private void logout() {
        // The hub is stopped first so its close handler does not reconnect with the old token.
        disconnectSignalR();
        if (sidebar != null) sidebar.shutdown();
        ApiClient.setToken(null);
        Prefs.clearSession();
        // The next login starts on the SIGN tab.
        currentTab = Sidebar.Tab.SIGN;
        showAuth(false);
    }

    // ── SignalR (daimi re-connect ile) ───────────────────────────────────────

    private volatile boolean hubShouldRun = false;

    private void connectSignalR() {
        // hubShouldRun is volatile because hub worker threads read it to decide on reconnecting
        // while the FX thread sets it.
        hubShouldRun = true;
        buildAndStartHub();
    }

    private void buildAndStartHub() {
        // Each attempt, first or retry, runs on its own new thread; the loop ends once
        // hubShouldRun is false.
        if (!hubShouldRun) return;
        new Thread(() -> {
            try {
                // The current token goes both into the access_token query parameter and a Bearer
                // header; a reconnect picks up whatever token is set at that moment.
                HubConnection conn = HubConnectionBuilder
                        .create(ApiClient.BASE_URL + "/hubs/signing?access_token=" + ApiClient.getToken())
                        .withHeader("Authorization", "Bearer " + ApiClient.getToken())
                        .build();

                hubConn = conn;

                // Hub events arrive off the FX thread, so every UI change is wrapped in
                // Platform.runLater.
                conn.on("BatchRowDone", (Models.BatchRowProgress progress) -> {
                    Consumer<Models.BatchRowProgress> cb = batchRowCb.get();
                    if (cb != null) Platform.runLater(() -> cb.accept(progress));
                    // sidebar ilerleme tick — batch sayfası açık olmasa bile çalışsın
                    Platform.runLater(() -> {
                        if (batchPage != null) batchPage.handleRowDone(progress);
                        if (sidebar != null) sidebar.batchTick();
                    });
                }, Models.BatchRowProgress.class);

                // Completion mirrors row handling: the optional listener first, then the batch
                // page, then the sidebar's finish.
                conn.on("BatchCompleted", (Models.BatchJobSummary summary) -> {
                    Runnable cb = batchDoneCb.get();
                    if (cb != null) Platform.runLater(cb);
                    Platform.runLater(() -> {
                        if (batchPage != null) batchPage.handleBatchComplete();
                        if (sidebar != null) sidebar.batchFinish();
                    });
                }, Models.BatchJobSummary.class);

                conn.on("TokenStatusChanged", (Models.TokenStatusInfo info) ->
                        Platform.runLater(() -> {
                            // Token status pushes only update the sidebar.
                            if (sidebar != null) sidebar.applyTokenPush(info);
                        }), Models.TokenStatusInfo.class);

                // When the connection closes while still wanted, this waits 3 seconds and builds a
                // fresh connection instead of restarting this one.
                conn.onClosed(e -> {
                    if (hubShouldRun) {
                        try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                        buildAndStartHub();
                    }
                });

                // Blocks this worker thread until the handshake finishes or throws, so failures
                // reach the retry below.
                conn.start().blockingAwait();

            } catch (Exception e) {
                // A failed start is retried after the same 3-second delay while the hub is still
                // wanted.
                System.err.println("SignalR bağlantı hatası: " + e.getMessage());
                if (hubShouldRun) {
                    try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                    buildAndStartHub();
                }
            }
        }).start();
    }

    private void disconnectSignalR() {
        // The flag is cleared before stopping so the resulting close event skips the reconnect.
        hubShouldRun = false;
        if (hubConn != null) {
            // Waits at most 2 seconds for the stop; errors are ignored and the reference is
            // dropped either way.
            try { hubConn.stop().blockingAwait(2, java.util.concurrent.TimeUnit.SECONDS); }
            catch (Exception ignored) {}
            hubConn = null;
        }
    }

    @Override
    public void stop() {
        // Cleared at once so no reconnect starts during shutdown.
        hubShouldRun = false;
        // Temizliği ayrı bir daemon thread'de yap: agent, sidebar ve SignalR kapatılır.
        final Thread cleanup = new Thread(() -> {
            try { com.jalbevo.agent.AgentManager.stop(); } catch (Throwable ignored) {}
            try { if (sidebar != null) sidebar.shutdown(); } catch (Throwable ignored) {}
            try { disconnectSignalR(); } catch (Throwable ignored) {}
        }, "oto-shutdown");
        // A daemon thread cannot keep the JVM alive if cleanup hangs.
        cleanup.setDaemon(true);
        cleanup.start();
        // Temizlik 2.5 sn içinde bitmezse beklemeden çık.
        try { cleanup.join(2500); } catch (InterruptedException ignored) {}
        // System.exit(0) follows so the process ends even if other threads are still running.
        Platform.exit();
        System.exit(0);
    }

    public static void main(String[] args) {
        // launch creates the App instance and calls start on the FX application thread.
        launch(args);
    }
}
