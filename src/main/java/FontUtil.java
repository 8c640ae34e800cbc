/*
 * Text helpers for a MIDP canvas: a static initializer picks a small, plain, proportional font;
 * wrapText splits a string into lines that fit a pixel width; drawOutlinedText paints a string
 * with a one-pixel border; and drawFadingLines draws an array of lines that scrolls upward and
 * shades each line by its height. wrapText records its line count in shared static state, so
 * getLineCount reports the most recent call that got non-null text. drawFadingLines spaces its
 * lines by the static lineSpacing set in the initializer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontUtil {
    private static final Font baseFont;
    /**
     * Public and non-final, so other code may replace it; wrapText takes its font as a parameter
     * and does not read this field.
     */
    public static Font font;
    /**
     * Pixel width of one CJK glyph in the initial font, stored as a byte.
     */
    public static byte cjkCharWidth;
    public static byte lineSpacing;
    /**
     * Line count from the last wrapText call that got non-null text; all callers share it, so read
     * it right after that call.
     */
    private static int lineCount;

    static {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        baseFont = f;
        font = f;
        // Measured once at class load; assigning a new value to font later does not update it.
        cjkCharWidth = (byte) f.stringWidth("我");
        lineSpacing = 20;
    }

    // Draw text with outline (1px stroke around the text, placed by the anchor)
    public static void drawOutlinedText(Graphics g, int outlineColor, int fillColor, String text, int x, int y, int corner) {
        // Eight copies in outlineColor fill a 3x3 pixel grid around a centre copy in fillColor, so
        // the fill sits one pixel in from the anchor and the outline stays inside the given
        // corner; e.g. TOP|LEFT at (10,10) draws outline copies at x 10–12, y 10–12 and the fill
        // at (11,11). Only these four corner anchors match; any other value draws nothing, and the
        // Graphics colour is left at fillColor.
        switch (corner) {
            case Graphics.TOP | Graphics.LEFT:
                g.setColor(outlineColor);
                g.drawString(text, x,     y,     Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y,     Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 2, y,     Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x,     y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x,     y + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(fillColor);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            // Right anchors mirror the grid leftward: outline copies span x-2..x and the fill goes
            // at x-1.
            case Graphics.TOP | Graphics.RIGHT:
                g.setColor(outlineColor);
                g.drawString(text, x - 2, y,     Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x - 1, y,     Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x,     y,     Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x,     y + 1, Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x - 1, y + 2, Graphics.TOP | Graphics.RIGHT);
                g.drawString(text, x,     y + 2, Graphics.TOP | Graphics.RIGHT);
                g.setColor(fillColor);
                g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
                break;
            // Bottom anchors build the grid upward from y, with the fill at y-1.
            case Graphics.BOTTOM | Graphics.LEFT:
                g.setColor(outlineColor);
                g.drawString(text, x,     y - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x + 1, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x + 2, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x,     y - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x + 2, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x,     y,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x + 1, y,     Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(text, x + 2, y,     Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(fillColor);
                g.drawString(text, x + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                g.setColor(outlineColor);
                g.drawString(text, x - 2, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x - 1, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x,     y - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x - 2, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x,     y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x - 2, y,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x - 1, y,     Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(text, x,     y,     Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(fillColor);
                g.drawString(text, x - 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    // Wrap text at character boundaries into lines no wider than maxWidth (at least minWidth).
    // \n and @ break lines, \t becomes spaces, $ is replaced by the given text
    public static String[] wrapText(String text, String replace, Font font, int minWidth, int maxWidth) {
        // Null text returns null and leaves lineCount unchanged.
        if (text == null) return null;
        // minWidth only raises maxWidth; it never pads short lines.
        if (maxWidth < minWidth) maxWidth = minWidth;
        int pos = 0, lineWidth = 0;
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer(text);
        // pos scans the current line and text holds the unconsumed remainder, so each finished
        // line is cut from the front and pos and lineWidth restart at 0. Example with 6-pixel
        // glyphs and maxWidth 20: three glyphs of "abcdef" fit (18 px), the fourth would make 24,
        // so "abc" is emitted and "def" becomes the last line.
        while (text.length() > pos) {
            char c = text.charAt(pos);
            switch (c) {
                // The tab is swapped for a run of spaces without advancing pos, so those spaces
                // are measured next like ordinary characters.
                case '\t':
                    sb.delete(0, sb.length());
                    sb.append(text);
                    sb.deleteCharAt(pos);
                    sb.insert(pos, "       ");
                    text = sb.toString();
                    continue;
                // The newline itself is dropped; text ending in one yields an empty final line.
                case '\n':
                    lines.addElement(text.substring(0, pos));
                    text = text.substring(pos + 1);
                    pos = lineWidth = 0;
                    continue;
                case '$':
                    // The replacement is spliced in at pos and scanned from pos again, so its
                    // characters are measured and wrapped like the rest; with null replace the $
                    // is simply removed.
                    if (replace != null) {
                        sb.delete(0, sb.length());
                        sb.append(text);
                        sb.deleteCharAt(pos);
                        sb.insert(pos, replace);
                        text = sb.toString();
                    } else {
                        System.out.println("OK");
                        sb.delete(0, sb.length());
                        sb.append(text);
                        sb.deleteCharAt(pos);
                        sb.insert(pos, "");
                        text = sb.toString();
                    }
                    continue;
                // @ ends the line exactly as a newline does.
                case '@':
                    lines.addElement(text.substring(0, pos));
                    text = text.substring(pos + 1);
                    pos = lineWidth = 0;
                    continue;
            }
            // The glyph that would overflow is not consumed; it begins the next line.
            if (lineWidth + font.charWidth(c) > maxWidth) {
                lines.addElement(text.substring(0, pos));
                text = text.substring(pos);
                pos = lineWidth = 0;
            } else {
                lineWidth += font.charWidth(c);
                pos++;
            }
        }
        // The remainder always becomes the last line, so empty text gives a single empty string.
        lines.addElement(text);
        String[] result = new String[lines.size()];
        lineCount = lines.size();
        lines.copyInto(result);
        return result;
    }

    public static int getLineCount() { return lineCount; }

    // Draw lines scrolled up by the step, darker the farther a line is from y 140
    public static void drawFadingLines(Graphics g, String[] lines, int x, int baseY, int unused, int scrollStep) {
        for (int i = 0; i < lines.length; i++) {
            // Each scrollStep raises every line by 4 px, and lines sit lineSpacing apart. Example:
            // baseY 0, scrollStep 35, i 0 gives 0 + 280 - 140 = 140.
            int y0 = baseY + 280 - (scrollStep << 2) + i * lineSpacing;
            // Shade depends on distance from y 140: distance 0 gives 0, and a distance of 128 or
            // more clamps to 255.
            int alpha = Math.abs(140 - y0) << 1;
            if (alpha >= 255) alpha = 255;
            if (alpha <= 0) alpha = 0;
            int inv = 255 - alpha;
            // inv is placed in each of the low three bytes, giving a grey that is 255 at y 140 and
            // 0 at 128 px or more away.
            int color = 2130706432 + (inv << 16) + (inv << 8) + inv;
            g.setColor(color);
            g.drawString(lines[i], x, y0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
