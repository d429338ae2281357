/*
 * Calls LocalAgent's static client methods directly against agents started by Agents, and checks
 * real signatures with Agents.assertSigned. Local signing needs a saved PIN and reserved quota.
 * Wrong PINs lock the token. Without a local token, signing is relayed to the account's token on
 * another agent. A batch row returns a signed certificate plus an ID card PDF.
 */
package com.jalbevo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbevo.Agents;
import com.jalbevo.Fx;
import com.jalbevo.Stubs;
import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** İş 6a/6b: SignPage'in ajan çağrıları (dosya ve alan seçiminden sonraki kısım), gerçek imzalarla. */
class LocalAgentSigningTest {

    private final ApiClient api = new ApiClient();
    private static final LocalAgent.SigAppearance AP =
            new LocalAgent.SigAppearance("Dijital olarak imzalayan", 0f, true, true, true);

    @AfterEach
    void stop() { Agents.stopAll(); }

    @Test
    void localTokenNeedsSavedPinAndQuotaThenSignsAtTheBox() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        ApiClient.setToken(acc.token());
        Agents.startLocal(Agents.token(true, "ali veli", acc.tcNo(), "4321"));
        // detectPort is negative until an agent is found.
        Fx.waitFor("ajan", () -> LocalAgent.detectPort() >= 0);
        int port = LocalAgent.detectPort();
        assertTrue(LocalAgent.localTokenPresent());
        byte[] pdf = Agents.pdf(2);

        assertFalse(LocalAgent.hasPin(port));
        // An empty PIN argument with no saved PIN is refused before any signing is attempted.
        IOException noPin = assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 1, 50, 60, 200, 50, false, "", AP));
        assertTrue(noPin.getMessage().contains("PIN"), noPin.getMessage());
        // The limit is still 0, so reserving one single signature fails with a quota message.
        IOException unpaid = assertThrows(IOException.class, () -> api.reserveQuota(1, "single"));
        assertTrue(unpaid.getMessage().contains("kota"), unpaid.getMessage());

        Stubs.SERVER.setMonthlyLimit(acc.email(), 5);
        // true asks the agent to remember the PIN.
        LocalAgent.setPin(port, "4321", true);
        assertTrue(LocalAgent.hasPin(port));
        // The reservation counts as use, so the profile shows 1 after this single signature.
        api.reserveQuota(1, "single");
        byte[] signed = LocalAgent.sign(port, pdf, 2, 50, 60, 200, 50, false, "", AP);
        Agents.assertSigned(signed, "ali veli", 2, 50, 60, 200, 50);
        assertEquals(1, api.getProfile().monthlyUsed());
    }

    @Test
    void wrongPinsLockTheTokenAndBadPageIsRefused() throws Exception {
        Agents.startLocal(Agents.token(true, "ali veli", "12345678901", "4321"));
        Fx.waitFor("ajan", () -> LocalAgent.detectPort() >= 0);
        int port = LocalAgent.detectPort();
        byte[] pdf = Agents.pdf(1);

        // The PIN is correct, so the refusal comes only from asking for page 9 of a one-page PDF.
        IOException page = assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 9, 1, 1, 10, 10, false, "4321", AP));
        assertTrue(page.getMessage().contains("Sayfa 9 yok"), page.getMessage());
        // Three wrong PINs: the first leaves 2 tries and the third locks the token.
        assertTrue(assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 1, 1, 1, 10, 10, false, "1", AP))
                .getMessage().contains("kalan deneme: 2"));
        assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 1, 1, 1, 10, 10, false, "1", AP));
        assertTrue(assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 1, 1, 1, 10, 10, false, "1", AP))
                .getMessage().contains("kilitlendi"));
        // Once locked, even the correct PIN is refused.
        assertTrue(assertThrows(IOException.class, () -> LocalAgent.sign(port, pdf, 1, 1, 1, 10, 10, false, "4321", AP))
                .getMessage().contains("kilitli"), "doğru PIN de kilitli token'ı açmaz");
    }

    @Test
    void withoutLocalTokenSignsThroughTheAccountsRemoteToken() throws Exception {
        Models.AuthResponse acc = Stubs.account(null);
        ApiClient.setToken(acc.token());
        Stubs.SERVER.setMonthlyLimit(acc.email(), 3);
        // The token and its holder sit only on this second agent, with PIN 9999.
        int tokenPort = Agents.start(Path.of(System.getProperty("user.home") + "2"), Agents.token(true, "ayşe kaya", acc.tcNo(), "9999"));
        LocalAgent.setPin(tokenPort, "9999", false);
        // The local agent has no token, so it must use the remote route.
        Agents.startLocal(Agents.token(false, "", "", ""));
        Fx.waitFor("ajanlar", () -> LocalAgent.detectPort() >= 0 && api.agentStatus().tokenPresent());
        int port = LocalAgent.detectPort();
        assertFalse(LocalAgent.localTokenPresent());

        // Relative box on page 1. The server address and session are passed so the local agent can
        // reach the account's token.
        byte[] signed = LocalAgent.signRemote(port, Agents.pdf(1), 1, 0.1f, 0.05f, 0.4f, 0.06f, true,
                ApiClient.BASE_URL, ApiClient.getToken(), AP);
        // 0.1 × 595.28 = 59.528, 0.05 × 841.89 = 42.0945, 0.4 × 595.28 = 238.112 and 0.06 × 841.89
        // = 50.5134 pt.
        Agents.assertSigned(signed, "ayşe kaya", 1, 0.1f * 595.28f, 0.05f * 841.89f, 0.4f * 595.28f, 0.06f * 841.89f);
        assertEquals(1, api.getProfile().monthlyUsed(), "uzak imza kotadan düşer");
    }

    @Test
    void batchRowIsSignedAtItsBoxWithIdCardAndMissingCertificateFailsTheRow() throws Exception {
        Agents.startLocal(Agents.token(true, "ali veli", "12345678901", "4321"));
        Fx.waitFor("ajan", () -> LocalAgent.detectPort() >= 0);
        int port = LocalAgent.detectPort();
        LocalAgent.setPin(port, "4321", false);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 30×40 PNG serves as the person's photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Map.of accepts at most 10 pairs, so the row is built in two calls inside a mutable
        // HashMap, which also allows the later remove.
        java.util.Map<String, Object> row = new java.util.HashMap<>(java.util.Map.of(
                "rowIndex", 0, "tcNo", "11122233344", "fullName", "Veli Can", "belgeNo", "B-7",
                "belgeDate", "2026-03-01", "gecerlilikDate", "2027-02-01", "qrUrl", "https://dogrula.example/7",
                "egitimMerkezi", "Merkez A", "photoBase64", java.util.Base64.getEncoder().encodeToString(png.toByteArray()),
                "pin", ""));
        // Page 1, box 60, 155, 160, 50, with a one-page certificate to sign.
        row.putAll(java.util.Map.of("signPage", 1, "signX", 60f, "signY", 155f, "signW", 160f, "signH", 50f,
                "certPdfBase64", java.util.Base64.getEncoder().encodeToString(Agents.pdf(1))));

        var res = LocalAgent.signRow(port, LocalAgent.mapper().writeValueAsString(row));
        assertTrue(res.path("success").asBoolean(), res.toString());
        Agents.assertSigned(java.util.Base64.getDecoder().decode(res.path("certBase64").asText()), "ali veli", 1, 60, 155, 160, 50);
        try (var card = org.apache.pdfbox.Loader.loadPDF(java.util.Base64.getDecoder().decode(res.path("cardBase64").asText()))) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(card);
            // The card shows the validity date as "01.02.2027", reordered from the ISO value
            // "2027-02-01".
            assertTrue(text.contains("Veli Can") && text.contains("11122233344") && text.contains("01.02.2027"), text);
            // An XObject on the card's first page is taken as the embedded photo.
            assertTrue(card.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "fotoğraf");
        }

        // Without a certificate, the row reports success false with an error instead of failing
        // the whole request.
        row.remove("certPdfBase64");
        var failed = LocalAgent.signRow(port, LocalAgent.mapper().writeValueAsString(row));
        assertFalse(failed.path("success").asBoolean());
        assertTrue(failed.path("error").asText().contains("sertifika"), failed.toString());
    }
}
