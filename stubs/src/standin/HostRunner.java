// Stand-in for Minecraft 1.21.1 / NeoForge 21.1 (host program, not rebuilt): the game's start and loop, driven by commands.
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Args: WORLD_FILE GAME_DIR. Loads the mods found in MOD_PACKAGE as the loader does, shows the title screen, then
 * ticks 20 times a second (queued tasks, ClientTickEvent.Post, a frame) and runs one stdin command per tick:
 * login | key NAME-or-CODE | type TEXT | press NAME-or-CODE | click X Y | drag X1 Y1 X2 Y2 | scroll X Y AMOUNT |
 * wait MS | shot FILE.png | quit. Coordinates are GUI pixels (720x450); the frame is 1440x900 (GUI scale 2).
 * End of input quits. Lines starting with # are skipped.
 */
public final class HostRunner {
    private static final String MOD_PACKAGE = "com.sylavio.aiassistant";
    private static final int GUI_SCALE = 2;
    private static final Object EOF = new Object();
    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(
            Map.entry("space", 32), Map.entry("escape", 256), Map.entry("esc", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269));

    private final Minecraft mc;
    private final WorldFile world;
    private final BufferedImage frame = new BufferedImage(720 * GUI_SCALE, 450 * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
    private int mouseX;
    private int mouseY;
    private Object shownScreen = EOF;
    private long waitUntil;
    private String lastError;

    private HostRunner(Minecraft mc, WorldFile world) {
        this.mc = mc;
        this.world = world;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2) {
            System.err.println("usage: HostRunner WORLD_FILE GAME_DIR   (then commands on stdin)");
            System.exit(2);
        }
        start(Path.of(args[0]), Path.of(args[1])).loop();
    }

    /** The loader's and the game's start, up to the title screen; tests drive the result with {@link #run}. */
    public static HostRunner start(Path worldFile, Path gameDir) throws Exception {
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        WorldFile world = WorldFile.load(worldFile);
        say("game folder " + FMLPaths.GAMEDIR.get() + "; world " + worldFile + ": " + ModList.get().getMods().size()
                + " mods, " + world.recipeCount() + " recipes");
        String name = world.playerName();
        Minecraft mc = new Minecraft(new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));

        // The loader: construct each @Mod class with its own bus, then register its @EventBusSubscriber classes.
        List<Class<?>> classes = modClasses();
        Map<String, IEventBus> modBuses = new HashMap<>();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
            ModContainer container = ModList.get().getModContainerById(mod.value()).orElseThrow(
                    () -> new IllegalStateException("the world file lists no mod \"" + mod.value() + "\""));
            IEventBus bus = BusBuilder.builder().build();
            modBuses.put(mod.value(), bus);
            construct(c, bus, container);
            say("constructed mod " + mod.value() + " " + container.getModInfo().getVersion() + " (" + c.getName() + ")");
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.GAME ? NeoForge.EVENT_BUS : modBuses.get(sub.modid());
            if (bus == null) continue;
            bus.register(c);
            say("registered " + c.getSimpleName() + " on the " + sub.bus().name().toLowerCase(Locale.ROOT) + " bus");
        }
        List<KeyMapping> keys = new ArrayList<>();
        for (IEventBus bus : modBuses.values()) {
            bus.post(new RegisterKeyMappingsEvent(keys));
        }
        for (KeyMapping key : keys) {
            say("key mapping " + key.getName() + " on " + key.getTranslatedKeyMessage().getString());
        }

        mc.setScreen(new TitleScreen());
        return new HostRunner(mc, world);
    }

    /** Real mods may take the bus, the container and the dist in any order. */
    private static void construct(Class<?> c, IEventBus bus, ModContainer container) throws Exception {
        // Takes the first public constructor and passes null for any parameter that is not an
        // IEventBus, ModContainer or Dist, where NeoForge's loader refuses to construct a mod
        // whose constructor asks for an unsupported type.
        Constructor<?> ctor = c.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = ctor.getParameterTypes()[i];
            args[i] = t == IEventBus.class ? bus : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null;
        }
        ctor.newInstance(args);
    }

    /** The compiled classes of the mod's package on the classpath (folders or jars), loaded without running them. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String dir = MOD_PACKAGE.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        // Mods are found by walking one fixed package on the classpath and loading its classes
        // without initialising them, not from mod metadata and annotation scan data as NeoForge
        // finds them.
        for (URL url : Collections.list(loader.getResources(dir))) {
            if ("file".equals(url.getProtocol())) {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".class"))
                            .forEach(p -> names.add(dir + "/" + p.replace(File.separatorChar, '/')));
                }
            } else if ("jar".equals(url.getProtocol())) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                        .filter(n -> n.startsWith(dir + "/") && n.endsWith(".class")).forEach(names::add);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
            } catch (Throwable t) {
                // a class that cannot be loaded here is not one the loader needs
            }
        }
        return classes;
    }

    private void loop() throws Exception {
        BlockingQueue<Object> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception e) {
                say("input: " + e);
            }
            commands.add(EOF);
        }, "host-input");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            tick();
            if (System.currentTimeMillis() >= waitUntil) {
                Object command = commands.poll();
                if (command == EOF) break;
                if (command != null) {
                    try {
                        if (!run((String) command)) break;
                    } catch (Exception e) {
                        say(command + ": failed: " + e);
                    }
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        say("quit");
        System.exit(0);
    }

    public void tick() {
        try {
            mc.runAllTasks();
            // Only ClientTickEvent.Post is posted, once per tick, while the game also posts
            // ClientTickEvent.Pre ahead of its tick work.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // One frame is drawn per tick, at 20 a second, whereas the game renders frames on
            // their own schedule, apart from ticks.
            render();
        } catch (Throwable t) {
            String error = String.valueOf(t);
            if (!error.equals(lastError)) {
                lastError = error;
                say("tick failed: " + error);
                t.printStackTrace(System.out);
            }
        }
        if (mc.screen != shownScreen) {
            shownScreen = mc.screen;
            say("screen: " + screenName());
        }
    }

    /** The world behind (a sky and the ground when in a world, black at the title), then the screen. */
    private void render() {
        Graphics2D g = frame.createGraphics();
        if (mc.level != null) {
            // The level is never drawn; a sky gradient over flat green ground fills the frame
            // whenever mc.level is set.
            int horizon = frame.getHeight() * 3 / 5;
            g.setPaint(new GradientPaint(0, 0, new Color(0x78A7FF), 0, horizon, new Color(0xC0D8FF)));
            g.fillRect(0, 0, frame.getWidth(), horizon);
            g.setColor(new Color(0x5D8C3A));
            g.fillRect(0, horizon, frame.getWidth(), frame.getHeight() - horizon);
        } else {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        }
        g.dispose();
        if (mc.screen != null) {
            mc.screen.render(new GuiGraphics(frame, GUI_SCALE), mouseX, mouseY, 0.0F);
        }
    }

    /** Runs one command line; false to quit. */
    public boolean run(String raw) throws Exception {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] a = line.split("\\s+");
        Screen screen = mc.screen;
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "login" -> {
                // Entering the world here is immediate: no connection or loading screens come
                // between, and of the network events only LoggingIn is posted.
                String where = world.enter(mc);
                mc.setScreen(null);
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                say("logged in as " + mc.getUser().getName() + " " + where);
            }
            case "key" -> {
                int code = keyCode(a[1]);
                boolean bound = KeyMapping.click(code);
                String sent = screen != null ? "; " + screenName() + ".keyPressed -> " + screen.keyPressed(code, 0, 0) : "";
                say("key " + a[1] + " (" + code + ")" + (bound ? " pressed its key mapping" : ": no key mapping") + sent);
            }
            case "type" -> {
                String text = raw.replaceFirst("^\\s*\\S+\\s?", "");
                if (screen == null) {
                    say("type: no screen open");
                } else {
                    for (char c : text.toCharArray()) screen.charTyped(c, 0);
                    say("typed \"" + text + "\" into " + screenName());
                }
            }
            case "press" -> {
                int code = keyCode(a[1]);
                say(screen == null ? "press: no screen open"
                        : "press " + a[1] + " (" + code + ") in " + screenName() + " -> " + screen.keyPressed(code, 0, 0));
            }
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                if (screen == null) {
                    say("click: no screen open");
                } else {
                    // A click sends the press and the release together with button 0 and no time
                    // between them; drags below likewise use button 0 and eight evenly spaced
                    // steps.
                    boolean handled = screen.mouseClicked(mouseX, mouseY, 0);
                    screen.mouseReleased(mouseX, mouseY, 0);
                    say("click " + mouseX + "," + mouseY + " in " + screenName() + " -> " + handled);
                }
            }
            case "drag" -> {
                int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]), x2 = Integer.parseInt(a[3]), y2 = Integer.parseInt(a[4]);
                if (screen == null) {
                    say("drag: no screen open");
                } else {
                    screen.mouseClicked(x1, y1, 0);
                    int steps = 8;
                    double px = x1, py = y1;
                    for (int i = 1; i <= steps; i++) {
                        double x = x1 + (x2 - x1) * i / (double) steps, y = y1 + (y2 - y1) * i / (double) steps;
                        screen.mouseDragged(x, y, 0, x - px, y - py);
                        px = x;
                        py = y;
                    }
                    screen.mouseReleased(x2, y2, 0);
                    mouseX = x2;
                    mouseY = y2;
                    say("drag " + x1 + "," + y1 + " -> " + x2 + "," + y2 + " in " + screenName());
                }
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                double amount = Double.parseDouble(a[3]);
                say(screen == null ? "scroll: no screen open"
                        : "scroll " + amount + " at " + mouseX + "," + mouseY + " in " + screenName() + " -> "
                        + screen.mouseScrolled(mouseX, mouseY, 0, amount));
            }
            case "wait" -> {
                waitUntil = System.currentTimeMillis() + Long.parseLong(a[1]);
                say("waiting " + a[1] + " ms");
            }
            case "shot" -> {
                render();
                Path file = Path.of(a[1]).toAbsolutePath();
                Files.createDirectories(file.getParent());
                ImageIO.write(frame, "png", file.toFile());
                say("saved frame (" + screenName() + ") to " + file);
            }
            case "quit" -> {
                return false;
            }
            default -> say("unknown command: " + line);
        }
        return true;
    }

    /** A GLFW code, a key name (enter, escape, up, ...) or a single letter or digit. */
    private static int keyCode(String key) {
        if (key.matches("\\d{2,}")) return Integer.parseInt(key);
        Integer named = KEY_NAMES.get(key.toLowerCase(Locale.ROOT));
        if (named != null) return named;
        if (key.length() == 1) return Character.toUpperCase(key.charAt(0));
        throw new IllegalArgumentException("unknown key " + key);
    }

    private String screenName() {
        if (mc.screen != null) return mc.screen.getClass().getSimpleName();
        return mc.level != null ? "none (in the world)" : "none";
    }

    private static void say(String message) {
        System.out.println("[host] " + message);
        System.out.flush();
    }
}
