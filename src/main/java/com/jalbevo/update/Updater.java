/*
 * Applies an in-place self-update on macOS or Windows, with runUpdate dispatching by operating
 * system. Both paths first stream the package to disk through download, reporting progress, then
 * stop the local agent and end the JVM with System.exit(0), so success never returns. On macOS the
 * zip is unpacked with ditto, its first top-level .app must pass codesign before anything is
 * touched, and a detached shell script waits for this process to exit before it swaps the bundle
 * and reopens it. On Windows the downloaded installer is launched silently. External commands go
 * through run, which discards their output and gives up after five minutes.
 */
package com.jalbevo.update;

import com.jalbevo.agent.AgentManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Platforma göre yerinde otomatik güncelleme.
 *
 *  • macOS : paketi indir → aç → içindeki .app'in imzasını doğrula → çalışan uygulamanın
 *    kapanmasını bekleyerek .app klasörünü değiştir (gerekirse yönetici yetkisiyle) → yeniden aç.
 *  • Windows: yükleyiciyi indir → sessiz kurulumla çalıştır → çık.
 *
 * macOS'ta yeni sürümün imzasının geçerli olması şarttır; geçersizse güncelleme iptal edilir.
 */
public final class Updater {

    private Updater() {}

    public static boolean isMac()     { return os().contains("mac"); }
    public static boolean isWindows() { return os().contains("win"); }
    /**
     * The empty default makes isMac and isWindows both false when os.name is missing.
     */
    private static String os()        { return System.getProperty("os.name", "").toLowerCase(); }

    /** Otomatik güncelleme bu çalıştırmada uygulanabilir mi? (paketlenmiş + desteklenen OS) */
    public static boolean isSupported() {
        // macOS needs the launcher path to sit inside a .app bundle, because that bundle is what
        // gets replaced. Windows only needs the jpackage launcher property to be set.
        if (isMac())     return appBundlePath() != null;
        if (isWindows()) return System.getProperty("jpackage.app-path") != null;
        return false;
    }

    /** İlerleme ölçümü (fraction: 0..1, -1 = belirsiz). */
    public interface Progress { void update(double fraction, String message); }

    /**
     * İndir + doğrula + kur + yeniden başlat. Başarılı olursa uygulama kapatılır (dönmez).
     * Hata durumunda istisna fırlatır.
     */
    public static void runUpdate(String downloadUrl, Progress p) throws Exception {
        // The URL is checked before dispatch, so a blank URL fails with IllegalArgumentException
        // even on an unsupported platform.
        if (downloadUrl == null || downloadUrl.isBlank()) throw new IllegalArgumentException("İndirme adresi yok");
        if (isMac())          updateMac(downloadUrl, p);
        else if (isWindows()) updateWindows(downloadUrl, p);
        else throw new UnsupportedOperationException("Bu platformda otomatik güncelleme desteklenmiyor");
    }

    // ── macOS ────────────────────────────────────────────────────────────────
    private static void updateMac(String url, Progress p) throws Exception {
        Path appBundle = appBundlePath();
        if (appBundle == null) throw new IllegalStateException("Uygulama yolu bulunamadı");
        // The temp directory is left in place because the scripts written into it run after this
        // JVM has exited.
        Path work = Files.createTempDirectory("otoupd");
        Path zip  = work.resolve("update.zip");

        download(url, zip, p);
        report(p, -1, "Paket açılıyor…");

        // 1) aç (ditto ile)
        Path extract = work.resolve("x");
        Files.createDirectories(extract);
        // ditto -x -k extracts the zip archive. A nonzero exit, or -1 from a run timeout, aborts
        // before the running app is affected.
        if (run(work, "/usr/bin/ditto", "-x", "-k", zip.toString(), extract.toString()) != 0)
            throw new IOException("Paket açılamadı");
        // Only the top level of the extracted tree is searched. The first entry ending in .app is
        // taken in Files.list order.
        Path newApp = findApp(extract);
        if (newApp == null) throw new IOException("Pakette uygulama (.app) bulunamadı");

        // 2) imza doğrula
        report(p, -1, "İmza doğrulanıyor…");
        // A failed verification throws here, before the agent is stopped, so the installed app
        // stays intact.
        if (run(work, "/usr/bin/codesign", "--verify", "--deep", "--strict", newApp.toString()) != 0)
            throw new IOException("İmza doğrulanamadı — indirme bozuk olabilir, güncelleme iptal edildi");

        // 3) kur: çalışan uygulamayı bırak, sonra .app'i değiştir, yeniden aç
        report(p, -1, "Kuruluyor…");
        AgentManager.stop();   // yerel ajanı kapat
        // The pid lets the detached script poll until this JVM has exited.
        long pid = ProcessHandle.current().pid();

        // If the bundle's parent folder is not writable, the replace step has to run with
        // administrator rights.
        boolean writable = Files.isWritable(appBundle.getParent());
        String dest = appBundle.toString();
        String src  = newApp.toString();
        // Yönetici gerekiyorsa yalnızca değiştirme adımı admin olarak; bekleme uygulamadan çalışır.
        Path priv = work.resolve("replace.sh");
        // The old bundle is deleted first, and the new one is copied only if the deletion
        // succeeded, because of the &&.
        Files.writeString(priv,
                "#!/bin/sh\nrm -rf \"" + dest + "\" && /usr/bin/ditto \"" + src + "\" \"" + dest + "\"\n");
        run(work, "/bin/chmod", "+x", priv.toString());
        // Only replace.sh is raised through osascript's administrator prompt. The waiting loop in
        // apply.sh stays unprivileged.
        String replaceCmd = writable
                ? "/bin/sh \"" + priv + "\""
                : "/usr/bin/osascript -e 'do shell script \"/bin/sh " + priv + "\" with administrator privileges'";

        Path apply = work.resolve("apply.sh");
        // kill -0 polls every 0.2 s until this pid is gone, then waits a further 0.5 s. A failed
        // replace exits with 1, which skips the quarantine removal and the reopen.
        Files.writeString(apply,
                "#!/bin/sh\n"
              + "while kill -0 " + pid + " 2>/dev/null; do sleep 0.2; done\n"   // ana süreç kapanana kadar bekle
              + "sleep 0.5\n"
              + replaceCmd + " || exit 1\n"
              + "/usr/bin/xattr -dr com.apple.quarantine \"" + dest + "\" 2>/dev/null\n" // olası indirme karantinası (best-effort)
              + "/usr/bin/open \"" + dest + "\"\n");
        run(work, "/bin/chmod", "+x", apply.toString());
        // nohup with a trailing & detaches the script, so it survives the System.exit below.
        new ProcessBuilder("/bin/sh", "-c", "nohup /bin/sh \"" + apply + "\" >/dev/null 2>&1 &").start();

        report(p, 1, "Yeniden başlatılıyor…");
        // The 400 ms pause sits between the final progress report and exit.
        Thread.sleep(400);
        System.exit(0);
    }

    // ── Windows ──────────────────────────────────────────────────────────────
    private static void updateWindows(String url, Progress p) throws Exception {
        // The .exe suffix lets Windows launch the temp file as a program.
        Path setup = Files.createTempFile("JalbeVo-setup", ".exe");
        download(url, setup, p);
        report(p, -1, "Kurulum başlatılıyor…");
        // The agent is stopped before the installer starts, as on macOS.
        AgentManager.stop();
        // Sessiz kurulum; yükleyiciden açık uygulamaları kapatması istenir.
        new ProcessBuilder(setup.toString(), "/SILENT", "/CLOSEAPPLICATIONS").start();
        report(p, 1, "Yeniden başlatılıyor…");
        Thread.sleep(400);
        System.exit(0);
    }

    // ── indirme ──────────────────────────────────────────────────────────────
    private static void download(String url, Path dest, Progress p) throws IOException {
        // A client is built for each call. The zero call timeout removes any overall limit, while
        // the 120 s read timeout still applies to each read.
        OkHttpClient c = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(30))
                .readTimeout(Duration.ofSeconds(120))
                .callTimeout(Duration.ZERO)   // büyük dosya için toplam süre sınırı yok
                .build();
        try (Response resp = c.newCall(new Request.Builder().url(url).build()).execute()) {
            // The output file is opened only after a 2xx status, so an HTTP error writes nothing
            // to dest.
            if (!resp.isSuccessful()) throw new IOException("İndirme başarısız: HTTP " + resp.code());
            ResponseBody body = resp.body();
            if (body == null) throw new IOException("Boş yanıt");
            // contentLength is -1 when the server sends no length, which selects the byte-count
            // message below.
            long total = body.contentLength(), read = 0;
            byte[] buf = new byte[65536];
            try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(dest)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                    if (p != null) {
                        // Example: with total 10,000,000 and read 2,500,000, the fraction is 0.25
                        // and the text is "%25". With an unknown length and 3,200,000 bytes read,
                        // the text is "3 MB" because of integer division by 1048576.
                        if (total > 0) report(p, (double) read / total, "İndiriliyor… %" + (read * 100 / total));
                        else           report(p, -1, "İndiriliyor… " + (read / 1048576) + " MB");
                    }
                }
            }
        }
    }

    // ── yardımcılar ──────────────────────────────────────────────────────────
    /** jpackage.app-path'ten yukarı çıkarak çalışan bundle yolunu (…/X.app) bulur. */
    private static Path appBundlePath() {
        // Walks up from the launcher path. For example, /Applications/X.app/Contents/MacOS/X
        // resolves to /Applications/X.app. Returns null when the property is missing or blank.
        String ap = System.getProperty("jpackage.app-path");
        if (ap == null || ap.isBlank()) return null;
        Path p = Paths.get(ap);
        while (p != null && !p.getFileName().toString().endsWith(".app")) p = p.getParent();
        return p;
    }

    private static Path findApp(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.getFileName().toString().endsWith(".app")).findFirst().orElse(null);
        }
    }

    /**
     * Output and error are discarded so the child never blocks on a full pipe. After five minutes
     * the process is killed and -1 is returned, which callers treat like any nonzero exit.
     */
    private static int run(Path cwd, String... cmd) throws IOException, InterruptedException {
        Process pr = new ProcessBuilder(cmd)
                .directory(cwd.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        if (!pr.waitFor(5, TimeUnit.MINUTES)) { pr.destroyForcibly(); return -1; }
        return pr.exitValue();
    }

    /**
     * Every progress call goes through here, so a null Progress is allowed everywhere.
     */
    private static void report(Progress p, double frac, String msg) { if (p != null) p.update(frac, msg); }
}
