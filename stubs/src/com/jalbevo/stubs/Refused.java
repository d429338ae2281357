package com.jalbevo.stubs;

/** Yerine geçenlerin (sunucu ve ajan) 4xx yanıtı: durum kodu + kısa Türkçe mesaj. */
public class Refused extends RuntimeException {

    public final int status;

    public Refused(int status, String message) {
        super(message);
        this.status = status;
    }
}
