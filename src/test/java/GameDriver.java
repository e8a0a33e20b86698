import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet the way the phone does, in MicroEmulator's headless emulator in this JVM, and
 * plays it through the canvas's key events. Record stores are files under a home folder of the
 * test run, so they outlive a restart.
 */
public class GameDriver {
    public static final int UP = Canvas.KEY_NUM2;
    public static final int DOWN = Canvas.KEY_NUM8;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static final int SELECT = Canvas.KEY_NUM5;
    public static final int BACK = Canvas.KEY_NUM3;
    /** The joystick, whose codes the Setting screen reads as game actions. */
    public static final int JOY_UP = -1;
    public static final int JOY_DOWN = -2;
    public static final int JOY_LEFT = -3;
    public static final int JOY_RIGHT = -4;

    public interface Check {
        boolean holds();
    }

    private static final File HOME = new File("target/test-home").getAbsoluteFile();
    private static boolean homeSet;

    public static MIDlet midlet;
    public static BattleCanvas game;

    /** Drops every record store, so the next start is a first start. */
    public static void clearRecords() {
        deleteTree(new File(HOME, ".microemulator"));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        f.delete();
    }

    /** Starts MainMIDlet as a fresh process would, ending the game that ran before. */
    public static BattleCanvas start() {
        if (!homeSet) {
            HOME.mkdirs();
            System.setProperty("user.home", HOME.getPath());
            homeSet = true;
        }
        stop();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MainMIDlet"});
        waitFor("the canvas", 10000, new Check() {
            public boolean holds() {
                return current() != null;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        game = current();
        return game;
    }

    public static void stop() {
        if (game != null) {
            game.running = false;
            try {
                game.gameThread.join(3000);
            } catch (InterruptedException e) {
            }
            game = null;
        }
    }

    private static BattleCanvas current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null) {
            return null;
        }
        Displayable d = Display.getDisplay(m).getCurrent();
        return d instanceof BattleCanvas ? (BattleCanvas) d : null;
    }

    /** A first start with no records, taken to the title menu. */
    public static BattleCanvas startAtTitle() {
        clearRecords();
        start();
        toTitle();
        return game;
    }

    public static void toTitle() {
        waitState(91, 10000);
        press(SELECT);
        waitState(92, 3000);
    }

    /** Holds the key across a frame, then lets it go for long enough that the game sees no key. */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        sleep(150);
        game.keyReleased(keyCode);
        sleep(130);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + (game == null ? -9 : game.state) + ")");
            }
            sleep(20);
        }
    }

    public static void waitState(final int state, long ms) {
        waitFor("state " + state, ms, new Check() {
            public boolean holds() {
                return game.state == state;
            }
        });
    }

    /** Moves a menu's selection down to the item with this value and selects it. */
    public static void choose(OptionList menu, int value) {
        for (int i = 0; i < 8 && ((Integer) menu.getSelectedValue()).intValue() != value; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** New Game from the title, through the opening message, back on the map. */
    public static void newGame() {
        choose(game.titleMenu, 1);
        waitState(80, 5000);
        closeMessage();
    }

    /** Pages through the status message until the map (or what the script does next) is back. */
    public static void closeMessage() {
        for (int i = 0; i < 20 && game.state == 80; i++) {
            press(SELECT);
        }
        if (game.state == 80) {
            throw new AssertionError("message did not close");
        }
    }

    public static void moveCursorTo(int x, int y) {
        for (int i = 0; i < 60 && (game.cursorX != x || game.cursorY != y); i++) {
            if (game.cursorX < x) {
                press(RIGHT);
            } else if (game.cursorX > x) {
                press(LEFT);
            } else if (game.cursorY < y) {
                press(DOWN);
            } else {
                press(UP);
            }
        }
        if (game.cursorX != x || game.cursorY != y) {
            throw new AssertionError("cursor stuck at " + game.cursorX + "," + game.cursorY);
        }
    }

    public static Unit unit(int id) {
        Vector[] lists = {game.rosterPlayers, game.rosterEnemies};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                Unit u = (Unit) lists[l].elementAt(i);
                if (u.unitId == id) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Sets a unit down on another tile and rebuilds the map's occupancy grid. */
    public static void relocate(Unit u, int x, int y) {
        u.tileX = (byte) x;
        u.tileY = (byte) y;
        u.prevTileX = (byte) x;
        u.prevTileY = (byte) y;
        refreshOccupancy();
    }

    public static void refreshOccupancy() {
        game.level.clearEntities();
        Vector[] lists = {game.playerOnMap, game.enemyOnMap};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                Unit u = (Unit) lists[l].elementAt(i);
                game.level.setEntity(u.tileX, u.tileY, u);
            }
        }
    }

    /** Takes every enemy but the listed ones off the map. */
    public static void keepEnemies(int[] ids) {
        for (int i = game.enemyOnMap.size() - 1; i >= 0; i--) {
            Unit u = (Unit) game.enemyOnMap.elementAt(i);
            boolean keep = false;
            for (int j = 0; j < ids.length; j++) {
                keep |= u.unitId == ids[j];
            }
            if (!keep) {
                game.enemyOnMap.removeElementAt(i);
            }
        }
        refreshOccupancy();
    }

    /** Selects the unit under the cursor, keeps it on its tile and takes an item of the action menu. */
    public static void actInPlace(int downPresses) {
        press(SELECT);
        waitState(3, 2000);
        press(SELECT);
        waitState(5, 3000);
        for (int i = 0; i < downPresses; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Wins the stage by clearing its enemies, then takes SAVE (true) or SKIP on the save menu. */
    public static void winStage(boolean save) {
        keepEnemies(new int[0]);
        waitState(81, 5000);
        waitState(93, 6000);
        if (!save) {
            press(DOWN);
        }
        press(SELECT);
    }
}
