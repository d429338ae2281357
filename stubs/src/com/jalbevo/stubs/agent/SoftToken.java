/*
 * Reads presence, holder details, validity dates, a PIN and a try count from a Properties object,
 * and creates a new 2048-bit RSA key and self-signed certificate on every construction. login
 * checks presence, lock, a blank PIN and a wrong PIN in that order. Each wrong PIN lowers the
 * counter, and success resets it. testPin never calls login when the token is locked or has one
 * try left. cms runs login, then signs the given digest as a detached CMS.
 */
package com.jalbevo.stubs.agent;

import com.jalbevo.model.Models;
import com.jalbevo.stubs.Refused;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * E-imza token'ının (akıllı kart, bir cihaz) yerine geçen yazılım token'ı: takılı olup olmadığı, sahibi,
 * TC, veren, geçerlilik ve PIN ayarlardan gelir; kartın anahtarı yerine yazılım RSA anahtarı ve sahip adına
 * kendinden imzalı sertifika kullanılır. Yanlış PIN deneme hakkını azaltır, 0'da token kilitlenir.
 */
final class SoftToken {

    volatile boolean present;   // ajan, token.properties'ten her durum yazışında yeniden okur
    final String holderName, tcNo, issuer;
    final LocalDate validFrom, validTo;
    private final String pin;
    private final int maxTries;
    private int tries;
    private final KeyPair keys;
    private final X509Certificate cert;

    SoftToken(Properties s) throws Exception {
        present = Boolean.parseBoolean(s.getProperty("present", "true"));
        holderName = s.getProperty("holderName", "Deneme Kullanıcı");
        tcNo = s.getProperty("tcNo", "10000000146");
        issuer = s.getProperty("issuer", "JalbeVo Yazılım Token (yerine geçen)");
        validFrom = LocalDate.parse(s.getProperty("validFrom", LocalDate.now().minusYears(1).toString()));
        validTo = LocalDate.parse(s.getProperty("validTo", LocalDate.now().plusYears(2).toString()));
        pin = s.getProperty("pin", "123456");
        maxTries = Integer.parseInt(s.getProperty("tries", "3"));
        tries = maxTries;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        X500Name subject = new X500Name("CN=" + holderName + ", SERIALNUMBER=TCKN" + tcNo + ", O=" + issuer);
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(System.currentTimeMillis()), date(validFrom), date(validTo), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    String certSerial() { return cert.getSerialNumber().toString(16); }

    /** PIN'i token'a doğrulatır; hatalıysa deneme hakkı azalır. */
    synchronized void login(String given) {
        if (!present) throw new Refused(409, "E-imza token'ı takılı değil.");
        if (tries <= 0) throw new Refused(423, "Token kilitli — PIN deneme hakkı bitti.");
        if (given == null || given.isBlank())
            throw new Refused(400, "E-imza PIN'i girilmemiş — Ayarlar → E-imza PIN'i bölümünden girin.");
        if (!given.equals(pin)) {
            tries--;
            throw new Refused(403, tries == 0 ? "PIN hatalı — token kilitlendi." : "PIN hatalı (kalan deneme: " + tries + ").");
        }
        tries = maxTries;
    }

    /** Kayıtlı PIN'i dener; kilitliyken ya da son denemede deneme hakkı harcanmaz. */
    synchronized Models.TestPinResult testPin(String saved) {
        if (!present) return new Models.TestPinResult(false, "E-imza token'ı takılı değil.", false);
        if (tries <= 0) return new Models.TestPinResult(false, "Token kilitli — PIN deneme hakkı bitti.", true);
        if (tries == 1) return new Models.TestPinResult(false, "Son deneme hakkı kaldı — güvenlik için PIN denenmedi.", false);
        if (saved == null) return new Models.TestPinResult(false, "Bu makinede kayıtlı PIN yok.", false);
        try {
            login(saved);
            return new Models.TestPinResult(true, "PIN doğru.", false);
        } catch (Refused r) {
            return new Models.TestPinResult(false, r.getMessage(), tries == 0);
        }
    }

    /** Verilen özet (SHA-256) için ayrık CMS imzası; PIN önce doğrulanır. */
    byte[] cms(String givenPin, byte[] digest) throws Exception {
        login(givenPin);
        AttributeTable signed = new AttributeTable(new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(digest))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        gen.addCertificate(new JcaX509CertificateHolder(cert));
        return gen.generate(new CMSAbsentContent(), false).getEncoded();
    }

    private static Date date(LocalDate d) { return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()); }
}
