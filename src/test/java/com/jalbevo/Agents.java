/*
 * Starts in-process agent stubs against the server stub and checks PDFs that come back signed.
 * start and startLocal each build an AgentStub that points at Stubs.url(), record it in RUNNING
 * and return the value of its start(). Callers pair them with stopAll, which stops and forgets
 * every recorded stub. token builds the Properties a stub is given, pdf makes blank input
 * documents, and assertSigned inspects the last signature of the output.
 */
package com.jalbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.stubs.agent.AgentStub;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** Ajan yerine geçenleri bu JVM'de başlatır ve imzalı PDF'leri denetler. */
public final class Agents {

    /**
     * A plain ArrayList shared by every caller in the JVM, with no synchronization. It grows on
     * each start and is emptied only by stopAll.
     */
    private static final List<AgentStub> RUNNING = new ArrayList<>();

    /** Kullanıcının makinesindeki ajan: ev klasörü target/home (LocalAgent'ın okuduğu yer). */
    public static int startLocal(Properties token) throws Exception {
        // Uses whatever user.home is in this JVM as the home folder, so the stub shares its folder
        // with code under test that reads the same property.
        return start(Path.of(System.getProperty("user.home")), token);
    }

    /** Token'ın takılı olduğu "başka makine": ayrı bir ev klasörü. */
    public static int start(Path home, Properties token) throws Exception {
        // Deleting a saved agent-pin file makes each stub begin with no stored PIN, even when a
        // home is reused after a test saved one; deleteIfExists does nothing if the file is
        // absent.
        java.nio.file.Files.deleteIfExists(home.resolve(".jalbevo").resolve("agent-pin"));   // yeni makine: kayıtlı PIN yok
        AgentStub a = new AgentStub(home, token, Stubs.url());
        // The stub is recorded before start runs, so stopAll can still reach it if start throws.
        RUNNING.add(a);
        return a.start();
    }

    /**
     * Every value is stored as a string, with present as "true" or "false". A null holder, tcNo or
     * pin makes setProperty throw NullPointerException.
     */
    public static Properties token(boolean present, String holder, String tcNo, String pin) {
        Properties p = new Properties();
        p.setProperty("present", String.valueOf(present));
        p.setProperty("holderName", holder);
        p.setProperty("tcNo", tcNo);
        p.setProperty("pin", pin);
        return p;
    }

    /**
     * Stops the stubs in start order, then clears the list so the next test begins with none
     * recorded.
     */
    public static void stopAll() {
        RUNNING.forEach(AgentStub::stop);
        RUNNING.clear();
    }

    /**
     * Each page is a blank A4 page, and the returned bytes are the whole saved document.
     */
    public static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** PDF'in son imzası geçerli, imzalayan sertifikası holder adına ve görünür alanı verilen kutuda. */
    public static void assertSigned(byte[] pdf, String holder, int page, float x, float y, float w, float h) throws Exception {
        // Only the last signature dictionary is examined; any earlier signatures are not checked.
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDSignature sig = d.getLastSignatureDictionary();
            // getSignedContent returns the bytes covered by the signature's byte range and
            // getContents returns the embedded CMS, so the check runs as a detached signature over
            // exactly those ranges.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)), sig.getContents(pdf));
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            // The certificate is taken from those embedded in the CMS by matching the first
            // signer's ID, and verify then checks the signature against that certificate's key.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)), "CMS imzası doğrulanmalı");
            // This is a substring test on the subject string, so the holder must appear exactly as
            // written in the CN; for example "ayşe kaya" needs "CN=ayşe kaya".
            assertTrue(cert.getSubject().toString().contains("CN=" + holder), cert.getSubject().toString());
            PDSignatureField field = null;
            // Keeps the last field, in field-tree order, that carries a signature.
            for (PDField f : d.getDocumentCatalog().getAcroForm().getFieldTree())
                if (f instanceof PDSignatureField sf && sf.getSignature() != null) field = sf;
            var widget = field.getWidgets().get(0);
            // The page argument is 1-based. Underlying COS dictionaries are compared because
            // PDPage wrappers are fresh objects on each call.
            assertEquals(d.getPage(page - 1).getCOSObject(), widget.getPage().getCOSObject());
            PDRectangle r = widget.getRectangle();
            // Coordinates are PDF points from the page's lower left, with a half-point tolerance;
            // for example, x = 50 accepts 49.5 through 50.5.
            assertEquals(x, r.getLowerLeftX(), 0.5);
            assertEquals(y, r.getLowerLeftY(), 0.5);
            assertEquals(w, r.getWidth(), 0.5);
            assertEquals(h, r.getHeight(), 0.5);
        }
    }

    private Agents() {}
}
