/*
 * Plays through mode select, loading, the HUD and the in-game menu on the shared MIDlet, reading
 * colours from the emulator's screen. Sleeps of 150 to 200 ms span two or three ticks of 66 ms
 * each, so a repaint of the new state has reached the screen before a pixel is read.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Select, loading with tips, the HUD and the in-game menu. Colours are those of the placeholder
 * art in src/main/resources.
 */
public class PlayTest {

    @Before
    public void onTheMainMenu() {
        Phone.start();
        Phone.toFirstRunMenu();
    }

    @Test
    public void selectSwitchesModesBothWaysAndBackReturnsToTheMenu() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCore.screen == 5);
        // Mode 0 is selected at first, and its marker is white at x 54.
        Phone.sleep(150);
        assertEquals(0xffffff, Phone.pixel(54, 158));

        switchMode(Phone.RIGHT, 1, 154);
        switchMode(Phone.LEFT, 0, 54);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCore.screen == 1);
    }

    /**
     * The switch animation plays, then the new mode's idle animation with its marker.
     */
    private static void switchMode(int key, int mode, int markerX) {
        // The key is held until a switch flag shows, so the switch has begun before the release;
        // waiting for both flags to clear and then sleeping lets the idle frame paint.
        Phone.display().keyPressed(key);
        Phone.waitFor(() -> ScreenManager.switchingToMode1 || ScreenManager.switchingToMode0);
        Phone.display().keyReleased(key);
        Phone.waitFor(() -> !(ScreenManager.switchingToMode1 || ScreenManager.switchingToMode0));
        Phone.sleep(150);
        assertEquals(mode, ScreenManager.selectMode);
        assertEquals(0xffffff, Phone.pixel(markerX, 158));
    }

    @Test
    public void confirmingAModeLoadsTheGameBehindTheTipsScreen() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> !ScreenManager.switchingToMode1);
        // FIRE is held until the tips screen shows; from then on loadNext takes one step per tick.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> GameCore.screen == 3);
        Phone.display().keyReleased(Phone.FIRE);
        // the loading bar fills from the left
        Phone.waitFor(() -> Phone.pixel(30, 164) == 0x40a0ff);
        // Four Effect sets plus the player make five steps, so loadProgress goes 20, 40, 60, 80,
        // 100, and the tick after 100 empties the stack, leaving screen -1.
        Phone.waitFor(() -> GameCore.screen == -1);
        assertEquals(100, GameCore.loadProgress);

        assertEquals(1, GameCore.selectedMode);
        // Life 100 is playerLife, which is set in both attrs[4] and attrs[5].
        assertEquals(100, GameCore.player.attrs[4]);
        assertEquals(GameCore.player.attrs[5], GameCore.player.attrs[4]);
        Phone.sleep(150);
        int icon = Phone.pixel(14, 14);
        assertTrue("mode 1 icon is green", (icon >> 8 & 255) > (icon & 255));
        assertEquals("full life bar", 0xc02020, Phone.pixel(125, 8));
    }

    @Test
    public void inGameMenuShowsHelpResumesAndSavesBackToTheMainMenu() {
        Phone.newGame(0);
        Actor player = GameCore.player;
        // The left soft key is KeyInput's bit 18, 262144, which opens screen 2 from the running
        // game.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameCore.screen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(ScreenManager.showHelp);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ScreenManager.showHelp);

        Phone.press(Phone.UP);
        // Going back into the game reloads through the tips screen, but loadNext skips the effects
        // and the player that already exist, so the same Actor stays.
        Phone.confirmThroughLoading();
        assertSame(player, GameCore.player);

        Phone.press(Phone.LEFT_SOFT);
        // UP lands on option 2, back to the main menu; declining its question keeps screen 2.
        Phone.press(Phone.UP);
        assertEquals(2, ScreenManager.optionIndex);
        Phone.press(Phone.FIRE);
        assertTrue(ScreenManager.optionConfirm);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ScreenManager.optionConfirm);
        assertEquals(2, GameCore.screen);

        // The first FIRE reopens the question and the second confirms it, which saves the game and
        // returns to the main menu.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCore.screen == 1);
        assertTrue(GameCore.hasSaveData());
    }

    @Test
    public void hudShowsTheEffectGaugeTheCounterAndTheFlash() {
        Phone.newGame(0);
        ScreenManager.setEffect(0, 1500, 2000, 60);
        Phone.sleep(200);
        // 1500 of 2000: stage E full, stage D over its first half, and the effect's icon
        assertEquals(0x80c040, Phone.pixel(35, 19));
        assertEquals(0x40c040, Phone.pixel(85, 19));
        assertEquals(0xf0f0f0, Phone.pixel(108, 18));

        ScreenManager.startDialog(10);
        Phone.sleep(200);
        assertEquals(0xf0f0f0, Phone.pixel(140, 182));
        // dialogTimer falls by one each tick while the game runs, so 10 lasts about 670 ms.
        Phone.waitFor(() -> ScreenManager.dialogTimer == 0);
        Phone.sleep(150);
        assertEquals(0, Phone.pixel(140, 182));

        // the half-clear mode icon is drawn twice on every other frame while it flashes
        ScreenManager.startFlash();
        Set<Integer> shades = new HashSet<>();
        // Ten samples 30 ms apart span about four ticks, enough to catch both kinds of frame.
        for (int i = 0; i < 10; i++) {
            shades.add(Phone.pixel(14, 14));
            Phone.sleep(30);
        }
        assertEquals(2, shades.size());
    }

    @Test
    public void saveRoundTrip() {
        // Needs no running game, because saveGame and readSave touch only GameCore's mode and
        // player. The test sets these directly and then overwrites them, so only readSave can
        // restore them.
        GameCore.player = new Actor();
        GameCore.player.attrs[4] = 37;
        GameCore.player.counter = 12;
        GameCore.selectedMode = 1;
        GameCore.saveGame();
        GameCore.selectedMode = 0;
        GameCore.player.attrs[4] = 100;
        GameCore.player.counter = 0;

        GameCore.readSave();
        assertEquals(1, GameCore.selectedMode);
        assertEquals(37, GameCore.player.attrs[4]);
        assertEquals(12, GameCore.player.counter);
        GameCore.deleteSaveData();
        assertFalse(GameCore.hasSaveData());
    }
}
