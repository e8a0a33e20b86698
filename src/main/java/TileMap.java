/*
 * Loads a tile map with its terrain and trigger files and draws it through a Viewport and a
 * SpriteSet. load reads the .map file into per-cell sprite references and a list of placed
 * objects, then the matching .mdt file into a terrain index per cell and the .trg file into
 * triggers. initEntities builds a grid of units sized to the map, so it must follow load. Terrain
 * lookups go through the game's terrainTable. Arrays are indexed [x][y], while the files store
 * cells row after row.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    public int objectCount;
    /**
     * Per cell: sheet id, frame slot, and a visibility flag of 0 or 1.
     */
    public byte[][][] cells;
    /**
     * Per object: column, row, sheet id and frame slot.
     */
    public byte[][] objects;
    private ResourceLoader loader;
    public byte[][] terrain;
    /**
     * The unit occupying each cell, or null, indexed [x][y].
     */
    public Unit[][] entities;
    public TriggerScript[] triggers;
    public BattleCanvas game;

    public TileMap(final ResourceLoader loader, final BattleCanvas game) {
        this.loader = loader;
        this.game = game;
    }

    public final void initEntities() {
        int x = 0;
        int y = 0;
        // Needs width and height from load.
        this.entities = new Unit[this.width][];
        for (x = 0; x < this.width; ++x) {
            this.entities[x] = new Unit[this.height];
            for (y = 0; y < this.height; ++y) {
                this.entities[x][y] = null;
            }
        }
    }

    public final void clearEntities() {
        int x = 0;
        int y = 0;
        for (x = 0; x < this.width; ++x) {
            for (y = 0; y < this.height; ++y) {
                this.entities[x][y] = null;
            }
        }
    }

    /**
     * path must contain ".map", since the text before it names the .mdt and .trg files; otherwise
     * substring throws.
     */
    public final void load(final String path) throws IOException {
        int x = 0;
        int y = 0;
        InputStream stream = this.loader.openStream(path);
        final LeDataReader reader = new LeDataReader(stream);
        // A leading int is read and discarded.
        reader.nextInt();
        this.width = reader.nextByte();
        this.height = reader.nextByte();
        this.tileWidth = reader.nextByte();
        this.tileHeight = reader.nextByte();
        this.cells = new byte[this.width][][];
        for (int i = 0; i < this.width; ++i) {
            this.cells[i] = new byte[this.height][];
        }
        // Cells are stored row by row, so y is the outer loop while the array is indexed by x
        // first.
        for (int j = 0; j < this.height; ++j) {
            for (int k = 0; k < this.width; ++k) {
                this.cells[k][j] = new byte[3];
                this.cells[k][j][0] = reader.nextByte();
                this.cells[k][j][1] = reader.nextByte();
                // Only bit 0 of the third byte is kept, giving the 0 or 1 flag that drawCells
                // checks.
                this.cells[k][j][2] = (byte)(reader.nextByte() & 0x1);
            }
        }
        // The object count is read unsigned, so it ranges from 0 to 255.
        this.objectCount = reader.nextUnsignedByte();
        this.objects = new byte[this.objectCount][];
        for (int l = 0; l < this.objectCount; ++l) {
            this.objects[l] = new byte[4];
            this.objects[l][0] = reader.nextByte();
            this.objects[l][1] = reader.nextByte();
            this.objects[l][2] = reader.nextByte();
            this.objects[l][3] = reader.nextByte();
        }
        reader.close();
        final String base = path.substring(0, path.indexOf(".map"));
        InputStream terrainStream = this.loader.openStream(new StringBuffer(base).append(".mdt").toString());
        final LeDataReader terrainReader = new LeDataReader(terrainStream);
        this.terrain = new byte[this.width][];
        for (x = 0; x < this.width; ++x) {
            this.terrain[x] = new byte[this.height];
        }
        // Two header bytes of the terrain file are skipped; its size comes from the .map header.
        terrainReader.nextByte();
        terrainReader.nextByte();
        for (y = 0; y < this.height; ++y) {
            for (x = 0; x < this.width; ++x) {
                this.terrain[x][y] = terrainReader.nextByte();
            }
        }
        terrainReader.close();
        this.triggers = TriggerScript.load(new StringBuffer(base).append(".trg").toString());
    }

    private void drawLayers(final Graphics graphics, final SpriteSet set, final Viewport viewport, final int layers) {
        if ((layers & 0x1) != 0x0) {
            this.drawCells(graphics, set, viewport);
        }
        if ((layers & 0x2) != 0x0) {
            this.drawObjects(graphics, set, viewport);
        }
    }

    public final void draw(final Graphics graphics, final SpriteSet set, final Viewport viewport) {
        // 3 sets both layer bits, so cells are drawn first and objects over them.
        this.drawLayers(graphics, set, viewport, 3);
    }

    /**
     * There is no bounds check: coordinates outside the map throw ArrayIndexOutOfBoundsException,
     * and initEntities must have run.
     */
    public final Unit getEntity(final int x, final int y) {
        return this.entities[x][y];
    }

    public final void setEntity(final int x, final int y, final Unit unit) {
        this.entities[x][y] = unit;
    }

    /**
     * Returns the unit only when its side equals side, and null otherwise.
     */
    public final Unit getEntityIfMatch(final int x, final int y, final int side) {
        if (this.entities[x][y] != null && this.entities[x][y].side == side) {
            return this.entities[x][y];
        }
        return null;
    }

    /**
     * The terrain byte indexes the game's terrainTable rows. Column 0, the move cost, is returned
     * here and column 5, the heal percentage, in getHealPercent.
     */
    public final int getMoveCost(final int x, final int y) {
        return this.game.terrainTable[this.getTerrainIndex(x, y)][0];
    }

    /**
     * Reads the raw terrain byte, used as a row index into terrainTable.
     */
    private int getTerrainIndex(final int x, final int y) {
        return this.terrain[x][y];
    }

    public final int getHealPercent(final int x, final int y) {
        return this.game.terrainTable[this.getTerrainIndex(x, y)][5];
    }

    private void drawCells(final Graphics graphics, final SpriteSet set, final Viewport viewport) {
        // Only the columns and rows in the viewport's visible range are drawn, and only cells
        // whose flag is 1.
        for (int i = viewport.firstCol; i <= viewport.lastCol; ++i) {
            for (int j = viewport.firstRow; j <= viewport.lastRow; ++j) {
                if (this.cells[i][j][2] == 1) {
                    set.drawFrame(this.cells[i][j][0], this.cells[i][j][1], graphics, viewport.colToScreenX(i), viewport.rowToScreenY(j));
                }
            }
        }
    }

    private void drawObjects(final Graphics graphics, final SpriteSet set, final Viewport viewport) {
        for (int i = 0; i < this.objectCount; ++i) {
            // Each object is tested against the visible tile range before it is drawn.
            if (viewport.isTileVisible(this.objects[i][0], this.objects[i][1])) {
                set.drawFrame(this.objects[i][2], this.objects[i][3], graphics, viewport.colToScreenX(this.objects[i][0]), viewport.rowToScreenY(this.objects[i][1]));
            }
        }
    }
}
