/*
 * Builds the profile and settings screen as a title over a scrolling column of six cards: profile
 * details, signature appearance, signed-file folder, PIN test, local PIN storage and e-mail
 * confirmation. Blocking work (ApiClient calls, LocalAgent calls) runs on a fresh background
 * thread per click, and every control change that follows is posted back to the JavaFX thread with
 * Platform.runLater. Profile and e-mail data go through ApiClient, signature appearance and folder
 * choices are written straight to Prefs, and the PIN goes only to LocalAgent on a port it detects.
 * The constructor must build every card before calling loadProfile, because the asynchronous load
 * fills the profile fields and toggles the e-mail badge and form that emailConfirmCard creates.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Theme;
import com.jalbevo.ui.components.PasswordBox;
import com.jalbevo.util.LocalAgent;
import com.jalbevo.util.Prefs;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * A VBox holding a fixed title and a ScrollPane; the scroll pane takes all the leftover height so
 * only the cards scroll.
 */
public class SettingsPage extends VBox {

    /**
     * Shared by the profile, PIN-test and e-mail cards and by loadProfile; each call made through
     * it runs on a background thread.
     */
    private final ApiClient api;
    /**
     * These four fields are laid out by profileCard, read by its save handler and filled by
     * loadProfile, so they are fields rather than locals.
     */
    private final TextField nameField    = new TextField();
    private final TextField companyField = new TextField();
    private final TextField emailField   = new TextField();
    private final TextField tcField      = new TextField();
    /**
     * Header labels rewritten by fillHeader; quotaLbl is only set by loadProfile, so saving the
     * profile does not refresh the usage line.
     */
    private final Label avatar      = new Label("?");
    private final Label headerName  = new Label("—");
    private final Label headerSub   = new Label("");
    private final Label quotaLbl    = new Label("");
    // E-posta doğrulama yüzeyi:
    private Label emailConfirmedBadge;   // "E-postanız doğrulandı" yeşil satır
    /**
     * Contains the card's message label too, so hiding this box after confirmation also hides any
     * earlier error text.
     */
    private VBox emailFormBox;            // "Kod Gönder" + kod alanı + "Doğrula" (doğrulanmamışsa görünür)

    public SettingsPage(ApiClient api) {
        this.api = api;

        setSpacing(0);
        setPadding(new Insets(32, 36, 32, 36));
        setStyle("-fx-background-color: " + Theme.bg + ";");

        Label title = new Label("Profil");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        VBox.setMargin(title, new Insets(0, 0, 18, 0));

        // The cards are created here, in display order, before loadProfile runs, so the fields
        // that loadProfile's callback touches already exist.
        VBox content = new VBox(16, profileCard(), signatureAppearanceCard(), signedFolderCard(), pinTestCard(), pinCard(), emailConfirmCard());

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-padding: 0;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        getChildren().addAll(title, scroll);

        // Started last; its result arrives later on the FX thread and overwrites the empty fields
        // and placeholder header.
        loadProfile();
    }

    /* ── Profil ─────────────────────────────────────────────── */

    private VBox profileCard() {
        // Every card uses the same 520 px cap, padding and cardStyle so the column lines up.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        // Başlık: avatar + ad + e-posta/TC
        avatar.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; "
                + "-fx-font-size: 22px; -fx-font-weight: bold; -fx-min-width: 56; -fx-min-height: 56; "
                + "-fx-background-radius: 28; -fx-alignment: center;");
        headerName.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        headerSub.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        quotaLbl.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #00C48C;");

        HBox headBox = new HBox(14, avatar, new VBox(3, headerName, headerSub, quotaLbl));
        headBox.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(headBox, new Insets(0, 0, 20, 0));

        // Mesaj
        Label msg = new Label();
        msg.setWrapText(true);
        // Hidden and unmanaged so the label takes no space until showMsg first reveals it.
        msg.setVisible(false); msg.setManaged(false);

        // Kaydet
        Button saveBtn = new Button("Değişiklikleri Kaydet");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 10 0 10 0; -fx-cursor: hand;");
        VBox.setMargin(saveBtn, new Insets(6, 0, 0, 0));

        configField(nameField,    "Adınız ve soyadınız", true);
        configField(companyField, "Şirket / eğitim merkezi", true);
        configField(emailField,   "E-posta adresiniz", true);
        // Passing false makes configField both non-editable and disabled, with the card
        // background, so the ID number can only be shown.
        configField(tcField,      "TC Kimlik No", false); // değiştirilemez

        // Name and e-mail must be non-empty after trimming; the company may be blank and is sent
        // as an empty string.
        saveBtn.setOnAction(e -> {
            String name = nameField.getText().trim();
            String company = companyField.getText().trim();
            String email = emailField.getText().trim();
            if (name.isEmpty() || email.isEmpty()) { showMsg(msg, "Ad ve e-posta boş olamaz.", false); return; }
            // The button stays disabled until the server answers; both the success and the failure
            // branch re-enable it, so a repeated click cannot send two updates.
            saveBtn.setDisable(true);
            new Thread(() -> {
                try {
                    Models.Profile p = api.updateProfile(name, company, email);
                    Platform.runLater(() -> {
                        // The header is rebuilt from the profile the server returns, not from the
                        // typed values, so it shows what was actually stored.
                        fillHeader(p.fullName(), p.email(), p.tcNo());
                        showMsg(msg, "Profil güncellendi.", true);
                        saveBtn.setDisable(false);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> { showMsg(msg, "Hata: " + ex.getMessage(), false); saveBtn.setDisable(false); });
                }
            }).start();
        });

        card.getChildren().add(headBox);
        label("Ad Soyad", card); card.getChildren().add(nameField);
        label("Şirket / Eğitim Merkezi", card); card.getChildren().add(companyField);
        label("E-posta", card); card.getChildren().add(emailField);
        label("TC Kimlik No (değiştirilemez)", card); card.getChildren().add(tcField);
        card.getChildren().addAll(msg, saveBtn);
        return card;
    }

    /**
     * Fetches the profile off the FX thread; each null string from the server becomes an empty
     * field so setText never gets null.
     */
    private void loadProfile() {
        new Thread(() -> {
            try {
                Models.Profile p = api.getProfile();
                Platform.runLater(() -> {
                    nameField.setText(p.fullName() == null ? "" : p.fullName());
                    companyField.setText(p.companyName() == null ? "" : p.companyName());
                    emailField.setText(p.email() == null ? "" : p.email());
                    tcField.setText(p.tcNo() == null ? "" : p.tcNo());
                    fillHeader(p.fullName(), p.email(), p.tcNo());
                    // A null monthly limit reads as unlimited, e.g. 12 used with no limit gives
                    // "12 / sınırsız", while a limit of 50 gives "12 / 50".
                    String limitStr = p.monthlyLimit() == null ? "sınırsız" : String.valueOf(p.monthlyLimit());
                    quotaLbl.setText("Bu ay imza kullanımı: " + p.monthlyUsed() + " / " + limitStr);
                    applyEmailConfirmed(p.emailConfirmed());
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    quotaLbl.setText("Profil yüklenemedi: " + ex.getMessage());
                    // Turns the label red by replacing the green colour inside its existing style;
                    // this relies on profileCard having set that style before the load finishes.
                    quotaLbl.setStyle(quotaLbl.getStyle().replace("#00C48C", "#ef4444"));
                });
            }
        }).start();
    }

    /**
     * A null or blank name is shown as a dash, so n is never empty and the avatar shows its first
     * character upper-cased, e.g. "mehmet" gives "M" and no name gives "—".
     */
    private void fillHeader(String name, String email, String tc) {
        String n = (name == null || name.isBlank()) ? "—" : name;
        avatar.setText(n.isEmpty() ? "?" : String.valueOf(n.charAt(0)).toUpperCase());
        headerName.setText(n);
        headerSub.setText((email == null ? "" : email)
                + (tc == null || tc.isBlank() ? "" : "  ·  TC: " + mask(tc)));
    }

    /** TC'yi kart başlığında maskeli gösterir: 123****5678. */
    private static String mask(String tc) {
        // Null or strings shorter than 7 characters come back unchanged; otherwise the first 3 and
        // last 4 stay, e.g. "12345678901" becomes "123****8901".
        if (tc == null || tc.length() < 7) return tc;
        return tc.substring(0, 3) + "****" + tc.substring(tc.length() - 4);
    }

    /**
     * Shared by every card: sets the text, picks green for ok and red otherwise, and makes a
     * hidden label visible and managed so it takes layout space.
     */
    private void showMsg(Label l, String text, boolean ok) {
        l.setText(text);
        l.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 10 14 10 14; "
                + (ok ? "-fx-text-fill: #16a34a; -fx-background-color: rgba(22,163,74,0.12);"
                      : "-fx-text-fill: #ef4444; -fx-background-color: rgba(239,68,68,0.12);"));
        l.setVisible(true); l.setManaged(true);
        // The top margin is set on every call; it is harmless to repeat because it only replaces
        // the same constraint.
        VBox.setMargin(l, new Insets(8, 0, 0, 0));
    }

    /* ── İmzalı dosya klasörü ────────────────────────────────── */

    private VBox signedFolderCard() {
        // Folder setting used by local signing; changes are written to Prefs at once, with no
        // separate save button.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        Label cardTitle = new Label("İmzalı Dosya Klasörü");
        cardTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        Label cardSub = new Label("Yerel imzalamada imzalı PDF'ler her seferinde sorulmadan bu klasöre kaydedilir ve otomatik açılır.");
        cardSub.setWrapText(true);
        cardSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(cardSub, new Insets(4, 0, 16, 0));

        // Read-only so the path can only change through the chooser or the reset button, which
        // keeps the field and Prefs in step.
        TextField pathField = new TextField(Prefs.signedDir().toString());
        pathField.setEditable(false);
        pathField.setMaxWidth(Double.MAX_VALUE);
        pathField.setStyle("-fx-background-color: " + Theme.cardAlt + "; -fx-border-color: " + Theme.inputBorder
                + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-text-fill: " + Theme.title
                + "; -fx-font-size: 13px; -fx-padding: 9 12 9 12;");
        HBox.setHgrow(pathField, Priority.ALWAYS);

        Button chooseBtn = new Button("Klasör Seç");
        chooseBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 9 16 9 16; -fx-cursor: hand;");
        chooseBtn.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("İmzalı dosyalar için klasör seçin");
            // The dialog opens at the shown folder only if that folder still exists; otherwise the
            // chooser uses its own starting place.
            File current = new File(pathField.getText());
            if (current.isDirectory()) dc.setInitialDirectory(current);
            // Before the page is attached to a scene there is no window, and the dialog is then
            // shown without an owner.
            javafx.stage.Window win = (getScene() != null) ? getScene().getWindow() : null;
            File dir = dc.showDialog(win);
            // A cancelled dialog returns null and leaves both the preference and the field
            // untouched.
            if (dir != null) {
                Prefs.setSignedDir(dir.getAbsolutePath());
                pathField.setText(dir.getAbsolutePath());
            }
        });

        Button resetBtn = new Button("Varsayılan");
        resetBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: " + Theme.muted + "; "
                + "-fx-font-size: 13px; -fx-border-color: " + Theme.border + "; -fx-border-radius: 9; "
                + "-fx-padding: 9 16 9 16; -fx-cursor: hand;");
        resetBtn.setOnAction(e -> {
            // Clearing the preference and then reading signedDir back shows whatever default Prefs
            // now resolves to.
            Prefs.setSignedDir(null);
            pathField.setText(Prefs.signedDir().toString());
        });

        HBox row = new HBox(10, pathField, chooseBtn, resetBtn);
        row.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(cardTitle, cardSub, row);
        return card;
    }

    /* ── İmza görünümü (metin + font) ───────────────────────── */

    private VBox signatureAppearanceCard() {
        // Controls start from the values in Prefs when the page is built; nothing is written back
        // until the save button is pressed.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        Label cardTitle = new Label("İmza Görünümü");
        cardTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        Label cardSub = new Label("Dijital imzanın üzerinde görünen metin ve font. Değişiklikler bir "
                + "sonraki imzada geçerli olur — önizlemede tam olarak nasıl görüneceğini görürsünüz.");
        cardSub.setWrapText(true);
        cardSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(cardSub, new Insets(4, 0, 16, 0));

        // Üst metin
        TextField topText = new TextField(Prefs.sigTopText());
        configField(topText, "Dijital olarak imzalayan", true);
        VBox.setMargin(topText, new Insets(0, 0, 4, 0));
        Label topHint = new Label("Boş bırakırsanız yalnızca ad soyad görünür.");
        topHint.setStyle("-fx-font-size: 11px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(topHint, new Insets(0, 0, 14, 0));

        // Font boyutu
        ToggleGroup group = new ToggleGroup();
        RadioButton autoRadio  = new RadioButton("Otomatik (kutuya sığdır)");
        RadioButton fixedRadio = new RadioButton("Sabit punto:");
        autoRadio.setToggleGroup(group);
        fixedRadio.setToggleGroup(group);
        autoRadio.setStyle("-fx-text-fill: " + Theme.title + "; -fx-font-size: 13px;");
        fixedRadio.setStyle("-fx-text-fill: " + Theme.title + "; -fx-font-size: 13px;");

        // The spinner accepts 5 to 40 points; the stored size is rounded to the nearest whole
        // point for its starting value.
        Spinner<Integer> spinner = new Spinner<>(5, 40, (int) Math.round(Prefs.sigFontSize()));
        spinner.setEditable(true);
        spinner.setPrefWidth(90);

        boolean auto = Prefs.sigFontAuto();
        autoRadio.setSelected(auto);
        fixedRadio.setSelected(!auto);
        // The starting disabled state is set by hand because the listener below only fires on
        // later changes.
        spinner.setDisable(auto);
        // Whenever the selection changes, the spinner is enabled only while the fixed-size option
        // is chosen.
        group.selectedToggleProperty().addListener((o, a, b) -> spinner.setDisable(autoRadio.isSelected()));

        HBox fixedRow = new HBox(8, fixedRadio, spinner, new Label("pt"));
        fixedRow.setAlignment(Pos.CENTER_LEFT);
        ((Label) fixedRow.getChildren().get(2)).setStyle("-fx-text-fill: " + Theme.muted + "; -fx-font-size: 13px;");

        Label fontLbl = new Label("Yazı boyutu");
        fontLbl.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + Theme.text + ";");
        VBox.setMargin(fontLbl, new Insets(0, 0, 6, 0));
        VBox fontBox = new VBox(8, autoRadio, fixedRow);
        VBox.setMargin(fontBox, new Insets(0, 0, 16, 0));

        // Onay kutuları
        CheckBox frameChk  = new CheckBox("İmza çerçevesi göster");
        CheckBox boldChk   = new CheckBox("Kalın yazı");
        CheckBox formatChk = new CheckBox("Ad soyadı biçimlendir (Ad SOYAD)");
        String chkStyle = "-fx-text-fill: " + Theme.title + "; -fx-font-size: 13px;";
        for (CheckBox c : new CheckBox[]{frameChk, boldChk, formatChk}) c.setStyle(chkStyle);
        frameChk.setSelected(Prefs.sigShowFrame());
        boldChk.setSelected(Prefs.sigBold());
        formatChk.setSelected(Prefs.sigFormatName());
        VBox chkBox = new VBox(8, frameChk, boldChk, formatChk);
        VBox.setMargin(chkBox, new Insets(0, 0, 4, 0));

        // Mesaj + kaydet
        Label msg = new Label();
        msg.setWrapText(true);
        msg.setVisible(false); msg.setManaged(false);

        Button saveBtn = new Button("İmza Görünümünü Kaydet");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 10 0 10 0; -fx-cursor: hand;");
        VBox.setMargin(saveBtn, new Insets(12, 0, 0, 0));

        // Every appearance setting is written on one click; a null top text is stored as empty,
        // which the hint says leaves only the name.
        saveBtn.setOnAction(e -> {
            Prefs.setSigTopText(topText.getText() == null ? "" : topText.getText());
            Prefs.setSigFontAuto(autoRadio.isSelected());
            // The size is saved even in automatic mode, so switching back to fixed later restores
            // it; a null spinner value keeps the stored size.
            Integer sv = spinner.getValue();
            if (sv != null) Prefs.setSigFontSize(sv);
            Prefs.setSigShowFrame(frameChk.isSelected());
            Prefs.setSigBold(boldChk.isSelected());
            Prefs.setSigFormatName(formatChk.isSelected());
            showMsg(msg, "İmza görünümü kaydedildi. Bir sonraki imzada geçerli olur.", true);
        });

        card.getChildren().addAll(cardTitle, cardSub);
        label("Üst metin", card);
        card.getChildren().addAll(topText, topHint);
        card.getChildren().addAll(fontLbl, fontBox, chkBox, msg, saveBtn);
        return card;
    }

    /* ── E-İmza PIN Testi ───────────────────────────────────── */

    /** "PIN'i Test Et" — PIN'i API üzerinden test eder ve sonucu mesaj olarak gösterir. */
    private VBox pinTestCard() {
        // Runs the PIN test through the API; the card keeps no state between clicks.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        Label cardTitle = new Label("E-İmza PIN Testi");
        cardTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        Label cardSub = new Label("Bu makinedeki PIN'i token üzerinde güvenle test edin. "
                + "(Bloke ya da son deneme durumunda işlem yapılmaz.)");
        cardSub.setWrapText(true);
        cardSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(cardSub, new Insets(4, 0, 16, 0));

        Label msg = new Label();
        msg.setWrapText(true);
        msg.setVisible(false); msg.setManaged(false);

        Button testBtn = new Button("PIN'i Test Et");
        testBtn.setMaxWidth(Double.MAX_VALUE);
        testBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 10 0 10 0; -fx-cursor: hand;");
        testBtn.setOnAction(e -> {
            // The button is disabled and relabelled while the test runs; the finally block below
            // restores both on success and on failure.
            testBtn.setDisable(true);
            testBtn.setText("Test ediliyor…");
            new Thread(() -> {
                try {
                    Models.TestPinResult r = api.testPin();
                    // The server's message and success flag choose the text and colour, so the
                    // wording of a failed test comes from the server.
                    Platform.runLater(() -> showMsg(msg, r.message(), r.success()));
                } catch (Exception ex) {
                    Platform.runLater(() -> showMsg(msg, "Hata: " + ex.getMessage(), false));
                } finally {
                    // Queued after the result message, and runLater runs tasks in the order they
                    // are posted, so the button resets after the message appears.
                    Platform.runLater(() -> { testBtn.setDisable(false); testBtn.setText("PIN'i Test Et"); });
                }
            }).start();
        });

        card.getChildren().addAll(cardTitle, cardSub, testBtn, msg);
        return card;
    }

    /* ── E-İmza PIN'i (yerel ajan, sunucuya gitmez) ─────────── */

    /** PIN'i yalnızca bu bilgisayardaki yerel ajana gönderir; sunucuya GÖNDERİLMEZ. */
    private VBox pinCard() {
        // Sends the PIN only to the agent on this machine; no ApiClient call is made from this
        // card.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        Label cardTitle = new Label("E-imza PIN'i (bu makinede)");
        cardTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");
        Label cardSub = new Label("PIN bu makinede tutulur, SUNUCUYA GÖNDERİLMEZ. "
                + "İmza atarken kullanılır. Token başka bilgisayardaysa PIN o makinedeki uygulamadan girilir.");
        cardSub.setWrapText(true);
        cardSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(cardSub, new Insets(4, 0, 18, 0));

        PasswordBox pinField = passField("E-imza PIN kodu");

        CheckBox remember = new CheckBox("Bu makinede hatırla (OS güvenli kasası)");
        // Remembering is on by default; its state is passed to LocalAgent.setPin as the third
        // argument.
        remember.setSelected(true);
        remember.setStyle("-fx-text-fill: " + Theme.muted + "; -fx-font-size: 13px;");
        VBox.setMargin(remember, new Insets(10, 0, 0, 0));

        Label msg = new Label();
        msg.setWrapText(true);
        msg.setVisible(false); msg.setManaged(false);

        Button saveBtn = new Button("PIN'i Kaydet");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 10 0 10 0; -fx-cursor: hand;");
        VBox.setMargin(saveBtn, new Insets(12, 0, 0, 0));

        saveBtn.setOnAction(e -> {
            // The blank check uses the raw text, while the value sent is trimmed, so " 1234 " is
            // stored as "1234".
            String p = pinField.getText();
            if (p == null || p.isBlank()) { showMsg(msg, "PIN boş olamaz.", false); return; }
            // Read on the FX thread before the worker starts, so the background thread never
            // touches the checkbox.
            boolean rem = remember.isSelected();
            saveBtn.setDisable(true);
            new Thread(() -> {
                try {
                    // A negative port means no agent answered; the exception thrown below lands in
                    // the catch and its text is shown in red.
                    int port = LocalAgent.detectPort();
                    if (port < 0) throw new Exception("Bu makinede imza ajanı çalışmıyor (token bu makinede mi?).");
                    LocalAgent.setPin(port, p.trim(), rem);
                    Platform.runLater(() -> {
                        showMsg(msg, "PIN kaydedildi (bu makinede).", true);
                        // The field is cleared only after a successful save, so a failed attempt
                        // keeps the typed PIN for a retry.
                        pinField.clear();
                        saveBtn.setDisable(false);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> { showMsg(msg, "Hata: " + ex.getMessage(), false); saveBtn.setDisable(false); });
                }
            }).start();
        });

        card.getChildren().addAll(cardTitle, cardSub);
        label("E-imza PIN", card); card.getChildren().add(pinField);
        card.getChildren().addAll(remember, msg, saveBtn);
        return card;
    }

    /* ── E-posta Doğrulama ──────────────────────────────────── */

    private VBox emailConfirmCard() {
        // Holds both states: the confirmed badge and the send-and-confirm form;
        // applyEmailConfirmed shows exactly one of them.
        VBox card = new VBox(0);
        card.setMaxWidth(520);
        card.setPadding(new Insets(24, 28, 24, 28));
        card.setStyle(cardStyle());

        Label cardTitle = new Label("E-posta Doğrulama");
        cardTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        // Doğrulanınca görünür (başta gizli)
        emailConfirmedBadge = new Label("✓  E-posta adresiniz doğrulandı");
        emailConfirmedBadge.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #00C48C;");
        VBox.setMargin(emailConfirmedBadge, new Insets(10, 0, 0, 0));
        emailConfirmedBadge.setVisible(false); emailConfirmedBadge.setManaged(false);

        // Doğrulanmamışken görünen form (açıklama + Kod Gönder + kod + Doğrula)
        Label cardSub = new Label("E-postanızı doğrulamak için \"Kod Gönder\"e basın, e-postanıza gelen 6 haneli kodu girip \"Doğrula\"ya basın.");
        cardSub.setWrapText(true);
        cardSub.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.muted + ";");
        VBox.setMargin(cardSub, new Insets(4, 0, 16, 0));

        Label msg = new Label();
        msg.setWrapText(true);
        msg.setVisible(false); msg.setManaged(false);

        Button sendBtn = new Button("Kod Gönder");
        sendBtn.setStyle("-fx-background-color: transparent; -fx-border-color: #00C48C; -fx-border-radius: 9; "
                + "-fx-text-fill: #00C48C; -fx-font-size: 13px; -fx-padding: 8 14 8 14; -fx-cursor: hand;");
        VBox.setMargin(sendBtn, new Insets(0, 0, 14, 0));

        TextField codeField = new TextField();
        configField(codeField, "6 haneli kod", true);

        Button confirmBtn = new Button("Doğrula");
        confirmBtn.setMaxWidth(Double.MAX_VALUE);
        confirmBtn.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-background-radius: 9; -fx-padding: 10 0 10 0; -fx-cursor: hand;");

        // Asks the server to send a new code; the finally block restores the button whether the
        // request worked or not.
        sendBtn.setOnAction(e -> {
            sendBtn.setDisable(true); sendBtn.setText("Gönderiliyor…");
            new Thread(() -> {
                try {
                    api.resendConfirmation();
                    Platform.runLater(() -> showMsg(msg, "Doğrulama kodu e-postanıza gönderildi.", true));
                } catch (Exception ex) {
                    Platform.runLater(() -> showMsg(msg, "Gönderilemedi: " + ex.getMessage(), false));
                } finally {
                    Platform.runLater(() -> { sendBtn.setDisable(false); sendBtn.setText("Kod Gönder"); });
                }
            }).start();
        });

        confirmBtn.setOnAction(e -> {
            // A null text is treated as empty; only emptiness is checked here, so the length and
            // digits are left to the server.
            String code = codeField.getText() == null ? "" : codeField.getText().trim();
            if (code.isEmpty()) { showMsg(msg, "Kodu girin.", false); return; }
            confirmBtn.setDisable(true); confirmBtn.setText("Doğrulanıyor…");
            new Thread(() -> {
                try {
                    api.confirmEmail(code);
                    // On success the field is cleared and the form is swapped for the badge, which
                    // also hides the message label inside the form.
                    Platform.runLater(() -> { codeField.clear(); applyEmailConfirmed(true); });
                } catch (Exception ex) {
                    // Every failure, whatever its cause, shows the same wrong-or-expired text; the
                    // exception message is not displayed.
                    Platform.runLater(() -> showMsg(msg, "Kod hatalı veya süresi dolmuş.", false));
                } finally {
                    Platform.runLater(() -> { confirmBtn.setDisable(false); confirmBtn.setText("Doğrula"); });
                }
            }).start();
        });

        // The order matters: description, send button, caption, code field, confirm button and
        // message, with label() appending its caption in between.
        emailFormBox = new VBox(0);
        emailFormBox.getChildren().addAll(cardSub, sendBtn);
        label("Doğrulama Kodu", emailFormBox);
        emailFormBox.getChildren().addAll(codeField, confirmBtn, msg);

        card.getChildren().addAll(cardTitle, emailConfirmedBadge, emailFormBox);
        return card;
    }

    /** Doğrulama durumuna göre rozeti ve formu göster/gizle (doğrulanınca
     *  yalnızca rozet kalır, form tamamen gizlenir). */
    private void applyEmailConfirmed(boolean confirmed) {
        // Returns quietly if called before emailConfirmCard has built the badge and form.
        if (emailConfirmedBadge == null || emailFormBox == null) return;
        // Visibility and managed state change together so the hidden part also gives up its space
        // in the layout.
        emailConfirmedBadge.setVisible(confirmed);
        emailConfirmedBadge.setManaged(confirmed);
        emailFormBox.setVisible(!confirmed);
        emailFormBox.setManaged(!confirmed);
    }

    /* ── Yardımcılar ────────────────────────────────────────── */

    private void configField(TextField f, String prompt, boolean editable) {
        // Applies the same look to every text input; a bottom margin of 14 spaces it from the next
        // caption.
        f.setPromptText(prompt);
        f.setEditable(editable);
        // A non-editable field is also disabled, which greys it out and stops it taking focus, and
        // it gets the card background instead of the input background.
        f.setDisable(!editable);
        f.setMaxWidth(Double.MAX_VALUE);
        f.setStyle("-fx-background-color: " + (editable ? Theme.inputBg : Theme.cardAlt)
                + "; -fx-border-color: " + Theme.inputBorder + "; -fx-border-radius: 9; -fx-background-radius: 9; "
                + "-fx-text-fill: " + Theme.title + "; -fx-font-size: 13px; -fx-padding: 9 12 9 12; "
                + "-fx-prompt-text-fill: " + Theme.muted + ";");
        VBox.setMargin(f, new Insets(0, 0, 14, 0));
    }

    /**
     * Builds the PIN input with the same look and spacing as configField, but through PasswordBox,
     * which takes the style string directly.
     */
    private PasswordBox passField(String prompt) {
        String style = "-fx-background-color: " + Theme.inputBg + "; -fx-border-color: " + Theme.inputBorder
                + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-text-fill: " + Theme.title
                + "; -fx-font-size: 13px; -fx-padding: 9 12 9 12; -fx-prompt-text-fill: " + Theme.muted + ";";
        PasswordBox f = new PasswordBox(prompt, style);
        VBox.setMargin(f, new Insets(0, 0, 14, 0));
        return f;
    }

    /**
     * Appends a bold caption to parent, so it must be called just before the control it names is
     * added.
     */
    private void label(String text, VBox parent) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + Theme.text + ";");
        VBox.setMargin(lbl, new Insets(0, 0, 6, 0));
        parent.getChildren().add(lbl);
    }

    /**
     * Shared rounded-card style used by all six cards, so the border and background change in one
     * place.
     */
    private String cardStyle() {
        return "-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border
                + "; -fx-border-radius: 14; -fx-background-radius: 14;";
    }
}
