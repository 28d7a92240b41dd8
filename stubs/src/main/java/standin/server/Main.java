// Stand-in for a Paper server's launcher: runs the server on a folder with the jars in its plugins/, reading console lines from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** java -cp "stubs/target/masthead-stubs-1.0.jar:stubs/target/lib/*" standin.server.Main &lt;serverFolder&gt; */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: standin.server.Main <serverFolder>");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        Files.createDirectories(folder.resolve("plugins"));
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder.resolve("plugins"))) {
            files.filter(f -> f.getFileName().toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        StandInServer server = StandInServer.start(folder, System.out, jars);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running() && (line = in.readLine()) != null; ) server.line(line);
        // Without more input the server runs on until stopped (Ctrl-C or a stop line).
        while (server.running()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.exit(0);
    }
}
