import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets and their frame rectangles, keyed by sid. The per-sid arrays are fixed at 25
 * entries, so every sid must be below 25.
 */
public final class SpriteSet {
    private String[] imageNames;
    public int[] sidIds;
    private Image[] images;
    private short[][][] sidFrames;
    public static ResourceLoader loader;
    private short[][][][] frameGroups;
    private short[][][] animGroups;
    private short[][] groupIds;

    public SpriteSet(final ResourceLoader loader) {
        SpriteSet.loader = loader;
    }

    /**
     * Reads a text index: a count line, then one "sid,imageName" line per sheet. When b is set, it
     * also reads "<dir>/<sid>.sid" for each sheet that exists next to the index.
     */
    public final void load(final String s, final boolean b) throws IOException {
        int n = 0;
        InputStream stream = loader.openStream(s);
        final LeDataReader reader = new LeDataReader(stream);
        final int int1 = Integer.parseInt(reader.readTextLine());
        this.imageNames = new String[25];
        this.images = new Image[25];
        this.sidFrames = new short[25][][];
        this.sidIds = new int[int1];
        String[] split = null;
        String textLine = null;
        try {
            for (int i = 0; i < int1; ++i) {
                textLine = reader.readTextLine();
                split = LeDataReader.split(textLine, ',');
                this.sidIds[i] = (short)Integer.parseInt(split[0]);
                this.imageNames[this.sidIds[i]] = split[1];
            }
            reader.close();
        }
        catch (NumberFormatException ex) {
            return;
        }
        if (b) {
            // 47 is '/', so the prefix keeps the directory part including the slash.
            final String substring = s.substring(0, s.lastIndexOf(47) + 1);
            InputStream inputStream2 = null;
            for (int j = 0; j < this.sidIds.length; ++j) {
                final String s2 = new StringBuffer(String.valueOf(substring)).append(this.sidIds[j]).append(".sid").toString();
                inputStream2 = loader.openStream(s2);
                // The stream only checks that the file exists. loadSid opens it again itself.
                if (inputStream2 != null) {
                    inputStream2.close();
                    this.loadSid(this.sidIds[j], s2);
                }
            }
        }
    }

    private void loadImage(final int n) throws IOException {
        this.images[n] = loader.loadImage(this.imageNames[n]);
    }

    /**
     * Loads images only for the listed sids. The others stay null and cannot be drawn.
     */
    public final void loadImages(final int[] sidIds) throws IOException {
        int i = 0;
        i = 0;
        while (i < sidIds.length) {
            this.loadImage(sidIds[i]);
            ++i;
        }
    }

    public final void loadAllImages() throws IOException {
        int i = 0;
        for (i = 0; i < this.sidIds.length; ++i) {
            this.images[this.sidIds[i]] = loader.loadImage(this.imageNames[this.sidIds[i]]);
        }
    }

    /**
     * Frame table of 128 slots filled sparsely. After a count byte, each entry is a slot byte
     * followed by four shorts: x, y, width and height within the sheet. Slots not listed stay
     * null.
     */
    private void loadSid(final int n, final String s) throws IOException {
        InputStream stream = loader.openStream(s);
        final LeDataReader reader = new LeDataReader(stream);
        final int read = reader.read();
        this.sidFrames[n] = new short[128][];
        int index = 0;
        int read2 = 0;
        for (int i = 0; i < read; ++i) {
            read2 = (short)reader.read();
            if (read2 < 0 || read2 >= 128) {
                throw new IllegalArgumentException("sid out of bound");
            }
            this.sidFrames[n][read2] = new short[4];
            final short[] array = this.sidFrames[n][read2];
            index = 0;
            array[index] = reader.nextShort();
            final short[] array2 = this.sidFrames[n][read2];
            index = 1;
            array2[index] = reader.nextShort();
            final short[] array3 = this.sidFrames[n][read2];
            index = 2;
            array3[index] = reader.nextShort();
            final short[] array4 = this.sidFrames[n][read2];
            index = 3;
            array4[index] = reader.nextShort();
        }
        reader.close();
    }

    /**
     * Shows one frame at (n3, n4) by clipping to its size and shifting the whole sheet. Example: a
     * 16x16 frame at (32, 16) drawn at (100, 50) puts the image at (68, 34) with clip (100, 50,
     * 16, 16). The clip is left set afterwards.
     */
    public final void drawFrame(final int n, final int n2, final Graphics graphics, final int n3, final int n4) {
        graphics.setClip(n3, n4, (int)this.sidFrames[n][n2][2], (int)this.sidFrames[n][n2][3]);
        graphics.drawImage(this.images[n], n3 - this.sidFrames[n][n2][0], n4 - this.sidFrames[n][n2][1], 20);
    }

    public final void loadAnimations(final String s) throws IOException {
        InputStream stream = loader.openStream(s);
        final LeDataReader leDataReader = new LeDataReader(stream);
        int n = 0;
        int n2 = 0;
        int nextByte = 0;
        // The leading int is read only to skip it.
        final int nextInt = leDataReader.nextInt();
        final int nextInt2 = leDataReader.nextInt();
        this.frameGroups = new short[nextInt2][][][];
        this.animGroups = new short[nextInt2][][];
        this.groupIds = new short[nextInt2][];
        int n3 = 0;
        int n4 = 0;
        // Per group: a signed id byte, two unsigned bytes and an animation count. Per animation:
        // one byte, a frame count, then four bytes per frame.
        for (int i = 0; i < nextInt2; ++i) {
            this.groupIds[i] = new short[3];
            this.groupIds[i][0] = (short)leDataReader.nextByte();
            this.groupIds[i][1] = (short)leDataReader.nextUnsignedByte();
            this.groupIds[i][2] = (short)leDataReader.nextUnsignedByte();
            n4 = leDataReader.nextByte();
            this.frameGroups[i] = new short[n4][][];
            this.animGroups[i] = new short[n4][];
            for (int j = 0; j < n4; ++j) {
                this.animGroups[i][j] = new short[1];
                this.animGroups[i][j][0] = leDataReader.nextByte();
                n3 = leDataReader.nextByte();
                this.frameGroups[i][j] = new short[n3][];
                for (int k = 0; k < n3; ++k) {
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
     * Linear search on group id. Returns null when no group has that id.
     */
    public final short[][][] getFrameGroup(final int n) {
        int i = 0;
        int n2 = 0;
        for (int length = this.groupIds.length; i < length; ++i) {
            if (this.groupIds[i][0] == n) {
                return this.frameGroups[i];
            }
        }
        return null;
    }

    public final short[][] getAnimGroup(final int n) {
        int i = 0;
        int n2 = 0;
        for (int length = this.groupIds.length; i < length; ++i) {
            if (this.groupIds[i][0] == n) {
                return this.animGroups[i];
            }
        }
        return null;
    }

    /**
     * Leaves the clip set to the filled rectangle.
     */
    public static void fillRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
    }
}
