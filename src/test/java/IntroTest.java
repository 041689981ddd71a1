import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IntroTest {

    @Test
    public void introPlaysThroughToTheMainMenu() {
        Phone.start();
        // start() returns on the main menu at its first item.
        assertEquals(TextTables.mainMenu[0], ScreenManager.menuItems[ScreenManager.menuIndex]);
        // Lets the menu draw before its pixel is read.
        Phone.sleep(200);
        // the menu's item box, in its placeholder colour
        assertEquals(0x6a4040, Phone.pixel(50, 165));
    }
}
