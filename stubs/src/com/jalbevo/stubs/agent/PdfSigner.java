/*
 * Signs a PDF with a visible signature by loading it with PDFBox and building a one-page template
 * whose widget holds a fitted, rotation-aware appearance stream with the holder's name. It then
 * saves incrementally with a detached CMS that the supplied DigestSigner builds from the SHA-256
 * of the bytes PDFBox hands over for signing. It also draws a card-sized PDF from a JSON row, with
 * an optional photo and QR code, using DejaVu fonts read from a fixed system folder.
 */
package com.jalbevo.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalbevo.stubs.Refused;
import com.jalbevo.util.Prefs;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Ajan yerine geçenin PDF işleri: görünür imza + ayrık CMS, ve kimlik kartı PDF'i. */
public final class PdfSigner {

    /** Ayrık CMS'i imzalanacak baytların SHA-256 özetinden üretir (yerel token ya da uzak token). */
    public interface DigestSigner { byte[] cms(byte[] digest) throws Exception; }

    /** İmza görünümü; verilmezse uygulamanın Prefs varsayılanları. */
    public record Look(String topText, float fontPt, boolean showFrame, boolean bold, boolean formatName) {
        static final Look DEFAULT = new Look(Prefs.DEFAULT_SIG_TOP_TEXT, 0, false, true, true);
    }

    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    /** PDF'i verilen kutuya (punto ya da rel=true ile sayfa oranı) görünür imzayla imzalar. */
    public static byte[] sign(byte[] pdf, int page, float x, float y, float w, float h, boolean rel,
                              Look look, String holder, DigestSigner signer) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (page < 1 || page > doc.getNumberOfPages())
                throw new Refused(400, "Sayfa " + page + " yok (belge " + doc.getNumberOfPages() + " sayfa).");
            PDPage p = doc.getPage(page - 1);
            PDRectangle box = p.getCropBox();
            PDRectangle rect = rel
                    ? new PDRectangle(box.getLowerLeftX() + x * box.getWidth(), box.getLowerLeftY() + y * box.getHeight(),
                                      w * box.getWidth(), h * box.getHeight())
                    : new PDRectangle(x, y, w, h);

            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            sig.setName(holder);
            sig.setSignDate(Calendar.getInstance());
            try (SignatureOptions opts = new SignatureOptions()) {
                opts.setVisualSignature(new ByteArrayInputStream(appearance(p.getMediaBox(), p.getRotation(), rect, look, holder)));
                opts.setPage(page - 1);
                doc.addSignature(sig, content -> {
                    try {
                        return signer.cms(MessageDigest.getInstance("SHA-256").digest(content.readAllBytes()));
                    } catch (RuntimeException | IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }, opts);
                doc.saveIncremental(out);
            }
            return out.toByteArray();
        }
    }

    /** İmza alanının görünümünü taşıyan tek sayfalık şablon: üst metin (boş değilse) ve imzalayanın adı. */
    private static byte[] appearance(PDRectangle pageBox, int rot, PDRectangle rect, Look look, String holder) throws IOException {
        try (PDDocument t = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage p = new PDPage(pageBox);
            t.addPage(p);
            PDAcroForm form = new PDAcroForm(t);
            t.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            form.getFields().add(field);
            widget.setRectangle(rect);
            widget.setPage(p);
            p.getAnnotations().add(widget);

            PDAppearanceStream ap = new PDAppearanceStream(t);
            ap.setResources(new PDResources());
            float w = rot % 180 == 0 ? rect.getWidth() : rect.getHeight(), h = rot % 180 == 0 ? rect.getHeight() : rect.getWidth();
            ap.setBBox(new PDRectangle(w, h));
            ap.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(rot)));   // döndürülmüş sayfada yazı ekranda düz durur
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(ap);
            widget.setAppearance(apd);

            PDType0Font font = font(t, look.bold());
            List<String> lines = new ArrayList<>();
            if (look.topText() != null && !look.topText().isBlank()) lines.add(look.topText().trim());
            lines.add(look.formatName() ? formatName(holder) : holder.trim());
            float size = look.fontPt();
            if (size <= 0) {   // kutuya sığdır
                float widest = 1;
                for (String l : lines) widest = Math.max(widest, font.getStringWidth(l) / 1000);
                size = Math.max(1, Math.min((w - 4) / widest, (h - 4) / (lines.size() * 1.25f)));
            }
            float lead = size * 1.25f;
            try (PDPageContentStream cs = new PDPageContentStream(t, ap)) {
                if (look.showFrame()) {
                    cs.setLineWidth(1);
                    cs.addRect(0.5f, 0.5f, w - 1, h - 1);
                    cs.stroke();
                }
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(2, (h + lines.size() * lead) / 2 - size);
                for (String l : lines) {
                    cs.showText(l);
                    cs.newLineAtOffset(0, -lead);
                }
                cs.endText();
            }
            t.save(out);
            return out.toByteArray();
        }
    }

    /** Satırın kimlik kartı: ad, TC, belge no, tarihler, eğitim merkezi, fotoğraf ve qrUrl'nin QR kodu. */
    public static byte[] idCard(JsonNode r) throws IOException {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage p = new PDPage(new PDRectangle(243, 153));   // 85,6 × 54 mm
            d.addPage(p);
            PDType0Font reg = font(d, false), bold = font(d, true);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.setNonStrokingColor(0f, 0.77f, 0.55f);
                cs.addRect(0, 131, 243, 22);
                cs.fill();
                cs.setNonStrokingColor(1f, 1f, 1f);
                text(cs, bold, 10, 8, 138, "KİMLİK KARTI");
                cs.setNonStrokingColor(0f, 0f, 0f);

                String photo = r.path("photoBase64").asText("");
                if (!photo.isBlank()) {
                    PDImageXObject img = PDImageXObject.createFromByteArray(d, Base64.getDecoder().decode(photo), "foto");
                    cs.drawImage(img, 8, 44, 60, 78);
                }
                float y = 116;
                text(cs, bold, 9, 76, y, r.path("fullName").asText(""));
                String[][] rows = {
                    {"TC", r.path("tcNo").asText("")},
                    {"Belge No", r.path("belgeNo").asText("")},
                    {"Veriliş", date(r.path("belgeDate").asText(""))},
                    {"Geçerlilik", date(r.path("gecerlilikDate").asText(""))},
                    {"Eğitim Merkezi", r.path("egitimMerkezi").asText("")}};
                for (String[] row : rows) {
                    y -= 13;
                    text(cs, reg, 7, 76, y, row[0] + ": " + row[1]);
                }
                String qr = r.path("qrUrl").asText("");
                if (!qr.isBlank()) {
                    BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0);
                    float cell = 44f / m.getWidth();
                    for (int i = 0; i < m.getWidth(); i++)
                        for (int j = 0; j < m.getHeight(); j++)
                            if (m.get(i, j)) cs.addRect(191 + i * cell, 50 - (j + 1) * cell, cell, cell);
                    cs.fill();
                }
            } catch (com.google.zxing.WriterException e) {
                throw new IOException("QR kodu üretilemedi: " + e.getMessage(), e);
            }
            d.save(out);
            return out.toByteArray();
        }
    }

    /** "ahmet mehmet yılmaz" → "Ahmet Mehmet YILMAZ" (Türkçe harf kurallarıyla). */
    static String formatName(String fullName) {
        Locale tr = Locale.forLanguageTag("tr-TR");
        String[] words = fullName.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (words[i].isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(i == words.length - 1 ? words[i].toUpperCase(tr)
                    : words[i].substring(0, 1).toUpperCase(tr) + words[i].substring(1).toLowerCase(tr));
        }
        return sb.toString();
    }

    public static PDType0Font font(PDDocument d, boolean bold) throws IOException {
        return PDType0Font.load(d, new File(FONT_DIR + (bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf")));
    }

    private static void text(PDPageContentStream cs, PDType0Font f, float size, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(f, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /** yyyy-MM-dd → dd.MM.yyyy */
    private static String date(String iso) {
        return iso.length() >= 10 && iso.charAt(4) == '-'
                ? iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4) : iso;
    }

    private PdfSigner() {}
}
