/*
 * Checks the sidebar of the main layout after sign-in. It covers the buttons shown for an account
 * without licensed features, theme switching and logout, token status pushed by the server, and
 * the power button that starts and stops the agent program. Each test opens a logged-in stage
 * through Stubs and finds controls by label or tooltip. close() resets the theme to light and
 * persists it, so a test that switches to dark does not change the next app start.
 */
package com.jalbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Theme;
import com.jalbevo.ui.components.Sidebar;
import com.jalbevo.ui.pages.LoginPage;
import com.jalbevo.util.Prefs;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 11: kenar çubuğu — lisanslı sekmeler, tema, canlı token durumu, çıkış. */
class MainLayoutTest {

    private Stage stage;

    @AfterEach
    void close() throws Exception {
        Theme.set(Theme.Mode.LIGHT);
        Theme.persist();
        if (stage != null) Fx.run(stage::close);
    }

    @Test
    void emptyFeaturesHideLicensedTabsThemeIsSavedLogoutClearsSession() throws Exception {
        // The test relies on a fresh Stubs.account having no licensed features, so only the İmzala
        // tab shows and the two bulk tabs are absent.
        stage = Stubs.startLoggedIn(Stubs.account(null));
        Sidebar first = Stubs.sidebar(stage);
        assertNotNull(Fx.call(() -> Fx.labeled(first, Button.class, "İmzala")));
        assertNull(Fx.call(() -> Fx.labeled(first, Button.class, "Toplu Belge")));
        assertNull(Fx.call(() -> Fx.labeled(first, Button.class, "Toplu PDF")));

        // The choice is saved at once as "DARK", and the sidebar must be a new instance afterwards
        // because the UI is rebuilt for the new theme.
        Fx.run(() -> Fx.labeled(first, Button.class, "Koyu").fire());
        assertEquals("DARK", Prefs.get("theme"));
        assertNotSame(first, Stubs.sidebar(stage), "arayüz yeni temayla yeniden kurulmalı");

        // The sidebar is looked up again because the one in first belongs to the replaced UI.
        Fx.run(() -> Fx.labeled(Stubs.sidebar(stage), Button.class, "Çıkış Yap").fire());
        assertFalse(Prefs.hasSession());
        assertEquals(LoginPage.class, Fx.call(() -> stage.getScene().getRoot().getClass()));
    }

    @Test
    void tokenStatusPushedByServerReachesSidebar() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        stage = Stubs.startLoggedIn(acc);
        Sidebar sb = Stubs.sidebar(stage);
        sb.shutdown();   // 4 sn'lik sorgu dursun: etiketi yalnızca hub itişi değiştirebilir
        // Found by its initial text, "—" or "Takılı değil", before any report has arrived;
        // orElseThrow fails the test if neither is shown.
        Label token = Fx.call(() -> Fx.all(sb, Label.class).stream()
                .filter(l -> "—".equals(l.getText()) || "Takılı değil".equals(l.getText())).findFirst().orElseThrow());

        // Ajan yerine geçenin yaptığı gibi bildir; hub bağlanana kadar durum değiştirerek tekrarla.
        OkHttpClient http = new OkHttpClient();
        boolean present = false;
        long end = System.currentTimeMillis() + 30_000;
        while (!"Ayşe Kaya".equals(Fx.call(token::getText)) && System.currentTimeMillis() < end) {
            // Flipping present on each pass changes the reported state every time. The loop
            // resends every 500 ms for up to 30 seconds, about 60 reports, and stops as soon as
            // the label shows the holder name.
            present = !present;
            // Carries the signed-in account's tcNo; the other fields are fixed test values.
            String json = ApiClientJson.of(Map.of("agentId", "test-ajan", "host", "127.0.0.1", "localPort", 1,
                    "present", present, "holderName", "Ayşe Kaya", "tcNo", acc.tcNo(), "label", "Deneme"));
            http.newCall(new Request.Builder().url(ApiClient.BASE_URL + "/api/agents/report")
                    .post(RequestBody.create(json, MediaType.get("application/json"))).build()).execute().close();
            Thread.sleep(500);
        }
        assertEquals("Ayşe Kaya", Fx.call(token::getText));
    }

    @Test
    void powerButtonStartsAndStopsTheAgentProgram() throws Exception {
        // Points agentPath at stubs/JalbeVo.Agent, resolved against the working directory.
        Prefs.set("agentPath", java.nio.file.Path.of("stubs", "JalbeVo.Agent").toAbsolutePath().toString());
        try {
            stage = Stubs.startLoggedIn(Stubs.account(null));
            Button power = Fx.call(() -> Fx.all(Stubs.sidebar(stage), Button.class).stream()
                    .filter(b -> b.getTooltip() != null && b.getTooltip().getText().contains("Başlat / Durdur"))
                    .findFirst().orElseThrow());
            Fx.run(power::fire);
            assertTrue(com.jalbevo.agent.AgentManager.isRunning());
            // isRunning is true right after the first press, but the port is polled because the
            // started program needs time before it answers.
            Fx.waitFor("ajan yanıt veriyor", () -> com.jalbevo.util.LocalAgent.detectPort() >= 0);
            Fx.run(power::fire);
            assertFalse(com.jalbevo.agent.AgentManager.isRunning());
            // -1 is what detectPort returns once no agent answers.
            assertEquals(-1, com.jalbevo.util.LocalAgent.detectPort());
        } finally {
            // Runs even if an assertion fails, so no agent process or agentPath setting outlives
            // the test.
            com.jalbevo.agent.AgentManager.stop();
            Prefs.set("agentPath", null);
        }
    }

    /** JSON gövdesi için küçük yardımcı. */
    static final class ApiClientJson {
        static String of(Map<String, Object> m) throws Exception {
            // A new ObjectMapper is built on each call, and Map.of gives no fixed key order, so
            // field order in the JSON can vary.
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(m);
        }
    }
}
