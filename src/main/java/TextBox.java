import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Framed text box. In mode 1 it shows word-wrapped pages turned by keys, and '|' forces a line
 * break. Mode 2 shows centred text that finishes after a number of calls. Mode 3 shows centred
 * text and ignores keys.
 */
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
    private char lineBreakChar;
    private int[] lineStarts;
    private int pageIndex;
    private boolean autoScroll;
    public boolean finished;
    private boolean blinkOn;
    private int blinkTicks;
    private int blinkLimit;

    private TextBox(final SpriteSet set, final int[][] frames, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int textColor) {
        super(frames, n, n2, n3, n4, n5);
        this.lineBreakChar = '|';
        this.pageIndex = 0;
        this.autoScroll = true;
        this.blinkOn = false;
        this.cursor = new Animation(n6, set);
        this.font = Font.getFont(0, 0, 0);
        this.textColor = textColor;
        this.paddingX = 6;
        this.paddingY = 6;
        this.textOffsetX = 0;
        this.textOffsetY = 0;
        this.lineSpacing = 0;
        // One line less than fits. Example: height 60, padding 6, font height 12 gives 48 / 12 - 1
        // = 3 lines per page.
        this.linesPerPage = (this.height - this.paddingY * 2) / this.font.getHeight() - 1;
        this.finished = false;
        this.mode = 1;
        this.pageLimit = 0;
        this.pageTicks = 0;
        this.blinkLimit = 1;
        this.blinkTicks = 0;
    }

    public TextBox(final SpriteSet set, final int[][] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int mode, final int pageLimit) {
        this(set, array, n, n2, n3, n4, n5, n6, n7);
        this.mode = mode;
        this.pageLimit = pageLimit;
    }

    /**
     * Paging state is reset before the wrap is rebuilt. The text must be non-null because
     * layoutLines reads its length.
     */
    public final void setText(final char[] text) {
        this.text = text;
        this.layout();
        this.layoutLines();
    }

    public final void handleKey(int n) {
        if (this.mode == 3) {
            return;
        }
        if (this.mode == 2) {
            if (!this.finished) {
                // Counts calls, whatever the key. finished is set on call pageLimit + 1.
                ++this.pageTicks;
                if (this.pageTicks > this.pageLimit) {
                    this.finished = true;
                }
            }
            return;
        }
        if (this.mode == 1) {
            this.cursor.advance();
            // A key acts only when the previous call armed blinkOn. Otherwise it is swallowed
            // while ticks count up. With blinkLimit 1, a held key acts every third call. A call
            // with no key (-1) re-arms at once.
            if (n != -1) {
                if (this.blinkOn) {
                    this.blinkOn = false;
                }
                else {
                    ++this.blinkTicks;
                    if (this.blinkTicks > this.blinkLimit) {
                        this.blinkTicks = 0;
                        this.blinkOn = true;
                    }
                    n = -1;
                }
            }
            else {
                this.blinkOn = true;
            }
            if (this.autoScroll) {
                if (n == 0) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    return;
                }
                if (n == 1 || n == 4) {
                    // Paging forward on the last page marks the box finished instead, so pageIndex
                    // never passes the last page.
                    if (this.isLastPage()) {
                        this.finished = true;
                        return;
                    }
                    ++this.pageIndex;
                    return;
                }
            }
            else if (n == 4) {
                if (this.isLastPage()) {
                    this.finished = true;
                    return;
                }
                ++this.pageIndex;
            }
        }
    }

    public final void paint3(final Graphics graphics, final SpriteSet set) {
        super.paint(graphics, set);
        if (this.text == null) {
            return;
        }
        int drawState = 0;
        int n = this.originX + this.paddingX + this.textOffsetX;
        int n2 = this.originY + this.paddingY + this.textOffsetY;
        int lineX = 0;
        drawState = 0;
        // Index of the first line on the current page.
        int n3 = this.pageIndex * this.linesPerPage;
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        graphics.setFont(this.font);
        graphics.setColor(this.textColor);
        if (this.mode == 3 || this.mode == 2) {
            drawState = 17;
            // Anchor 17 is TOP|HCENTER. The whole text is drawn on one line, centred in the frame.
            graphics.drawChars(this.text, 0, this.text.length, this.originX + this.width / 2, this.originY + this.height / 2 - this.font.getHeight() / 2, drawState);
            return;
        }
        if (this.mode != 1) {
            return;
        }
        for (int i = 0; i < this.linesPerPage; ++i) {
            lineX = 0;
            // Lines begin at the '|' that broke them, so leading breaks and spaces are skipped
            // when drawing.
            while (lineX < this.lineLengths[n3] && (this.text[this.lineStarts[n3] + lineX] == this.lineBreakChar || this.text[this.lineStarts[n3] + lineX] == ' ')) {
                ++lineX;
            }
            int n4;
            // Centres the line within the frame. A negative offset for an overlong line is clamped
            // to 0. Example: originX 0, width 120, text start 6, text width 50 gives (118 - 6 -
            // 50) / 2 = 31.
            if ((n4 = (this.originX + this.width - 2 - n - this.font.charsWidth(this.text, this.lineStarts[n3] + lineX, this.lineLengths[n3] - lineX)) / 2) < 0) {
                n4 = 0;
            }
            drawState = 20;
            graphics.drawChars(this.text, this.lineStarts[n3] + lineX, this.lineLengths[n3] - lineX, n + n4, n2, drawState);
            ++n3;
            // The last page may hold fewer lines than linesPerPage.
            if (n3 >= this.lineStarts.length) {
                break;
            }
            n = this.originX + this.paddingX + this.textOffsetX;
            n2 += this.font.getHeight() + this.lineSpacing;
        }
    }

    private void layout() {
        this.pageIndex = 0;
        this.finished = false;
        this.pageTicks = 0;
    }

    private boolean isLastPage() {
        return (this.pageIndex + 1) * this.linesPerPage >= this.lineStarts.length;
    }

    /**
     * Greedy word wrap into line start offsets. A word includes its trailing space. A line start
     * is added at each '|', and at any word that would cross originX + width - 2 unless it already
     * starts a line. Example: "ab|cd" gives starts {0, 2} and lengths {2, 3}.
     */
    private void layoutLines() {
        int n = 0;
        int n2 = this.originX + this.paddingX + this.textOffsetX;
        int n3 = 0;
        final Vector<Integer> vector = new Vector<Integer>();
        n2 = this.originX + this.paddingX + this.textOffsetX;
        vector.addElement(new Integer(0));
        while (n < this.text.length) {
            if (this.text[n] == this.lineBreakChar) {
                n2 = this.originX + this.paddingX + this.textOffsetX;
                n3 = n;
                vector.addElement(new Integer(n3));
                ++n;
            }
            else {
                int n4 = n;
                while (n4 < this.text.length && this.text[n4] != ' ' && this.text[n4] != this.lineBreakChar) {
                    ++n4;
                }
                if (n4 == this.text.length || this.text[n4] == this.lineBreakChar) {
                    --n4;
                }
                final int stringWidth = this.font.stringWidth(String.valueOf(this.text, n, n4 - n + 1));
                // A word that starts its line stays on it even when it is wider than the line.
                if (n2 + stringWidth < this.originX + this.width - 2 || n2 == this.originX + this.paddingX + this.textOffsetX) {
                    n2 += stringWidth;
                    n = n4 + 1;
                }
                else {
                    n2 = this.originX + this.paddingX + this.textOffsetX;
                    n3 = n;
                    vector.addElement(new Integer(n3));
                }
            }
        }
        this.lineStarts = new int[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            this.lineStarts[i] = vector.elementAt(i);
        }
        this.lineLengths = new int[this.lineStarts.length];
        for (int j = 0; j < this.lineLengths.length; ++j) {
            // The last line runs to the end of the text. Every other line runs to the next start.
            if (j == this.lineLengths.length - 1) {
                this.lineLengths[j] = this.text.length - this.lineStarts[j];
            }
            else {
                this.lineLengths[j] = this.lineStarts[j + 1] - this.lineStarts[j];
            }
        }
    }
}
