package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the dedicated server's main: world folder ./world, 20 ticks a second, console lines from standard input. */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private Main() {}

    /**
     * Unlike the game's Main, no options, eula or server.properties are read, and ticking runs on
     * the main thread rather than on a separate server thread.
     */
    public static void main(String[] args) throws Exception {
        long started = System.nanoTime();
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) server.queueConsoleCommand(line);
            } catch (Exception e) {
                LOGGER.error("Console input failed", e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        LOGGER.info("Done ({}s)! Type \"stop\" to stop the server", (System.nanoTime() - started) / 1_000_000_000L);

        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            server.tickServer();
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
            else nextTick = System.nanoTime();
        }
        LOGGER.info("Stopping server");
        server.stopServer();
    }
}
