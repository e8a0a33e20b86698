/**
 * Tracks which part of a tile map is in view, as a pixel offset into the map, and converts tile
 * positions to screen coordinates. startMove queues a scroll of whole tiles, and update consumes
 * it at most speed pixels per axis per call. scrollBy applies each shift, clamps the offset to the
 * map and recomputes the visible tile range that drawing code reads through firstCol to lastRow.
 * centerOnTile jumps in one step through the same clamping path.
 */
public final class Viewport {
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    /**
     * Pixel offset of the view's top-left corner within the map; screen positions subtract it.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    public int firstCol;
    public int firstRow;
    public int lastCol;
    public int lastRow;
    /**
     * True while a move from startMove is running; update clears it once stepX and stepY are both
     * zero.
     */
    private boolean moving;
    /**
     * Pixels left to scroll on each axis; the sign gives the direction.
     */
    public int stepX;
    public int stepY;
    public int speed;

    public Viewport(final int mapCols, final int mapRows, final int tileWidth, final int tileHeight, final int viewX, final int viewY, final int viewWidth, final int viewHeight, final int speed) {
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.speed = speed;
        this.computeTileRange();
    }

    /**
     * Each call moves each axis by speed, or by the remainder on the final step. Example: stepX 16
     * with speed 6 moves 6, 6, then 4.
     */
    public final void update() {
        if (this.moving) {
            int dx = 0;
            int dy = 0;
            if (this.stepX > 0) {
                this.stepX -= this.speed;
                dx = this.speed;
                if (this.stepX <= 0) {
                    dx += this.stepX;
                    this.stepX = 0;
                }
            }
            else if (this.stepX < 0) {
                this.stepX += this.speed;
                dx = -this.speed;
                if (this.stepX >= 0) {
                    dx += this.stepX;
                    this.stepX = 0;
                }
            }
            if (this.stepY > 0) {
                this.stepY -= this.speed;
                dy = this.speed;
                if (this.stepY <= 0) {
                    dy += this.stepY;
                    this.stepY = 0;
                }
            }
            else if (this.stepY < 0) {
                this.stepY += this.speed;
                dy = -this.speed;
                if (this.stepY >= 0) {
                    dy += this.stepY;
                    this.stepY = 0;
                }
            }
            this.scrollBy(dx, dy);
        }
        // A zero-length move started by startMove(0, 0) ends on the next call here.
        if (this.stepX == 0 && this.stepY == 0) {
            this.moving = false;
        }
    }

    /**
     * Ignored while a move is running. It is refused only when both cols and rows are non-zero and
     * the target lies outside the map on both axes; any other move starts, and scrollBy clamps it
     * at the edges.
     */
    public final void startMove(final int cols, final int rows) {
        if (!this.moving) {
            if (cols != 0 && (this.viewX + cols * this.tileWidth < 0 || this.viewX + cols * this.tileWidth > this.mapCols * this.tileWidth - this.viewWidth) && rows != 0 && (this.viewY + rows * this.tileHeight < 0 || this.viewY + rows * this.tileHeight > this.mapRows * this.tileHeight - this.viewHeight)) {
                return;
            }
            this.moving = true;
            this.stepX = cols * this.tileWidth;
            this.stepY = rows * this.tileHeight;
        }
    }

    /**
     * Clamps viewX to the range 0 to mapCols * tileWidth - viewWidth, and viewY likewise, then
     * refreshes the visible range so isTileVisible and the draw loops stay current.
     */
    private void scrollBy(final int dx, final int dy) {
        this.viewX += dx;
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        else if (this.viewX > this.mapCols * this.tileWidth - this.viewWidth) {
            this.viewX = this.mapCols * this.tileWidth - this.viewWidth;
        }
        this.viewY += dy;
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        else if (this.viewY > this.mapRows * this.tileHeight - this.viewHeight) {
            this.viewY = this.mapRows * this.tileHeight - this.viewHeight;
        }
        this.computeTileRange();
    }

    private int toScreenX(final int x) {
        return x - this.viewX;
    }

    private int toScreenY(final int y) {
        return y - this.viewY;
    }

    public final int colToScreenX(final int col) {
        return this.toScreenX(col * this.tileWidth);
    }

    public final int rowToScreenY(final int row) {
        return this.toScreenY(row * this.tileHeight);
    }

    /**
     * Places the pixel at the middle of the view, subject to clamping. Example: viewWidth 176 and
     * x 160 give viewX 160 - 88 = 72.
     */
    private void centerOnPixel(final int x, final int y) {
        this.scrollBy(x - this.viewX - this.viewWidth / 2, y - this.viewY - this.viewHeight / 2);
    }

    /**
     * Centres the tile's top-left corner, not its middle.
     */
    public final void centerOnTile(final int col, final int row) {
        this.centerOnPixel(col * this.tileWidth, row * this.tileHeight);
    }

    public final boolean isTileVisible(final int col, final int row) {
        return col >= this.firstCol && col <= this.lastCol && row >= this.firstRow && row <= this.lastRow;
    }

    /**
     * The range covers any partly visible tile, capped at the last map tile. Example: viewX 72,
     * viewWidth 176 and tileWidth 16 give columns 4 to 247 / 16 = 15.
     */
    private void computeTileRange() {
        this.firstCol = this.viewX / this.tileWidth;
        this.firstRow = this.viewY / this.tileHeight;
        this.lastCol = (this.viewX + this.viewWidth - 1) / this.tileWidth;
        if (this.lastCol >= this.mapCols) {
            this.lastCol = this.mapCols - 1;
        }
        this.lastRow = (this.viewY + this.viewHeight - 1) / this.tileHeight;
        if (this.lastRow >= this.mapRows) {
            this.lastRow = this.mapRows - 1;
        }
    }
}
