package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts the host runner on the sample world with a fresh copy of the sample game folder. */
public final class TestGame {
    private TestGame() {}

    /** Boots to the title screen; {@code config}, when not null, is written first as the mod's config file. */
    public static HostRunner start(Path dir, String config) throws Exception {
        Path sample = Path.of("stubs/sample-game");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/aiassistant-client.toml"), config);
        }
        return HostRunner.start(Path.of("stubs/sample-world.json"), dir);
    }

    /** Runs commands in order, one a tick, as the runner does with its input. */
    public static void run(HostRunner host, String... commands) throws Exception {
        for (String command : commands) {
            host.tick();
            host.run(command);
        }
        host.tick();
    }

    /** Ticks every 50 ms until the condition holds; false when it did not within the time. */
    public static boolean tickUntil(HostRunner host, BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            host.tick();
        }
        return true;
    }
}
