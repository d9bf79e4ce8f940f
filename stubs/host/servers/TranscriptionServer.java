// Stand-in for the speech-to-text web service VoiceRecognitionManager posts recordings to: Debian's pocketsphinx transcribes them.
package host.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/** Answers a multipart POST with a "file" part holding a WAV as {"text": "..."}. */
public class TranscriptionServer {
    private final HttpServer server;

    public TranscriptionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, error("POST only")); return; }
            // Only the "file" part is read, so other form fields such as a model or language name
            // are ignored, and the text comes from pocketsphinx, which will often differ from what
            // a hosted speech-to-text model returns for the same audio.
            byte[] wav = part(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"), "file");
            if (wav == null) { reply(ex, 400, error("no file part")); return; }
            Path dir = Files.createTempDirectory("stt");
            try {
                Path in = dir.resolve("in.wav"), pcm = dir.resolve("pcm.wav");
                Files.write(in, wav);
                // pocketsphinx reads 16 kHz mono 16-bit audio
                run(dir, "sox", in.toString(), "-r", "16000", "-c", "1", "-b", "16", pcm.toString());
                String text = run(dir, "pocketsphinx_continuous", "-infile", pcm.toString(), "-logfn", "/dev/null");
                JsonObject json = new JsonObject();
                json.addProperty("text", text.replaceAll("\\s+", " ").trim());
                reply(ex, 200, json.toString());
            } catch (IOException e) {
                reply(ex, 500, error(e.getMessage()));
            } finally {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** Body of the multipart part with the given name, or null. */
    static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + boundary.length() + 2;
            int head = indexOf(body, headEnd, start);
            if (head < 0) return null;
            int end = indexOf(body, next, head + 4);
            if (end < 0) return null;
            String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, head + 4, end);
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs a tool in dir and returns its standard output; a non-zero exit is an IOException. */
    static String run(Path dir, String... command) throws IOException {
        Process p = new ProcessBuilder(command).directory(dir.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException(command[0] + " exited with " + p.exitValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(command[0] + " interrupted");
        }
        return out;
    }

    private static String error(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", err);
        return json.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
