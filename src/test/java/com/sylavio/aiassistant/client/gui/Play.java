package com.sylavio.aiassistant.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import standin.HostRunner;
import standin.TestGame;

/** Plays the window as a player does (host runner commands, 720x450 GUI) and reads what comes out. */
final class Play {
    /** Settings rows (top y) once the panel is scrolled to its end; the panel column ends at x 618. */
    static final int LENGTH = 66, LANGUAGE = 86, WIKI = 106, QUESTS = 130, CONTEXT = 154, THEME = 202,
            DIM = 242, OPACITY = 262, TYPEWRITER = 282, CRAFTING = 302, CHATS = 346, INDEXED = 366, OPEN_KEY = 386;
    static HostRunner host;
    static Path dir;

    private Play() {}

    /** Starts the game, logs in, presses G and waits for the knowledge index. */
    static void open(Path gameDir, String config) throws Exception {
        dir = gameDir;
        host = TestGame.start(gameDir, config);
        run("login", "key G");
        assertTrue(TestGame.tickUntil(host, ModKnowledgeIndex.INSTANCE::isBuilt, 10_000));
    }

    static void run(String... commands) throws Exception {
        TestGame.run(host, commands);
    }

    static void waitOnline() throws Exception {
        assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.state() == AssistantEngine.AiState.ONLINE, 10_000));
    }

    /** Types a question, sends it with Enter and waits for the reply to finish. */
    static ChatStore.Msg ask(String question) throws Exception {
        run("type " + question, "press 257");
        ChatStore.Msg reply = last();
        assertTrue(TestGame.tickUntil(host, () -> reply.complete, 10_000));
        return reply;
    }

    static ChatStore.Msg last() {
        List<ChatStore.Msg> msgs = ChatStore.current().messages;
        return msgs.get(msgs.size() - 1);
    }

    static AssistantScreen screen() {
        return (AssistantScreen) Minecraft.getInstance().screen;
    }

    static String file(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    static String config() throws Exception {
        return file("config/aiassistant-client.toml");
    }

    /** The sidebar's Settings entry, then the wheel to the panel's end. */
    static void settings() throws Exception {
        run("click 60 408", "scroll 400 200 -10");
    }

    /** A toggle row takes clicks anywhere on it. */
    static void toggle(int row) throws Exception {
        run("click 300 " + (row + 10));
    }

    static Frame frame() {
        Frame f = new Frame();
        Minecraft.getInstance().screen.render(f, 0, 0, 0);
        return f;
    }

    static BufferedImage shot() throws Exception {
        Path png = dir.resolve("shot.png");
        host.run("shot " + png);
        return ImageIO.read(png.toFile());
    }

    /** Mean brightness of a GUI rectangle (the image is at GUI scale 2). */
    static double mean(BufferedImage img, int x1, int y1, int x2, int y2) {
        long sum = 0;
        for (int y = y1 * 2; y < y2 * 2; y++)
            for (int x = x1 * 2; x < x2 * 2; x++) {
                int c = img.getRGB(x, y);
                sum += ((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255);
            }
        return sum / (3.0 * (x2 - x1) * (y2 - y1) * 4);
    }

    /** Rows of the side margins (outside the window and its shadow) that are not one flat colour: stars. */
    static int starRows(BufferedImage img) {
        int rows = 0, w = img.getWidth();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 1; x < 48; x++)
                if (img.getRGB(x, y) != img.getRGB(0, y) || img.getRGB(w - 1 - x, y) != img.getRGB(w - 1, y)) {
                    rows++;
                    break;
                }
        return rows;
    }

    /** A loopback endpoint: /v1/models offers "m", chat requests go to {@code chat}. Returns the config for it. */
    static String endpoint(HttpHandler chat) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/models", ex -> send(ex, "{\"data\":[{\"id\":\"m\"}]}"));
        server.createContext("/v1/chat/completions", chat);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "[ai]\napiUrl = \"http://127.0.0.1:" + server.getAddress().getPort() + "/v1\"\n"
                + "apiKey = \"test-key\"\nmodel = \"m\"\n[web]\nwikiLookup = false\n";
    }

    /** A streamed answer of one token. */
    static void stream(HttpExchange ex, String token) throws java.io.IOException {
        send(ex, "data: {\"choices\":[{\"delta\":{\"content\":\"" + token + "\"}}]}\n\ndata: [DONE]\n\n");
    }

    static void send(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A frame drawn into a recorder: the strings (with position and colour) and the items. */
    static final class Frame extends GuiGraphics {
        record Text(String s, int x, int y, int color) {}

        final List<Text> texts = new ArrayList<>();
        int items;

        Frame() {
            super(new BufferedImage(1440, 900, BufferedImage.TYPE_INT_ARGB), 2);
        }

        @Override
        public int drawString(Font font, String s, int x, int y, int color, boolean shadow) {
            texts.add(new Text(s, x, y, color));
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
            texts.add(new Text(s.standinText(), x, y, color));
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public void renderItem(ItemStack stack, int x, int y) {
            items++;
            super.renderItem(stack, x, y);
        }

        Text find(String s) {
            return texts.stream().filter(t -> t.s().equals(s)).findFirst().orElse(null);
        }

        boolean has(String s) {
            return find(s) != null;
        }

        /** The strings drawn on a settings row. */
        List<String> row(int y) {
            return texts.stream().filter(t -> t.y() >= y && t.y() < y + 20).map(Text::s).toList();
        }
    }
}
