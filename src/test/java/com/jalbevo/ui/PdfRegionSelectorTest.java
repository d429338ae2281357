/*
 * Exercises the PDF signature-area picker through its window: page navigation, dragging a box with
 * synthetic mouse events, confirming, and the Region that comes back. show runs through Fx.later,
 * and its return value completes a CompletableFuture that the test reads after pressing Onayla or
 * closing the window. Expected values are derived from the page size in points and the 720-pixel
 * long edge stated in the test comments. The checks cover absolute points from the lower left,
 * page-relative fractions, rotated pages, and the null result on cancel or unreadable input.
 */
package com.jalbevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.Fx;
import com.jalbevo.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class PdfRegionSelectorTest {

    /** İki sayfalık PDF: 1. sayfa A4, 2. sayfa Letter. */
    static byte[] twoPagePdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A4 comes first and Letter (612 × 792 pt) second, so the first test's arithmetic
            // holds only after moving to page 2.
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.addPage(new PDPage(PDRectangle.LETTER));
            doc.save(out);
            return out.toByteArray();
        }
    }

    static Stage open(byte[] pdf, String title, CompletableFuture<PdfRegionSelector.Region> result) throws Exception {
        // show is queued without waiting because the test must keep acting on its window. Whatever
        // show returns, a Region or null, completes the future.
        Fx.later(() -> result.complete(PdfRegionSelector.show(null, pdf, title, "ahmet ışık yılmaz")));
        Fx.waitFor("seçici penceresi", () -> Fx.window(title) != null);
        return Fx.call(() -> Fx.window(title));
    }

    static Pane sheet(Stage st) {
        // The sheet is taken to be the first Pane with an ImageView as a direct child; orElseThrow
        // fails the test if there is none.
        return Fx.all(st.getScene().getRoot(), Pane.class).stream()
                .filter(p -> p.getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof ImageView))
                .findFirst().orElseThrow();
    }

    static void drag(Pane sheet, double x1, double y1, double x2, double y2) {
        // Press, a drag to the midpoint, a drag to the end, then release, so the selector sees
        // movement before the final position.
        mouse(sheet, MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(sheet, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(sheet, MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(sheet, MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    static void mouse(Pane sheet, javafx.event.EventType<MouseEvent> type, double x, double y) {
        // MouseEvent takes scene coordinates, so sheet-local points are converted first. The fifth
        // boolean in the event sets primaryButtonDown.
        Point2D s = sheet.localToScene(x, y);
        sheet.fireEvent(new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void boxDrawnOnSecondPageComesBackInPdfPointsFromLowerLeft() throws Exception {
        // Automatic font size and name formatting. The test expects fontPt 0 and the preview
        // "Ahmet Işık YILMAZ" from "ahmet ışık yılmaz".
        Prefs.setSigFontAuto(true);
        Prefs.setSigFormatName(true);
        CompletableFuture<PdfRegionSelector.Region> result = new CompletableFuture<>();
        Stage st = open(twoPagePdf(), "Seçim testi", result);

        Fx.run(() -> Fx.labeled(st.getScene().getRoot(), Button.class, "Sonraki").fire());
        assertNotNull(Fx.call(() -> Fx.labeled(st.getScene().getRoot(), Label.class, "Sayfa 2 / 2")));
        Pane sheet = Fx.call(() -> sheet(st));
        // Sol alttan sürüklenen kutu (sayfa 792 pt yüksek → 720 px; 1 pt = 720/792 px)
        Fx.run(() -> drag(sheet, 250, 700, 50, 600));
        assertNotNull(Fx.call(() -> Fx.labeled(st.getScene().getRoot(), Label.class, "Ahmet Işık YILMAZ")),
                "önizleme adı Ad SOYAD biçiminde göstermeli");
        Fx.run(() -> Fx.labeled(st.getScene().getRoot(), Button.class, "Onayla").fire());

        PdfRegionSelector.Region r = result.get(10, TimeUnit.SECONDS);
        double s = 720.0 / 792.0;
        assertEquals(2, r.page());
        assertEquals(50 / s, r.x(), 0.5);
        assertEquals(792 - 700 / s, r.y(), 0.5);
        assertEquals(200 / s, r.width(), 0.5);
        assertEquals(100 / s, r.height(), 0.5);
        // Relative values divide by the Letter page size; for example relX = 55/612 ≈ 0.0899 and
        // relY = 22/792 ≈ 0.0278.
        assertEquals(r.x() / 612, r.relX(), 1e-4);
        assertEquals(r.y() / 792, r.relY(), 1e-4);
        assertEquals(r.width() / 612, r.relW(), 1e-4);
        assertEquals(r.height() / 792, r.relH(), 1e-4);
        assertEquals(0f, r.appearance().fontPt());
    }

    @Test
    void boxDrawnOnRotatedPageComesBackInUnrotatedPageSpace() throws Exception {
        // 400 × 200 pt sayfa; uzun kenar 720 px → 1 pt = 1,8 px. Ekranda (20, 40) pt'den 40 × 20 pt'lik kutu.
        float[][] expected = {{90, 40, 20, 20, 40}, {180, 340, 40, 40, 20}, {270, 340, 140, 20, 40}};
        // Each row is the rotation, then the expected x, y, width and height in unrotated points.
        // Width and height swap at 90 and 270.
        for (float[] c : expected) {
            byte[] pdf;
            try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                PDPage p = new PDPage(new PDRectangle(400, 200));
                p.setRotation((int) c[0]);
                doc.addPage(p);
                doc.save(out);
                pdf = out.toByteArray();
            }
            CompletableFuture<PdfRegionSelector.Region> result = new CompletableFuture<>();
            // The rotation in the title, for example "Döndürülmüş 90.0", lets each pass find its
            // own window.
            Stage st = open(pdf, "Döndürülmüş " + c[0], result);
            Pane sheet = Fx.call(() -> sheet(st));
            // At 1.8 px per pt, 36, 72 → 108, 108 px is (20, 40) → (60, 60) pt. At 180 both axes
            // flip, giving x = 400 − 60 = 340 and y = 40, because the box's top edge, 40 pt below
            // the screen top, becomes its bottom edge 40 pt above the page bottom.
            Fx.run(() -> drag(sheet, 36, 72, 108, 108));
            Fx.run(() -> Fx.labeled(st.getScene().getRoot(), Button.class, "Onayla").fire());
            PdfRegionSelector.Region r = result.get(10, TimeUnit.SECONDS);
            assertEquals(c[1], r.x(), 0.01, "x, döndürme " + c[0]);
            assertEquals(c[2], r.y(), 0.01, "y, döndürme " + c[0]);
            assertEquals(c[3], r.width(), 0.01, "genişlik, döndürme " + c[0]);
            assertEquals(c[4], r.height(), 0.01, "yükseklik, döndürme " + c[0]);
            // Relative values divide by the unrotated 400 × 200 page whatever the rotation.
            assertEquals(c[1] / 400, r.relX(), 1e-4);
            assertEquals(c[2] / 200, r.relY(), 1e-4);
        }
    }

    @Test
    void noBoxMeansNoConfirmAndClosingReturnsNull() throws Exception {
        CompletableFuture<PdfRegionSelector.Region> result = new CompletableFuture<>();
        Stage st = open(twoPagePdf(), "Kapatma testi", result);
        Button confirm = Fx.call(() -> Fx.labeled(st.getScene().getRoot(), Button.class, "Onayla"));
        // Onayla starts disabled while no box is drawn.
        assertTrue(confirm.isDisabled());
        Pane sheet = Fx.call(() -> sheet(st));
        Fx.run(() -> drag(sheet, 100, 100, 103, 102));   // tıklama kutu sayılmaz
        assertTrue(Fx.call(confirm::isDisabled));
        Fx.run(st::close);
        // Closing without confirming must complete the future with null.
        assertNull(result.get(10, TimeUnit.SECONDS));

        // PDF olmayan dosya: hata gösterilir, null döner
        CompletableFuture<PdfRegionSelector.Region> bad = new CompletableFuture<>();
        // The lookup by title here finds the error window, which must carry the "PDF okunamadı"
        // text.
        Stage alert = open("pdf değil".getBytes(), "Bozuk PDF", bad);
        assertNotNull(Fx.call(() -> Fx.labeled(alert.getScene().getRoot(), Label.class, "PDF okunamadı")));
        Fx.run(alert::close);
        assertNull(bad.get(10, TimeUnit.SECONDS));
    }
}
