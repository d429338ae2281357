/*
 * Keeps one app-wide light or dark mode together with a matching palette of CSS color strings,
 * restoring the mode from Prefs when the class loads. The set method changes the mode and rewrites
 * every color field in one step. The applyUserAgent, decorate and logoResource methods read the
 * current mode, so call them after set to make a change visible. The persist method stores the
 * mode's enum name, which the static block reads back with valueOf.
 */
package com.jalbevo.ui;

import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;

import com.jalbevo.util.Prefs;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.scene.Scene;

public final class Theme {

    public enum Mode { LIGHT, DARK }

    private static Mode mode = Mode.LIGHT;

    // Restore the saved theme, falling back to light on a missing or unknown value
    static {
        Mode m = Mode.LIGHT;
        // Mode.valueOf throws on a name that matches no constant, so the catch leaves m as LIGHT.
        try { if (Prefs.get("theme") != null) m = Mode.valueOf(Prefs.get("theme")); } catch (Exception ignored) {}
        set(m);
    }

    /**
     * The dark and light branches of set both assign every one of these fields, so after set they
     * all belong to one palette.
     */
    public static String bg, card, cardAlt, border, title, text, muted,
            inputBg, inputBorder, dropBg, dropHover;

    public static Mode mode() { return mode; }
    public static boolean isDark() { return mode == Mode.DARK; }

    public static void set(Mode m) {
        mode = m;
        if (m == Mode.DARK) {
            bg = "#0d1117"; card = "#161b22"; cardAlt = "#1c232c";
            border = "#2a313a"; title = "#f0f6fc"; text = "#c9d1d9"; muted = "#8b949e";
            inputBg = "#0d1117"; inputBorder = "#30363d";
            dropBg = "#161b22"; dropHover = "#13251d";
        } else {
            bg = "#f6f8fa"; card = "white"; cardAlt = "#f9fafb";
            border = "#e5e7eb"; title = "#111827"; text = "#374151"; muted = "#6b7280";
            inputBg = "white"; inputBorder = "#e5e7eb";
            dropBg = "white"; dropHover = "#f0fdf8";
        }
    }

    public static void applyUserAgent() {
        Application.setUserAgentStylesheet(isDark()
                ? new NordDark().getUserAgentStylesheet()
                : new NordLight().getUserAgentStylesheet());
    }

    public static void decorate(Scene scene) {
        // A scene with no root is skipped with no change.
        if (scene == null || scene.getRoot() == null) return;
        ObservableList<String> sc = scene.getRoot().getStyleClass();
        // Both classes are removed before one is added, so repeated calls or mode switches leave
        // exactly one of "dark" or "light" on the root.
        sc.remove("dark"); sc.remove("light");
        sc.add(isDark() ? "dark" : "light");
    }

    public static void persist() { Prefs.set("theme", mode.name()); }

    public static String logoResource() {
        return isDark()
                ? "/com/jalbevo/assets/logo.png"
                : "/com/jalbevo/assets/logo_light.png";
    }

    private Theme() {}
}
