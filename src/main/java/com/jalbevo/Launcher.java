package com.jalbevo;

/**
 * {@code javafx.application.Application}'ı extend etmeyen giriş sınıfı;
 * {@link App}'in main'ini çağırır.
 */
public class Launcher {
    /**
     * Starting from a class that is not an Application subclass avoids the launcher's JavaFX
     * runtime check.
     */
    public static void main(String[] args) {
        App.main(args);
    }
}
