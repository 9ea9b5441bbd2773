/*
 * Renders text on a 240x320 MIDP screen with a bitmap glyph font that is loaded once from
 * "/font.dat", and falls back to the device font for characters the table lacks. Bitmap drawing
 * goes through drawGlyph, which finds a glyph by binary search, expands its packed bits into a
 * shared 12x12 ARGB scratch buffer and passes that buffer to Draw.drawPixels; widths come from
 * getCharAdvance or measureRange. Markup is inline: most wrapping methods treat '&' or '|' as a
 * forced new 16-px line, and '{' ... '}' as a colour switch. Scrolling and marquee methods keep
 * their position across frames in the shared fields scrollOffset, marqueeOffset and scrollTicks,
 * and resetScroll zeroes all three.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Device font used by the native-font methods (drawPagedText, drawWrappedNative) for character
     * widths and line height.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Number of entries in glyphChars and glyphOffsets, read as a signed short from the font
     * header.
     */
    private int glyphCount;

    /**
     * Pixel width of glyphs for codes above 127; each such character advances wideWidth + 2.
     */
    public int wideWidth;
    int narrowWidth;

    /**
     * Size in bytes of a wide glyph's bitmap (narrowGlyphHeight is the same for narrow glyphs).
     * drawGlyph reads this many bytes and unpacks their bits into rows of the glyph's width, so a
     * width of 12 with 18 bytes gives 144 bits, that is 12 rows.
     */
    private int wideGlyphHeight;
    private int narrowGlyphHeight;

    private int lineSpacing;
    private int flags;

    /**
     * Character codes, which must be in ascending order for drawGlyph's binary search;
     * glyphOffsets[i] is where glyph i's bytes start in glyphBitmaps.
     */
    private char[] glyphChars;
    private int[] glyphOffsets;
    private byte[] glyphBitmaps;
    private static BitmapFont instance;

    /**
     * 144-int (12x12) scratch image that every drawGlyph call fills and draws, so only one glyph
     * can be built in it at a time.
     */
    private int[] pixelBuffer;
    /**
     * Alpha byte OR-ed into the colour of set glyph pixels; 255 is opaque, and resetAlpha restores
     * that value.
     */
    int alpha = 255;
    private Image scrollImage;
    /**
     * Marquee horizontal shift in pixels, used by drawScrollingText.
     */
    private int marqueeOffset = 0;
    /**
     * Vertical shift shared by drawScrollingLine and drawScrollWindow; it drops by one on each
     * scrolling frame.
     */
    private int scrollOffset = 0;
    /**
     * Frame counter that acts as a start delay: drawScrollingText starts moving after 10 frames
     * and drawScrollWindow after 15. Only resetScroll zeroes it.
     */
    private int scrollTicks = 0;
    /**
     * Flips on each drawPageArrows call, so on every other frame the arrows sit 2 px further out.
     */
    private boolean blinkToggle;

    /**
     * Four diagonal one-pixel offsets, paired index by index with shadowDy, at which the outline
     * passes are drawn in the shadow colour before the main pass.
     */
    private int[] shadowDx = {1, 1, -1, -1};
    private int[] shadowDy = {1, -1, 1, -1};

    /**
     * Number of line-scroll positions computed by the last drawPagedText call whose text was
     * taller than its window.
     */
    int pageCount;

    /**
     * Creates the single instance on the first call, and that call also does the font file load
     * and the image lookup.
     */
    public static BitmapFont getInstance()
    {
        if (instance == null)
        {
            instance = new BitmapFont();
        }
        return instance;
    }

    private BitmapFont()
    {
        loadFont("/font.dat");
        // 0x90 = 144 ints, one 12x12 glyph at a row stride of 12.
        this.pixelBuffer = new int[0x90];
        this.scrollImage = ImageCache.getInstance().getImage((short) 0x84);
    }

    public final void resetAlpha()
    {
        this.alpha = 0xFF;
    }

    /**
     * Same advance that getCharAdvance gives any code above 127.
     */
    public final int getWideAdvance()
    {
        return this.wideWidth + 2;
    }

    /**
     * Header order is: glyph count (short), wide width (byte), flags (byte), wide size (short),
     * narrow width (byte), line spacing (byte), narrow size (short), then four bytes that are
     * skipped. After the header, each glyph is a character code followed by its bitmap bytes, and
     * all bitmaps are packed back to back. Any exception in the outer block is swallowed, which
     * leaves the fields filled only as far as reading got and glyphBitmaps possibly null.
     */
    private void loadFont(String fontName)
    {
        try
        {
            DataInputStream input = Draw.openStream(fontName);
            this.glyphCount = input.readShort();
            this.glyphChars = new char[this.glyphCount];
            this.glyphOffsets = new int[this.glyphCount];
            this.wideWidth = input.read();
            this.flags = input.read();
            this.wideGlyphHeight = input.readShort();
            this.narrowWidth = input.read();
            this.lineSpacing = input.read();
            this.narrowGlyphHeight = input.readShort();
            // Upper bound on bitmap bytes, taken as if every glyph used the wide size; the copy at
            // the end keeps only the bytes that were consumed.
            int glyphHeight = this.glyphCount * this.wideGlyphHeight;
            byte[] glyphBuffer = new byte[glyphHeight];
            input.readInt();
            int offset = 0;
            int glyphSize;
            for (int idx = 0; idx < this.glyphCount; idx++)
            {
                this.glyphChars[idx] = (char) input.readShort();
                glyphSize = this.narrowGlyphHeight;
                // The wide or narrow size is picked from the code just read, so the file must
                // store each glyph at the size that matches its code.
                if (isWide(this.glyphChars[idx]))
                {
                    glyphSize = this.wideGlyphHeight;
                }
                try
                {
                    input.readFully(glyphBuffer, offset, glyphSize);
                }
                catch (Exception e)
                {
                }
                // Example: with narrow size 9 and wide size 18, the codes 'A', 'B' and then one
                // above 127 get offsets 0, 9 and 18, and offset ends at 36.
                this.glyphOffsets[idx] = offset;
                offset += glyphSize;
            }
            try
            {
                input.close();
            }
            catch (Exception e2)
            {
            }
            // Trims the buffer to the bytes used, so glyphBitmaps holds exactly the packed glyph
            // data.
            this.glyphBitmaps = new byte[offset];
            System.arraycopy(glyphBuffer, 0, this.glyphBitmaps, 0, offset);
        }
        catch (Exception e3)
        {
        }
    }

    /**
     * Any code above 127 uses the wide metrics, and ASCII uses the narrow ones.
     */
    private static boolean isWide(char c)
    {
        return c > 127;
    }

    /**
     * Draws one line with no wrapping. '{' switches to the fixed colour 0xF8382F and '}' switches
     * back to color; neither is drawn or moves x. Advances come from getCharAdvance, so '+' and
     * '\\' take 6 px.
     */
    public final void drawMarkup(Graphics g, char[] text, int startIdx, int length, int x, int y, int color, int flag)
    {
        int drawX = x;
        g.setColor(color);
        int currentColor = color;
        int endIdx = startIdx + length;
        for (int idx = startIdx; idx < endIdx; idx++)
        {
            char ch = text[idx];
            if (ch == '{')
            {
                currentColor = 0xF8382F;
                continue;
            }
            if (ch == '}')
            {
                currentColor = color;
                continue;
            }
            // The colour is set before each glyph because drawGlyph reads it through g.getColor.
            g.setColor(currentColor);
            drawGlyph(g, ch, drawX, y);
            drawX += getCharAdvance(ch);
        }
    }

    /**
     * Draws count characters from startIdx on one line with no markup handling, so braces and '&'
     * go to drawGlyph like any other character. Each step is narrowWidth + 2 for ASCII and
     * wideWidth + 2 above 127; unlike getCharAdvance, '+' and '\\' get the narrow step here.
     */
    public final void drawChars(Graphics g, char[] text, int startIdx, int count, int x, int y)
    {
        int offset = x;
        for (int idx = 0; idx < count; idx++)
        {
            char ch = text[idx + startIdx];
            drawGlyph(g, ch, offset, y);
            // Digits are ASCII, so this branch gives the same step as the one after it.
            if (ch >= '0' && ch <= '9')
            {
                offset += this.narrowWidth + 2;
                continue;
            }
            if (!isWide(ch))
            {
                offset += this.narrowWidth + 2;
                continue;
            }
            offset += this.wideWidth + 2;
        }
    }

    public final void drawCharsAt(Graphics g, char[] text, int x, int y)
    {
        drawChars(g, text, 0, text.length, x, y);
    }

    /**
     * Centres on the fixed screen column 120 (half of 240), measuring and drawing the first count
     * characters from index 0. Example: a width of 60 starts at x = 90.
     */
    public final void drawCentered(Graphics g, char[] text, int startIdx, int count, int x, int y)
    {
        int textWidth = measureRange(text, 0, count);
        int drawX = 120 - (textWidth >> 1);
        drawChars(g, text, 0, count, drawX, y);
    }

    /**
     * Centres the whole array on screen column 120, using the width from measureChars.
     */
    public final void drawCenteredText(Graphics g, char[] text, int centerX, int y)
    {
        int textWidth = measureChars(text);
        int drawX = 120 - (textWidth >> 1);
        drawChars(g, text, 0, text.length, drawX, y);
    }

    /**
     * Gives the height drawWrappedText would return for the same width, except that braces take no
     * width here. '&', '|' or an overflowing character starts a new 16-px line, and the last line
     * adds 16. Example: width 40 and five characters of advance 10 break before the fifth, giving
     * 32; empty text gives 16.
     */
    public final int measureWrappedHeight(char[] text, int width)
    {
        int currentLineWidth = 0;
        int height = 0;
        for (int idx = 0; idx < text.length; idx++)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                currentLineWidth = 0;
                height += 16;
                continue;
            }
            if (ch == '{' || ch == '}')
            {
                continue;
            }
            int charAdvance = getCharAdvance(ch);
            if (currentLineWidth + charAdvance > width)
            {
                currentLineWidth = 0;
                height += 16;
            }
            currentLineWidth += charAdvance;
        }
        return height + 16;
    }

    /**
     * Call before showing new text, so the scrolling methods start from their first position and
     * their start delay runs again.
     */
    public final void resetScroll()
    {
        this.marqueeOffset = 0;
        this.scrollOffset = 0;
        this.scrollTicks = 0;
    }

    /**
     * Draws wrapped glyph text at the fixed x 28 with a 184-px line width (a 28-px margin on each
     * side of 240), clipped to a band visibleHeight tall that starts at y. When the text is taller
     * than the band, each call moves it up one pixel. Once it has scrolled fully past the top it
     * restarts visibleHeight lower, entering from the bottom. Returns the text height when it
     * fits, otherwise visibleHeight.
     */
    public final int drawScrollingLine(Graphics g, char[] text, int x, int y, int width, int visibleHeight)
    {
        int drawX = 28;
        int lineWidth = 184;
        g.setClip(0, y, 240, visibleHeight);
        int totalHeight = this.drawWrappedText(g, text, drawX, y + this.scrollOffset, lineWidth);
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, 240, 320);
        if (totalHeight > visibleHeight)
        {
            this.scrollOffset--;
            if (this.scrollOffset <= -totalHeight)
            {
                this.scrollOffset = visibleHeight;
            }
        }
        else
        {
            return totalHeight;
        }
        return visibleHeight;
    }

    /**
     * Wraps like drawWrappedText from x 18, but uses fixed colours and a diagonal outline from
     * drawGlyphShadowed. Returns the height at 16 px per line, the last line included.
     */
    public final int drawWrappedShadowed(Graphics g, char[] text, int lineHeight, int y, int color, int rx, int ry)
    {
        int lineWidth = 0;
        int drawX = 18;
        int drawY = y;
        int mainColor = 0xFFDB55;
        int shadowColor = 0x6A4848;
        for (int idx = 0; idx < text.length; idx++)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                lineWidth = 0;
                drawX = 18;
                drawY += 16;
                continue;
            }
            int charAdvance = getCharAdvance(ch);
            // Lines start at x=18 and wrap before the same 18 px margin at the right of the 240
            // px screen; lineHeight, color, rx and ry are not used.
            if (lineWidth + charAdvance > 240 - 18 * 2)
            {
                lineWidth = 0;
                drawY += 16;
                drawX = 18;
            }
            drawGlyphShadowed(g, ch, drawX, drawY, mainColor, shadowColor);
            lineWidth += charAdvance;
            drawX += charAdvance;
        }
        return (drawY + 16) - y;
    }

    /**
     * Five drawChars passes: four shadow copies at the diagonal offsets, then the main colour last
     * so it covers the shadow.
     */
    final void drawShadowed(Graphics g, char[] text, int x, int y, int mainColor, int shadowColor)
    {
        int offsetCount = this.shadowDx.length;
        g.setColor(shadowColor);
        for (int idx = 0; idx < offsetCount; idx++)
        {
            drawChars(g, text, 0, text.length, x + this.shadowDx[idx], y + this.shadowDy[idx]);
        }
        g.setColor(mainColor);
        drawChars(g, text, 0, text.length, x, y);
    }

    /**
     * Single-glyph form of drawShadowed, used by the wrapping and colour-tagged methods when a
     * shadow colour is given.
     */
    final void drawGlyphShadowed(Graphics g, char ch, int x, int y, int mainColor, int shadowColor)
    {
        int offsetCount = this.shadowDx.length;
        g.setColor(shadowColor);
        for (int idx = 0; idx < offsetCount; idx++)
        {
            drawGlyph(g, ch, x + this.shadowDx[idx], y + this.shadowDy[idx]);
        }
        g.setColor(mainColor);
        drawGlyph(g, ch, x, y);
    }

    /**
     * Draws one glyph at x, y in the current Graphics colour. A space draws nothing, though
     * callers still advance past it. A code found in glyphChars has its packed bits expanded into
     * pixelBuffer at stride 12: set bits take the current colour with alpha, clear bits become
     * 0xFFFFFF. The result is drawn as a 12x12 block through Draw.drawPixels.
     */
    public final void drawGlyph(Graphics g, char ch, int x, int y)
    {
        if (ch == 32)
        {
            return;
        }
        int lo = 0;
        int hi = this.glyphCount - 1;
        // Holds the glyph's byte offset in glyphBitmaps, not its table index; -1 means not found,
        // and 0 is a valid offset.
        int glyphIndex = -1;
        int searchIndex = 0;
        // search the sorted glyph table, checking both ends and the middle each step
        while (lo <= hi)
        {
            if (this.glyphChars[lo] == ch)
            {
                glyphIndex = this.glyphOffsets[lo];
                break;
            }
            if (this.glyphChars[hi] == ch)
            {
                glyphIndex = this.glyphOffsets[hi];
                break;
            }
            searchIndex = lo + hi >> 1;
            if (this.glyphChars[searchIndex] == ch)
            {
                glyphIndex = this.glyphOffsets[searchIndex];
                break;
            }
            if (this.glyphChars[searchIndex] > ch)
            {
                // lo and hi were already compared and did not match, so each step also drops them
                // on top of halving the range.
                lo++;
                hi = searchIndex - 1;
            }
            else
            {
                lo = searchIndex + 1;
                hi--;
            }
        }
        if (glyphIndex < 0)
        {
            // Characters missing from the bitmap font are drawn with the device font, anchored
            // top-left.
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int glyphWidth = this.narrowWidth;
        int glyphHeight = this.narrowGlyphHeight;
        if (isWide(ch))
        {
            glyphWidth = this.wideWidth;
            glyphHeight = this.wideGlyphHeight;
        }

        // g.getColor gives 0xRRGGBB, and OR-ing alpha << 24 turns it into an ARGB pixel; for
        // example 0xFF0000 at alpha 128 becomes 0x80FF0000.
        int drawColor = g.getColor();
        int alphaColor = (this.alpha << 24);
        drawColor |= alphaColor;

        int col = 0;
        int row = 0;
        int lineOffset = 0;
        for (int line = 0; line < glyphHeight; line++)
        {
            // Bits are taken most significant first and run on across bytes: each row takes
            // glyphWidth bits, so a row can start in the middle of a byte.
            int glyphData = this.glyphBitmaps[glyphIndex + line] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                boolean set = ((glyphData >> (7 - bit)) & 1) != 0;
                if (set)
                {
                    this.pixelBuffer[lineOffset++] = drawColor;
                }
                else
                {
                    // 0xFFFFFF has a zero alpha byte, which marks pixels that are not part of the
                    // glyph.
                    this.pixelBuffer[lineOffset++] = 0xFFFFFF;
                }
                col++;
                // At the end of a row, the rest of the 12-int row is padded with 0xFFFFFF and
                // writing resumes at the next multiple of 12. Example: width 6 writes ints 0 to 5,
                // pads 6 to 11, and the next row starts at 12.
                if (col >= glyphWidth)
                {
                    col = 0;
                    row += 12;
                    for (int fill = lineOffset; fill < row; fill++)
                    {
                        this.pixelBuffer[fill] = 0xFFFFFF;
                    }
                    lineOffset = row;
                }
            }
        }

        Draw.drawPixels(g, this.pixelBuffer, 0, 12, x, y, 12, 12, true);
    }

    /**
     * Per-character step used by the wrapping and markup methods: wide codes get wideWidth + 2,
     * '+' and '\\' a fixed 6, and everything else narrowWidth + 2. Braces get the narrow step
     * here, so callers skip them before asking.
     */
    public final int getCharAdvance(char ch)
    {
        if (isWide(ch))
        {
            return this.wideWidth + 2;
        }
        switch (ch)
        {
            case '+':
            case '\\':
                return 6;
            default:
                return this.narrowWidth + 2;
        }
    }

    /**
     * Anchors the measured text at x, y. The case values equal sums of MIDP Graphics anchor
     * constants: 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40
     * BOTTOM|RIGHT; the bottom anchors lift the text 16 px. Any other value draws at x, y
     * unchanged. Example: width 50 with 17 starts at x − 25.
     */
    public final void drawAligned(Graphics g, char[] text, int x, int y, int alignMode)
    {
        int textWidth = measureRange(text, 0, text.length);
        switch (alignMode)
        {
            case 17:
                x -= textWidth >> 1;
                break;
            case 24:
                x -= textWidth;
                break;
            case 33:
                x -= textWidth >> 1;
                y -= 16;
                break;
            case 36:
                y -= 16;
                break;
            case 40:
                x -= textWidth;
                y -= 16;
                break;
        }
        drawChars(g, text, 0, text.length, x, y);
    }

    /**
     * Draws the string with a diagonal outline at y 0x118 (280), in colour 0xFBE432 over a shadow
     * of 0, whatever y and colours are passed in.
     */
    public final void drawStringShadowed(Graphics g, String text, int x, int y, int mainColor, int shadowColor, int sizeFlag)
    {
        char[] chars = text.toCharArray();
        text.toCharArray();
        drawShadowed(g, chars, x, 0x118, 0xFBE432, 0);
    }

    /**
     * String form of drawAligned, with the same anchor cases and the same 16-px lift for bottom
     * anchors.
     */
    public final void drawAlignedString(Graphics g, String text, int x, int y, int alignMode)
    {
        char[] chars = text.toCharArray();
        int textWidth = measureRange(text.toCharArray(), 0, chars.length);
        switch (alignMode)
        {
            case 17:
                x -= textWidth >> 1;
                break;
            case 24:
                x -= textWidth;
                break;
            case 33:
                x -= textWidth >> 1;
                y -= 16;
                break;
            case 36:
                y -= 16;
                break;
            case 40:
                x -= textWidth;
                y -= 16;
                break;
        }
        drawChars(g, chars, 0, chars.length, x, y);
    }

    public final int measureString(String text)
    {
        char[] chars = text.toCharArray();
        return measureRange(chars, 0, chars.length);
    }

    public final int measureChars(char[] text)
    {
        return measureRange(text, 0, text.length);
    }

    /**
     * Sums advances for count characters from startIdx: braces add 0, codes above 127 add
     * wideWidth + 2, and the rest add narrowWidth + 2. This differs from getCharAdvance for '+'
     * and '\\', which measure at the narrow step here. Example: "{AB}" with narrowWidth 6 measures
     * 16.
     */
    public final int measureRange(char[] text, int startIdx, int count)
    {
        int totalWidth = 0;
        for (int idx = 0; idx < count; idx++)
        {
            char ch = text[idx + startIdx];
            int adv;
            if (ch == '{' || ch == '}')
            {
                adv = 0;
            }
            else if (ch > 127)
            {
                adv = 2 + this.wideWidth;
            }
            else
            {
                adv = 2 + this.narrowWidth;
            }
            totalWidth += adv;
        }
        return totalWidth;
    }

    /**
     * Draws value at a fixed place: y 162, with its right end at x 122 + 6 ×
     * Draw.digitCount(value).
     */
    public final void drawInt(Graphics g, int value, int x, int intVal)
    {
        int drawX = 122 + Draw.digitCount(value) * 6;
        int drawY = 162;
        drawDigits(g, value, drawX, drawY);
    }

    /**
     * The right end is shifted 3 px from x for each unit of Draw.digitCount(value).
     */
    public final void drawIntOffset(Graphics g, int value, int x, int y)
    {
        int drawX = x + Draw.digitCount(value) * 3;
        drawDigits(g, value, drawX, y);
    }

    /**
     * Draws digits right to left, least significant first, starting at x − narrowWidth and
     * stepping narrowWidth per digit with no gap. Example: value 305 at x 100 with narrowWidth 6
     * draws '5' at 94, '0' at 88 and '3' at 82. Zero is handled on its own because the loop would
     * draw nothing.
     */
    private void drawDigits(Graphics g, int value, int x, int y)
    {
        int drawX = x - this.narrowWidth;
        if (value == 0)
        {
            drawGlyph(g, '0', drawX, y);
            return;
        }
        for (int remaining = value; remaining != 0; remaining /= 10)
        {
            drawGlyph(g, (char) (remaining % 10 + 48), drawX, y);
            drawX -= this.narrowWidth;
        }
    }

    /**
     * Draws text from startIdx, with '{' switching to highlightColor and '}' to mainColor, and
     * wraps at maxWidth with spacing added to every advance. '&' starts a new 16-px line, while
     * '|' is drawn as an ordinary glyph here. It stops at the end of the array, at a '$', or when
     * a character would land more than maxHeight below y, and then returns the index reached so a
     * caller can resume there. Otherwise it returns currentY − y. A shadowColor below 0 means no
     * outline.
     */
    public final int drawColorTagged(Graphics g, char[] text, int startIdx, int count, int maxWidth, int maxHeight, int x, int y, int mainColor, int highlightColor, int shadowColor, int spacing)
    {
        int currentColor = mainColor;

        // pick up the colour of a '{' ... '}' span that began before startIdx
        int scanIdx = startIdx;
        // Scans backwards from startIdx itself; if no brace is found, the colour stays mainColor.
        while (scanIdx >= 0)
        {
            char ch = text[scanIdx];
            if (ch == '{')
            {
                currentColor = highlightColor;
                break;
            }
            if (ch == '}')
            {
                currentColor = mainColor;
                break;
            }
            scanIdx--;
        }

        int currentX = x;
        int currentY = y;
        int rowWidth = 0;
        g.setColor(mainColor);
        int endIdx = startIdx + count;
        // The bound is inclusive, so up to count + 1 characters are handled.
        for (int idx = startIdx; idx <= endIdx; idx++)
        {
            if (idx >= text.length)
            {
                return idx;
            }
            char ch = text[idx];
            if (ch == '&')
            {
                currentY += 16;
                currentX = x;
                rowWidth = 0;
                continue;
            }
            if (ch == '{')
            {
                currentColor = highlightColor;
                continue;
            }
            if (ch == '}')
            {
                currentColor = mainColor;
                continue;
            }
            if (ch == '$')
            {
                return idx;
            }
            g.setColor(currentColor);
            // Example: maxWidth 50, spacing 1 and advance 8 with rowWidth 45 give 54 > 50, so the
            // character wraps.
            if (rowWidth + getCharAdvance(ch) + spacing > maxWidth)
            {
                currentY += 16;
                currentX = x;
                rowWidth = 0;
            }
            if (currentY - y > maxHeight)
            {
                return idx;
            }
            if (shadowColor < 0)
            {
                drawGlyph(g, ch, currentX, currentY);
            }
            else
            {
                drawGlyphShadowed(g, ch, currentX, currentY, currentColor, shadowColor);
            }
            currentX += getCharAdvance(ch) + spacing;
            rowWidth += getCharAdvance(ch) + spacing;
        }
        return currentY - y;
    }

    /**
     * Draws text in the device font with an optional outline, wrapping at 200 px, and '&' or '|'
     * force a line break. textY is the scrolled top of the text and y is the window top, so (y −
     * textY) / line height is the number of lines scrolled. When the text is taller than the
     * window it adds a scroll bar (pageMode) or blinking arrows. Returns the full text height.
     */
    public final int drawPagedText(Graphics g, char[] text, int x, int y, int visibleHeight, int textY, int widthFactor, int mainColor, int shadowColor, boolean pageMode)
    {
        int maxWidth = 200;
        if (pageMode == false)
        {
            x += 5;
        }
        // Window height rounded down to whole lines: visibleHeight 100 with a 14-px font gives 98.
        int rowHeight = visibleHeight / defaultFont.getHeight() * defaultFont.getHeight();
        g.setClip(0, y, 240, rowHeight);
        int currentX = x;
        int currentY = textY;
        int accumulatedWidth = 0;
        for (int idx = 0; idx < text.length; idx++)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                accumulatedWidth = 0;
                currentX = x;
                currentY += defaultFont.getHeight();
                continue;
            }
            int charWidth = defaultFont.charWidth(ch);
            if (accumulatedWidth + charWidth > maxWidth)
            {
                accumulatedWidth = 0;
                currentY += defaultFont.getHeight();
                currentX = x;
            }
            drawNativeChar(g, ch, currentX, currentY, mainColor, shadowColor);
            accumulatedWidth += charWidth;
            currentX += charWidth;
        }
        g.setClip(0, 0, 240, 320);
        int textHeight = (currentY + defaultFont.getHeight()) - textY;
        if (textHeight > rowHeight)
        {
            // Scroll positions counted in lines: text 140 px tall in a 98-px window with a 14-px
            // font gives 42 / 14 + 1 = 4, for 0 to 3 lines scrolled.
            this.pageCount = (textHeight - rowHeight) / defaultFont.getHeight() + 1;
            if (this.pageCount * defaultFont.getHeight() < textHeight - rowHeight)
            {
                this.pageCount++;
            }
            if (pageMode)
            {
                drawScrollBar(g, 220, y + 10, rowHeight - 20, (y - textY) / defaultFont.getHeight(), this.pageCount);
            }
            else
            {
                drawPageArrows(g, x, y, rowHeight, (y - textY) / defaultFont.getHeight(), this.pageCount);
            }
        }
        return textHeight;
    }

    /**
     * Anchor 0 is treated by MIDP as TOP|LEFT, and a negative shadowColor skips the four outline
     * passes.
     */
    private void drawNativeChar(Graphics g, char ch, int x, int y, int mainColor, int shadowColor)
    {
        int offsetCount = this.shadowDx.length;
        if (shadowColor >= 0)
        {
            g.setColor(shadowColor);
            for (int idx = 0; idx < offsetCount; idx++)
            {
                g.drawChar(ch, x + this.shadowDx[idx], y + this.shadowDy[idx], 0);
            }
        }
        g.setColor(mainColor);
        g.drawChar(ch, x, y, 0);
    }

    /**
     * Draws only when there is more than one position: a left triangle once scrolled past the
     * first position, and a right one before the last. Both sit at the window's vertical centre,
     * 10 px outside the 200-px text column.
     */
    private void drawPageArrows(Graphics g, int x, int y, int height, int pageIndex, int pageCount)
    {
        if (pageCount != 1)
        {
            int leftX = x - 10;
            int rightX = x + 200 + 10;
            if (this.blinkToggle)
            {
                rightX += 2;
                leftX -= 2;
                this.blinkToggle = false;
            }
            else
            {
                this.blinkToggle = true;
            }
            g.setColor(0);
            if (pageIndex > 0)
            {
                g.drawLine(leftX, y + (height >> 1), leftX + 9, (y + (height >> 1)) - 9);
                g.drawLine(leftX, y + (height >> 1), leftX + 9, (y + (height >> 1)) + 9);
                g.drawLine(leftX + 9, (y + (height >> 1)) - 9, leftX + 9, (y + (height >> 1)) + 9);
            }
            if (pageIndex < pageCount - 1)
            {
                g.drawLine(rightX, (y + (height >> 1)) - 9, rightX + 9, y + (height >> 1));
                g.drawLine(rightX, (y + (height >> 1)) + 9, rightX + 9, y + (height >> 1));
                g.drawLine(rightX, (y + (height >> 1)) - 9, rightX, (y + (height >> 1)) + 9);
            }
        }
    }

    /**
     * Draws one line of tagged text. When the line is wider than the window it runs as a marquee,
     * clipped to the window width and 15 px tall from 2 px above y. After the first 10 calls it
     * shifts 3 px per call. When the shift reaches the text width it becomes −(x + windowWidth/2),
     * so the text re-enters from the right: x 20 and width 100 give −70, and the text starts at x
     * 90.
     */
    public final void drawScrollingText(Graphics g, char[] text, int x, int y, int windowWidth, int windowHeight, int mainColor, int highlightColor, int shadowColor, int spacing)
    {
        int textWidth = measureChars(text);
        if (textWidth < windowWidth)
        {
            // maxHeight 11 lets drawColorTagged draw only the first line.
            drawColorTagged(g, text, 0, text.length, windowWidth, 11, x, y, mainColor, highlightColor, shadowColor, spacing);
            return;
        }
        g.setClip(x, y - 2, windowWidth, 0xF);
        drawColorTagged(g, text, 0, text.length, windowWidth + this.marqueeOffset, 11, x - this.marqueeOffset, y, mainColor, highlightColor, shadowColor, spacing);
        this.scrollTicks++;
        if (this.scrollTicks >= 10)
        {
            this.marqueeOffset += 3;
            if (this.marqueeOffset >= textWidth)
            {
                this.marqueeOffset = -(x + (windowWidth >> 1));
            }
        }
        else
        {
            g.setClip(0, 0, 240, 320);
            return;
        }
        g.setClip(0, 0, 240, 320);
    }

    public final int drawWrappedText(Graphics g, char[] text, int x, int y, int maxWidth)
    {
        int lineWidth = 0;
        int drawX = x;
        int drawY = y;
        for (int idx = 0; idx < text.length; idx++)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                lineWidth = 0;
                drawX = x;
                drawY += 16;
                continue;
            }
            int charAdvance = getCharAdvance(ch);
            if (lineWidth + charAdvance > maxWidth)
            {
                lineWidth = 0;
                drawY += 16;
                drawX = x;
            }
            drawGlyph(g, ch, drawX, drawY);
            lineWidth += charAdvance;
            drawX += charAdvance;
        }
        return (drawY + 16) - y;
    }

    /**
     * Device-font form of drawWrappedText: it draws in g's current colour with anchor 0 and counts
     * the font height per line, the last included.
     */
    public static int drawWrappedNative(Graphics g, char[] text, int x, int y, int maxWidth)
    {
        int lineWidth = 0;
        int currentX = x;
        int currentY = y;
        for (int idx = 0; idx < text.length; idx++)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                lineWidth = 0;
                currentX = x;
                currentY += defaultFont.getHeight();
                continue;
            }
            int charAdvance = defaultFont.charWidth(ch);
            if (lineWidth + charAdvance > maxWidth)
            {
                lineWidth = 0;
                currentY += defaultFont.getHeight();
                currentX = x;
            }
            g.drawChar(ch, currentX, currentY, 0);
            lineWidth += charAdvance;
            currentX += charAdvance;
        }
        return (currentY + defaultFont.getHeight()) - y;
    }

    /**
     * Works like drawColorTagged without a start index, height limit or '$' stop: braces switch
     * colour, '&' or '|' break lines, and there is an outline when shadowColor ≥ 0. Returns
     * currentY − y, the offset of the last line, so single-line text returns 0 where
     * drawWrappedText returns 16.
     */
    public final int drawWrapColored(Graphics g, char[] text, int maxWidth, int x, int y, int mainColor, int highlightColor, int shadowColor)
    {
        int lineWidth = 0;
        int currentX = x;
        int currentY = y;
        int currentColor = mainColor;
        g.setColor(mainColor);
        for (char ch : text)
        {
            if (ch == '&' || ch == '|')
            {
                currentY += 16;
                currentX = x;
                lineWidth = 0;
                continue;
            }
            if (ch == '{')
            {
                currentColor = highlightColor;
                continue;
            }
            if (ch == '}')
            {
                currentColor = mainColor;
                continue;
            }
            g.setColor(currentColor);
            if (lineWidth + getCharAdvance(ch) > maxWidth)
            {
                currentY += 16;
                currentX = x;
                lineWidth = 0;
            }
            if (shadowColor < 0)
            {
                drawGlyph(g, ch, currentX, currentY);
            }
            else
            {
                drawGlyphShadowed(g, ch, currentX, currentY, currentColor, shadowColor);
            }
            currentX += getCharAdvance(ch);
            lineWidth += getCharAdvance(ch);
        }
        return currentY - y;
    }

    /**
     * Vertically scrolling window with inline colour tags, clipped to windowHeight from y and
     * drawn at y + scrollOffset. Text starts white, and '}' returns it to white. When the text is
     * taller than the window, after 15 calls it moves up 1 px per call and restarts below the
     * window once it has fully passed. Returns the text height or windowHeight.
     */
    public final int drawScrollWindow(Graphics g, char[] text, int x, int y, int windowWidth, int windowHeight, int color)
    {
        int defaultColor = 0xFFFFFF;

        g.setClip(0, y, 240, windowHeight);
        int currentX = x;
        int renderY = y + this.scrollOffset;
        int currentRow = renderY;
        int textWidth = 0;
        g.setColor(defaultColor);
        int currentColor = defaultColor;

        int idx = 0;
        while (idx < text.length)
        {
            char ch = text[idx];
            if (ch == '&' || ch == '|')
            {
                currentRow += 16;
                currentX = x;
                textWidth = 0;
            }
            else if (ch == '{')
            {
                // colour tag: six hex digits start three characters after '{'
                StringBuffer hexBuffer = new StringBuffer();
                hexBuffer.append(text, idx + 3, 6);
                currentColor = Integer.parseInt(hexBuffer.toString(), 16);
                // Together with the idx++ below, a tag takes nine characters, '{' through idx + 8.
                // The six digits must be hex, or Integer.parseInt throws NumberFormatException,
                // which is not caught here.
                idx += 8;
            }
            else if (ch == '}')
            {
                currentColor = defaultColor;
            }
            else
            {
                g.setColor(currentColor);
                if (textWidth + getCharAdvance(ch) > windowWidth)
                {
                    currentRow += 16;
                    currentX = x;
                    textWidth = 0;
                }
                drawGlyph(g, ch, currentX, currentRow);
                currentX += getCharAdvance(ch);
                textWidth += getCharAdvance(ch);
            }
            idx++;
        }
        // Example: three lines give 2 × 16 + 16 = 48.
        int totalHeight = (currentRow - renderY) + 16;
        g.setClip(0, 0, 240, 320);
        if (totalHeight <= windowHeight)
        {
            return totalHeight;
        }
        this.scrollTicks++;
        if (this.scrollTicks > 15)
        {
            this.scrollOffset--;
            if (this.scrollOffset <= -totalHeight)
            {
                this.scrollOffset = windowHeight;
            }
        }
        return windowHeight;
    }

    /**
     * Draws the bar with a fixed grey palette.
     */
    public final void drawScrollBar(Graphics g, int x, int y, int height, int value, int maxValue)
    {
        int defaultColor = 0x2F2D2E;
        int highlightColor = 0xBCBCBC;
        int shadowColor = 0x939393;
        drawScrollBarFull(g, x, y, height, value, maxValue, defaultColor, highlightColor, shadowColor);
    }

    /**
     * Draws a 6-px-wide bar, a two-line handle and the arrow image at both ends. Nothing is drawn
     * when maxValue ≤ 1, which also keeps the handle formula from dividing by zero.
     */
    public final void drawScrollBarFull(Graphics g, int x, int y, int barHeight, int value, int maxValue, int defaultColor, int highlightColor, int shadowColor)
    {
        int lineWidth = 0x6;

        if (maxValue <= 1)
        {
            return;
        }
        g.setColor(defaultColor);
        g.fillRect(x, y, lineWidth, barHeight);
        // Value 0 puts the handle at the top and maxValue − 1 at the bottom: y 50, barHeight 100,
        // value 2 and maxValue 5 give 50 + 200 / 4 = 100.
        int handlePos = y + barHeight * value / (maxValue - 1);
        g.setColor(0xBCBCBC);
        g.drawLine(x, handlePos - 1, (x + lineWidth) - 1, handlePos - 1);
        g.setColor(0x939393);
        g.drawLine(x, handlePos, (x + lineWidth) - 1, handlePos);
        Image arrowImg = this.scrollImage;
        // Centres the image over the bar: a 14-px-wide image starts at x − 4.
        int centeredX = x - (((arrowImg.getWidth() - lineWidth) >> 1));
        int lowerY = y + barHeight;
        // The BOTTOM|LEFT anchor places the image directly above the bar's top, and the second
        // copy at lowerY goes through Draw.drawRegion with transform 3.
        g.drawImage(arrowImg, centeredX, y, Graphics.BOTTOM | Graphics.LEFT);
        Draw.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 3, centeredX, lowerY, 20);
    }
}
