/*
 * Checks the first screens of both programs: App without a saved session, and SignerApp with and
 * without a local agent stub. Each test builds its Stage on the FX thread, waits for the expected
 * labels and closes it. The signer tests first clear agentPath, and the stub test stops its agent
 * in a finally block so the no-agent test is not affected.
 */
package com.jalbevo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalbevo.signer.SignerApp;
import com.jalbevo.ui.pages.LoginPage;
import com.jalbevo.util.Prefs;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** İki programın açılışı (iş 1 ve 12). */
class StartTest {

    @Test
    void appWithoutSavedSessionShowsLoginPage() throws Exception {
        Prefs.clearSession();
        Stage stage = Fx.call(() -> { Stage s = new Stage(); new App().start(s); return s; });
        // getScene may still be null right after start returns, so it is checked before reading
        // the root.
        Fx.waitFor("giriş sayfası", () -> stage.getScene() != null && stage.getScene().getRoot() instanceof LoginPage);
        assertInstanceOf(LoginPage.class, Fx.call(() -> stage.getScene().getRoot()));
        Fx.run(stage::close);
    }

    @Test
    void signerAppShowsTokenHolderAndConnectionAndSavesPin() throws Exception {
        // Clears any agentPath another test left behind.
        Prefs.set("agentPath", null);
        // The token is present with this holder and PIN, and the same PIN "1357" is typed into the
        // window below.
        Agents.startLocal(Agents.token(true, "ayşe kaya", "12345678901", "1357"));
        try {
            Stage stage = Fx.call(() -> { Stage s = new Stage(); new SignerApp().start(s); return s; });
            Fx.waitFor("sahip ve bağlantı", () -> Fx.labeled(stage.getScene().getRoot(), Label.class, "ayşe kaya") != null
                    && Fx.labeled(stage.getScene().getRoot(), Label.class, "Sunucuya bağlandı") != null);
            Fx.run(() -> Fx.input(stage.getScene().getRoot(), "E-imza PIN kodu").setText("1357"));
            Fx.run(() -> Fx.labeled(stage.getScene().getRoot(), javafx.scene.control.Button.class, "PIN'i Kaydet").fire());
            Fx.waitFor("PIN kaydedildi", () -> Fx.labeled(stage.getScene().getRoot(), Label.class, "PIN bu makinede kaydedildi") != null);
            // Asks the agent found by detectPort whether it now has a PIN stored.
            org.junit.jupiter.api.Assertions.assertTrue(com.jalbevo.util.LocalAgent.hasPin(com.jalbevo.util.LocalAgent.detectPort()));
            Fx.run(stage::close);
        } finally {
            // Stops the stub even on failure, so it does not keep answering in the next test,
            // which expects no agent.
            Agents.stopAll();
        }
    }

    @Test
    void signerAppAsksForTheTokenWithoutAgentStatus() throws Exception {
        Prefs.set("agentPath", null);
        Stage stage = Fx.call(() -> { Stage s = new Stage(); new SignerApp().start(s); return s; });
        Fx.waitFor("token uyarısı", () -> Fx.labeled(stage.getScene().getRoot(), Label.class, "E-imza token'ı takın") != null);
        Fx.run(stage::close);
    }
}
