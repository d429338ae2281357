/*
 * Renders every page of a PDF once with PDFBox, converts each page to a JavaFX image, and shows
 * the pages one at a time in a modal window. Four per-page lists hold the image, crop box, render
 * scale and rotation, all indexed by the same page number. Mouse handlers on the page pane write a
 * pixel rectangle into shared arrays. After each change, drawBox redraws the signature preview
 * over that rectangle. On confirm, the pixel rectangle is converted back into PDF points of the
 * unrotated page, and show returns it after showAndWait ends.
 */
package com.jalbevo.ui;

import com.jalbevo.util.Prefs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * İmza alanı seçici: PDF'in sayfalarını gösterir, kullanıcı imzanın yerini fareyle sürükleyerek çizer.
 * Kutunun içinde imza, Ayarlar'daki görünümle ve kullanıcının adıyla önizlenir.
 */
public final class PdfRegionSelector {

    /** İmza görünümü (Ayarlar → İmza Görünümü). fontPt 0 → kutuya sığdır. */
    public record Appearance(String topText, float fontPt, boolean showFrame, boolean bold, boolean formatName) {}

    /** Seçilen alan. page 1'den başlar; x, y, width, height PDF puntosu (orijin sayfanın sol alt köşesi,
     *  (x, y) kutunun sol alt köşesi); relX..relH aynı kutunun sayfa boyutuna oranı. */
    public record Region(int page, float x, float y, float width, float height,
                         float relX, float relY, float relW, float relH, Appearance appearance) {}

    /** Sayfanın ekrandaki uzun kenarı (px). */
    private static final double VIEW = 720;

    /** Seçiciyi modal açar; onaylanırsa alanı, iptal edilirse null döner. Okunamayan PDF'te hatayı gösterir, null döner. */
    public static Region show(Window owner, byte[] pdf, String title, String fullName) {
        // These four lists are parallel: entry i of each list describes page i, and later code
        // reads them all with page[0].
        List<Image> images = new ArrayList<>();
        List<PDRectangle> boxes = new ArrayList<>();
        List<Float> scales = new ArrayList<>();
        List<Integer> rotations = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDRectangle box = doc.getPage(i).getCropBox();
                // The scale puts the page's longer side at 720 px on screen. For a 595×842 pt crop
                // box, scale = 720/842 ≈ 0.855, so the rendered image is about 509×720 px.
                float scale = (float) (VIEW / Math.max(box.getWidth(), box.getHeight()));
                images.add(toFx(renderer.renderImage(i, scale)));
                boxes.add(box);
                scales.add(scale);
                rotations.add(doc.getPage(i).getRotation());
            }
        } catch (IOException e) {
            // A load or render failure stops here, before any window is built, so the caller gets
            // null just as it would after a cancel.
            Alert err = new Alert(Alert.AlertType.ERROR, "PDF okunamadı: " + e.getMessage());
            if (owner != null) err.initOwner(owner);
            err.setTitle(title);
            err.setHeaderText(null);
            err.showAndWait();
            return null;
        }
        // An automatic font size is encoded as fontPt 0, which drawBox reads as "fit the text to
        // the box".
        Appearance ap = new Appearance(Prefs.sigTopText(), Prefs.sigFontAuto() ? 0f : (float) Prefs.sigFontSize(),
                Prefs.sigShowFrame(), Prefs.sigBold(), Prefs.sigFormatName());
        // A null name previews as an empty line. Otherwise the name is either reformatted or only
        // trimmed, depending on the appearance setting.
        String name = fullName == null ? "" : (ap.formatName() ? formatName(fullName) : fullName.trim());

        Stage stage = new Stage();
        if (owner != null) stage.initOwner(owner);
        // With an owner, only that window is blocked. Without one, the whole application is
        // blocked.
        stage.initModality(owner != null ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
        stage.setTitle(title);

        // ── Sayfa + çizilen kutu + imza önizlemesi ──
        ImageView view = new ImageView();
        Label topLbl = new Label(ap.topText());
        Label nameLbl = new Label(name);
        boolean hasTop = ap.topText() != null && !ap.topText().isBlank();
        // Turning managed off as well as visible keeps a blank top text from taking space in the
        // VBox, so the name line moves to the top.
        topLbl.setVisible(hasTop); topLbl.setManaged(hasTop);
        VBox preview = new VBox(0, topLbl, nameLbl);
        preview.setAlignment(Pos.CENTER_LEFT);
        preview.setPadding(new Insets(2));
        preview.setVisible(false);
        Pane sheet = new Pane(view, preview);
        sheet.setCursor(Cursor.CROSSHAIR);

        // Single-element arrays act as mutable state shared by the lambdas below, because captured
        // locals must be effectively final.
        int[] page = {0};
        double[] start = new double[2];
        double[] sel = new double[4];   // x, y, w, h (px, sayfanın sol üstünden)
        Region[] result = {null};

        Label pageLbl = new Label();
        pageLbl.setStyle("-fx-font-size: 13px; -fx-text-fill: " + Theme.title + ";");
        Label hint = new Label("İmza alanını sayfa üzerinde sürükleyerek çizin.");
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill: " + Theme.muted + ";");
        Button prev = new Button("‹ Önceki");
        Button next = new Button("Sonraki ›");
        Button cancel = new Button("İptal");
        Button confirm = new Button("Onayla");
        String outline = "-fx-background-color: " + Theme.cardAlt + "; -fx-text-fill: " + Theme.text + "; -fx-border-color: "
                + Theme.border + "; -fx-border-radius: 9; -fx-background-radius: 9; -fx-font-size: 13px; -fx-cursor: hand; -fx-padding: 7 14 7 14;";
        for (Button b : new Button[]{prev, next, cancel}) b.setStyle(outline);
        confirm.setStyle("-fx-background-color: #00C48C; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; "
                + "-fx-background-radius: 9; -fx-cursor: hand; -fx-padding: 7 18 7 18;");
        // Confirm stays disabled until drawBox sees a rectangle with positive width and height.
        confirm.setDisable(true);

        // Syncs the preview and the confirm button with sel. A zero width or height hides the
        // preview and disables confirm. Otherwise the preview is pinned to exactly the selected
        // size, so text that does not fit cannot stretch it.
        Runnable drawBox = () -> {
            boolean has = sel[2] > 0 && sel[3] > 0;
            preview.setVisible(has);
            confirm.setDisable(!has);
            if (!has) return;
            preview.relocate(sel[0], sel[1]);
            preview.setMinSize(sel[2], sel[3]);
            preview.setPrefSize(sel[2], sel[3]);
            preview.setMaxSize(sel[2], sel[3]);
            // A fixed point size is multiplied by the page's render scale to get screen pixels, so
            // the preview matches the PDF output; for example, 10 pt at scale 0.855 gives 8.55 px.
            // An automatic size is fitted inside the box minus 10 px horizontally and 8 px
            // vertically.
            double px = ap.fontPt() > 0 ? ap.fontPt() * scales.get(page[0])
                    : fitSize(hasTop ? new String[]{ap.topText(), name} : new String[]{name}, ap.bold(), sel[2] - 10, sel[3] - 8);
            Font f = Font.font("System", ap.bold() ? FontWeight.BOLD : FontWeight.NORMAL, px);
            topLbl.setFont(f);
            nameLbl.setFont(f);
            // A shown frame previews as a solid dark border. Otherwise a dashed green outline
            // marks the area only.
            preview.setStyle("-fx-background-color: rgba(0,196,140,0.12); -fx-border-style: "
                    + (ap.showFrame() ? "solid" : "dashed") + "; -fx-border-color: "
                    + (ap.showFrame() ? "#111827" : "#00C48C") + "; -fx-border-width: 1;");
        };
        // Every page switch goes through this, so the buttons, the label and the cleared selection
        // always match page[0].
        Runnable showPage = () -> {
            Image img = images.get(page[0]);
            view.setImage(img);
            sheet.setPrefSize(img.getWidth(), img.getHeight());
            pageLbl.setText("Sayfa " + (page[0] + 1) + " / " + images.size());
            prev.setDisable(page[0] == 0);
            next.setDisable(page[0] == images.size() - 1);
            sel[2] = sel[3] = 0;   // kutu sayfaya aittir
            drawBox.run();
        };
        // The buttons need no bounds checks because showPage disables prev on the first page and
        // next on the last.
        prev.setOnAction(e -> { page[0]--; showPage.run(); });
        next.setOnAction(e -> { page[0]++; showPage.run(); });

        sheet.setOnMousePressed(e -> {
            // Coordinates are clamped to the image size, so a drag that leaves the page stops at
            // its edge.
            start[0] = clamp(e.getX(), view.getImage().getWidth());
            start[1] = clamp(e.getY(), view.getImage().getHeight());
        });
        sheet.setOnMouseDragged(e -> {
            double x2 = clamp(e.getX(), view.getImage().getWidth());
            double y2 = clamp(e.getY(), view.getImage().getHeight());
            // Taking the min corner and absolute sizes lets the user drag in any direction; sel
            // always holds the top-left corner and a non-negative size.
            sel[0] = Math.min(start[0], x2); sel[1] = Math.min(start[1], y2);
            sel[2] = Math.abs(x2 - start[0]); sel[3] = Math.abs(y2 - start[1]);
            drawBox.run();
        });
        sheet.setOnMouseReleased(e -> {
            if (sel[2] < 8 || sel[3] < 8) { sel[2] = sel[3] = 0; drawBox.run(); }   // yanlışlıkla tıklama
        });

        cancel.setOnAction(e -> stage.close());
        confirm.setOnAction(e -> {
            PDRectangle box = boxes.get(page[0]);
            float s = scales.get(page[0]);
            int rot = rotations.get(page[0]);   // görüntü döndürülmüş sayfadır; kutu döndürülmemiş sayfa uzayına çevrilir
            // u, v, du and dv are the rectangle in PDF points, measured from the top-left of the
            // displayed (rotated) page.
            float u = (float) (sel[0] / s), v = (float) (sel[1] / s), du = (float) (sel[2] / s), dv = (float) (sel[3] / s);
            // At 90° and 270° the page's axes are swapped, so the on-screen width becomes the PDF
            // height and the reverse.
            float w = rot % 180 == 0 ? du : dv, h = rot % 180 == 0 ? dv : du;
            // Each case maps the displayed rectangle back onto the unrotated page with its origin
            // at the bottom left. Any rotation other than 90, 180 or 270 falls to the 0° mapping.
            float x = switch (rot) { case 90 -> v; case 180 -> box.getWidth() - u - du; case 270 -> box.getWidth() - v - dv; default -> u; };
            // At 0°, y flips the top-down screen axis. With scale 0.855 and sel = (85.5, 171, 171,
            // 85.5), we get u=100, v=200, du=200, dv=100; on an 842 pt-high page, y = 842 − 200 −
            // 100 = 542.
            float y = switch (rot) { case 90 -> u; case 180 -> v; case 270 -> box.getHeight() - u - du; default -> box.getHeight() - v - dv; };
            // Absolute x and y add the crop box's lower-left offset. The relative values are taken
            // before that offset, as fractions of the crop box size; for example, x=100 on a 595
            // pt-wide page gives relX ≈ 0.168.
            result[0] = new Region(page[0] + 1, box.getLowerLeftX() + x, box.getLowerLeftY() + y, w, h,
                    x / box.getWidth(), y / box.getHeight(), w / box.getWidth(), h / box.getHeight(), ap);
            stage.close();
        });

        // This type is fully qualified because the nested record Region hides JavaFX's Region
        // inside this class.
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(10, prev, pageLbl, next, spacer, hint, cancel, confirm);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12, 16, 12, 16));
        bar.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border
                + " transparent transparent transparent; -fx-border-width: 1 0 0 0;");

        ScrollPane scroll = new ScrollPane(sheet);
        scroll.setPrefViewportWidth(VIEW);
        // This height always evaluates to 640, slightly shorter than a page's 720 px long side.
        scroll.setPrefViewportHeight(Math.min(VIEW, 640));
        scroll.setStyle("-fx-background: " + Theme.bg + "; -fx-background-color: " + Theme.bg + ";");

        BorderPane root = new BorderPane(scroll, null, null, bar, null);
        // This must run before the window is shown, so the first page image, the pane size and the
        // page label are in place.
        showPage.run();
        stage.setScene(new Scene(root));
        stage.showAndWait();
        // showAndWait blocks until the window closes. result[0] is set only by confirm, so closing
        // the window or pressing cancel returns null.
        return result[0];
    }

    /** "ahmet mehmet yılmaz" → "Ahmet Mehmet YILMAZ" (Türkçe harf kurallarıyla). */
    private static String formatName(String fullName) {
        Locale tr = Locale.forLanguageTag("tr-TR");
        // Splitting the trimmed name on runs of whitespace drops extra spaces. A blank name yields
        // a single empty word, which is skipped, so the result is "".
        String[] words = fullName.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            // The last word is fully uppercased and the others are capitalised. The Turkish locale
            // keeps dotted and dotless i correct: "ali veli" becomes "Ali VELİ", and a single word
            // such as "ayşe" becomes "AYŞE".
            sb.append(i == words.length - 1 ? w.toUpperCase(tr)
                    : w.substring(0, 1).toUpperCase(tr) + w.substring(1).toLowerCase(tr));
        }
        return sb.toString();
    }

    /** Satırların kutuya sığdığı en büyük yazı boyutu (px). */
    private static double fitSize(String[] lines, boolean bold, double w, double h) {
        // Starting at 1 keeps the division below finite when every line is empty.
        double widest = 1;
        for (String l : lines) {
            Text t = new Text(l);
            // Widths are measured at 10 px, and text width grows in proportion to font size, so
            // 10·w/widest would exactly fill the width.
            t.setFont(Font.font("System", bold ? FontWeight.BOLD : FontWeight.NORMAL, 10));
            widest = Math.max(widest, t.getLayoutBounds().getWidth());
        }
        // The width term uses 95% of that full-width size. The height term allows 1.25 line
        // heights per line. For example, widest = 100 px at 10 px with w = 190 gives 18.05; h = 40
        // with two lines gives 16; so the result is 16, and never below 1.
        return Math.max(1, Math.min(9.5 * w / widest, h / (lines.length * 1.25)));
    }

    private static double clamp(double v, double max) { return Math.max(0, Math.min(v, max)); }

    private static Image toFx(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // Reads the whole image as packed ARGB ints with a row stride of w, which is the same
        // layout setPixels expects below.
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        WritableImage out = new WritableImage(w, h);
        out.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), argb, 0, w);
        return out;
    }

    private PdfRegionSelector() {}
}
