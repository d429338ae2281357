/*
 * Builds a JavaFX login form inside a styled card and sends the entered credentials to the API off
 * the UI thread. The constructor wires every control, and the page leaves navigation to the three
 * callbacks: one for a successful login, one for registering and one for a forgotten password.
 * Submitting disables the button until the request finishes. A failure re-enables the button and
 * shows an inline error message, while a success passes the response and the remember-me choice to
 * the caller.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.AuthLayout;
import com.jalbevo.ui.components.PasswordBox;

import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Controls are local to the constructor and reached only through the listeners it attaches, so the
 * page keeps no fields of its own.
 */
public class LoginPage extends StackPane {

    /**
     * Holds the same declarations that styledField applies to text fields, so the password box
     * matches the email field.
     */
    private static final String PASS_STYLE = "-fx-background-color: rgba(255,255,255,0.05); -fx-border-color: rgba(240,246,252,0.08); -fx-border-radius: 9; -fx-background-radius: 9; "
            +
            "-fx-text-fill: #f0f6fc; -fx-font-size: 14px; -fx-padding: 10 14 10 14; -fx-prompt-text-fill: rgba(240,246,252,0.3);";

    /**
     * The three callbacks run on the FX thread: the two links call theirs on click, and onSuccess
     * is posted through Platform.runLater after the API returns.
     */
    public LoginPage(ApiClient api,
            BiConsumer<Models.AuthResponse, Boolean> onSuccess,
            Runnable onGoRegister,
            Runnable onGoForgotPassword) {
        setStyle("-fx-background-color: linear-gradient(to bottom right, #0a0f1a, #0d1117, #0a1a12);");

        VBox card = new VBox(0);
        card.setStyle("-fx-background-color: #161b22; -fx-background-radius: 20; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 40, 0, 0, 16);");
        card.setPadding(new Insets(40, 44, 40, 44));
        // A max width of 420 stops the card from stretching across wide windows.
        card.setMaxWidth(420);
        card.setSpacing(0);

        // Logo
        ImageView logoImg = new ImageView(new Image(Objects.requireNonNull(
                getClass().getResourceAsStream("/com/jalbevo/assets/logo.png"))));
        // requireNonNull makes construction throw if the logo resource is missing; with the ratio
        // preserved, the image fits within a 36x36 box.
        logoImg.setFitWidth(36); logoImg.setFitHeight(36);
        logoImg.setPreserveRatio(true);
        Label appName = new Label("JalbeVo");
        appName.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
        Label byLabel = new Label("by Examplesoft");
        byLabel.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 10px; -fx-font-weight: bold;");
        VBox logoText = new VBox(2, appName, byLabel);
        HBox logoRow = new HBox(13, logoImg, logoText);
        logoRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(logoRow, new Insets(0, 0, 30, 0));

        // Başlık
        Label title = new Label("Giriş Yap");
        title.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
        VBox.setMargin(title, new Insets(0, 0, 24, 0));

        // E-posta
        Label emailLbl = fieldLabel("E-POSTA");
        TextField emailField = styledField("E-posta adresiniz", false);
        VBox.setMargin(emailLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(emailField, new Insets(0, 0, 14, 0));

        // Şifre
        Label passLbl = fieldLabel("ŞİFRE");
        PasswordBox passField = new PasswordBox("Şifreniz", PASS_STYLE);
        VBox.setMargin(passLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(passField, new Insets(0, 0, 14, 0));

        // Beni hatırla + Şifremi Unuttum satırı
        CheckBox rememberChk = new CheckBox("Beni Hatırla");
        // Remember-me starts checked, so a user who never touches it still has true passed to
        // onSuccess.
        rememberChk.setSelected(true);
        rememberChk.setStyle("-fx-text-fill: rgba(240,246,252,0.7); -fx-font-size: 13px;");

        Label forgotLink = new Label("Şifremi Unuttum");
        forgotLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-cursor: hand;");
        forgotLink.setOnMouseClicked(e -> onGoForgotPassword.run());

        Region spacer = new Region();
        // The growing spacer takes all the spare width, which pins the forgot-password link to the
        // right edge of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox optionsRow = new HBox(rememberChk, spacer, forgotLink);
        optionsRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(optionsRow, new Insets(0, 0, 14, 0));

        // Hata label
        Label errorLbl = new Label();
        errorLbl.setStyle("-fx-text-fill: #f87171; -fx-font-size: 13px; -fx-background-color: rgba(239,68,68,0.1); " +
                "-fx-background-radius: 8; -fx-padding: 10 14 10 14;");
        // Only visibility is toggled, so the label keeps its slot in the card and showing an error
        // does not shift the button.
        errorLbl.setVisible(false);
        errorLbl.setWrapText(true);

        // Giriş butonu
        Button loginBtn = new Button("Giriş Yap");
        loginBtn.setMaxWidth(Double.MAX_VALUE);
        loginBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; " +
                "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 11 0 11 0; -fx-cursor: hand;");
        // Hover swaps the colour by text replacement in the style string: #00C48C becomes #00a374
        // on enter and goes back on exit, and the rest of the style is kept.
        loginBtn.setOnMouseEntered(e -> loginBtn.setStyle(loginBtn.getStyle().replace("#00C48C", "#00a374")));
        loginBtn.setOnMouseExited(e -> loginBtn.setStyle(loginBtn.getStyle().replace("#00a374", "#00C48C")));

        // Kayıt ol linki
        Label switchLbl = new Label("Hesabın yok mu? ");
        switchLbl.setStyle("-fx-text-fill: rgba(240,246,252,0.5); -fx-font-size: 13px;");
        Label regLink = new Label("Kayıt ol");
        regLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand;");
        regLink.setOnMouseClicked(e -> onGoRegister.run());
        HBox switchRow = new HBox(switchLbl, regLink);
        switchRow.setAlignment(Pos.CENTER);
        VBox.setMargin(switchRow, new Insets(18, 0, 0, 0));

        // Aksiyon
        loginBtn.setOnAction(e -> {
            // The email is trimmed but the password is sent exactly as typed, because leading or
            // trailing spaces may be part of it.
            String email = emailField.getText().trim();
            String pass  = passField.getText();
            // Blank input returns without a request and without an error message.
            if (email.isEmpty() || pass.isEmpty()) {
                return;
            }
            // Disabling first blocks a second click from starting a parallel login while this one
            // is pending.
            loginBtn.setDisable(true);
            loginBtn.setText("Giriş yapılıyor...");
            errorLbl.setVisible(false);

            // api.login runs on a plain thread so the FX thread stays responsive, and every UI
            // change afterwards goes through Platform.runLater.
            new Thread(() -> {
                try {
                    Models.AuthResponse res = api.login(email, pass);
                    // The checkbox is read when the callback runs, not when the button was
                    // clicked. The button stays disabled with its progress text, and the callback
                    // decides what follows.
                    Platform.runLater(() -> onSuccess.accept(res, rememberChk.isSelected()));
                } catch (Exception ex) {
                    // Only an exception whose class is exactly IOException gets the
                    // wrong-credentials text. Subclasses and any other exception get the
                    // connection message with the exception's own text appended.
                    Platform.runLater(() -> {
                        // Sunucu yanıt verdiyse giriş reddedilmiştir; bağlantı hatası olduğu gibi gösterilir.
                        errorLbl.setText(ex.getClass() == java.io.IOException.class ? "E-posta veya şifre hatalı."
                                : "Sunucuya bağlanılamadı: " + ex.getMessage());
                        errorLbl.setVisible(true);
                        // The button is restored to its original state so the user can retry.
                        loginBtn.setDisable(false);
                        loginBtn.setText("Giriş Yap");
                    });
                }
            }).start();
        });

        // This order sets the vertical layout; each margin set earlier applies once its node sits
        // in this VBox.
        card.getChildren().addAll(logoRow, title, emailLbl, emailField,
                passLbl, passField, optionsRow, errorLbl, loginBtn, switchRow);

        // The card goes in through AuthLayout.centerScroll as the page's only child.
        getChildren().add(AuthLayout.centerScroll(card));
    }

    private Label fieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: rgba(240,246,252,0.5); -fx-font-size: 11px; -fx-font-weight: bold;");
        return lbl;
    }

    /**
     * Each call returns a new field with the shared style.
     */
    private TextField styledField(String prompt, boolean isPassword) {
        TextField f = new TextField();
        f.setPromptText(prompt);
        f.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-border-color: rgba(240,246,252,0.08); -fx-border-radius: 9; -fx-background-radius: 9; "
                +
                "-fx-text-fill: #f0f6fc; -fx-font-size: 14px; -fx-padding: 10 14 10 14; -fx-prompt-text-fill: rgba(240,246,252,0.3);");
        return f;
    }

}
