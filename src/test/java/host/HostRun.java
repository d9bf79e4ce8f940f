/*
 * Starts host.NovaHost in a child JVM on the test's own class path, pipes a script of lines into
 * its standard input, and returns its standard output and error merged into one string. run()
 * empties the run's folder under target/runs before starting, while resume() keeps it, so files
 * saved by one start are there for the next. All runs share one user.home under target/home, so
 * anything the host keeps there lasts across tests.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs the host example in its own JVM, as a user would from the README, and returns what it printed. */
public final class HostRun {
    /** One user home for the whole test run, so the trial runs on as it would on one machine. */
    private static final Path HOME = Path.of("target", "home").toAbsolutePath();

    private HostRun() {
    }

    /** Feeds the lines to a host started in a fresh `target/runs/<name>` and returns its output. */
    public static String run(String name, String... lines) {
        // Passes no options, so neither the JVM nor the host receives extra arguments.
        return run(name, List.of(), lines);
    }

    /** Nova's debug log of a host run. */
    public static String log(String name) {
        try {
            // A run that never wrote a debug log makes this throw UncheckedIOException, which lets
            // callers skip declaring IOException.
            return Files.readString(Path.of("target", "runs", name, "nova_debug.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Options starting with `-D` go to the JVM, others (such as `--remote`) to the host. */
    public static String run(String name, List<String> options, String... lines) {
        Path dir = Path.of("target", "runs", name).toAbsolutePath();
        try (Stream<Path> files = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
            // Reverse order visits children before their parent folders, so each folder is empty
            // by the time it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return resume(name, options, lines);
    }

    /** Starts the host again on the folder an earlier run of that name left, as a user's next start would. */
    public static String resume(String name, List<String> options, String... lines) {
        try {
            Path dir = Path.of("target", "runs", name).toAbsolutePath();
            Files.createDirectories(dir);
            Files.createDirectories(HOME);
            List<String> cmd = new ArrayList<>();
            // Uses the same Java installation that runs the tests.
            cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            cmd.add("-Duser.home=" + HOME);
            cmd.add("-Djava.awt.headless=true");
            // -D options must come before -cp and the main class to become JVM system properties.
            // All other options follow "--dir" as host arguments.
            options.stream().filter(o -> o.startsWith("-D")).forEach(cmd::add);
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("host.NovaHost");
            cmd.add("--dir");
            cmd.add(dir.toString());
            options.stream().filter(o -> !o.startsWith("-D")).forEach(cmd::add);
            // The mod's log lines (standard error) are part of what a user sees in the terminal.
            Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
            // Closing standard input after the last line marks the end of the script, and the
            // whole script is written before any output is read.
            try (OutputStream in = p.getOutputStream()) {
                for (String line : lines) in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // readAllBytes blocks until the child closes its output, so the 5-minute wait below
            // only applies once that output has ended.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly();
            // The output is also kept as output.log in the run folder, for reading after a
            // failure.
            Files.writeString(dir.resolve("output.log"), out);
            return out;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
