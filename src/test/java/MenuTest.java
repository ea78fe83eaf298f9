/*
 * Drives the running game through its menus in name order, each test starting where the one before
 * left off: the sound prompt and title, the main menu's cursor, the sound and vibration toggles
 * and their record, the text popups, a host pause and the exit prompt. The engine's own loop keeps
 * running, so these tests use press and frames, which wait on the loop's tick counter. The exit
 * test ends that loop, so the two tests after it call only static text helpers that need no
 * frames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs the menus do on their own, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        // With a null url the temporary JAD has no score server line.
        start(null);
    }

    @Test
    public void a_startGoesThroughSoundPromptAndSplashToMainMenu() {
        waitFor("the sound prompt", () -> e.menu.menu_page == Menu.MP_ENABLE_SOUND);
        // RIGHT moves the prompt's choice before FIRE, so this start turns sound off, unlike
        // toMainMenu, which fires at once.
        press(RIGHT);
        press(FIRE); // sound off
        assertFalse(Engine.sound_on);
        waitFor("the title", () -> e.menu.menu_page == Menu.MP_SPLASH && e.menu.splash_curr_index == 2);
        press(SOFT_RIGHT);
        // Gives the loop a few frames to act on Back before checking that the title is still
        // shown.
        frames(3);
        assertEquals("Back leaves the title open", Menu.MP_SPLASH, e.menu.menu_page);
        press(FIRE);
        waitFor("the main menu", () -> e.menu.menu_page == Menu.MP_MAIN);
    }

    @Test
    public void b_cursorMovesAndWrapsAndNamesTheItem() {
        // The first item sits at index 1, so the last one is at length - 1, and LEFT from item 1
        // wraps to it.
        int items = e.menu.curr_menu_page.length - 1;
        assertEquals(1, e.menu.curr_item_sel);
        press(LEFT);
        assertEquals(items, e.menu.curr_item_sel);
        // DOWN from the last item wraps to 1, so DOWN steps like RIGHT; RIGHT, UP, RIGHT then goes
        // 1, 2, 1, 2.
        press(DOWN);
        assertEquals(1, e.menu.curr_item_sel);
        press(RIGHT);
        press(UP);
        press(RIGHT);
        assertEquals(2, e.menu.curr_item_sel);
        // Column 0 of an item's row indexes Main.text.
        assertEquals(Main.get(Main.SOUND), Main.text[e.menu.curr_menu_page[e.menu.curr_item_sel][0]]);
    }

    @Test
    public void c_soundAndVibrationTogglesAreSavedInTheRecord() {
        selectItem(Menu.ID_SOUND);
        press(FIRE);
        assertTrue(Engine.sound_on);
        selectItem(Menu.ID_VIBRATION);
        press(FIRE);
        assertFalse(Engine.vibration_on);
        // what the next start reads back
        Engine.sound_on = false;
        Engine.vibration_on = true;
        // Both flags are set opposite to what was saved, so only values read back from the record
        // can pass.
        Engine.loadRMS();
        assertTrue(Engine.sound_on);
        assertFalse(Engine.vibration_on);
        // The cursor is still on vibration, so this turns it back on for the tests after.
        press(FIRE);
        assertTrue(Engine.vibration_on);
    }

    @Test
    public void d_instructionsPopupFillsKeysScrollsAndBackKeepsCursor() {
        selectItem(Menu.ID_INSTRUCTIONS);
        int cursor = e.menu.curr_item_sel;
        press(FIRE);
        assertEquals(Menu.MP_INSTRUCTIONS, e.menu.menu_page);
        waitFor("the open popup", () -> e.popup_state == 2);
        // Every %U placeholder must be filled, and each game control key's name must appear.
        String all = String.join(" ", e.menu.menu_txt_instructions);
        assertFalse(all.contains("%U"));
        for (String key : Device.GAME_CONTROL_KEYS) assertTrue(all.contains(key));
        press(DOWN);
        press(DOWN);
        press(UP);
        assertEquals(1, e.popup_first);
        press(SOFT_RIGHT);
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
        assertEquals(cursor, e.menu.curr_item_sel);
    }

    @Test
    public void e_aboutPopupShowsTheVersion() {
        selectItem(Menu.ID_ABOUT);
        press(FIRE);
        assertEquals(Menu.MP_ABOUT, e.menu.menu_page);
        assertTrue(String.join(" ", e.menu.menu_txt_about).contains("1.0.0"));
        press(SOFT_RIGHT);
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
    }

    @Test
    public void f_hostPauseStopsMusicAndMenusGoOn() {
        boolean[] stopped = {false};
        // A proxy Player records whether stop was called and returns null from every method; the
        // one-element array lets the lambda set it.
        Device.midi_current = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{javax.microedition.media.Player.class},
                (proxy, method, args) -> {
                    stopped[0] |= method.getName().equals("stop");
                    return null;
                });
        Main.instance.pauseApp();
        frames(3);
        assertTrue("the music was stopped", stopped[0]);
        assertNull(Device.midi_current);
        // Pausing from the host in the menus leaves Engine.paused false, and RIGHT still reaches
        // the main menu afterwards.
        assertFalse(Engine.paused);
        press(RIGHT);
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
    }

    @Test
    public void g_exitConfirmBackThenOkEndsTheMidlet() {
        selectItem(Menu.ID_EXIT);
        press(FIRE);
        assertEquals(Menu.MP_EXIT_GAME, e.menu.menu_page);
        press(SOFT_RIGHT);
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
        // Back leaves the cursor on Exit, so FIRE opens the prompt again.
        press(FIRE);
        assertEquals(Menu.MP_EXIT_GAME, e.menu.menu_page);
        // A bare keyPressed, because press waits for frames that never come once the loop stops.
        e.keyPressed(FIRE);
        waitFor("the loop to end", () -> !e.running);
    }

    @Test
    public void h_getStringsWrapsWordsAndBreaksAtSeparator() {
        javax.microedition.lcdui.Font f = Device.FONT_MANAGER;
        // The input text splits on '|' and "||" gives an empty line; a line may be wider than 60
        // only if it has no space.
        String[] lines = Engine.getStrings("one two three four five six seven eight nine ten|end||x", 60, f);
        for (String l : lines) assertTrue(l, f.stringWidth(l) <= 60 || l.indexOf(' ') < 0);
        assertEquals("end", lines[lines.length - 3]);
        assertEquals("", lines[lines.length - 2]);
        assertEquals("x", lines[lines.length - 1]);
        assertEquals("one two three four five six seven eight nine ten",
                String.join(" ", java.util.Arrays.copyOf(lines, lines.length - 3)));
        // A word wider than 30 is cut into pieces that join back to the word.
        String[] cut = Engine.getStrings("abcdefghijklmnopqrstuvwxyz", 30, f);
        assertTrue(cut.length > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", cut));
    }

    @Test
    public void i_getFillsEachPlaceholderInTurn() {
        String about = Main.get(Main.ABOUT_TEXT, new String[]{"9.9"});
        assertTrue(about.contains("9.9") && !about.contains("%U"));
        // replace fills only the first %U, so get with several arguments fills each placeholder in
        // turn.
        assertEquals("ax" + "b%U", Main.replace("a%Ub%U", "%U", "x"));
        String keys = Main.get(Main.GAME_INSTRUCTIONS, new String[]{"#1#", "#2#", "#3#", "#4#", "#5#", "#6#", "#7#", "#8#"});
        assertTrue(keys.indexOf("#1#") < keys.indexOf("#2#") && keys.indexOf("#7#") < keys.indexOf("#8#"));
        assertFalse(keys.contains("%U"));
    }
}
