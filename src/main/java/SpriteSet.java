/*
 * Loads sprite sheets and their frame rectangles, and draws single frames by clipping. load reads
 * a text index that maps sheet ids to image names and can also read each sheet's frame table;
 * loadImages or loadAllImages must then fetch the images before drawFrame can use them.
 * loadAnimations separately reads animation groups, which getFrameGroup and getAnimGroup look up
 * by id. All instances share the static loader, and each constructor call replaces it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
    private String[] imageNames;
    /**
     * Sheet ids in index order; each one indexes imageNames, images and sidFrames.
     */
    public int[] sidIds;
    private Image[] images;
    /**
     * Per sheet, up to 128 frame slots, each holding x, y, width and height within the sheet
     * image; slots not in the file stay null.
     */
    private short[][][] sidFrames;
    public static ResourceLoader loader;
    private short[][][][] frameGroups;
    private short[][][] animGroups;
    /**
     * Per group: its id, then two unsigned bytes read after it.
     */
    private short[][] groupIds;

    public SpriteSet(final ResourceLoader loader) {
        SpriteSet.loader = loader;
    }

    /**
     * Reads a text index: a count line, then one "sid,imageName" line per sheet. When withSids is
     * set, it also reads "<dir>/<sid>.sid" for each sheet that exists next to the index.
     */
    public final void load(final String path, final boolean withSids) throws IOException {
        InputStream stream = loader.openStream(path);
        final LeDataReader reader = new LeDataReader(stream);
        final int count = Integer.parseInt(reader.readTextLine());
        // The tables hold 25 entries, so sheet ids in the index must lie from 0 to 24.
        this.imageNames = new String[25];
        this.images = new Image[25];
        this.sidFrames = new short[25][][];
        this.sidIds = new int[count];
        String[] split = null;
        String textLine = null;
        try {
            for (int i = 0; i < count; ++i) {
                textLine = reader.readTextLine();
                // Field 0 is the sheet id and field 1 the image name.
                split = LeDataReader.split(textLine, ',');
                this.sidIds[i] = (short)Integer.parseInt(split[0]);
                this.imageNames[this.sidIds[i]] = split[1];
            }
            reader.close();
        }
        catch (NumberFormatException ex) {
            // A malformed number ends loading without an error; entries read before it stay set
            // and no frame tables are read.
            return;
        }
        if (withSids) {
            // The prefix keeps the directory part including the slash.
            final String dir = path.substring(0, path.lastIndexOf('/') + 1);
            InputStream sidStream = null;
            for (int j = 0; j < this.sidIds.length; ++j) {
                final String sidPath = new StringBuffer(dir).append(this.sidIds[j]).append(".sid").toString();
                sidStream = loader.openStream(sidPath);
                // Opening the file only tests that it exists. A null stream means the sheet has no
                // frame table, and loadSid opens the file again.
                if (sidStream != null) {
                    sidStream.close();
                    this.loadSid(this.sidIds[j], sidPath);
                }
            }
        }
    }

    private void loadImage(final int sid) throws IOException {
        this.images[sid] = loader.loadImage(this.imageNames[sid]);
    }

    /**
     * Loads only the listed sheet ids, which need names from load.
     */
    public final void loadImages(final int[] sidIds) throws IOException {
        int i = 0;
        while (i < sidIds.length) {
            this.loadImage(sidIds[i]);
            ++i;
        }
    }

    /**
     * Loads the image of every sheet named in the index.
     */
    public final void loadAllImages() throws IOException {
        int i = 0;
        for (i = 0; i < this.sidIds.length; ++i) {
            this.images[this.sidIds[i]] = loader.loadImage(this.imageNames[this.sidIds[i]]);
        }
    }

    /**
     * Reads a count byte, then for each entry a slot byte and four shorts. A slot outside 0 to
     * 127, such as -1 at the end of the stream, throws.
     */
    private void loadSid(final int sid, final String path) throws IOException {
        InputStream stream = loader.openStream(path);
        final LeDataReader reader = new LeDataReader(stream);
        final int count = reader.read();
        this.sidFrames[sid] = new short[128][];
        int slot = 0;
        for (int i = 0; i < count; ++i) {
            slot = reader.read();
            if (slot < 0 || slot >= 128) {
                throw new IllegalArgumentException("sid out of bound");
            }
            this.sidFrames[sid][slot] = new short[4];
            this.sidFrames[sid][slot][0] = reader.nextShort();
            this.sidFrames[sid][slot][1] = reader.nextShort();
            this.sidFrames[sid][slot][2] = reader.nextShort();
            this.sidFrames[sid][slot][3] = reader.nextShort();
        }
        reader.close();
    }

    /**
     * Shows one frame at (x, y) by clipping to its size and shifting the whole sheet. Example: a
     * 16x16 frame at (32, 16) drawn at (100, 50) puts the image at (68, 34) with clip (100, 50,
     * 16, 16). The clip is left set afterwards.
     */
    public final void drawFrame(final int sid, final int slot, final Graphics graphics, final int x, final int y) {
        graphics.setClip(x, y, this.sidFrames[sid][slot][2], this.sidFrames[sid][slot][3]);
        graphics.drawImage(this.images[sid], x - this.sidFrames[sid][slot][0], y - this.sidFrames[sid][slot][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Skips a header int and reads a group count. Each group has an id byte, two unsigned bytes
     * and an animation count, and each animation has one byte kept in animGroups, a frame count
     * and four signed bytes per frame.
     */
    public final void loadAnimations(final String path) throws IOException {
        InputStream stream = loader.openStream(path);
        final LeDataReader leDataReader = new LeDataReader(stream);
        leDataReader.nextInt();
        final int groupCount = leDataReader.nextInt();
        this.frameGroups = new short[groupCount][][][];
        this.animGroups = new short[groupCount][][];
        this.groupIds = new short[groupCount][];
        int frameCount = 0;
        int animCount = 0;
        for (int i = 0; i < groupCount; ++i) {
            this.groupIds[i] = new short[3];
            this.groupIds[i][0] = (short)leDataReader.nextByte();
            this.groupIds[i][1] = (short)leDataReader.nextUnsignedByte();
            this.groupIds[i][2] = (short)leDataReader.nextUnsignedByte();
            animCount = leDataReader.nextByte();
            this.frameGroups[i] = new short[animCount][][];
            this.animGroups[i] = new short[animCount][];
            for (int j = 0; j < animCount; ++j) {
                this.animGroups[i][j] = new short[1];
                this.animGroups[i][j][0] = leDataReader.nextByte();
                frameCount = leDataReader.nextByte();
                this.frameGroups[i][j] = new short[frameCount][];
                for (int k = 0; k < frameCount; ++k) {
                    this.frameGroups[i][j][k] = new short[4];
                    this.frameGroups[i][j][k][0] = (short)leDataReader.nextByte();
                    this.frameGroups[i][j][k][1] = (short)leDataReader.nextByte();
                    this.frameGroups[i][j][k][2] = (short)leDataReader.nextByte();
                    this.frameGroups[i][j][k][3] = (short)leDataReader.nextByte();
                }
            }
        }
        leDataReader.close();
    }

    /**
     * Linear search by group id: the first matching group wins and null means no match.
     * loadAnimations must run first.
     */
    public final short[][][] getFrameGroup(final int id) {
        int i = 0;
        for (int length = this.groupIds.length; i < length; ++i) {
            if (this.groupIds[i][0] == id) {
                return this.frameGroups[i];
            }
        }
        return null;
    }

    /**
     * Same search as getFrameGroup, returning the group's per-animation bytes instead.
     */
    public final short[][] getAnimGroup(final int id) {
        int i = 0;
        for (int length = this.groupIds.length; i < length; ++i) {
            if (this.groupIds[i][0] == id) {
                return this.animGroups[i];
            }
        }
        return null;
    }

    /**
     * Leaves the clip set to the filled rectangle.
     */
    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
}
