/*
 * Keeps user settings in a properties file under .jalbevo in the home folder. The file is loaded
 * once when the class initialises. Every setter updates the in-memory map and then rewrites the
 * whole file. Read and write errors are ignored, so a failed write leaves the new value in memory
 * only for this run. The keys cover the login session, the output folder for signed files and the
 * signature-box appearance.
 */
package com.jalbevo.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Oturum jetonu / e-posta gibi kullanıcı tercihlerini diskte saklar. */
public final class Prefs {

    private static final Path FILE = Path.of(System.getProperty("user.home"), ".jalbevo", "prefs.properties");
    private static final Properties P = new Properties();

    static { load(); }

    /**
     * A missing file leaves the map empty, which makes every getter fall back to its default.
     */
    private static void load() {
        try {
            if (Files.exists(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) { P.load(in); }
            }
        } catch (Exception e) { /* yok say */ }
    }

    /**
     * Creates the folder if needed and replaces the file with the full current map.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                P.store(out, "JalbeVo");
            }
        } catch (Exception e) { /* yok say */ }
    }

    public static String get(String k) { return P.getProperty(k); }
    /**
     * A null value removes the key, so get returns null and typed getters return their defaults.
     */
    public static void set(String k, String v) { if (v == null) P.remove(k); else P.setProperty(k, v); save(); }
    /**
     * Only "true", in any case, parses as true. Any other stored text, such as "yes", reads as
     * false.
     */
    public static boolean getBool(String k, boolean def) {
        String v = P.getProperty(k); return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * Null arguments are stored as empty strings. rememberMe is forced to true, and all four keys
     * are written in a single save.
     */
    public static void saveSession(String token, String email, String fullName) {
        P.setProperty("token", token == null ? "" : token);
        P.setProperty("email", email == null ? "" : email);
        P.setProperty("fullName", fullName == null ? "" : fullName);
        P.setProperty("rememberMe", "true");
        save();
    }

    /**
     * The email and full name stay stored after logout.
     */
    public static void clearSession() {
        P.remove("token");
        P.remove("rememberMe");
        save();
    }

    /**
     * A session needs both rememberMe=true and a non-blank token.
     */
    public static boolean hasSession() {
        String t = P.getProperty("token");
        return getBool("rememberMe", false) && t != null && !t.isBlank();
    }

    public static String token() { return P.getProperty("token"); }
    public static String email() { return P.getProperty("email"); }
    public static String fullName() { return P.getProperty("fullName"); }

    /** Varsayılan imzalı dosya klasörü. */
    public static Path defaultSignedDir() {
        return Path.of(System.getProperty("user.home"), "JalbeVo İmzalı");
    }

    /**
     * A blank or unset value falls back to the default folder.
     */
    public static Path signedDir() {
        String v = P.getProperty("signedDir");
        return (v != null && !v.isBlank()) ? Path.of(v) : defaultSignedDir();
    }

    public static void setSignedDir(String path) {
        set("signedDir", (path == null || path.isBlank()) ? null : path);
    }

    // ── İmza alanı görünümü ──
    public static final String DEFAULT_SIG_TOP_TEXT = "Dijital olarak imzalayan";
    public static final double DEFAULT_SIG_FONT_PT = 9;

    /** Üst satır metni. Ayarlanmamışsa varsayılana döner. */
    public static String sigTopText() { String v = get("sig.topText"); return v == null ? DEFAULT_SIG_TOP_TEXT : v; }
    /**
     * Null is stored as "", not removed, so sigTopText then returns "" rather than the default
     * text.
     */
    public static void   setSigTopText(String v) { set("sig.topText", v == null ? "" : v); }

    /** Otomatik punto (varsayılan açık). */
    public static boolean sigFontAuto() { return getBool("sig.fontAuto", true); }
    public static void    setSigFontAuto(boolean b) { set("sig.fontAuto", String.valueOf(b)); }

    /** Punto değeri; okunamazsa varsayılan. */
    public static double sigFontSize() { try { return Double.parseDouble(get("sig.fontSize")); } catch (Exception e) { return DEFAULT_SIG_FONT_PT; } }
    /**
     * Stored with Double.toString, for example 9 becomes "9.0". sigFontSize returns the default 9
     * when the key is missing or unparsable.
     */
    public static void   setSigFontSize(double pt) { set("sig.fontSize", String.valueOf(pt)); }

    /** Çerçeve gösterilsin mi (varsayılan kapalı). */
    public static boolean sigShowFrame() { return getBool("sig.showFrame", false); }
    public static void    setSigShowFrame(boolean b) { set("sig.showFrame", String.valueOf(b)); }

    /** Kalın yazı (varsayılan açık). */
    public static boolean sigBold() { return getBool("sig.bold", true); }
    public static void    setSigBold(boolean b) { set("sig.bold", String.valueOf(b)); }

    /** İsim biçimlendirilsin mi (varsayılan açık). false → olduğu gibi. */
    public static boolean sigFormatName() { return getBool("sig.formatName", true); }
    public static void    setSigFormatName(boolean b) { set("sig.formatName", String.valueOf(b)); }

    private Prefs() {}
}
