/*
 * Lets the UI save a remote file to a user-chosen path and open it, or open an existing local file
 * with the desktop's default application. saveAndOpen asks for the path on the calling thread,
 * then downloads and writes on a new thread and hands the file to openFile, which opens it on yet
 * another thread. Errors from background work reach onError on the JavaFX application thread via
 * Platform.runLater.
 */
package com.jalbevo.ui;

import com.jalbevo.api.ApiClient;

import java.util.function.Consumer;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Çıktı dosyalarını indirip yerel dosyaya yazar ve yerel dosyaları masaüstü uygulamasıyla açar. */
public final class Downloads {

    /** Bir URL'i (yetkili istekle) indir, seçilen dosyaya kaydet ve aç. */
    public static void saveAndOpen(Window owner, ApiClient api, String url,
                                   String suggestedName, Consumer<String> onError) {
        // FileChooser dialogs must be shown on the JavaFX application thread, so saveAndOpen is
        // expected to be called from it.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Kaydet");
        chooser.setInitialFileName(suggestedName);

        var target = chooser.showSaveDialog(owner);
        // Null means the user cancelled: nothing is downloaded and onError is not called.
        if (target == null) return;

        new Thread(() -> {
            try {
                byte[] bytes = api.downloadAuthed(url);
                // Files.write with no options creates the file or truncates and overwrites an
                // existing one.
                java.nio.file.Files.write(target.toPath(), bytes);
                javafx.application.Platform.runLater(() -> openFile(target, onError));
            } catch (Exception ex) {
                // getMessage() can be null, so the callback may receive null.
                javafx.application.Platform.runLater(() -> onError.accept(ex.getMessage()));
            }
        }).start();
    }

    /** Yerel bir dosya yolunu Masaüstü ile aç. */
    public static void openLocal(String path, Consumer<String> onError) {
        if (path == null || path.isBlank()) {
            // This error is reported synchronously on the caller's thread, unlike the later ones.
            onError.accept("Dosya yolu yok.");
            return;
        }
        new Thread(() -> {
            try {
                java.io.File f = new java.io.File(path);
                if (!f.exists()) {
                    javafx.application.Platform.runLater(() ->
                        onError.accept("Dosya bulunamadı: " + path));
                    return;
                }
                // Desktop.open blocks, so it runs off the UI thread.
                java.awt.Desktop.getDesktop().open(f);
            } catch (Exception ex) {
                javafx.application.Platform.runLater(() -> onError.accept(ex.getMessage()));
            }
        }).start();
    }

    private static void openFile(java.io.File f, Consumer<String> onError) {
        new Thread(() -> {
            try {
                java.awt.Desktop.getDesktop().open(f);
            } catch (Exception ex) {
                javafx.application.Platform.runLater(() -> onError.accept(ex.getMessage()));
            }
        }).start();
    }

    private Downloads() {}
}
