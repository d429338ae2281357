package com.jalbevo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalbevo.signer.SignerApp;
import com.jalbevo.ui.pages.LoginPage;
import com.jalbevo.util.Prefs;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** İki programın açılışı (iş 1 ve 12): sunucu ve ajan yokken. */
class StartTest {

    @Test
    void appWithoutSavedSessionShowsLoginPage() throws Exception {
        Prefs.clearSession();
        Stage stage = Fx.call(() -> { Stage s = new Stage(); new App().start(s); return s; });
        Fx.waitFor("giriş sayfası", () -> stage.getScene() != null && stage.getScene().getRoot() instanceof LoginPage);
        assertInstanceOf(LoginPage.class, Fx.call(() -> stage.getScene().getRoot()));
        Fx.run(stage::close);
    }

    @Test
    void signerAppAsksForTheTokenWithoutAgentStatus() throws Exception {
        Stage stage = Fx.call(() -> { Stage s = new Stage(); new SignerApp().start(s); return s; });
        Fx.waitFor("token uyarısı", () -> Fx.labeled(stage.getScene().getRoot(), Label.class, "E-imza token'ı takın") != null);
        Fx.run(stage::close);
    }
}
