package com.jalbevo.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SignalR hub'ı /hubs/signing yerine geçen: JSON hub protokolü (el sıkışma, 0x1E ayracı, ping) üzerinden
 * yalnızca sunucudan istemciye olay iter (BatchRowDone, BatchCompleted, TokenStatusChanged).
 */
final class Hub {

    private static final String RS = "\u001e";
    private static final ObjectMapper M = new ObjectMapper();

    private record Conn(WsContext ctx, String accountId) {}

    private final Map<String, Conn> conns = new ConcurrentHashMap<>();   // oturum → bağlantı

    void open(WsConnectContext ctx, String accountId) {
        conns.put(ctx.sessionId(), new Conn(ctx, accountId));
    }

    void message(WsMessageContext ctx) {
        Conn c = conns.get(ctx.sessionId());
        if (c == null) return;
        for (String frame : ctx.message().split(RS)) {
            if (frame.contains("\"protocol\"")) send(c, "{}");          // el sıkışma yanıtı
            else if (frame.contains("\"type\":7")) ctx.closeSession();   // istemci kapattı
        }
    }

    void close(WsContext ctx) { conns.remove(ctx.sessionId()); }

    /** Hesabın tüm bağlantılarına olay iter. */
    void push(String accountId, String target, Object argument) {
        String json;
        try {
            json = M.writeValueAsString(Map.of("type", 1, "target", target, "arguments", List.of(argument)));
        } catch (Exception e) { return; }
        for (Conn c : conns.values()) if (c.accountId().equals(accountId)) send(c, json);
    }

    /** İstemcinin 30 sn'lik sunucu zaman aşımı dolmasın diye. */
    void pingAll() { for (Conn c : conns.values()) send(c, "{\"type\":6}"); }

    private void send(Conn c, String json) {
        synchronized (c) {
            try { c.ctx().send(json + RS); } catch (Exception e) { conns.remove(c.ctx().sessionId()); }
        }
    }
}
