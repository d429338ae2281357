/*
 * Starts, stops and restarts one external signing-agent process, held in a static field guarded by
 * the class lock through the synchronized start and stop. start looks for the agent executable in
 * a fixed order of candidate locations and launches it in its own folder. It passes the hub
 * address built from ApiClient.BASE_URL in an environment variable and appends the agent's merged
 * output to a log file under the user's home. The manager's own status lines go to the same file
 * with a "[JalbeVo]" prefix, so they interleave with the agent's output.
 */
package com.jalbevo.agent;

import com.jalbevo.api.ApiClient;
import com.jalbevo.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * Masaüstü ajan sürecinin uygulama içinden başlatılıp durdurulması.
 * Çıktılar kalıcı bir günlük dosyasına (agent.log) akıtılır.
 */
public final class AgentManager {

    /**
     * The one launched child. It is null before the first start and after stop, and it is only
     * read or written inside synchronized methods.
     */
    private static Process proc;
    /**
     * Resolves to ~/.jalbevo/agent.log and is shared by the child's redirected output and by
     * logLine.
     */
    private static final Path LOG = Path.of(System.getProperty("user.home"), ".jalbevo", "agent.log");

    public static synchronized boolean isRunning() {
        // A crashed agent leaves proc non-null but not alive, so this reports false and lets start
        // launch a fresh one.
        return proc != null && proc.isAlive();
    }

    public static Path logPath() { return LOG; }

    public static synchronized void start() {
        // Makes start idempotent: a second call while the agent runs does nothing.
        if (isRunning()) return;
        File exe = resolveExecutable();
        // The failure is only written to the log, with no exception or return value, so callers
        // learn the outcome through isRunning.
        if (exe == null) {
            logLine("HATA: Agent çalıştırılabiliri bulunamadı. Ayarlardan 'agentPath' belirleyin.");
            return;
        }
        try {
            Files.createDirectories(LOG.getParent());
            ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath());
            // The agent runs from its own folder, so relative paths inside it resolve beside the
            // executable.
            pb.directory(exe.getParentFile());
            pb.environment().put("OTO_HUB_URL", ApiClient.BASE_URL + "/hubs/signing");
            pb.redirectErrorStream(true);
            // The log is appended to, never truncated, so output from earlier runs and restarts
            // stays in the file.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG.toFile()));

            // Ajan başlatılmadan önce günlük dosyasına bir satır yazılır
            logLine("──────── Agent başlatılıyor: " + exe.getAbsolutePath());

            // proc is assigned only if the launch succeeds; on an exception it keeps its old
            // value, which isRunning already found null or dead.
            proc = pb.start();
        } catch (Exception e) {
            logLine("HATA: Agent başlatılamadı: " + e.getMessage());
        }
    }

    public static synchronized void stop() {
        if (proc == null) return;
        try {
            proc.destroy();
            // Asks the process to exit, waits up to one second, then kills it forcibly if it is
            // still alive.
            if (!proc.waitFor(1, TimeUnit.SECONDS)) proc.destroyForcibly();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; in this path the forced kill is skipped, but proc is
            // still cleared below.
            Thread.currentThread().interrupt();
        }
        logLine("Agent durduruldu (uygulama tarafından).");
        // Cleared even when exit was not confirmed, so a later start will launch a new process.
        proc = null;
    }

    /**
     * The 800 ms pause between stop and start is taken outside the lock, and an interrupt during
     * it is swallowed, so start still runs.
     */
    public static void restart() {
        stop();
        try { Thread.sleep(800); } catch (InterruptedException ignored) {}
        start();
    }

    /**
     * Returns the first candidate that exists, in numbered order, or null when none is found.
     */
    private static File resolveExecutable() {
        boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
        String exeName = win ? "JalbeVo.Agent.exe" : "JalbeVo.Agent";

        // 1) Kullanıcı tanımlı yol
        String override = Prefs.get("agentPath");
        // A configured path that does not exist is silently ignored, and the search falls through
        // to the next candidates.
        if (override != null && !override.isBlank() && new File(override).exists())
            return new File(override);

        // 2) Paketli üretim: uygulama çalıştırılabiliri ile aynı dizindeki agent/ klasörü
        String appPath = System.getProperty("jpackage.app-path");
        // This property is only present when running from a packaged launcher, so development runs
        // skip this step.
        if (appPath != null) {
            File exeFile = new File(appPath);
            if (win) {
                File dir = exeFile.getParentFile();
                if (dir != null) { File b = new File(dir, "agent/" + exeName); if (b.exists()) return b; }
            } else {
                // macOS: .../App.app/Contents/MacOS/Oto Signature -> .../App.app/Contents/
                File contents = exeFile.getParentFile();
                // Climbs two levels from the launcher, e.g. .../App.app/Contents/MacOS/App becomes
                // .../App.app/Contents.
                if (contents != null) contents = contents.getParentFile();
                if (contents != null) { File b = new File(contents, "agent/" + exeName); if (b.exists()) return b; }
            }
        }
        // 3) Geliştirme: çalışma dizininin bir üstündeki Agent derleme çıktıları
        File root = new File(System.getProperty("user.dir")).getParentFile();
        // Debug is checked before Release, so a Debug build wins when both exist.
        String[] candidates = {
            "JalbeVo.Agent/bin/Debug/net10.0/" + exeName,
            "JalbeVo.Agent/bin/Release/net10.0/" + exeName
        };
        if (root != null) {
            for (String c : candidates) {
                File f = new File(root, c);
                if (f.exists()) return f;
            }
        }
        // 4) Çalışma dizinindeki agent/ klasörü
        File prod = new File(new File(System.getProperty("user.dir")), "agent/" + exeName);
        return prod.exists() ? prod : null;
    }

    /**
     * The directory is created on each call so logging works even before any start, and I/O errors
     * are swallowed so logging never fails a caller.
     */
    private static void logLine(String s) {
        try {
            Files.createDirectories(LOG.getParent());
            Files.writeString(LOG, "[JalbeVo] " + s + System.lineSeparator(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    private AgentManager() {}
}
