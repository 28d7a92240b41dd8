package io.github.beltano.masthead;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.server.StandInServer;

/** The stand-in server with the plug-in from target/classes, for the tests that run it whole. */
public final class TestServers {

    private TestServers() {}

    /** A port that is free on this machine now. */
    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The bundled config.yml serving on 127.0.0.1 at {@code port}, with each "from", "to" pair replaced in turn. */
    public static String config(int port, String... replace) throws IOException {
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("bind: \"0.0.0.0\"", "bind: \"127.0.0.1\"").replace("port: 8150", "port: " + port);
        for (int i = 0; i < replace.length; i += 2) config = config.replace(replace[i], replace[i + 1]);
        return config;
    }

    /** Puts {@code config} in place as the plug-in's config.yml under {@code folder} and boots the server there. */
    public static StandInServer boot(Path folder, String config) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins").resolve("Masthead"));
        Files.writeString(data.resolve("config.yml"), config);
        return StandInServer.boot(folder, Path.of("target/classes")); // returns once onEnable has run
    }
}
