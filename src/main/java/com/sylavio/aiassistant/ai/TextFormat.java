package com.sylavio.aiassistant.ai;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text conversions between the model's light markdown, Minecraft's {@code §} formatting codes and
 * plain text.
 *
 * {@link #render} runs on the whole raw reply at every streamed token, so it never fails on a
 * half-written reply: an unclosed {@code **} makes the rest of its line bold, and a marker with
 * nothing after it yet shows nothing.
 */
public final class TextFormat {
    private static final char SECTION = '\u00a7';
    private static final String BOLD = "\u00a7l";
    private static final String ITALIC = "\u00a7o";
    private static final String RESET = "\u00a7r";

    /** A fence line: ``` or ~~~ with an optional language tag. The line itself is dropped. */
    private static final Pattern FENCE = Pattern.compile("^\\s*(```|~~~).*$");
    /** "# Title" to "###### Title"; "##" alone (a heading still streaming) has no text yet. */
    private static final Pattern HEADING = Pattern.compile("^\\s{0,3}#{1,6}(?:\\s+(.*))?$");
    /** A horizontal rule: three or more of the same marker, e.g. "---" or "* * *". */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(?:\\s*\\1){2,}\\s*$");
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+\u2022]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^(\\s*)(\\d{1,3})[.)]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s*>\\s?(.*)$");
    /** [text](target) keeps its text only. */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]\\n]+)\\]\\([^)\\s]*\\)");

    private TextFormat() {}

    /**
     * Turns the model's markdown into {@code §}-formatted text. Rules, line by line:
     * <ul>
     *   <li>{@code §} codes in the raw text are dropped first (the model writes markdown only);</li>
     *   <li>code fence lines are dropped (their content is kept as plain text) and backticks removed;</li>
     *   <li>a {@code #} heading becomes a bold line; a horizontal rule becomes a paragraph break;</li>
     *   <li>"- ", "* ", "+ " bullets become "• " (nested ones indented two spaces a level);
     *       numbered steps stay, written "1. "; a "> " quote loses its marker;</li>
     *   <li>{@code **bold**} becomes §l…§r and {@code *italic*} §o…§r; an unclosed marker styles the
     *       rest of its line, stars left over at a line's end are dropped, and every line ends with
     *       its styles reset; other stars ("2 * 3") stay;</li>
     *   <li>markdown links keep their text; blank lines collapse to one paragraph break, and leading
     *       and trailing blank lines and trailing spaces go.</li>
     * </ul>
     */
    public static String render(String markdown) {
        if (markdown == null || markdown.isEmpty()) return "";
        String[] lines = plain(markdown).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder out = new StringBuilder(markdown.length() + 16);
        boolean inFence = false;
        boolean paragraphBreak = false;
        for (String raw : lines) {
            String line;
            if (FENCE.matcher(raw).matches()) {
                inFence = !inFence;
                continue;
            }
            if (inFence) {
                line = raw.replace("`", "").stripTrailing();
            } else {
                line = renderLine(raw);
            }
            if (line.isBlank()) {
                if (out.length() > 0) paragraphBreak = true;
                continue;
            }
            if (out.length() > 0) out.append(paragraphBreak ? "\n\n" : "\n");
            paragraphBreak = false;
            out.append(line);
        }
        return out.toString();
    }

    /** Drops {@code §} formatting codes (the sign and the code character after it). */
    public static String plain(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == SECTION) {
                i++; // skip the code character too; a trailing lone sign is simply dropped
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Cleans what the player typed: no {@code §} signs, line breaks and tabs become spaces, other
     * control characters are dropped, and the ends are trimmed.
     */
    public static String sanitize(String typed) {
        if (typed == null || typed.isEmpty()) return "";
        StringBuilder out = new StringBuilder(typed.length());
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if (c == SECTION) continue;
            if (c == '\n' || c == '\r' || c == '\t') out.append(' ');
            else if (!Character.isISOControl(c)) out.append(c);
        }
        return out.toString().strip();
    }

    // ---- rendering --------------------------------------------------------------------------

    private static String renderLine(String raw) {
        String line = raw.stripTrailing();
        if (line.isBlank() || RULE.matcher(line).matches()) return "";
        Matcher m = HEADING.matcher(line);
        if (m.matches()) {
            String title = m.group(1) == null ? "" : m.group(1).replaceAll("\\s#+$", "").replace("**", "");
            return inline(title.strip(), true);
        }
        m = BULLET.matcher(line);
        if (m.matches()) return indent(m.group(1)) + "\u2022 " + inline(m.group(2), false);
        m = NUMBERED.matcher(line);
        if (m.matches()) return indent(m.group(1)) + m.group(2) + ". " + inline(m.group(3), false);
        m = QUOTE.matcher(line);
        if (m.matches()) return inline(m.group(1).strip(), false);
        return inline(line.strip(), false);
    }

    /** Two spaces per nesting level (two leading spaces or a tab), at most three levels. */
    private static String indent(String leading) {
        int width = 0;
        for (int i = 0; i < leading.length(); i++) width += leading.charAt(i) == '\t' ? 4 : 1;
        return "  ".repeat(Math.min(3, width / 2));
    }

    /**
     * Inline styles of one line. Style codes are written lazily, just before the next visible
     * character, so a marker with nothing after it yet adds nothing, and the line ends reset.
     */
    private static String inline(String s, boolean bold) {
        s = LINK.matcher(s).replaceAll(r -> Matcher.quoteReplacement(r.group(1)));
        StringBuilder out = new StringBuilder(s.length() + 8);
        boolean italic = false;
        String emitted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '`') continue;
            if (c == '*') {
                int run = 1;
                while (i + run < s.length() && s.charAt(i + run) == '*') run++;
                char before = i > 0 ? s.charAt(i - 1) : ' ';
                boolean atEnd = i + run >= s.length();
                boolean opens = atEnd || !Character.isWhitespace(s.charAt(i + run));
                int left = run;
                // Closing first: "**" ends bold, "*" ends italic.
                if (left >= 2 && bold) { bold = false; left -= 2; }
                if (left >= 1 && italic) { italic = false; left -= 1; }
                // Then opening, only before text (or at the end of a reply still streaming).
                if (opens && left >= 2 && !bold) { bold = true; left -= 2; }
                if (opens && left >= 1 && !italic && !Character.isLetterOrDigit(before)) { italic = true; left -= 1; }
                i += run - 1;
                // Stars that neither open nor close are ordinary text ("2 * 3"), except at the end
                // of the line, where they are a marker still streaming ("**Iron Ingot*").
                if (atEnd) break;
                for (int k = 0; k < left; k++) emitted = put(out, '*', emitted, bold, italic);
                continue;
            }
            emitted = put(out, c, emitted, bold, italic);
        }
        // A marker dropped at the end ("Craft **") leaves the space before it: trailing spaces go.
        int end = out.length();
        while (end > 0 && Character.isWhitespace(out.charAt(end - 1))) end--;
        out.setLength(end);
        if (!emitted.isEmpty()) out.append(RESET);
        return out.toString();
    }

    private static String put(StringBuilder out, char c, String emitted, boolean bold, boolean italic) {
        String want = (bold ? BOLD : "") + (italic ? ITALIC : "");
        if (!want.equals(emitted)) {
            if (!emitted.isEmpty()) out.append(RESET);
            out.append(want);
        }
        out.append(c);
        return want;
    }
}
