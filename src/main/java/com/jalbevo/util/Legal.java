package com.jalbevo.util;

/** Yasal bağlantılar. */
public final class Legal {

    /** Varsayılan gizlilik politikası adresi. */
    public static final String PRIVACY_URL = "https://privacy.example/gizlilik";

    /** Etkin gizlilik adresi: sistem özelliği, sonra tercih, yoksa varsayılan. */
    public static String privacyUrl() {
        // A non-blank system property wins over a non-blank stored preference, which wins over the
        // default.
        String sys = System.getProperty("oto.privacy.url");
        if (sys != null && !sys.isBlank()) return sys;
        String pref = Prefs.get("privacyUrl");
        if (pref != null && !pref.isBlank()) return pref;
        return PRIVACY_URL;
    }

    private Legal() {}
}
