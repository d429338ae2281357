package com.jalbevo;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.stubs.server.ApiServerStub;
import com.jalbevo.ui.components.Sidebar;
import com.jalbevo.util.Prefs;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/** Testlerin ortak düzeni: sunucu yerine geçen bu JVM'de, ApiClient'ın adresinde (oto.api.url) çalışır. */
public final class Stubs {

    /**
     * SERVER reads SETTINGS; the static block starts it once per JVM on the port of
     * ApiClient.BASE_URL, so all test classes share one stub and its accounts.
     */
    public static final Properties SETTINGS = new Properties();
    public static final ApiServerStub SERVER = new ApiServerStub(SETTINGS);
    private static final AtomicInteger SEQ = new AtomicInteger();

    static { SERVER.start(URI.create(ApiClient.BASE_URL).getPort()); }

    /** Sunucu yerine geçenin adresi (ilk çağrıda başlatılır). */
    public static String url() { return ApiClient.BASE_URL; }

    /** Sunucuda yeni bir hesap açar (TC verilmezse benzersiz üretilir); e-posta hesabın adıdır. */
    public static Models.AuthResponse account(String tcNo) throws Exception {
        int n = SEQ.incrementAndGet();
        // Eleven digits starting with 9; a remainder of 1234 gives "90000001234".
        String tc = tcNo != null ? tcNo : String.format("9%010d", System.nanoTime() % 10_000_000_000L);
        // Counter plus nanoTime in the e-mail keeps accounts apart within one shared stub.
        return new ApiClient().register("deneme kullanıcı " + n, "k" + n + "-" + System.nanoTime() + "@ornek.tr",
                "sifre123", tc, "Deneme Eğitim", true, "https://privacy.example");
    }

    /** Hesaba "postalanan" son 6 haneli kod. */
    public static String mailedCode(String email) {
        // Null when nothing was mailed to the address or the text holds no six-digit run.
        Matcher m = Pattern.compile("\\d{6}").matcher(SERVER.outbox.getOrDefault(email, ""));
        return m.find() ? m.group() : null;
    }

    /** App'i yeni bir pencerede başlatır (Launcher'ın yaptığı gibi). */
    public static Stage startApp() throws Exception {
        return Fx.call(() -> { Stage s = new Stage(); new App().start(s); return s; });
    }

    /** Kayıtlı oturumla başlatır ve ana yerleşimi bekler. */
    public static Stage startLoggedIn(Models.AuthResponse acc) throws Exception {
        // The session must be saved before start, or App opens on the login page.
        Prefs.saveSession(acc.token(), acc.email(), acc.fullName());
        Stage st = startApp();
        Fx.waitFor("ana yerleşim", () -> sidebar(st) != null);
        return st;
    }

    /**
     * Null until the root is a BorderPane with the Sidebar on its left, so it doubles as a wait
     * condition.
     */
    public static Sidebar sidebar(Stage st) {
        return st.getScene() != null && st.getScene().getRoot() instanceof BorderPane bp
                && bp.getLeft() instanceof Sidebar sb ? sb : null;
    }

    private Stubs() {}
}
