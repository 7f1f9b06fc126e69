/*
 * Defines fixed text colours as RGB values and word-wraps text to a pixel width for drawing. wrap
 * first splits the text at newlines. It then packs space-separated words greedily into each line,
 * measuring with the device's default font, or with a fixed width per character when measuring
 * throws.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/** Text colours of notices and messages, and the text font used to wrap texts to a pixel width. */
public class Colors {
    public static final Colors system = new Colors(0xFFFF00);
    public static final Colors error = new Colors(0xFF0000);
    public static final Colors info = new Colors(0xFFFFFF);
    public static final Colors success = new Colors(0x00FF00);
    public static final Colors highlight = new Colors(0x00FFFF);
    public static final Colors notice = new Colors(0xFF8000);
    public static final Colors font = new Colors(0xFFFFFF);

    /** Pixel width of one character when no device font is available. */
    private static final int CHAR_WIDTH = 6;

    public final int rgb;

    public Colors(int rgb) {
        this.rgb = rgb;
    }

    /** Splits text into lines no wider than widthPx (a single longer word keeps a line of its own); '\n' starts a new line. */
    public String[] wrap(String text, int widthPx) {
        Vector out = new Vector();
        int start = 0;
        // Using <= lets a text that ends in '\n' produce a final empty line: for "ab\n" the second
        // pass starts at 3 and adds "". An empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int space = text.indexOf(' ', i);
                // A space beyond the current newline belongs to a later line, so the word is cut
                // at the newline instead.
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(i, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always kept, even when it is wider than widthPx, so
                // a word is never split. For example, with 6-pixel characters and widthPx 30, "aa
                // bb" measures 30 and fits, while "aa bb cc" measures 48, so "cc" starts a new
                // line.
                if (line.length() > 0 && width(joined) > widthPx) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Steps past the separator. Two spaces in a row give an empty word, which adds one
                // more joining space to the line.
                i = space + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static int width(String s) {
        try {
            // Any RuntimeException from the font falls back to CHAR_WIDTH, so "hello" counts as 30
            // pixels.
            return Font.getDefaultFont().stringWidth(s);
        } catch (RuntimeException e) {
            return s.length() * CHAR_WIDTH;
        }
    }
}
