// Stand-in for the text-to-speech web service TextToSpeechManager posts replies to: Debian's espeak-ng speaks them into a WAV.
package host.servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Answers a JSON POST {"input": text, ...} with the WAV bytes of the spoken text. */
public class SpeechServer {
    private final HttpServer server;

    public SpeechServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "text/plain", "POST only".getBytes()); return; }
            String text;
            try {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Only "input" is read: voice, model or format fields are ignored and the answer
                // is always espeak-ng WAV audio, where a hosted speech service would honour the
                // requested voice and format.
                text = req.get("input").getAsString();
            } catch (RuntimeException e) {
                reply(ex, 400, "text/plain", "expected JSON with \"input\"".getBytes());
                return;
            }
            Path wav = Files.createTempFile("tts", ".wav");
            try {
                Process p = new ProcessBuilder("espeak-ng", "-w", wav.toString(), "--stdin")
                    .redirectErrorStream(true).start();
                try (OutputStream in = p.getOutputStream()) { in.write(text.getBytes(StandardCharsets.UTF_8)); }
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0) { reply(ex, 500, "text/plain", "espeak-ng failed".getBytes()); return; }
                reply(ex, 200, "audio/wav", Files.readAllBytes(wav));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                reply(ex, 500, "text/plain", "interrupted".getBytes());
            } finally {
                Files.deleteIfExists(wav);
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
