/*
 * Opens named resources as streams or images from one of three sources chosen by mode: plain
 * classpath resources, one packed classpath file, or a packed byte array held in memory. For the
 * packed sources, a name loses its first character, is hashed, and the hash is looked up in the
 * entry table to get a length and offset. The table, entry count, path, dataOffset and data are
 * public and must be filled in before lookups can succeed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    
    
    
    public String path;
    
    // index 1 holds the number of valid rows in entries
    public int[] entryCounts;
    
    // each row: name hash, length, offset
    public int[][] entries;

    
    public int dataOffset;
    
    
    
    
    


    
    // 1 = plain resources, 2 = packed resource file, 3 = packed data in memory
    public int mode;

    
    public byte[] data;
    
    
    
    
    /**
     * Starts in packed-file mode with an entry count of zero, so every lookup returns null until
     * the table is set.
     */
    public ResourceLoader() {
        
        this.mode = 2;
        this.entryCounts = new int[2];
        
    }

    
    
    
    public final InputStream openStream(final String name) throws IOException {
        if (this.mode == 1) {
            return this.getClass().getResourceAsStream(name);
        }
        if (this.mode == 2 || this.mode == 3) {
            int[] entry;
            // A name with no matching hash gives null in both packed modes rather than an
            // exception.
            if ((entry = this.findEntry(hashName(stripPrefix(name)))) == null) {
                return null;
            }
            if (this.mode == 2) {
                InputStream stream;
                if ((stream = this.getClass().getResourceAsStream(this.path)) == null) {
                    return null;
                }
                // The returned stream is positioned at the entry's first byte but not bounded by
                // its length, so the caller must stop after entry[1] bytes.
                new DataInputStream(stream).skipBytes(this.dataOffset + entry[2]);
                return stream;
            }
            if (this.mode == 3) {
                // In memory mode the offset indexes data directly without dataOffset, and the
                // stream ends at the entry's length.
                return new ByteArrayInputStream(this.data, entry[2], entry[1]);
            }
        }
        return null;
    }

    
    
    
    public final Image loadImage(String name) throws IOException {
        if (this.mode == 1) {
            return Image.createImage(name);
        }
        if (this.mode == 2 || this.mode == 3) {
            final String stripped = stripPrefix(name);
            int[] entry;
            if ((entry = this.findEntry(hashName(stripped))) == null) {
                return null;
            }
            if (this.mode == 2) {
                // Reads the entry bytes into an array first because createImage needs the whole
                // image, not a positioned stream.
                final byte[] bytes = this.readBytes(stripped);
                return Image.createImage(bytes, 0, bytes.length);
            }
            if (this.mode == 3) {
                return Image.createImage(this.data, entry[2], entry[1]);
            }
        }
        return null;
    }
    
    
    
    
    private byte[] readBytes(final String s) throws IOException {
        final int[] entry;
        if ((entry = this.findEntry(hashName(s))) == null) {
            return null;
        }
        InputStream stream;
        if ((stream = this.getClass().getResourceAsStream(this.path)) == null) {
            return null;
        }
        new DataInputStream(stream).skipBytes(this.dataOffset + entry[2]);
        // readFully fills exactly the entry length, and the stream is closed here since it never
        // leaves this method.
        final byte[] array = new byte[entry[1]];
        new DataInputStream(stream).readFully(array);
        stream.close();
        return array;
    }


    /**
     * Linear scan of the first entryCounts[1] rows; the first row with an equal hash wins, so
     * colliding names resolve to the earlier entry.
     */
    private int[] findEntry(int hash) {
        for (int idx = 0; idx < entryCounts[1]; ++idx) {
            if (entries[idx][0] == hash) {
                return entries[idx];
            }
        }
        return null;
    }

    /**
     * Same formula as String.hashCode, hash = 31 * hash + character, so the table must be built
     * with that formula; null maps to 0.
     */
    private static int hashName(final String s) {
        if (s == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < s.length(); ++i) {
            hash = 31 * hash + s.charAt(i);
        }
        return hash;
    }
    
    
    /**
     * Drops only the first character, so "/img.png" is looked up as "img.png".
     */
    private static String stripPrefix(final String s) {
        return s.substring(1);
    }
}
