/*
 * Runs SettingsPage against the test server. The tests cover a profile load refused for a stale
 * session, a name update, e-mail confirmation with the mailed code, and the PIN test both with no
 * agent and through a local agent whose saved PIN is tried on the token via the server. Each step
 * fires a button and waits for the resulting label.
 */
package com.jalbevo.ui.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalbevo.Fx;
import com.jalbevo.Stubs;
import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 10: profil, e-posta doğrulama ve ajan yokken PIN testi. */
class SettingsPageTest {

    @AfterEach
    void stop() { com.jalbevo.Agents.stopAll(); }

    @Test
    void profileUpdateEmailConfirmationAndPinTestWithoutAgent() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        ApiClient api = new ApiClient();
        ApiClient.setToken("bayat-jeton");   // sunucu profili reddeder
        // This page is built while the session is stale, so its profile load fails.
        SettingsPage stale = Fx.call(() -> new SettingsPage(api));
        Fx.waitFor("profil hatası", () -> Fx.labeled(stale, Label.class, "Profil yüklenemedi") != null);
        ApiClient.setToken(acc.token());
        // A second page, built with the valid session, loads the profile normally.
        SettingsPage page = Fx.call(() -> new SettingsPage(api));
        Fx.waitFor("profil yüklendi", () -> acc.fullName().equals(((TextField) Fx.input(page, "Adınız")).getText()));
        // A fresh account has no monthly limit set, so both used and limit read 0.
        assertEquals("Bu ay imza kullanımı: 0 / 0", Fx.call(() -> Fx.labeled(page, Label.class, "imza kullanımı").getText()));

        Fx.run(() -> Fx.input(page, "Adınız").setText("Mehmet Öztürk"));
        Fx.run(() -> Fx.labeled(page, Button.class, "Değişiklikleri Kaydet").fire());
        Fx.waitFor("profil kaydedildi", () -> Fx.labeled(page, Label.class, "Profil güncellendi.") != null);
        assertEquals("Mehmet Öztürk", api.getProfile().fullName());

        Fx.run(() -> Fx.labeled(page, Button.class, "Kod Gönder").fire());
        Fx.waitFor("kod gönderildi", () -> Fx.labeled(page, Label.class, "Doğrulama kodu e-postanıza gönderildi.") != null);
        // Stubs.mailedCode returns the code the server mailed to this account.
        Fx.run(() -> Fx.input(page, "6 haneli kod").setText(Stubs.mailedCode(acc.email())));
        Fx.run(() -> Fx.labeled(page, Button.class, "Doğrula").fire());
        Fx.waitFor("doğrulandı", () -> Fx.labeled(page, Label.class, "E-posta adresiniz doğrulandı") != null);

        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Test Et").fire());
        // No agent runs in this test, so the server reports the token as offline.
        Fx.waitFor("PIN testi yanıtı", () -> Fx.labeled(page, Label.class, "çevrimiçi değil") != null);
    }

    @Test
    void pinSavedToLocalAgentIsTestedOnTheTokenThroughTheServer() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        ApiClient.setToken(acc.token());
        com.jalbevo.Agents.startLocal(com.jalbevo.Agents.token(true, "ali veli", acc.tcNo(), "2468"));
        // A new ApiClient still carries the static session, so the server's agent status is read
        // for this account.
        Fx.waitFor("ajan sunucuda", () -> new ApiClient().agentStatus().tokenPresent());
        SettingsPage page = Fx.call(() -> new SettingsPage(new ApiClient()));

        savePin(page, "2468");
        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Test Et").fire());
        Fx.waitFor("doğru PIN", () -> Fx.labeled(page, Label.class, "PIN doğru.") != null);

        savePin(page, "1111");
        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Test Et").fire());
        // Each wrong PIN costs one try: 2 are left after the first attempt and 1 after the second.
        Fx.waitFor("yanlış PIN bir hak yer", () -> Fx.labeled(page, Label.class, "PIN hatalı (kalan deneme: 2).") != null);
        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Test Et").fire());
        Fx.waitFor("ikinci deneme", () -> Fx.labeled(page, Label.class, "kalan deneme: 1") != null);
        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Test Et").fire());
        // With one try left, the test is refused instead of attempted, so the token is not locked.
        Fx.waitFor("son hakta denenmez", () -> Fx.labeled(page, Label.class, "Son deneme hakkı kaldı") != null);
    }

    /**
     * The input clearing is taken as the sign that the save finished.
     */
    private static void savePin(SettingsPage page, String pin) throws Exception {
        Fx.run(() -> Fx.input(page, "E-imza PIN kodu").setText(pin));
        Fx.run(() -> Fx.labeled(page, Button.class, "PIN'i Kaydet").fire());
        Fx.waitFor("PIN kaydedildi", () -> Fx.input(page, "E-imza PIN kodu").getText().isEmpty());
    }
}
