/*
 * Reads little-endian numbers and text on top of DataInputStream, whose own readShort and readInt
 * are big-endian. readTextLine builds lines from two-byte little-endian characters, and split cuts
 * a string into fields on one character.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LeDataReader extends DataInputStream
{
    public LeDataReader(InputStream i) 
    {
        super(i);
    }
    
    public final byte nextByte() 
        throws IOException 
    {
        return super.readByte();
    }
    
    public final int nextUnsignedByte() 
        throws IOException 
    {
        // Unlike nextByte, returns -1 at end of stream instead of throwing.
        return super.read();
    }
    
    public final short nextShort() 
        throws IOException 
    {
        byte[] bytes = new byte[2];
        super.readFully(bytes, 0, 2);
        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        int num = (bytes[0] & 0xff | ((bytes[1] << 8) & 0xff00));
        return (short) num;
    }
    
    public final int nextInt() 
        throws IOException 
    {
        byte[] bytes = new byte[4];
        super.readFully(bytes, 0, 4);
        return (bytes[0] & 0xff | ((bytes[1] << 8) & 0xff00) |
                ((bytes[2] << 16) & 0xff0000) | ((bytes[3] << 24) & 0xff000000));
    }
    
    public final String readTextLine() 
        throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        char ch;
        try 
        {
            // A carriage return (13) ends the line; 65279 (0xFEFF, the byte order mark) is dropped
            // wherever it appears.
            while ((ch = (char) nextShort()) != 13) 
            {
                if (ch == 65279)
                {
                    continue;
                }
                buffer.append(ch);
            }
            // Skips the unit after the carriage return, unchecked, as the line feed of a CR LF
            // pair.
            nextShort();
        }
        catch (EOFException eof) 
        {
            // Null only when end of stream comes before any character, so a last unterminated line
            // is still returned.
            if (buffer.toString().equals("")) 
            {
                return null;
            }
            else 
            {
                return buffer.toString();
            }
        }
        return buffer.toString();
    }
    
    public static String[] split(String s, char c) 
    {
        if (s == null) 
        {
            return null;
        }
        Vector vec = new Vector();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // Each separator closes a field, so "a,,b" gives "a", "", "b".
            if (c == ch) 
            {
                vec.addElement(b.toString());
                b = new StringBuffer();
            }
            else 
            {
                b.append(ch);
            }
        }
        vec.addElement(b.toString());
        String[] str = new String[vec.size()];
        for (int j = 0; j < str.length; j++)
        {
            str[j] = (String) vec.elementAt(j);
        }			
        return str;
    }
}
