/*
 * Registers four bundled Inter font faces with JavaFX so they can be used by family name. A face
 * that is missing or fails to load is logged to stderr and skipped without stopping the others.
 */
package com.jalbevo.ui;

import java.io.InputStream;

import javafx.scene.text.Font;

/** Uygulama fontlarını (Inter ailesi) classpath'ten JavaFX'e yükler. */
public final class Fonts {

    private static boolean loaded = false;

    /** Idempotent — birden fazla çağrılabilir. */
    public static void load() {
        if (loaded) return;
        // The flag is set before loading, so a later call returns at once even if some faces
        // failed.
        loaded = true;

        String[] files = {
            "Inter-Regular.ttf",
            "Inter-Medium.ttf",
            "Inter-SemiBold.ttf",
            "Inter-Bold.ttf"
        };
        for (String f : files) {
            try (InputStream in = Fonts.class.getResourceAsStream("/com/jalbevo/fonts/" + f)) {
                if (in == null) {
                    System.err.println("[Fonts] bulunamadı: " + f);
                    continue;
                }
                // Loading registers the face with JavaFX; the size 13 only affects the returned
                // Font, and a null result is skipped without logging.
                var font = Font.loadFont(in, 13);
                if (font != null) {
                    System.out.println("[Fonts] yüklendi: " + f + " → " + font.getFamily() + " (" + font.getName() + ")");
                }
            } catch (Exception e) {
                System.err.println("[Fonts] yükleme hatası " + f + ": " + e.getMessage());
            }
        }
    }

    private Fonts() {}
}
