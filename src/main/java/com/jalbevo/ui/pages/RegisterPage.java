/*
 * Builds the account-registration screen and drives sign-up from form entry to a signed-in
 * callback. The constructor lays out a card of input fields, a consent checkbox, an error label
 * and a submit button, and wires the handlers that validate input. A background thread calls the
 * API, and every UI change is posted back to the JavaFX thread. The consent checkbox can only be
 * ticked through the modal consent dialog, and that dialog also refreshes the shared consentUrl
 * field that the registration call sends. If the server reports the e-mail as unconfirmed, a
 * second modal dialog handles code entry, resending and skipping.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.AuthLayout;
import com.jalbevo.util.Legal;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class RegisterPage extends StackPane {

    /**
     * Used by the password box and, through styledField, by every text field on the page and in
     * the confirmation dialog, so all inputs look the same.
     */
    private static final String PASS_STYLE = "-fx-background-color: rgba(255,255,255,0.05); -fx-border-color: rgba(240,246,252,0.08); -fx-border-radius: 9; -fx-background-radius: 9; -fx-text-fill: #f0f6fc; -fx-font-size: 14px; -fx-padding: 10 14 10 14; -fx-prompt-text-fill: rgba(240,246,252,0.3);";

    /**
     * Shared by the register handler and both dialogs; each network call on it runs on its own
     * thread.
     */
    private final ApiClient api;
    /** Consent URL — defaults to the static legal URL, refreshed from the backend when the consent dialog opens. */
    private volatile String consentUrl = Legal.privacyUrl();
    /**
     * Read-only summary shown in the consent dialog's text area; its closing lines point to the
     * dialog's browser link and Accept button.
     */
    private static final String CONSENT_SUMMARY =
        "JalbeVo hesabı oluşturarak Gizlilik Sözleşmesi ve Kullanım Koşulları'nı kabul etmiş olursunuz.\n\n" +
        "İşlenen veriler: ad-soyad, T.C. kimlik numarası, e-posta ve şirket bilgisi. " +
        "(E-imza PIN'i sunucuda TUTULMAZ; yalnızca kendi bilgisayarınızda kalır.) " +
        "Bu veriler yalnızca elektronik imza hizmetinin sunulması amacıyla, 6698 sayılı Kişisel Verilerin Korunması Kanunu (KVKK) kapsamında işlenir ve üçüncü kişilerle paylaşılmaz.\n\n" +
        "Sözleşmenin tam ve güncel metnini aşağıdaki “Tam metni tarayıcıda aç” bağlantısından okuyabilirsiniz.\n\n" +
        "Devam etmek için “Kabul Et”e basın.";

    /**
     * onSuccess receives the auth response and, on every path shown here, true as its second
     * argument; onGoLogin runs when the "Giriş yap" label is clicked.
     */
    public RegisterPage(ApiClient api,
                        java.util.function.BiConsumer<Models.AuthResponse, Boolean> onSuccess,
                        Runnable onGoLogin) {
        this.api = api;

        setStyle("-fx-background-color: linear-gradient(to bottom right, #0a0f1a, #0d1117, #0a1a12);");

        VBox card = new VBox(0);
        card.setStyle("-fx-background-color: #161b22; -fx-background-radius: 20; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 40, 0, 0, 16);");
        card.setPadding(new Insets(40, 44, 40, 44));
        card.setMaxWidth(420);
        card.setSpacing(0);

        // If the logo resource is missing, requireNonNull throws and the page cannot be
        // constructed.
        ImageView logoImg = new ImageView(new Image(Objects.requireNonNull(
            getClass().getResourceAsStream("/com/jalbevo/assets/logo.png"))));
        logoImg.setFitWidth(36); logoImg.setFitHeight(36); logoImg.setPreserveRatio(true);

        Label appName = new Label("JalbeVo");
        appName.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
        Label byLabel = new Label("by Northwind Labs");
        byLabel.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 10px; -fx-font-weight: bold;");
        VBox logoText = new VBox(2, appName, byLabel);

        HBox logoRow = new HBox(13, logoImg, logoText);
        logoRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(logoRow, new Insets(0, 0, 30, 0));

        Label title = new Label("Hesap Oluştur");
        title.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 18px; -fx-font-weight: bold;");
        VBox.setMargin(title, new Insets(0, 0, 24, 0));

        Label nameLbl = fieldLabel("AD SOYAD");
        TextField nameField = styledField("Adınız ve soyadınız");
        VBox.setMargin(nameLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(nameField, new Insets(0, 0, 14, 0));

        Label tcLbl = fieldLabel("TC KİMLİK NO");
        TextField tcField = styledField("11 haneli TC kimlik numaranız");
        VBox.setMargin(tcLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(tcField, new Insets(0, 0, 14, 0));

        Label companyLbl = fieldLabel("ŞİRKET / EĞİTİM MERKEZİ");
        TextField companyField = styledField("Şirket / eğitim merkezi adı");
        VBox.setMargin(companyLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(companyField, new Insets(0, 0, 14, 0));

        Label emailLbl = fieldLabel("E-POSTA");
        TextField emailField = styledField("E-posta adresiniz");
        VBox.setMargin(emailLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(emailField, new Insets(0, 0, 14, 0));

        Label passLbl = fieldLabel("ŞİFRE");
        com.jalbevo.ui.components.PasswordBox passField = new com.jalbevo.ui.components.PasswordBox("Şifreniz", PASS_STYLE);
        VBox.setMargin(passLbl, new Insets(0, 0, 6, 0));
        VBox.setMargin(passField, new Insets(0, 0, 14, 0));

        CheckBox consent = new CheckBox("Gizlilik Sözleşmesi ve Kullanım Koşulları'nı okudum, kabul ediyorum.");
        consent.setWrapText(true);
        consent.setStyle("-fx-text-fill: rgba(240,246,252,0.7); -fx-font-size: 12px;");
        Hyperlink readLink = new Hyperlink("Sözleşmeyi görüntüle");
        readLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 12px; -fx-font-weight: bold;");
        readLink.setPadding(new Insets(0, 0, 0, 26));
        // Force the user through the consent dialog before the box can be ticked.
        consent.setOnAction(e -> { if (consent.isSelected()) { consent.setSelected(false); showConsentDialog(consent); } });
        // Opens the dialog whatever the box's state; choosing Reject there clears a tick that was
        // already set.
        readLink.setOnAction(e -> showConsentDialog(consent));
        VBox consentBox = new VBox(2, consent, readLink);
        VBox.setMargin(consentBox, new Insets(2, 0, 16, 0));

        Label errorLbl = new Label();
        errorLbl.setStyle("-fx-text-fill: #f87171; -fx-font-size: 13px; -fx-background-color: rgba(239,68,68,0.1); -fx-background-radius: 8; -fx-padding: 10 14 10 14;");
        errorLbl.setVisible(false); errorLbl.setWrapText(true);

        Button regBtn = new Button("Hesap Oluştur");
        regBtn.setMaxWidth(Double.MAX_VALUE);
        regBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 11 0 11 0; -fx-cursor: hand;");
        // Hover works by swapping the colour literal inside the style string; exit swaps it back,
        // so both handlers rely on the base style containing exactly "#00C48C".
        regBtn.setOnMouseEntered(e -> regBtn.setStyle(regBtn.getStyle().replace("#00C48C", "#00a374")));
        regBtn.setOnMouseExited(e -> regBtn.setStyle(regBtn.getStyle().replace("#00a374", "#00C48C")));

        Label switchLbl = new Label("Hesabın var mı? ");
        switchLbl.setStyle("-fx-text-fill: rgba(240,246,252,0.5); -fx-font-size: 13px;");
        Label loginLink = new Label("Giriş yap");
        loginLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand;");
        loginLink.setOnMouseClicked(e -> onGoLogin.run());

        HBox switchRow = new HBox(switchLbl, loginLink);
        switchRow.setAlignment(Pos.CENTER);
        VBox.setMargin(switchRow, new Insets(18, 0, 0, 0));

        // Checks run in a fixed order (empty fields, TC length, consent), and only the first
        // failure is shown; the request starts only when all three pass.
        regBtn.setOnAction(e -> {
            String name = nameField.getText().trim();
            String tc = tcField.getText().replaceAll("\\D", ""); // digits only
            String company = companyField.getText().trim();
            String email = emailField.getText().trim();
            String pass = passField.getText();

            // TC is tested after digit stripping, so input with no digits at all, such as "abc",
            // gives the empty-fields message rather than the length message.
            if (name.isEmpty() || email.isEmpty() || pass.isEmpty() || tc.isEmpty() || company.isEmpty()) {
                errorLbl.setText("Tüm alanları doldurun."); errorLbl.setVisible(true); return;
            }
            // For example, "123 456 789 01" strips to "12345678901" (11 digits) and passes, while
            // "1234567890" (10 digits) stops here.
            if (tc.length() != 11) {
                errorLbl.setText("TC Kimlik No 11 haneli olmalı."); errorLbl.setVisible(true); return;
            }
            if (!consent.isSelected()) {
                errorLbl.setText("Devam etmek için Gizlilik Sözleşmesi ve Kullanım Koşulları'nı kabul etmelisiniz.");
                errorLbl.setVisible(true); return;
            }

            // Disabling the button while the request is in flight keeps a second click from
            // starting another register call.
            regBtn.setDisable(true); regBtn.setText("Kaydediliyor..."); errorLbl.setVisible(false);
            // The API call runs off the JavaFX thread; its result and any error are handed back
            // through Platform.runLater, because controls may only be touched on that thread.
            new Thread(() -> {
                try {
                    // consentUrl is read when this thread runs: it is the backend URL if the
                    // consent dialog's refresh has finished, otherwise Legal.privacyUrl(). The
                    // literal true is the consent flag, which the earlier check guarantees.
                    Models.AuthResponse res = api.register(name, email, pass, tc, company, true, consentUrl);
                    Platform.runLater(() -> {
                        // A confirmed e-mail goes straight to onSuccess. Otherwise the
                        // confirmation dialog opens, and it calls onSuccess itself however it
                        // ends. On this success path the button stays disabled.
                        if (res.emailConfirmed()) {
                            onSuccess.accept(res, true);
                        } else {
                            showEmailConfirmDialog(email, res, onSuccess);
                        }
                    });
                } catch (Exception ex) {
                    // Only the failure path restores the button's label and enabled state, so the
                    // user can correct the input and submit again.
                    Platform.runLater(() -> {
                        errorLbl.setText("Kayıt başarısız: " + ex.getMessage());
                        errorLbl.setVisible(true); regBtn.setDisable(false); regBtn.setText("Hesap Oluştur");
                    });
                }
            }).start();
        });

        card.getChildren().addAll(logoRow, title, nameLbl, nameField, tcLbl, tcField,
            companyLbl, companyField, emailLbl, emailField, passLbl, passField,
            consentBox, errorLbl, regBtn, switchRow);
        // The card is the page's only content, wrapped by AuthLayout.centerScroll.
        getChildren().add(AuthLayout.centerScroll(card));
    }

    /**
     * Small uppercase caption placed above each input.
     */
    private Label fieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: rgba(240,246,252,0.5); -fx-font-size: 11px; -fx-font-weight: bold;");
        return lbl;
    }

    /**
     * Text field with the given prompt and the shared input style.
     */
    private TextField styledField(String prompt) {
        TextField f = new TextField();
        f.setPromptText(prompt);
        f.setStyle(PASS_STYLE);
        return f;
    }

    /** Modal dialog asking user to enter the 6-digit email confirmation code. */
    private void showEmailConfirmDialog(String email, Models.AuthResponse res,
                                        java.util.function.BiConsumer<Models.AuthResponse, Boolean> onSuccess) {
        // Activate the registration token so the confirm and resend calls are authorized.
        ApiClient.setToken(res.token());
        // With no scene yet there is no owner, so the window-modal dialog has no owner window to
        // block.
        Window owner = getScene() != null ? getScene().getWindow() : null;
        Stage stage = new Stage();
        stage.initModality(Modality.WINDOW_MODAL);
        if (owner != null) stage.initOwner(owner);
        stage.setTitle("E-posta Doğrulama");

        Label head = new Label("E-postanızı Doğrulayın");
        head.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 16px; -fx-font-weight: bold;");
        Label hint = new Label("6 haneli doğrulama kodunu " + email + " adresine gönderdik.");
        hint.setStyle("-fx-text-fill: rgba(240,246,252,0.7); -fx-font-size: 13px;");
        hint.setWrapText(true);

        Label codeLbl = fieldLabel("DOĞRULAMA KODU");
        TextField codeField = styledField("6 haneli kod");

        Label errorLbl = new Label();
        errorLbl.setStyle("-fx-text-fill: #f87171; -fx-font-size: 13px; -fx-background-color: rgba(239,68,68,0.1); -fx-background-radius: 8; -fx-padding: 10 14 10 14;");
        // Unmanaged while hidden, so the label takes no space in the VBox until an error is shown.
        errorLbl.setWrapText(true); errorLbl.setVisible(false); errorLbl.setManaged(false);

        Button confirmBtn = new Button("Doğrula");
        confirmBtn.setMaxWidth(Double.MAX_VALUE);
        confirmBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px; -fx-background-radius: 9; -fx-padding: 11 0 11 0; -fx-cursor: hand;");

        Label resendLink = new Label("Kodu tekrar gönder");
        resendLink.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-cursor: hand;");
        Label laterLink = new Label("Daha sonra");
        laterLink.setStyle("-fx-text-fill: rgba(240,246,252,0.6); -fx-font-size: 13px; -fx-cursor: hand;");
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox linkRow = new HBox(resendLink, spacer, laterLink);
        linkRow.setAlignment(Pos.CENTER_LEFT);

        // A blank code is ignored silently; any other text, whatever its length or characters,
        // goes to confirmEmail.
        confirmBtn.setOnAction(e -> {
            String code = codeField.getText().trim();
            if (code.isEmpty()) return;
            confirmBtn.setDisable(true); confirmBtn.setText("Doğrulanıyor...");
            errorLbl.setVisible(false); errorLbl.setManaged(false);
            new Thread(() -> {
                try {
                    Models.AuthResponse confirmed = api.confirmEmail(code);
                    // The dialog closes first, then onSuccess gets the confirmed response, not the
                    // original registration response.
                    Platform.runLater(() -> { stage.close(); onSuccess.accept(confirmed, true); });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        // Every exception from confirmEmail gets this one message, whatever the
                        // actual cause.
                        errorLbl.setText("Kod hatalı veya süresi dolmuş.");
                        errorLbl.setVisible(true); errorLbl.setManaged(true);
                        confirmBtn.setDisable(false); confirmBtn.setText("Doğrula");
                    });
                }
            }).start();
        });
        // The link text shows progress and the result. On failure it reverts and the shared error
        // label shows the exception message.
        resendLink.setOnMouseClicked(e -> {
            resendLink.setText("Gönderiliyor...");
            new Thread(() -> {
                try {
                    api.resendConfirmation();
                    Platform.runLater(() -> resendLink.setText("Kod gönderildi ✓"));
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        resendLink.setText("Kodu tekrar gönder");
                        errorLbl.setText("Kod gönderilemedi: " + ex.getMessage());
                        errorLbl.setVisible(true); errorLbl.setManaged(true);
                    });
                }
            }).start();
        });
        // Passes the original registration response. Stage.close() does not fire onCloseRequest,
        // so onSuccess runs once here and not again from the close handler.
        laterLink.setOnMouseClicked(e -> { stage.close(); onSuccess.accept(res, true); });
        // Pencereyi kapatmak "Daha sonra" gibidir: hesap açıldı, oturum sürer.
        stage.setOnCloseRequest(e -> onSuccess.accept(res, true));

        VBox root = new VBox(14, head, hint, codeLbl, codeField, errorLbl, confirmBtn, linkRow);
        root.setPadding(new Insets(24));
        root.setStyle("-fx-background-color: #161b22;");

        // The stylesheet is added only if the resource exists; a missing one leaves the inline
        // styles alone in effect.
        Scene scene = new Scene(root, 420, 300);
        java.net.URL css = getClass().getResource("/com/jalbevo/app.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        stage.setScene(scene);
        // Blocks in a nested event loop until the dialog closes. Because this method is entered
        // from a runLater task, that task does not finish until the dialog is gone.
        stage.showAndWait();
    }

    /** Shows the consent summary + a link to the full agreement; tick happens on Accept. */
    private void showConsentDialog(CheckBox consent) {
        // Same owner and modality setup as the confirmation dialog, so this one blocks the page's
        // window too.
        Window owner = getScene() != null ? getScene().getWindow() : null;
        Stage stage = new Stage();
        stage.initModality(Modality.WINDOW_MODAL);
        if (owner != null) stage.initOwner(owner);
        stage.setTitle("Gizlilik Sözleşmesi ve Kullanım Koşulları");

        Label head = new Label("Gizlilik Sözleşmesi ve Kullanım Koşulları");
        head.setStyle("-fx-text-fill: #f0f6fc; -fx-font-size: 16px; -fx-font-weight: bold;");

        // Not editable, so the summary cannot be changed, though it can still be selected and
        // copied.
        TextArea area = new TextArea(CONSENT_SUMMARY);
        area.setEditable(false);
        area.setWrapText(true);
        area.setStyle("-fx-control-inner-background: #0d1117; -fx-text-fill: #c9d1d9; -fx-font-size: 13px; "
                + "-fx-background-color: #0d1117; -fx-border-color: rgba(240,246,252,0.08); -fx-border-radius: 9;");
        VBox.setVgrow(area, Priority.ALWAYS);

        // Use the static legal URL immediately, then try to refresh it from the backend.
        final String[] urlHolder = { Legal.privacyUrl() };
        Hyperlink browser = new Hyperlink("Tam metni tarayıcıda aç");
        browser.setStyle("-fx-text-fill: #00C48C; -fx-font-size: 12px;");
        // The URL is read at click time, so a click after the refresh finishes opens the backend
        // URL.
        browser.setOnAction(e -> openInBrowser(urlHolder[0]));

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button reject = new Button("Reddet");
        reject.setStyle("-fx-background-color: transparent; -fx-text-fill: #f0f6fc; -fx-border-color: rgba(240,246,252,0.2); "
                + "-fx-border-radius: 9; -fx-background-radius: 9; -fx-padding: 9 20 9 20; -fx-cursor: hand;");
        // Reject clears the box explicitly. Closing the window with its own close button also
        // leaves the box clear, because the checkbox handler unticked it before opening the
        // dialog.
        reject.setOnAction(e -> { consent.setSelected(false); stage.close(); });

        Button accept = new Button("Kabul Et");
        accept.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-weight: bold; "
                + "-fx-background-radius: 9; -fx-padding: 9 20 9 20; -fx-cursor: hand;");
        // setSelected does not fire the checkbox's onAction, so ticking here does not reopen this
        // dialog.
        accept.setOnAction(e -> { consent.setSelected(true); stage.close(); });

        HBox btns = new HBox(10, browser, spacer, reject, accept);
        btns.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(14, head, area, btns);
        root.setPadding(new Insets(22));
        root.setStyle("-fx-background-color: #161b22;");

        // The dialog is 600 by 480; the text area's Vgrow takes any extra height.
        Scene scene = new Scene(root, 600, 480);
        java.net.URL css = getClass().getResource("/com/jalbevo/app.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        stage.setScene(scene);

        // Refresh the URL from the backend in the background (best-effort).
        new Thread(() -> {
            try {
                // A null or blank answer keeps the current URL, and any exception is swallowed, so
                // the static URL from Legal stays in use.
                String u = api.getPrivacyUrl();
                // Updates the link's URL for this dialog and the page-wide consentUrl later sent
                // with registration. This runs off the JavaFX thread, and consentUrl is volatile
                // so the register thread sees the write.
                if (u != null && !u.isBlank()) { urlHolder[0] = u; consentUrl = u; }
            } catch (Exception ignored) {}
        }).start();

        // The refresh thread starts before this blocking call, so it runs while the dialog is
        // open. It may also finish after the dialog closes and still update consentUrl.
        stage.showAndWait();
    }

    /** Best-effort open of a URL in the OS default browser. */
    private static void openInBrowser(String url) {
        try {
            // Runs on the JavaFX thread. A malformed URL makes URI.create throw, and a platform
            // without Desktop browse support throws too; both are caught below with no feedback to
            // the user.
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception ignored) {
            // Failures are ignored.
        }
    }
}
