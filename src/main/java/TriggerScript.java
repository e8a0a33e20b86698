import java.io.IOException;
import java.io.InputStream;

/**
 * One script of a .trg file: the first lists are its conditions, which must all hold, and the
 * second lists its actions, run in order and marked -1 once run.
 */
public final class TriggerScript {

    public byte[] firstKinds;
    public byte[][] firstData;
    public byte[] secondKinds;
    public byte[][] secondData;
    /**
     * Both tables are indexed by kind minus one, so a kind outside the table's range throws while
     * loading.
     */
    public static final byte[] FIRST_SIZES = {0, 1, 1, 1, 5, 2};
    public static final byte[] SECOND_SIZES = {10, 4, 2, 2, 10, 2, 1, 3, 7};

    /**
     * True when every action has run and is marked -1, and also when there are no actions.
     */
    public final boolean isFinished() {
        boolean b = true;
        for (int i = 0; i < secondKinds.length; i++) {
            if (secondKinds[i] != -1) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Layout is an ignored int, a short script count, then per script a count byte and kind/data
     * entries for the conditions, then for the actions.
     */
    public static TriggerScript[] load(String fileName)
            throws IOException {
        final InputStream in = BattleCanvas.resources.openStream(fileName);

        final LeDataReader dr = new LeDataReader(in);

        // leading int is read and not used
        dr.nextInt();

        final short number = dr.nextShort();

        byte firstNum;
        byte secondNum;
        int j = 0, k = 0;
        final TriggerScript[] tsl = new TriggerScript[number];
        int c = 0, m = 0;
        for (int i = 0; i < number; i++) {
            tsl[i] = new TriggerScript();
            firstNum = dr.nextByte();
            tsl[i].firstKinds = new byte[firstNum];
            tsl[i].firstData = new byte[firstNum][];
            for (j = 0; j < firstNum; j++) {
                c = dr.nextByte();
                tsl[i].firstKinds[j] = (byte) c;
                tsl[i].firstData[j] = new byte[FIRST_SIZES[c - 1]];
                for (k = 0; k < tsl[i].firstData[j].length; k++) {
                    tsl[i].firstData[j][k] = dr.nextByte();
                }
            }
            secondNum = dr.nextByte();
            tsl[i].secondKinds = new byte[secondNum];
            tsl[i].secondData = new byte[secondNum][];
            for (j = 0; j < secondNum; j++) {
                m = dr.nextByte();
                tsl[i].secondKinds[j] = (byte) m;
                // For example, kind 5 reads SECOND_SIZES[4] = 10 data bytes.
                tsl[i].secondData[j] = new byte[SECOND_SIZES[m - 1]];
                for (k = 0; k < tsl[i].secondData[j].length; k++) {
                    tsl[i].secondData[j][k] = dr.nextByte();
                }
            }
        }
        dr.close();
        return tsl;
    }
}
