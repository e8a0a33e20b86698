/*
 * Holds a scrollable list of labels with parallel values, moves a selection through it on key
 * codes, and draws the visible rows inside the inherited frame. Adding items or changing enabled
 * bits runs updateSelection, which keeps selectedIndex on an enabled item or sets it to -1. onKey
 * moves that index and scrolls topIndex so the selected row stays within the visibleCount window,
 * and the paint methods read both values to place rows and the cursor. With auto layout the frame
 * is resized to fit the labels after each add or clear. Confirming an enabled item calls the
 * listener's onMenuSelect with this list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable menu whose labels and values sit in parallel vectors at the same index. An item is
 * enabled when its bit in enabledMask is set, so only indices 0 to 31 can ever be enabled. Only
 * enabled items can be selected or confirmed.
 */
public final class OptionList extends FramePanel {
    private Font font;
    /**
     * Cursor sprite animation; it is stepped on each onKey call, including repeats, and on each
     * paintAligned call.
     */
    private Animation cursor;
    private Vector items;
    private Vector values;
    private int normalColor;
    private int highlightColor;
    private int enabledMask;
    /**
     * -1 means nothing is selected; otherwise an index into items and values.
     */
    private int selectedIndex;
    /**
     * Index of the first row drawn; paintItems shows rows topIndex up to topIndex plus the visible
     * count minus one.
     */
    private int topIndex;
    private int visibleCount;
    private int itemGap;
    private int paddingX;
    private int paddingY;
    /**
     * When true, addItem and clear resize the frame through updateSize; the constructor that takes
     * a size turns it off.
     */
    private boolean autoLayout = true;

    /**
     * Receives onMenuSelect when an enabled item is confirmed; while it is null, confirming does
     * nothing.
     */
    public BattleCanvas listener;

    public OptionList(final SpriteSet spriteSet, final int[][] frames, final int x, final int y, final int fillColor, final int cursorAnim, final int highlightColor, final int visibleCount) {
        // Width and height start at zero; with auto layout, updateSize sets them as items are
        // added.
        super(frames, x, y, 0, 0, fillColor);
        this.highlightColor = highlightColor;
        this.normalColor = 0x8e8f90;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.itemGap = 2;
        this.paddingX = 8;
        this.paddingY = 8;
        this.cursor = new Animation(cursorAnim, spriteSet);
        // 268435455 is 2^28 - 1, so items 0 to 27 start enabled and 28 to 31 start disabled.
        this.enabledMask = 268435455;
        this.selectedIndex = -1;
        this.items = new Vector();
        this.values = new Vector();
        this.topIndex = 0;
        this.visibleCount = visibleCount;
        this.autoLayout = true;
    }

    public OptionList(final SpriteSet spriteSet, final int[][] frames, final int x, final int y, final int width, final int height, final int fillColor, final int cursorAnim, final int highlightColor, final int normalColor, final int visibleCount) {
        this(spriteSet, frames, x, y, fillColor, cursorAnim, highlightColor, visibleCount);
        super.setWidth(width);
        super.setHeight(height);
        this.normalColor = normalColor;
        this.autoLayout = false;
    }

    /**
     * Key 4 confirms, key 0 steps to the previous item and key 1 to the next, wrapping at both
     * ends; any other key only steps the cursor animation. Nothing happens without a selection or
     * when no item is enabled.
     */
    public final void onKey(final int key) {
        if (this.selectedIndex == -1) {
            return;
        }
        if (this.hasNoFlags()) {
            return;
        }
        this.cursor.advance();
        if (key == 4) {
            if (this.isFlagSet(this.selectedIndex) && this.listener != null) {
                this.listener.onMenuSelect(this);
            }
        }
        else if (key == 0) {
            --this.selectedIndex;
            // Wrapping back to the last item scrolls the window to the end when the list overflows
            // it. Example: 5 items and 3 visible turn index 0 into 4 with topIndex 2.
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.items.size() - 1;
                if (this.items.size() > this.visibleCount) {
                    this.topIndex = this.items.size() - this.visibleCount;
                }
            }
            else if (!this.isVisibleIndex(this.selectedIndex)) {
                // Stepping one row above the window scrolls it up by one row.
                --this.topIndex;
            }
        }
        else if (key == 1) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex = 0;
                // Wrapping forward to the first item shows the window from the top again.
                if (this.items.size() > this.visibleCount) {
                    this.topIndex = 0;
                }
            }
            else if (!this.isVisibleIndex(this.selectedIndex)) {
                ++this.topIndex;
            }
        }
        // A disabled landing item is skipped by repeating the same key. Because hasNoFlags
        // returned false, some item below index 32 is enabled, so repeated steps with key 0 or 1
        // reach it.
        if (!this.isFlagSet(this.selectedIndex)) {
            this.onKey(key);
        }
    }

    /**
     * Draws the visible window of items, then the cursor beside the selected row.
     */
    public final void paintItems(final Graphics graphics, final SpriteSet set) {
        super.paint(graphics, set);
        int x = this.originX + this.paddingX;
        int y = this.originY + this.paddingY;
        String item = null;
        // The clip keeps labels inside the frame, so long labels do not draw past its edges.
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        graphics.setFont(this.font);
        int visibleCount = this.visibleCount;
        // With fewer items than visibleCount the loop shrinks, so elementAt is never asked for an
        // index past the end.
        if (visibleCount > this.items.size()) {
            visibleCount = this.items.size();
        }
        for (int i = this.topIndex; i < this.topIndex + visibleCount; ++i) {
            item = (String)this.items.elementAt(i);
            // Enabled items use the highlight colour and disabled ones the normal colour.
            if (this.isFlagSet(i)) {
                graphics.setColor(this.highlightColor);
            }
            else {
                graphics.setColor(this.normalColor);
            }
            graphics.drawString(item, x, y, Graphics.TOP | Graphics.LEFT);
            y += this.font.getHeight() + this.itemGap;
        }
        if (this.selectedIndex != -1 && !this.items.isEmpty()) {
            // The cursor sits at the frame's left edge, on the selected row as computed by
            // getCursorY.
            this.cursor.paint(set, graphics, this.getContentX(), this.getCursorY());
        }
    }

    /**
     * Draws the same rows as paintItems but places the cursor from BattleCanvas's static option
     * fields instead of selectedIndex: cursor value 0 picks optionsY, and any other value picks
     * the next line below it. It also steps the cursor animation on every paint.
     */
    public final void paintAligned(final Graphics graphics, final SpriteSet set) {
        super.paint(graphics, set);
        int x = this.originX + this.paddingX;
        int y = this.originY + this.paddingY;
        String item = null;
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        graphics.setFont(this.font);
        int visibleCount = this.visibleCount;
        if (visibleCount > this.items.size()) {
            visibleCount = this.items.size();
        }
        for (int i = this.topIndex; i < this.topIndex + visibleCount; ++i) {
            item = (String)this.items.elementAt(i);
            if (this.isFlagSet(i)) {
                graphics.setColor(this.highlightColor);
            }
            else {
                graphics.setColor(this.normalColor);
            }
            graphics.drawString(item, x, y, Graphics.TOP | Graphics.LEFT);
            y += this.font.getHeight() + this.itemGap;
        }
        int n3;
        if (BattleCanvas.optionsCursor == 0) {
            n3 = BattleCanvas.optionsY;
        }
        else {
            n3 = BattleCanvas.optionsY + BattleCanvas.optionsLineHeight;
        }
        // The 3 pixel offset matches the one in getCursorY.
        this.cursor.paint(set, graphics, this.getContentX(), n3 + 3);
        this.cursor.advance();
    }

    public final void addItem(final String s, final Object o) {
        this.items.addElement(s);
        this.values.addElement(o);
        // Adding scrolls back to the top before updateSelection, which may scroll again to show
        // the first enabled item.
        this.topIndex = 0;
        if (this.autoLayout) {
            this.updateSize();
        }
        // When the current selection is not enabled, this selects the first enabled item, so the
        // first enabled item added becomes selected.
        this.updateSelection();
    }

    /**
     * Values are removed together with labels so both vectors keep equal lengths.
     */
    public final void clear() {
        this.selectedIndex = -1;
        this.items.removeAllElements();
        this.values.removeAllElements();
        if (this.autoLayout) {
            this.updateSize();
        }
    }

    /**
     * Selects index 0 and scrolls to the top; unlike updateSelection it does not consult the
     * enabled bits.
     */
    public final void selectFirst() {
        this.selectedIndex = 0;
        this.topIndex = 0;
    }

    /**
     * Returns the value stored at the same index as the selected label, or null when nothing is
     * selected.
     */
    public final Object getSelectedValue() {
        if (this.selectedIndex == -1) {
            return null;
        }
        return this.values.elementAt(this.selectedIndex);
    }

    /**
     * Indices outside 0 to 31 are ignored. After the bit changes, updateSelection moves a
     * selection that has just been disabled to the first enabled item.
     */
    public final void setFlag(final int n, final boolean b) {
        if (n < 0 || n > 31) {
            return;
        }
        if (b) {
            this.enabledMask |= 1 << n;
        }
        else {
            this.enabledMask &= ~(1 << n);
        }
        this.updateSelection();
    }

    /**
     * Any index outside 0 to 31, including -1, counts as disabled.
     */
    private boolean isFlagSet(final int n) {
        if (n < 0 || n > 31) {
            return false;
        }
        return (this.enabledMask & 1 << n) != 0x0;
    }

    /**
     * True when no index from 0 to items.size() - 1 is enabled, including when the list is empty.
     */
    private boolean hasNoFlags() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.isFlagSet(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Width is the widest label plus padding on both sides, and height fits at most visibleCount
     * rows. Example: font height 14, gap 2, padding 8 and three rows give 16 * 3 + 16 = 64.
     */
    private void updateSize() {
        String item = null;
        int width = 0;
        int max = 0;
        int rows = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            item = (String)this.items.elementAt(i);
            width = this.font.stringWidth(item);
            if (width > max) {
                max = width;
            }
        }
        this.setWidth(max + this.paddingX * 2);
        rows = this.visibleCount;
        if (rows > this.items.size()) {
            rows = this.items.size();
        }
        this.setHeight((this.font.getHeight() + this.itemGap) * rows + this.paddingY * 2);
    }

    private int getContentX() {
        return this.originX;
    }

    private int getCursorY() {
        // Example: selected 4, top 2, font height 14 and gap 2 give originY + 2 * 16 + 8 + 3 =
        // originY + 43.
        return (this.selectedIndex - this.topIndex) * (this.font.getHeight() + this.itemGap) + this.paddingY + this.originY + 3;
    }

    /**
     * Clears the selection when no item is enabled. Keeps it when it is still enabled. Otherwise
     * it moves the selection to the first enabled item and scrolls that item into view.
     */
    private void updateSelection() {
        if (this.hasNoFlags()) {
            this.selectedIndex = -1;
            return;
        }
        if (this.isFlagSet(this.selectedIndex)) {
            return;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.isFlagSet(i)) {
                this.selectedIndex = i;
                this.topIndex = this.selectedIndex;
                // Keeps the window full by not scrolling past the last page. Example: 10 items, 4
                // visible and first enabled item 8 give topIndex 6.
                if (this.items.size() > this.visibleCount && this.topIndex > this.items.size() - this.visibleCount) {
                    this.topIndex = this.items.size() - this.visibleCount;
                }
                break;
            }
        }
    }

    private boolean isVisibleIndex(final int n) {
        // True when n is a real item index and lies within the current window of visibleCount
        // rows.
        return n >= 0 && n < this.items.size() && n >= this.topIndex && n <= this.topIndex + this.visibleCount - 1;
    }
}
