/*
 * Wraps one card node in a padded, transparent StackPane inside a borderless, transparent
 * ScrollPane that never shows a horizontal bar.
 */
package com.jalbevo.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/** Giriş / kayıt / şifre sıfırlama sayfalarının ortak yerleşimi. */
public final class AuthLayout {

    /** Kartı sayfanın ortasına koyar; pencere küçükse sayfa kaydırılabilir. */
    public static ScrollPane centerScroll(Node card) {
        if (card instanceof Region r) r.setMaxHeight(Region.USE_PREF_SIZE);   // kart dikeyde uzamasın
        StackPane center = new StackPane(card);
        center.setPadding(new Insets(32));
        center.setStyle("-fx-background-color: transparent;");

        ScrollPane scroll = new ScrollPane(center);
        scroll.setFitToWidth(true);
        // Fitting to width and height stretches the StackPane over the viewport, so the card stays
        // centred both ways while the viewport is larger than the card.
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-padding: 0;");
        return scroll;
    }

    /**
     * Only the static method is used, so the class is never instantiated.
     */
    private AuthLayout() {}
}
