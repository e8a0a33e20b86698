/*
 * Shows text in a frame, either as word-wrapped pages turned by keys or as one centred line.
 * setText resets paging and runs layoutLines, which turns the characters into line start offsets
 * and lengths. paintText draws linesPerPage of those lines starting at pageIndex, and handleKey
 * moves pageIndex and sets finished when a key is pressed on the last page. In mode 2 each
 * handleKey call is a tick and finished turns true once the ticks exceed pageLimit, while mode 3
 * ignores keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox extends FramePanel {
    public char[] text;
    private Animation cursor;
    private Font font;
    private int textColor;
    private int[] lineLengths;
    private int linesPerPage;
    private int paddingX;
    private int paddingY;
    private int textOffsetX;
    private int textOffsetY;
    private int lineSpacing;
    private int mode;
    private int pageLimit;
    private int pageTicks;
    /**
     * Marks a forced line break; layoutLines starts a new line at it and paintText skips it.
     */
    private char lineBreakChar;
    /**
     * Offsets into text where each wrapped line starts, paired by index with lineLengths.
     */
    private int[] lineStarts;
    private int pageIndex;
    /**
     * Only the constructor sets it, to true, so key 0 pages back and keys 1 and 4 page forward.
     */
    private boolean autoScroll;
    public boolean finished;
    private boolean keyArmed;
    private int keyWaitTicks;
    private int keyWaitLimit;

    private TextBox(final SpriteSet set, final int[][] frames, final int x, final int y, final int width, final int height, final int fillColor, final int cursorAnim, final int textColor) {
        super(frames, x, y, width, height, fillColor);
        this.lineBreakChar = '|';
        this.pageIndex = 0;
        this.autoScroll = true;
        this.keyArmed = false;
        this.cursor = new Animation(cursorAnim, set);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.textColor = textColor;
        this.paddingX = 6;
        this.paddingY = 6;
        this.textOffsetX = 0;
        this.textOffsetY = 0;
        this.lineSpacing = 0;
        // Lines that fit between the vertical padding, minus one. Example: height 60, padding 6
        // and font height 16 give 48 / 16 - 1 = 2.
        this.linesPerPage = (this.height - this.paddingY * 2) / this.font.getHeight() - 1;
        this.finished = false;
        this.mode = 1;
        this.pageLimit = 0;
        this.pageTicks = 0;
        this.keyWaitLimit = 1;
        this.keyWaitTicks = 0;
    }

    public TextBox(final SpriteSet set, final int[][] frames, final int x, final int y, final int width, final int height, final int fillColor, final int cursorAnim, final int textColor, final int mode, final int pageLimit) {
        this(set, frames, x, y, width, height, fillColor, cursorAnim, textColor);
        this.mode = mode;
        this.pageLimit = pageLimit;
    }

    /**
     * text must not be null, since layoutLines reads its length. Paging is reset before the new
     * layout so the old page index is not kept.
     */
    public final void setText(final char[] text) {
        this.text = text;
        this.resetPaging();
        this.layoutLines();
    }

    public final void handleKey(int key) {
        // Mode 3 ignores every key.
        if (this.mode == 3) {
            return;
        }
        // Mode 2 ignores the key value and counts calls; finished becomes true on the call that
        // takes pageTicks past pageLimit. Example: pageLimit 30 finishes on the 31st call.
        if (this.mode == 2) {
            if (!this.finished) {
                ++this.pageTicks;
                if (this.pageTicks > this.pageLimit) {
                    this.finished = true;
                }
            }
            return;
        }
        if (this.mode == 1) {
            this.cursor.advance();
            // A key acts only when the previous call set keyArmed. Otherwise it is swallowed
            // while ticks count up. With keyWaitLimit 1, a held key acts every third call. A call
            // with no key (-1) re-arms at once.
            if (key != -1) {
                if (this.keyArmed) {
                    this.keyArmed = false;
                }
                else {
                    ++this.keyWaitTicks;
                    if (this.keyWaitTicks > this.keyWaitLimit) {
                        this.keyWaitTicks = 0;
                        this.keyArmed = true;
                    }
                    key = -1;
                }
            }
            else {
                this.keyArmed = true;
            }
            if (this.autoScroll) {
                // Key 0 goes back one page and stops at the first page.
                if (key == 0) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    return;
                }
                // Key 1 or 4 on the last page finishes the box instead of advancing, so pageIndex
                // never passes the last page.
                if (key == 1 || key == 4) {
                    if (this.isLastPage()) {
                        this.finished = true;
                        return;
                    }
                    ++this.pageIndex;
                    return;
                }
            }
            else if (key == 4) {
                if (this.isLastPage()) {
                    this.finished = true;
                    return;
                }
                ++this.pageIndex;
            }
        }
    }

    public final void paintText(final Graphics graphics, final SpriteSet set) {
        super.paint(graphics, set);
        if (this.text == null) {
            return;
        }
        int x = this.originX + this.paddingX + this.textOffsetX;
        int y = this.originY + this.paddingY + this.textOffsetY;
        int lead = 0;
        // First wrapped line of the current page.
        int line = this.pageIndex * this.linesPerPage;
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        graphics.setFont(this.font);
        graphics.setColor(this.textColor);
        if (this.mode == 3 || this.mode == 2) {
            // The whole text is drawn on one line, centred in the frame.
            graphics.drawChars(this.text, 0, this.text.length, this.originX + this.width / 2, this.originY + this.height / 2 - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Modes other than 1, 2 and 3 draw only the frame.
        if (this.mode != 1) {
            return;
        }
        for (int i = 0; i < this.linesPerPage; ++i) {
            lead = 0;
            // Leading '|' and space characters are skipped, so a forced break or wrapped space
            // does not show at the start of a line.
            while (lead < this.lineLengths[line] && (this.text[this.lineStarts[line] + lead] == this.lineBreakChar || this.text[this.lineStarts[line] + lead] == ' ')) {
                ++lead;
            }
            int indent;
            // Centres the line between x and two pixels short of the frame's right edge; an
            // over-wide line starts at x. Example: originX 0, width 120, x 6 and text 60 wide give
            // (118 - 6 - 60) / 2 = 26.
            if ((indent = (this.originX + this.width - 2 - x - this.font.charsWidth(this.text, this.lineStarts[line] + lead, this.lineLengths[line] - lead)) / 2) < 0) {
                indent = 0;
            }
            graphics.drawChars(this.text, this.lineStarts[line] + lead, this.lineLengths[line] - lead, x + indent, y, Graphics.TOP | Graphics.LEFT);
            ++line;
            // Stops after the final line when the last page is not full.
            if (line >= this.lineStarts.length) {
                break;
            }
            x = this.originX + this.paddingX + this.textOffsetX;
            y += this.font.getHeight() + this.lineSpacing;
        }
    }

    private void resetPaging() {
        this.pageIndex = 0;
        this.finished = false;
        this.pageTicks = 0;
    }

    private boolean isLastPage() {
        // Example: with 5 lines and 2 per page, page 2 gives 3 * 2 = 6 >= 5, so it is the last.
        return (this.pageIndex + 1) * this.linesPerPage >= this.lineStarts.length;
    }

    /**
     * Greedy word wrap into line start offsets. A word includes its trailing space. A line start
     * is added at each '|', and at any word that would cross originX + width - 2 unless it already
     * starts a line. Example: "ab|cd" gives starts {0, 2} and lengths {2, 3}.
     */
    private void layoutLines() {
        int pos = 0;
        int x = this.originX + this.paddingX + this.textOffsetX;
        final Vector<Integer> vector = new Vector<Integer>();
        vector.addElement(new Integer(0));
        while (pos < this.text.length) {
            if (this.text[pos] == this.lineBreakChar) {
                x = this.originX + this.paddingX + this.textOffsetX;
                // The new line starts at the '|' itself, which paintText skips when drawing.
                vector.addElement(new Integer(pos));
                ++pos;
            }
            else {
                int wordEnd = pos;
                while (wordEnd < this.text.length && this.text[wordEnd] != ' ' && this.text[wordEnd] != this.lineBreakChar) {
                    ++wordEnd;
                }
                // At the end of the text or before '|', wordEnd steps back so the word excludes
                // that position; before a space the word keeps the space.
                if (wordEnd == this.text.length || this.text[wordEnd] == this.lineBreakChar) {
                    --wordEnd;
                }
                final int stringWidth = this.font.stringWidth(String.valueOf(this.text, pos, wordEnd - pos + 1));
                // A word that starts its line stays on it even when it is wider than the line.
                if (x + stringWidth < this.originX + this.width - 2 || x == this.originX + this.paddingX + this.textOffsetX) {
                    x += stringWidth;
                    pos = wordEnd + 1;
                }
                else {
                    // pos is left unchanged, so the same word is measured again at the start of
                    // the new line, where it is always accepted.
                    x = this.originX + this.paddingX + this.textOffsetX;
                    vector.addElement(new Integer(pos));
                }
            }
        }
        this.lineStarts = new int[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            this.lineStarts[i] = vector.elementAt(i);
        }
        this.lineLengths = new int[this.lineStarts.length];
        for (int j = 0; j < this.lineLengths.length; ++j) {
            if (j == this.lineLengths.length - 1) {
                // The last line runs to the end of the text; empty text yields a single line of
                // length 0.
                this.lineLengths[j] = this.text.length - this.lineStarts[j];
            }
            else {
                this.lineLengths[j] = this.lineStarts[j + 1] - this.lineStarts[j];
            }
        }
    }
}
