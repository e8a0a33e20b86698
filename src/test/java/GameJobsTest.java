import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * One test a job of the game, played through MainMIDlet's canvas in the headless emulator.
 */
public class GameJobsTest extends GameDriver {

    @AfterClass
    public static void end() {
        stop();
    }

    private static String text(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    @Test
    public void startShowsLogosTitlePictureAndMenuWithContinueDisabled() {
        clearRecords();
        start();
        assertEquals(90, game.state);
        assertNotNull(game.logoImages[0]);
        waitState(91, 10000);
        assertNotNull(game.gameLogo);
        press(SELECT);
        waitState(92, 3000);
        // Down from New Game passes over the disabled Continue and lands on Help.
        press(DOWN);
        press(SELECT);
        waitState(94, 3000);
    }

    @Test
    public void newGameMakesTheRosterLoadsStageOneAndShowsTheOpeningMessage() {
        startAtTitle();
        press(SELECT);
        waitState(80, 5000);
        assertEquals(1, game.stage);
        assertEquals(3, game.rosterPlayers.size());
        assertEquals(16, game.level.width);
        assertEquals(3, game.playerOnMap.size());
        assertEquals(3, game.enemyOnMap.size());
        Unit alan = unit(1);
        assertEquals("Alan", alan.name);
        assertSame(alan, game.level.getEntity(7, 15));
        assertEquals(7, game.cursorX);
        assertEquals(15, game.cursorY);
        assertTrue(text(game.statusMessage.text).startsWith("Stage 1:"));
        closeMessage();
        assertEquals(1, game.state);
    }

    @Test
    public void mapCursorScrollsNextUnitAndUnitPanel() {
        startAtTitle();
        newGame();
        press(LEFT);
        assertEquals(6, game.cursorX);
        int firstRow = game.viewport.firstRow;
        for (int i = 0; i < 12 && game.viewport.firstRow == firstRow; i++) {
            press(UP);
        }
        assertTrue("the view scrolls at its edge", game.viewport.firstRow < firstRow);
        press(Canvas.KEY_STAR);
        Unit next = (Unit) game.playerOnMap.elementAt(game.unitIndex);
        assertEquals(next.tileX, game.cursorX);
        assertEquals(next.tileY, game.cursorY);
        press(Canvas.KEY_POUND);
        waitState(61, 2000);
        assertSame(next, game.inspectUnit);
        press(BACK);
        waitState(1, 2000);
    }

    @Test
    public void moveShowsRangeWalksOffersActionsAndBackUndoes() {
        startAtTitle();
        newGame();
        Unit alan = unit(1);
        moveCursorTo(7, 15);
        press(SELECT);
        waitState(3, 2000);
        assertTrue(game.moveTiles.size() > 10);
        moveCursorTo(7, 12);
        press(SELECT);
        waitState(5, 5000);
        assertEquals(7, alan.tileX);
        assertEquals(12, alan.tileY);
        press(BACK);
        waitState(3, 2000);
        assertEquals(15, alan.tileY);
    }

    @Test
    public void attackKillsGivesExperienceAndLevelsUp() {
        startAtTitle();
        newGame();
        Unit alan = unit(1);
        Unit bandit = unit(11);
        relocate(bandit, 7, 14);
        bandit.currentHp = 1;
        alan.accuracy = 100;
        alan.experience = (short) (alan.experienceToNext - 1);
        BattleCanvas.random.setSeed(1);
        moveCursorTo(7, 15);
        press(SELECT);
        waitState(3, 2000);
        press(SELECT);
        waitState(5, 3000);
        press(SELECT);
        waitState(6, 2000);
        assertSame(bandit, game.targetUnit);
        press(SELECT);
        waitState(60, 2000);
        waitFor("the level-up panel", 10000, new Check() {
            public boolean holds() {
                return game.combatPhase == 4;
            }
        });
        waitState(1, 5000);
        assertFalse(game.enemyOnMap.contains(bandit));
        assertNull(game.level.getEntity(7, 14));
        assertEquals(2, alan.level);
        assertTrue(alan.isExhausted());
    }

    @Test
    public void waitingSpendsUnitsThenEndTurnStartsTheEnemyPhase() {
        startAtTitle();
        newGame();
        // One enemy stays, far off and on guard, so the stage goes on.
        keepEnemies(new int[] {13});
        relocate(unit(13), 0, 0);
        unit(13).unitType = 2;
        int[][] tiles = {{7, 15}, {6, 16}, {8, 16}};
        for (int i = 0; i < tiles.length; i++) {
            moveCursorTo(tiles[i][0], tiles[i][1]);
            actInPlace(0);
            waitFor("the unit to be spent", 3000, new Check() {
                public boolean holds() {
                    return game.state == 1 || game.state == 40;
                }
            });
            assertTrue(game.level.getEntity(tiles[i][0], tiles[i][1]).isExhausted());
        }
        waitState(40, 3000);
        press(SELECT);
        waitFor("the next turn", 8000, new Check() {
            public boolean holds() {
                return game.turnCount == 2;
            }
        });
    }

    @Test
    public void enemyPhaseMovesAndAttacksThenTheNewTurnReadiesAndHeals() {
        startAtTitle();
        newGame();
        final Unit alan = unit(1);
        Unit bea = unit(2);
        final Unit bandit = unit(11);
        keepEnemies(new int[] {11});
        relocate(bandit, 7, 11);
        bandit.unitType = 1;
        bandit.accuracy = 100;
        relocate(bea, 7, 2);
        bea.currentHp = 10;
        BattleCanvas.random.setSeed(3);
        moveCursorTo(7, 15);
        actInPlace(0);
        waitState(1, 3000);
        assertTrue(alan.isExhausted());
        moveCursorTo(5, 15);
        press(SELECT);
        waitState(40, 2000);
        press(SELECT);
        waitState(20, 2000);
        waitFor("the enemy's fight", 10000, new Check() {
            public boolean holds() {
                return game.state == 60;
            }
        });
        assertEquals(1, bandit.distanceTo(alan));
        assertSame(alan, game.attacker);
        waitFor("the next turn", 20000, new Check() {
            public boolean holds() {
                return game.turnCount == 2 && game.state == 1;
            }
        });
        assertTrue(alan.currentHp < alan.maxHp);
        assertFalse(alan.isExhausted());
        // Bea rests on a fort, which heals 20 percent of her 24 HP.
        assertEquals(14, bea.currentHp);
    }

    @Test
    public void scriptedEventsOfTheFiveStagesAndTheTitleAfterTheLast() {
        startAtTitle();
        newGame();
        // A script fight that names the enemy first is set up as on the enemy turn, and the bandit,
        // once dead, leaves the map.
        Unit bandit = unit(11);
        relocate(bandit, 7, 14);
        bandit.currentHp = 1;
        unit(1).accuracy = 100;
        BattleCanvas.random.setSeed(1);
        TriggerScript fight = new TriggerScript();
        fight.firstKinds = new byte[0];
        fight.firstData = new byte[0][];
        fight.secondKinds = new byte[] {6};
        fight.secondData = new byte[][] {{11, 1}};
        TriggerScript[] stageScripts = game.triggerScripts;
        game.triggerScripts = new TriggerScript[] {fight};
        waitState(60, 3000);
        assertSame(unit(1), game.attacker);
        assertSame(bandit, game.defender);
        waitState(1, 15000);
        assertFalse(game.enemyOnMap.contains(bandit));
        game.triggerScripts = stageScripts;
        winStage(false);
        waitState(80, 8000);
        assertEquals(2, game.stage);
        closeMessage();
        // Stage 2: on turn 2 the reinforcement area flashes, a message shows and a lancer joins.
        keepEnemies(new int[] {23});
        endTurn();
        waitState(83, 15000);
        assertEquals(12, game.zoneX);
        waitState(80, 6000);
        closeMessage();
        waitFor("the reinforcement", 3000, new Check() {
            public boolean holds() {
                return game.enemyOnMap.contains(unit(24));
            }
        });
        assertEquals(13, unit(24).tileX);
        assertEquals(1, unit(24).tileY);
        assertEquals(2, unit(23).unitType);
        keepEnemies(new int[] {23});
        endTurn();
        waitState(80, 15000);
        closeMessage();
        waitFor("the archer to leave her post", 3000, new Check() {
            public boolean holds() {
                return unit(23).unitType == 0;
            }
        });
        waitState(1, 3000);
        winStage(false);
        waitState(80, 8000);
        closeMessage();
        // Stage 3: a unit in the fort makes Alan stronger.
        final Unit alan = unit(1);
        final int hp = alan.maxHp;
        relocate(unit(2), 7, 6);
        waitState(80, 3000);
        closeMessage();
        waitState(81, 3000);
        waitState(1, 5000);
        assertEquals(hp + 6, alan.maxHp);
        winStage(false);
        // Stage 4: the captain marches to the ford, then Alan fights the sentry.
        waitState(80, 8000);
        closeMessage();
        waitState(82, 3000);
        waitState(80, 8000);
        Unit captain = unit(41);
        assertEquals(8, captain.tileX);
        assertEquals(4, captain.tileY);
        final int exp = alan.experience;
        closeMessage();
        waitState(60, 3000);
        assertSame(alan, game.attacker);
        assertSame(unit(42), game.defender);
        waitState(1, 15000);
        assertTrue(alan.experience > exp);
        winStage(false);
        // Stage 5: Alan at the throne wakes the Warlord.
        waitState(80, 8000);
        closeMessage();
        assertEquals(2, unit(51).unitType);
        relocate(alan, 8, 4);
        waitState(80, 3000);
        closeMessage();
        waitFor("the Warlord to rise", 3000, new Check() {
            public boolean holds() {
                return unit(51).unitType == 0;
            }
        });
        winStage(false);
        waitState(92, 5000);
    }

    private static void endTurn() {
        for (int x = 0; x < 16; x++) {
            if (game.level.getEntity(x, 13) == null) {
                moveCursorTo(x, 13);
                break;
            }
        }
        press(SELECT);
        waitState(40, 2000);
        press(SELECT);
        waitState(20, 2000);
    }

    @Test
    public void victorySavesAndLoadsTheNextStage() throws Exception {
        startAtTitle();
        newGame();
        keepEnemies(new int[0]);
        waitState(81, 5000);
        assertEquals("Mission Completed", text(game.missionMessage.text));
        waitState(93, 6000);
        choose(game.saveMenu, 1);
        waitState(80, 5000);
        assertEquals(2, game.stage);
        assertTrue(text(game.statusMessage.text).startsWith("Stage 2:"));
        RecordStore store = RecordStore.openRecordStore("author_s", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, record[0]);
        assertEquals(3, record[1]);
    }

    @Test
    public void defeatShowsMissionFailedThenTheTitle() {
        startAtTitle();
        newGame();
        game.playerOnMap.removeAllElements();
        refreshOccupancy();
        waitState(81, 5000);
        assertEquals("Mission Failed", text(game.missionMessage.text));
        waitState(92, 6000);
    }

    @Test
    public void mainMenuThenContinueResumesTheSameBattle() {
        startAtTitle();
        newGame();
        TileMap map = game.level;
        Unit alan = unit(1);
        relocate(alan, 3, 13);
        mainMenu();
        press(DOWN);
        assertEquals(2, ((Integer) game.titleMenu.getSelectedValue()).intValue());
        press(SELECT);
        waitState(1, 2000);
        assertSame(map, game.level);
        assertSame(alan, game.level.getEntity(3, 13));
    }

    @Test
    public void continueFromASaveInAFreshStart() {
        startAtTitle();
        newGame();
        unit(1).attack = 33;
        winStage(true);
        waitState(80, 5000);
        start();
        toTitle();
        press(DOWN);
        assertEquals(2, ((Integer) game.titleMenu.getSelectedValue()).intValue());
        press(SELECT);
        waitState(80, 5000);
        assertEquals(2, game.stage);
        assertEquals(3, game.rosterPlayers.size());
        assertEquals(33, unit(1).attack);
        assertEquals(3, game.playerOnMap.size());
    }

    @Test
    public void helpShowsItsFourTopics() throws Exception {
        startAtTitle();
        press(DOWN);
        press(SELECT);
        waitState(94, 2000);
        LeDataReader reader = new LeDataReader(getClass().getResourceAsStream("/help.txt"));
        for (int topic = 1; topic <= 4; topic++) {
            String page = reader.readTextLine();
            choose(game.helpMenu, topic);
            waitState(95, 2000);
            assertEquals(page, text(game.helpMessage.text));
            press(BACK);
            waitState(94, 2000);
        }
        press(BACK);
        waitState(92, 2000);
    }

    private static void toSetting() {
        choose(game.titleMenu, 5);
        waitState(96, 2000);
        while (BattleCanvas.optionsCursor != 0) {
            press(JOY_UP);
        }
    }

    @Test
    public void settingTogglesMusicAndEffectsAndEffectsPlayOnlyWithMusicOff() {
        startAtTitle();
        toSetting();
        press(JOY_LEFT);
        assertTrue(game.musicOn);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        press(JOY_DOWN);
        press(JOY_RIGHT);
        assertTrue("the effects row is locked while music is on", game.soundEffectsOn);
        press(BACK);
        waitState(92, 2000);
        newGame();
        moveThenMainMenu(Player.PREFETCHED);
        toSetting();
        press(JOY_RIGHT);
        assertFalse(game.musicOn);
        assertEquals(Player.PREFETCHED, game.musicPlayer.getState());
        press(BACK);
        waitState(92, 2000);
        choose(game.titleMenu, 2);
        waitState(1, 2000);
        moveThenMainMenu(Player.STARTED);
        toSetting();
        press(JOY_DOWN);
        press(JOY_RIGHT);
        assertFalse(game.soundEffectsOn);
        press(JOY_LEFT);
        assertTrue(game.soundEffectsOn);
    }

    /** Opens the end-turn menu on an empty tile and takes Main Menu. */
    private static void mainMenu() {
        moveCursorTo(5, 13);
        press(SELECT);
        waitState(40, 2000);
        press(DOWN);
        press(SELECT);
        waitState(92, 2000);
    }

    /** Moves Alan two tiles, checks the move sound's state, takes the move back and leaves by Main Menu. */
    private static void moveThenMainMenu(int soundState) {
        moveCursorTo(7, 15);
        press(SELECT);
        waitState(3, 2000);
        moveCursorTo(7, 13);
        press(SELECT);
        waitState(5, 5000);
        assertEquals(soundState, game.moveSound.getState());
        press(BACK);
        waitState(3, 2000);
        press(BACK);
        waitState(1, 2000);
        mainMenu();
    }

    @Test
    public void exitWritesTheSettingsAndTheNextStartReadsThem() throws Exception {
        startAtTitle();
        toSetting();
        press(JOY_LEFT);
        press(BACK);
        waitState(92, 2000);
        exitAndStartAgain();
        assertTrue(game.musicOn);
        assertTrue(game.soundEffectsOn);
        RecordStore store = RecordStore.openRecordStore("Setting", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        // The store is left unopened when the constructor's sound setup fails; Exit still saves.
        toTitle();
        toSetting();
        press(JOY_RIGHT);
        press(BACK);
        waitState(92, 2000);
        game.settingsStore = null;
        exitAndStartAgain();
        assertFalse(game.musicOn);
    }

    /** Takes Exit on the title menu, waits for the game thread to end and starts the game again. */
    private static void exitAndStartAgain() {
        choose(game.titleMenu, 4);
        final Thread thread = game.gameThread;
        waitFor("the game thread to end", 3000, new Check() {
            public boolean holds() {
                return !thread.isAlive();
            }
        });
        assertTrue(game.exitRequested);
        game = null;
        start();
    }

    @Test
    public void pauseStopsMusicAndClearsKeysResumeRestartsItAndStartAppAddsNoThread() {
        startAtTitle();
        toSetting();
        press(JOY_LEFT);
        press(BACK);
        waitState(92, 2000);
        Display display = Display.getDisplay(midlet);
        game.keyPressed(DOWN);
        display.setCurrent(new Form("paused"));
        waitFor("hideNotify", 3000, new Check() {
            public boolean holds() {
                return game.musicPlayer.getState() != Player.STARTED;
            }
        });
        assertFalse(game.keyHeld);
        assertEquals(0, game.lastKey);
        Thread thread = game.gameThread;
        ((MainMIDlet) midlet).startApp();
        waitFor("showNotify", 3000, new Check() {
            public boolean holds() {
                return game.musicPlayer.getState() == Player.STARTED;
            }
        });
        assertSame(game, display.getCurrent());
        assertSame(thread, game.gameThread);
        assertTrue(thread.isAlive());
    }
}
