/*
 * Builds a two-step password reset screen: the user enters an e-mail address and asks for a code,
 * and a successful request reveals a hidden section for the code and a new password. Each button
 * runs its ApiClient call on a new thread, keeps itself disabled while the call runs, and applies
 * the result on the JavaFX thread through Platform.runLater. Both handlers share the message label
 * and the hidden step-two box. The reset handler reads the e-mail field again when it runs, so
 * editing the address after sending changes which account the reset targets.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.ui.AuthLayout;
import com.jalbevo.ui.components.PasswordBox;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Şifremi unuttum — 2 adım:
 *  1) E-posta gir → doğrulama kodu gönder
 *  2) Kodu + yeni şifreyi gir → doğrula
 */
public class ForgotPasswordPage extends StackPane {

    /**
     * onBackToLogin runs on every click of the back link, and api is called only from worker
     * threads.
     */
    public ForgotPasswordPage(ApiClient api, Runnable onBackToLogin) {
        setStyle("-fx-background-color: linear-gradient(to bottom right, #0a0f1a, #0d1117, #0a1a12);");

        // Spacing is zero because every gap on the card comes from the per-child VBox margins set
        // below.
        VBox card = new VBox(0);
        card.setStyle("-fx-background-color: #161b22; -fx-background-radius: 20; "
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 40, 0, 0, 16);");
        card.setPadding(new Insets(40, 44, 40, 44));
        card.setMaxWidth(420);

        Label title = new Label("Şifre Sıfırla");
        title.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
        VBox.setMargin(title, new Insets(0, 0, 6, 0));

        Label subtitle = new Label("E-posta adresinize bir sıfırlama kodu göndereceğiz.");
        subtitle.setStyle("-fx-text-fill: rgba(240,246,252,0.6); -fx-font-size: 13px;");
        subtitle.setWrapText(true);
        VBox.setMargin(subtitle, new Insets(0, 0, 22, 0));

        // ---- Adım 1: e-posta ----
        Label emailLbl = fieldLabel("E-POSTA");
        TextField emailField = styledField("E-posta adresiniz");
        VBox.setMargin(emailLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(emailField, new Insets(0, 0, 14, 0));

        Button sendBtn = primaryButton("Kod Gönder");

        // ---- Adım 2: kod + yeni şifre (başta gizli) ----
        Label codeLbl = fieldLabel("DOĞRULAMA KODU");
        TextField codeField = styledField("E-postanıza gelen 6 haneli kod");
        VBox.setMargin(codeLbl, new Insets(16, 0, 6, 0));
        VBox.setMargin(codeField, new Insets(0, 0, 14, 0));

        Label pwLbl = fieldLabel("YENİ ŞİFRE");
        // PASS_STYLE is static, so it is already initialized here even though it is declared
        // further down the class.
        PasswordBox pwField = new PasswordBox("En az 6 karakter", PASS_STYLE);
        VBox.setMargin(pwLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(pwField, new Insets(0, 0, 14, 0));

        Button resetBtn = primaryButton("Şifreyi Sıfırla");

        VBox step2 = new VBox(0, codeLbl, codeField, pwLbl, pwField, resetBtn);
        // Step two is both invisible and unmanaged, so it takes no layout space until a send
        // succeeds; setVisible(false) alone would leave an empty gap in the card.
        step2.setVisible(false);
        step2.setManaged(false);

        Label msgLbl = new Label();
        msgLbl.setWrapText(true);
        // The message label starts unmanaged for the same reason, and showMsg turns on both
        // visible and managed the first time it is used.
        msgLbl.setVisible(false);
        msgLbl.setManaged(false);
        VBox.setMargin(msgLbl, new Insets(14, 0, 0, 0));

        // Geri dön
        Label backLink = new Label("← Giriş ekranına dön");
        backLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-cursor: hand;");
        backLink.setOnMouseClicked(e -> onBackToLogin.run());
        HBox backRow = new HBox(backLink);
        backRow.setAlignment(Pos.CENTER);
        VBox.setMargin(backRow, new Insets(18, 0, 0, 0));

        // ---- Aksiyonlar ----
        sendBtn.setOnAction(e -> {
            String email = emailField.getText().trim();
            // A blank or whitespace-only address does nothing and shows no message.
            if (email.isEmpty()) return;
            // Disabling the button blocks repeat clicks while the request is in flight; both
            // outcomes below re-enable it.
            sendBtn.setDisable(true);
            sendBtn.setText("Gönderiliyor...");
            // The network call runs off the JavaFX thread so the window stays responsive, and
            // every UI change made after it goes through Platform.runLater.
            new Thread(() -> {
                try {
                    api.forgotPassword(email);
                    Platform.runLater(() -> {
                        showMsg(msgLbl, "Kod gönderildi. E-postanızı (ve spam klasörünü) kontrol edin.", true);
                        step2.setVisible(true);
                        step2.setManaged(true);
                        sendBtn.setDisable(false);
                        // The button stays usable with a new label so the user can ask for another
                        // code, while step two remains open.
                        sendBtn.setText("Kodu Tekrar Gönder");
                        codeField.requestFocus();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        showMsg(msgLbl, "Gönderilemedi: " + ex.getMessage(), false);
                        sendBtn.setDisable(false);
                        // On failure the original label returns and step two keeps whatever
                        // visibility it had before.
                        sendBtn.setText("Kod Gönder");
                    });
                }
            }).start();
        });

        resetBtn.setOnAction(e -> {
            String email = emailField.getText().trim();
            String code  = codeField.getText().trim();
            // The password is not trimmed, so leading and trailing spaces count toward its length.
            String pw    = pwField.getText();
            // A missing code or password is ignored silently; only a short password gets a
            // message, for example "abc12" with length 5 shows the error and sends nothing.
            if (code.isEmpty() || pw.isEmpty()) return;
            if (pw.length() < 6) {
                showMsg(msgLbl, "Şifre en az 6 karakter olmalı.", false);
                return;
            }
            resetBtn.setDisable(true);
            resetBtn.setText("Sıfırlanıyor...");
            new Thread(() -> {
                try {
                    api.resetPassword(email, code, pw);
                    Platform.runLater(() -> {
                        // A successful reset hides step two again, while the e-mail field and send
                        // button stay on screen.
                        step2.setVisible(false);
                        step2.setManaged(false);
                        showMsg(msgLbl, "Şifreniz güncellendi. Giriş ekranından yeni şifrenizle girebilirsiniz.", true);
                        resetBtn.setDisable(false);
                        resetBtn.setText("Şifreyi Sıfırla");
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        showMsg(msgLbl, "Hata: " + ex.getMessage(), false);
                        resetBtn.setDisable(false);
                        resetBtn.setText("Şifreyi Sıfırla");
                    });
                }
            }).start();
        });

        // The order here sets the visual order: step two and the message sit between the send
        // button and the back link.
        card.getChildren().addAll(title, subtitle, emailLbl, emailField, sendBtn,
                step2, msgLbl, backRow);
        getChildren().add(AuthLayout.centerScroll(card));
    }

    /**
     * Rewrites the label's entire style on each call, so the ok flag alone decides between the
     * green and red colours, whatever the previous message was.
     */
    private static void showMsg(Label lbl, String text, boolean ok) {
        lbl.setText(text);
        lbl.setStyle("-fx-font-size: 13px; -fx-background-radius: 8; -fx-padding: 10 14 10 14; "
            + (ok ? "-fx-text-fill: #34d399; -fx-background-color: rgba(16,185,129,0.1);"
                  : "-fx-text-fill: #f87171; -fx-background-color: rgba(239,68,68,0.1);"));
        lbl.setVisible(true);
        lbl.setManaged(true);
    }

    private Label fieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: rgba(240,246,252,0.5); -fx-font-size: 11px; -fx-font-weight: bold;");
        return lbl;
    }

    private static final String PASS_STYLE = "-fx-background-color: rgba(255,255,255,0.05); "
            + "-fx-border-color: rgba(240,246,252,0.08); -fx-border-radius: 9; -fx-background-radius: 9; "
            + "-fx-text-fill: #f0f6fc; -fx-font-size: 14px; -fx-padding: 10 14 10 14; "
            + "-fx-prompt-text-fill: rgba(240,246,252,0.3);";

    private TextField styledField(String prompt) {
        TextField f = new TextField();
        f.setPromptText(prompt);
        f.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-border-color: rgba(240,246,252,0.08); "
            + "-fx-border-radius: 9; -fx-background-radius: 9; -fx-text-fill: #f0f6fc; -fx-font-size: 14px; "
            + "-fx-padding: 10 14 10 14; -fx-prompt-text-fill: rgba(240,246,252,0.3);");
        return f;
    }

    private Button primaryButton(String text) {
        Button b = new Button(text);
        // An unbounded maximum width lets the button stretch across the card's full content width.
        b.setMaxWidth(Double.MAX_VALUE);
        b.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
            + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 11 0 11 0; -fx-cursor: hand;");
        // The hover effect swaps colour literals inside the current style string, so it works only
        // while the style contains exactly these two literals; entering darkens the button and
        // exiting restores it.
        b.setOnMouseEntered(e -> b.setStyle(b.getStyle().replace("#00C48C", "#00a374")));
        b.setOnMouseExited(e  -> b.setStyle(b.getStyle().replace("#00a374", "#00C48C")));
        return b;
    }
}
