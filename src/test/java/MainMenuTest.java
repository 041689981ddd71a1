/*
 * Drives the main menu with emulator key presses and checks ScreenManager's flags, GameCore's
 * screen id and the save store after each step. All tests share one MIDlet that is started once
 * per JVM. The @Before resets only the screen and the save, not the menu's index, so each test's
 * key counts assume the menu starts on item 0.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's items and dialogs, on a first run and over a saved game. Each test leaves the
 * menu on its first item.
 */
public class MainMenuTest {

    @Before
    public void onTheMainMenu() {
        Phone.start();
        Phone.toFirstRunMenu();
    }

    @Test
    public void leftAndRightWrapAroundTheSixItems() {
        // From item 0, LEFT wraps to the last of the six items and RIGHT wraps back; the closing
        // two LEFTs undo the two RIGHTs.
        Phone.press(Phone.LEFT);
        assertEquals(5, ScreenManager.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, ScreenManager.menuIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(TextTables.mainMenu[2], ScreenManager.menuItems[ScreenManager.menuIndex]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, ScreenManager.menuIndex);
    }

    @Test
    public void newGameOverASaveAsksBeforeDeletingIt() {
        Phone.newGame(1);
        Phone.saveToMainMenu();
        // The save that saveToMainMenu leaves makes New Game ask first; declining keeps the save.
        Phone.press(Phone.FIRE);
        assertTrue(ScreenManager.showDeleteConfirm);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ScreenManager.showDeleteConfirm);
        assertTrue(GameCore.hasSaveData());

        // The first FIRE reopens the question and the second confirms it, which deletes the save
        // and opens the select screen; the back key there returns to screen 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCore.screen == 5);
        assertFalse(GameCore.hasSaveData());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCore.screen == 1);
    }

    @Test
    public void continueLoadsTheSavedGameOrSaysThereIsNone() {
        // With no save, item 1 only shows a notice; LEFT then returns to item 0, which newGame
        // expects.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(ScreenManager.showNoArchive);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ScreenManager.showNoArchive);
        Phone.press(Phone.LEFT);

        Phone.newGame(1);
        GameCore.player.attrs[4] = 40;
        GameCore.player.counter = 5;
        Phone.saveToMainMenu();
        // Cleared so that mode 1 can afterwards come only from readSave, as can life 40 and
        // counter 5.
        GameCore.selectedMode = 0;
        Phone.press(Phone.RIGHT);
        Phone.confirmThroughLoading();
        assertEquals(1, GameCore.selectedMode);
        assertEquals(40, GameCore.player.attrs[4]);
        assertEquals(5, GameCore.player.counter);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheAddressAndTheMenuStays() {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // the item shows red
        boolean red = false;
        for (int x = 44; x < 164; x++) {
            int colour = Phone.pixel(x, 164);
            // A red part above green by more than 100 counts as red: 0xc02020 gives 192 - 32 =
            // 160.
            red |= (colour >> 16) - (colour >> 8 & 255) > 100;
        }
        assertTrue(red);
        Phone.press(Phone.FIRE);
        // The test relies on the emulator reporting the address that openLink passes to
        // platformRequest as a message text.
        Phone.waitFor(() -> messages.toString().contains(GameCore.linkTarget));
        // About two ticks pass, so a change of screen or item would show by now.
        Phone.sleep(150);
        assertEquals(1, GameCore.screen);
        assertEquals(2, ScreenManager.menuIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void helpAndAboutScrollAndTheBackKeyClosesThem() {
        // Three LEFTs from item 0 land on item 3, help.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(ScreenManager.showHelp);
        int offset = ScreenManager.scrollOffset;
        Phone.sleep(200);
        assertTrue(ScreenManager.scrollOffset < offset);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ScreenManager.showHelp);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // the about text scrolls up and starts again below its box after its last line
        Phone.waitFor(() -> ScreenManager.scrollOffset < 0);
        Phone.waitFor(() -> ScreenManager.scrollOffset > 180);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameCore.screen);
        // Two RIGHTs from item 4 return to item 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
    }
}
