/*
 * Drives the app's sign-in flows end to end through its real pages against the in-process server
 * stub: opening with a saved session, login, registration with e-mail confirmation, password
 * reset, and the update check. Each test opens a Stage through Stubs and acts on the scene with Fx
 * lookups by prompt or visible text. After each action it waits with Fx.waitFor for the page,
 * label or window the next step needs. The stage field holds the current window so close() can
 * shut it after the test. close() also removes the stub's latestVersion setting, so a version set
 * by one test does not reach the next.
 */
package com.jalbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.pages.ForgotPasswordPage;
import com.jalbevo.ui.pages.LoginPage;
import com.jalbevo.ui.pages.RegisterPage;
import com.jalbevo.util.Prefs;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 1-5: açılış, giriş, kayıt, şifre sıfırlama, güncelleme denetimi — App ve sayfaları sunucu yerine geçenle. */
class AuthFlowTest {

    /**
     * Reassigned whenever a test reopens the app. close() shuts only the latest stage, so tests
     * close earlier ones themselves.
     */
    private Stage stage;

    @AfterEach
    void close() throws Exception {
        // SETTINGS is static and is read by the shared server stub, so a value left here would
        // affect every later app start.
        Stubs.SETTINGS.remove("stub.latestVersion");
        if (stage != null) Fx.run(stage::close);
    }

    /**
     * Re-read on every call because the app swaps the scene root when it moves between pages.
     */
    private Parent root() { return stage.getScene().getRoot(); }

    /**
     * Only visible fields are matched. If no prompt matches, input returns null, and the resulting
     * failure on the FX thread comes back through Fx.run as an exception.
     */
    private void type(String prompt, String text) throws Exception {
        Fx.run(() -> Fx.input(root(), prompt).setText(text));
    }

    @Test
    void savedSessionOpensMainLayoutAndStaleTokenFallsBackToLogin() throws Exception {
        // startLoggedIn returns only after the sidebar appears, so this line alone checks that a
        // valid saved session skips the login page.
        stage = Stubs.startLoggedIn(Stubs.account(null));
        Fx.run(stage::close);

        // A token the server never issued. The app must drop it and show login, leaving no saved
        // session, as asserted below.
        Prefs.saveSession("bayat-jeton", "eski@ornek.tr", "Eski");
        stage = Stubs.startApp();
        Fx.waitFor("giriş sayfası", () -> root() instanceof LoginPage);
        assertFalse(Prefs.hasSession());
    }

    @Test
    void loginWithRememberSavesSessionAndWrongPasswordShowsError() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        // Clearing any saved session makes startup land on the login page.
        Prefs.clearSession();
        stage = Stubs.startApp();
        Fx.waitFor("giriş sayfası", () -> root() instanceof LoginPage);

        type("E-posta", acc.email());
        // Stubs.account registers with "sifre123", so this password is rejected and the error
        // label must appear.
        type("Şifreniz", "yanlis-sifre");
        Fx.run(() -> Fx.labeled(root(), Button.class, "Giriş Yap").fire());
        Fx.waitFor("hata", () -> Fx.labeled(root(), Label.class, "E-posta veya şifre hatalı.") != null);

        // The e-mail field keeps its text, so only the password is retyped before the second
        // attempt.
        type("Şifreniz", "sifre123");
        Fx.run(() -> Fx.labeled(root(), Button.class, "Giriş Yap").fire());
        Fx.waitFor("ana yerleşim", () -> Stubs.sidebar(stage) != null);
        assertTrue(Prefs.hasSession());
        // The saved token must be the same one ApiClient now holds.
        assertEquals(ApiClient.getToken(), Prefs.token());
        assertEquals(acc.email(), Prefs.email());
    }

    @Test
    void registerChecksTcBeforeCallingThenConfirmsMailedCode() throws Exception {
        openRegisterPage();

        // The nanoTime suffix makes the address unique, so the outbox lookups below see only this
        // test's mail.
        String email = "yeni-" + System.nanoTime() + "@ornek.tr";
        fillRegisterForm(email);
        // Ten digits: the page must refuse before any request is made, which the empty outbox
        // entry for this address confirms.
        type("11 haneli", "1234567890");
        Fx.run(() -> Fx.labeled(root(), Button.class, "Hesap Oluştur").fire());
        assertNotNull(Fx.call(() -> Fx.labeled(root(), Label.class, "TC Kimlik No 11 haneli olmalı.")));
        assertNull(Stubs.SERVER.outbox.get(email), "istek gönderilmemeli");

        type("11 haneli", "12345678901");
        Stage dlg = acceptConsentAndRegister();
        // Keeps the working token, then swaps in one the server rejects so that the resend link
        // fails and shows its error. The real token is restored before the code is entered.
        String jwt = ApiClient.getToken();
        ApiClient.setToken("bayat-jeton");   // sunucu yeniden gönderimi reddeder
        Fx.run(() -> Fx.click(Fx.labeled(dlg.getScene().getRoot(), Label.class, "Kodu tekrar gönder")));
        Fx.waitFor("gönderim hatası", () -> Fx.labeled(dlg.getScene().getRoot(), Label.class, "Kod gönderilemedi") != null);
        ApiClient.setToken(jwt);
        // The code is the first six-digit run in the mail the stub stored for this address.
        Fx.run(() -> Fx.input(dlg.getScene().getRoot(), "6 haneli kod").setText(Stubs.mailedCode(email)));
        Fx.run(() -> Fx.labeled(dlg.getScene().getRoot(), Button.class, "Doğrula").fire());
        Fx.waitFor("ana yerleşim", () -> Stubs.sidebar(stage) != null);
        // Checked through the API rather than the UI, so the confirmation must have reached the
        // server.
        assertTrue(new ApiClient().getProfile().emailConfirmed());
    }

    /** Oturumsuz açılış, giriş sayfasından "Kayıt ol". */
    private void openRegisterPage() throws Exception {
        Prefs.clearSession();
        stage = Stubs.startApp();
        Fx.waitFor("giriş sayfası", () -> root() instanceof LoginPage);
        Fx.run(() -> Fx.click(Fx.labeled(root(), Label.class, "Kayıt ol")));
        Fx.waitFor("kayıt sayfası", () -> root() instanceof RegisterPage);
    }

    /**
     * Fills every field with valid values, TC included. Callers overwrite the TC field afterwards
     * to test validation.
     */
    private void fillRegisterForm(String email) throws Exception {
        type("Adınız ve soyadınız", "Zeynep Şahin");
        type("11 haneli", "12345678901");
        type("Şirket", "Deneme Eğitim");
        type("E-posta", email);
        type("Şifreniz", "sifre123");
    }

    /** Sözleşme penceresinde "Kabul Et", sonra "Hesap Oluştur"; açılan e-posta doğrulama penceresini döner. */
    private Stage acceptConsentAndRegister() throws Exception {
        CheckBox consent = Fx.call(() -> Fx.labeled(root(), CheckBox.class, "okudum, kabul ediyorum"));
        // Queued rather than run and awaited, because the consent window opened here is modal and
        // the action would not return until it closes. Fx.run would wait on it for up to 30
        // seconds.
        Fx.later(consent::fire);   // onay penceresini açar
        Fx.waitFor("sözleşme penceresi", () -> Fx.window("Gizlilik Sözleşmesi") != null);
        Fx.run(() -> Fx.labeled(Fx.window("Gizlilik Sözleşmesi").getScene().getRoot(), Button.class, "Kabul Et").fire());
        // Pressing Kabul Et in the consent window is what must leave the checkbox ticked.
        assertTrue(Fx.call(consent::isSelected));

        // Queued for the same reason: Hesap Oluştur opens the modal e-mail confirmation window.
        Fx.later(() -> Fx.labeled(root(), Button.class, "Hesap Oluştur").fire());
        Fx.waitFor("doğrulama penceresi", () -> Fx.window("E-posta Doğrulama") != null);
        return Fx.call(() -> Fx.window("E-posta Doğrulama"));
    }

    @Test
    void closingTheConfirmDialogLeavesTheNewAccountSignedIn() throws Exception {
        openRegisterPage();
        fillRegisterForm("kapat-" + System.nanoTime() + "@ornek.tr");
        Stage dlg = acceptConsentAndRegister();
        // A close request goes through the window's close handling, unlike stage.close, so this
        // checks what the app does when the user dismisses the dialog.
        Fx.run(() -> dlg.fireEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSE_REQUEST)));   // pencerenin kapat düğmesi
        Fx.waitFor("ana yerleşim", () -> Stubs.sidebar(stage) != null);
    }

    @Test
    void forgotPasswordRefusesWrongCodeThenResets() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        Prefs.clearSession();
        stage = Stubs.startApp();
        Fx.waitFor("giriş sayfası", () -> root() instanceof LoginPage);
        Fx.run(() -> Fx.click(Fx.labeled(root(), Label.class, "Şifremi Unuttum")));
        Fx.waitFor("şifre sayfası", () -> root() instanceof ForgotPasswordPage);

        type("E-posta", acc.email());
        Fx.run(() -> Fx.labeled(root(), Button.class, "Kod Gönder").fire());
        Fx.waitFor("kod alanı", () -> Fx.input(root(), "6 haneli kod") != null);
        String code = Stubs.mailedCode(acc.email());
        // Any code other than the mailed one will do; picking 111111 when the mailed code happens
        // to be 000000 keeps the wrong code wrong.
        type("6 haneli kod", code.equals("000000") ? "111111" : "000000");
        type("En az 6 karakter", "yeniSifre9");
        Fx.run(() -> Fx.labeled(root(), Button.class, "Şifreyi Sıfırla").fire());
        Fx.waitFor("red", () -> Fx.labeled(root(), Label.class, "Kod hatalı") != null);

        type("6 haneli kod", code);
        Fx.run(() -> Fx.labeled(root(), Button.class, "Şifreyi Sıfırla").fire());
        Fx.waitFor("onay", () -> Fx.labeled(root(), Label.class, "Şifreniz güncellendi") != null);
        // Logging in with the new password through the API shows the reset reached the server.
        assertNotNull(new ApiClient().login(acc.email(), "yeniSifre9").token());
    }

    @Test
    void newerVersionOnServerOpensUpdateDialogSameVersionDoesNot() throws Exception {
        Prefs.clearSession();
        // The stub reports the app's own version, so no update window may appear.
        Stubs.SETTINGS.setProperty("stub.latestVersion", App.VERSION);
        stage = Stubs.startApp();
        // A fixed pause is used because there is no condition to wait for when the expected result
        // is the absence of a window.
        Thread.sleep(1500);
        assertNull(Fx.call(() -> Fx.window("Güncelleme")));
        Fx.run(stage::close);

        // A version different from App.VERSION; the dialog is expected, and its label repeats this
        // exact string.
        Stubs.SETTINGS.setProperty("stub.latestVersion", "1.0.13");
        stage = Stubs.startApp();
        Fx.waitFor("güncelleme penceresi", () -> Fx.window("Güncelleme") != null);
        Stage dlg = Fx.call(() -> Fx.window("Güncelleme"));
        assertNotNull(Fx.call(() -> Fx.labeled(dlg.getScene().getRoot(), Label.class, "Yeni sürüm mevcut: 1.0.13")));
        assertNotNull(Fx.call(() -> Fx.labeled(dlg.getScene().getRoot(), Button.class, "İndir")));
        // Dismissed here because close() shuts only the main stage.
        Fx.run(() -> Fx.labeled(dlg.getScene().getRoot(), Button.class, "Daha sonra").fire());
    }
}
