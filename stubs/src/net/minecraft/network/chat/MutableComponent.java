// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a component with its text or translation key.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Unlike the game's component, this stub has no style, no siblings and no append or withStyle
 * methods.
 */
public class MutableComponent implements Component {
    private static Map<String, String> language;

    private final String text;
    private final String key;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    @Override
    public String getString() {
        return key == null ? text : language().getOrDefault(key, key);
    }

    @Override
    public String toString() {
        // The game's toString prints the contents, style and siblings, not the plain string
        // returned here.
        return getString();
    }

    /** Every assets/<namespace>/lang/en_us.json on the classpath, read once, as the game's language manager does. */
    private static synchronized Map<String, String> language() {
        // The game reads the selected language over en_us and reloads it with resources. This stub
        // reads only en_us, once, and after a failure it keeps what was read so far.
        if (language != null) return language;
        language = new HashMap<>();
        try {
            ClassLoader loader = MutableComponent.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                read(in);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[stand-in] could not read the language files: " + e);
        }
        return language;
    }

    private static void read(InputStream in) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            language.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
