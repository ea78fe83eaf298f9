import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode, as the phone does, and presses its keys. */
public abstract class GameHarness {
    /**
     * MIDP's KEY_NUM codes for the keys 5, 2, 8, 4, 6 and 0, which the game reads as fire and the
     * four directions.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, ZERO = 48;
    /**
     * The tests use SOFT_RIGHT as Back.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * One engine is shared by every test in a class, so each test starts where the one before it
     * left off.
     */
    static Engine e;

    /** Starts Main with the project's JAD, its score server address replaced by url (none if null). */
    static void start(String url) throws IOException {
        // The copy drops every line of the score-server property and then adds at most one. With
        // url null, the JAD carries no address at all.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            for (String line : new String(java.nio.file.Files.readAllBytes(new File("src/main/resources/game.jad").toPath()), "UTF-8").split("\n")) {
                if (!line.startsWith(Engine.HISCORE_URL_PROPERTY)) w.write(line + "\n");
            }
            if (url != null) w.write(Engine.HISCORE_URL_PROPERTY + ": " + url + "\n");
        }
        // The system class loader makes the midlet's Engine the same class whose statics the test
        // reads. With memory RMS, no record outlives the run. The 240x320 size matches the image
        // in stopLoop.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "Main"});
        // A tick count above 2 shows the loop is running, not just that the engine was built.
        waitFor("the engine's loop", () -> Engine.instance != null && Engine.tick > 2);
        e = Engine.instance;
    }

    static javax.microedition.lcdui.Graphics screen;

    /** Ends the engine's own loop, so that the test steps the frames itself. */
    static void stopLoop() {
        screen = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // The loop is taken as ended once the tick stays the same for 200 ms. Only after that may
        // step run on the test thread.
        e.running = false;
        int t;
        do {
            t = Engine.tick;
            sleep(200);
        } while (t != Engine.tick);
    }

    /** Runs n frames as the engine's loop does: tick, paint, the frame's key releases. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            // Same order as the loop. The tick is advanced too, although frames and press only
            // work while the loop runs.
            e.tickGame();
            e.paintGame(screen);
            e.endFrameKeys();
            Engine.tick++;
        }
    }

    static void stepUntil(String what, BooleanSupplier condition, int max) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Checks before each step, so max 0 requires the condition to hold already.
            if (i == max) throw new AssertionError("not within " + max + " frames: " + what);
            step(1);
        }
    }

    /**
     * The synchronous form of press, for use once the loop is stopped: each edge gets its own
     * frame.
     */
    static void tap(int key) {
        e.keyPressed(key);
        step(1);
        e.keyReleased(key);
        step(1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms, for at most 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    static void frames(int n) {
        int t = Engine.tick;
        waitFor(n + " frames", () -> Engine.tick >= t + n);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only for use while the engine's own loop runs. Once the loop is stopped, the tick never
     * moves and frames times out.
     */
    static void press(int key) {
        e.keyPressed(key);
        frames(2);
        e.keyReleased(key);
        frames(2);
    }

    /** From the start: sound on at the prompt, through the splash pages, a key on the title. */
    static void toMainMenu() {
        waitFor("the sound prompt", () -> e.menu.menu_page == Menu.MP_ENABLE_SOUND);
        press(FIRE);
        waitFor("the title", () -> e.menu.menu_page == Menu.MP_SPLASH && e.menu.splash_curr_index == 2);
        press(FIRE);
        waitFor("the main menu", () -> e.menu.menu_page == Menu.MP_MAIN);
    }

    /** Goes through the main menu's New game and the rider select to the round map. */
    static void toRoundMap() {
        e.menu.setPage(Menu.MP_MAIN);
        tap(FIRE);
        stepUntil("the rider select", () -> e.menu.menu_page == Menu.MP_PLAYER_SELECT && e.menu.iconsStoppedMoving(), 100);
        tap(FIRE);
        stepUntil("the round map", () -> e.menu.menu_page == Menu.MP_LEVEL_SELECT && e.menu.allLevelIconsStopped(), 100);
    }

    /** Fires on the selected round and counts down to the ride. */
    static void startRound() {
        tap(FIRE);
        // A popup_state of 2 is what the tests take as an open popup.
        stepUntil("the start popup", () -> Engine.game_state == Engine.GS_LEVEL_START && e.popup_state == 2, 20);
        tap(FIRE);
        stepUntil("the ride", () -> Engine.game_state == Engine.GS_RIDE, 60);
    }

    /** Rides on: speeds up on the ground, lets go in the air, until the condition or the results. */
    static void ride(BooleanSupplier until, int max) {
        for (int i = 0; i < max && !until.getAsBoolean() && Engine.game_state != Engine.GS_RESULTS; i++) {
            boolean ground = e.player.state == Player.MOVING_ON_TILES;
            // keystate[4] is the held state of RIGHT. Only changes are sent, so no repeated
            // keyPressed.
            if (ground && !e.keystate[4]) e.keyPressed(RIGHT);
            if (!ground && e.keystate[4]) e.keyReleased(RIGHT);
            step(1);
        }
        // Never leaves RIGHT held for the next caller.
        if (e.keystate[4]) e.keyReleased(RIGHT);
    }

    /** Loads the round as the map does and counts down to its ride. */
    static void playRound(int round) {
        e.reloadGameGraphics();
        e.loadLevel(round);
        stepUntil("the start popup", () -> e.popup_state == 2, 20);
        tap(FIRE);
        stepUntil("the ride", () -> Engine.game_state == Engine.GS_RIDE, 60);
    }

    /** Clears the course ahead so that only what the test puts there is touched. */
    static void clearCourse() {
        Sprite.resetObjectDrawLayers();
        // Pointing next_obj past obj_ids leaves none of the course's objects still to come.
        e.next_obj = e.obj_ids.length;
    }

    /** Rides the current round from near its finish to the results. */
    static String finish() {
        clearCourse();
        // Placed 150 units before the finish, in the engine's fixed point, on the now empty
        // course.
        e.player.x = Engine.intToFixed(e.finish_x - 150);
        // The condition never holds, so this rides until the results or 2000 frames.
        ride(() -> false, 2000);
        stepUntil("the results", () -> Engine.game_state == Engine.GS_RESULTS && e.popup_state == 2, 200);
        return String.join(" ", e.popup_lines);
    }

    /** Moves the main menu's cursor onto the item with that icon id. */
    static void selectItem(int icon) {
        // Column 1 of a row is its icon id. At most 10 moves, then the item counts as missing.
        for (int i = 0; i < 10 && e.menu.curr_menu_page[e.menu.curr_item_sel][1] != icon; i++) {
            // press needs the live loop, and tap a stopped one.
            if (e.running) press(RIGHT);
            else tap(RIGHT);
        }
        if (e.menu.curr_menu_page[e.menu.curr_item_sel][1] != icon) throw new AssertionError("no item " + icon);
    }
}
