package com.jalbevo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Başsız JavaFX testleri için küçük yardımcılar. */
public final class Fx {

    static {
        try { Platform.startup(() -> {}); } catch (IllegalStateException alreadyStarted) {}
        Platform.setImplicitExit(false);
    }

    /** FX iş parçacığında çalıştırır ve sonucu bekler. */
    public static <T> T call(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        return f.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable r) throws Exception { call(() -> { r.run(); return null; }); }

    /** Modal pencere açan işlemler için: beklemeden FX iş parçacığına bırakır. */
    public static void later(Runnable r) { Platform.runLater(r); }

    /** Koşul FX iş parçacığında doğru olana kadar bekler (en çok 30 sn). */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (call(cond)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("Beklenen olmadı: " + what);
    }

    public static <T extends Node> List<T> all(Node root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) out.addAll(all(sp.getContent(), type));
        if (root instanceof Parent p) for (Node n : p.getChildrenUnmodifiable()) out.addAll(all(n, type));
        return out;
    }

    /** Görünen metni verilen metni içeren ilk Labeled (Label, Button, CheckBox…); yoksa null. */
    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        for (T l : all(root, type)) if (l.getText() != null && l.getText().contains(text) && shown(l)) return l;
        return null;
    }

    /** İpucu metni (prompt) verilen metni içeren görünür giriş alanı; yoksa null. */
    public static javafx.scene.control.TextInputControl input(Node root, String prompt) {
        for (var f : all(root, javafx.scene.control.TextInputControl.class))
            if (f.getPromptText() != null && f.getPromptText().contains(prompt) && shown(f)) return f;
        return null;
    }

    /** Düğüm ve tüm ataları görünür mü. */
    public static boolean shown(Node n) {
        for (Node p = n; p != null; p = p.getParent()) if (!p.isVisible()) return false;
        return true;
    }

    /** Düğüme fare tıklaması (onMouseClicked ile çalışan bağlantılar için). */
    public static void click(Node n) {
        javafx.geometry.Bounds b = n.localToScene(n.getBoundsInLocal());
        n.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
                b.getCenterX(), b.getCenterY(), b.getCenterX(), b.getCenterY(), javafx.scene.input.MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    /** Başlığı verilen metni içeren açık pencere; yoksa null. */
    public static Stage window(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Stage s && s.getTitle() != null && s.getTitle().contains(title) && s.isShowing()) return s;
        return null;
    }

    private Fx() {}
}
