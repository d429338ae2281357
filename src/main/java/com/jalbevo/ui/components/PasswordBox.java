/*
 * A password input with an eye icon that switches between a masked PasswordField and a plain
 * TextField stacked in the same pane. The two fields share one text through a bidirectional
 * binding, so getText, textProperty and clear work on the masked field yet still see and affect
 * typing in either field. Only one field is visible and managed at a time, and toggle swaps them
 * and moves focus.
 */
package com.jalbevo.ui.components;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class PasswordBox extends StackPane {

    private final PasswordField masked = new PasswordField();
    private final TextField shown = new TextField();
    private final FontIcon eye = new FontIcon(Feather.EYE);
    private boolean revealed = false;

    /**
     * fieldStyle must be non-null, because withEyeRoom calls contains on it.
     */
    public PasswordBox(String prompt, String fieldStyle) {
        String style = withEyeRoom(fieldStyle);

        masked.setPromptText(prompt);
        shown.setPromptText(prompt);
        masked.setStyle(style);
        shown.setStyle(style);

        shown.textProperty().bindBidirectional(masked.textProperty());

        // An unmanaged node takes no layout space, so the hidden field does not change the pane's
        // size.
        shown.setManaged(false);
        shown.setVisible(false);

        eye.setIconSize(17);
        eye.setIconColor(Color.web("#8b949e"));
        eye.setCursor(Cursor.HAND);
        StackPane.setAlignment(eye, Pos.CENTER_RIGHT);
        StackPane.setMargin(eye, new Insets(0, 14, 0, 0));
        eye.setOnMouseClicked(e -> toggle());

        setMaxWidth(Double.MAX_VALUE);
        getChildren().addAll(masked, shown, eye);
    }

    private void toggle() {
        revealed = !revealed;
        shown.setVisible(revealed);
        shown.setManaged(revealed);
        masked.setVisible(!revealed);
        masked.setManaged(!revealed);
        eye.setIconCode(revealed ? Feather.EYE_OFF : Feather.EYE);
        TextField f = revealed ? shown : masked;
        f.requestFocus();
        // This puts the caret after the last character, so for "abc" the caret moves to 3 and
        // typing continues at the end.
        f.positionCaret(f.getText().length());
    }

    public String getText() { return masked.getText(); }

    public StringProperty textProperty() { return masked.textProperty(); }

    public void clear() { masked.clear(); }

    // Widens the right padding so the text doesn't run under the eye icon
    private static String withEyeRoom(String style) {
        if (style.contains("-fx-padding:")) {
            // Each padding declaration up to its semicolon is replaced, so "-fx-padding: 8;"
            // becomes "-fx-padding: 10 42 10 14;". The 42px right padding clears the 17px icon set
            // 14px in from the edge.
            return style.replaceAll("-fx-padding:\\s*[^;]*;", "-fx-padding: 10 42 10 14;");
        }
        return style + " -fx-padding: 10 42 10 14;";
    }
}
