/*
 * Runs a J2ME game on its own thread. The constructor loads the saved record, reads the score
 * server address from the application property, makes this canvas current and starts run(), which
 * loops tick, paint, flush, settle keys and sleep. tickGame switches on the shared static
 * game_state: the menu is handled by Menu, and a round goes from the start popup through the
 * countdown, the ride and the finish to the results, then back to the level-select page. A round
 * is a tile strip whose ground heights are summed from TILE_DROP, plus objects fed into Sprite's
 * static draw layer as the camera reaches them. Results go into per-round tables that saveRMS
 * writes to a RecordStore, and scores go to or come from the server over HTTP.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's core: the frame loop, input, the saved record, popups, the round (its data file,
 * the ride, objectives, results) and the score server connection.
 */
public class Engine extends Device implements Runnable {

    /**
     * Set by the constructor, so it holds the last Engine built.
     */
    public static Engine instance;
    public static Main parent;

    // game states
    static final int GS_MENU = 0;
    static final int GS_LEVEL_START = 1;
    static final int GS_COUNTDOWN = 2;
    static final int GS_RIDE = 3;
    static final int GS_FINISH = 4;
    static final int GS_RESULTS = 5;
    /**
     * Lies outside the range GS_LEVEL_START..GS_RESULTS, so inRound is false for it and paintGame
     * draws nothing while it is set.
     */
    static final int GS_LOADING = 10;

    /**
     * Both tickGame and paintGame switch on this value, and pauseRound and backToMap set it back
     * to GS_MENU.
     */
    public static int game_state = GS_MENU;
    public static int tick;
    /**
     * Set by hideNotify. The next tickGame clears it, stops the sound and opens the pause menu if
     * a round other than its results is running.
     */
    public static boolean paused;
    public static boolean hide_notify;

    public static boolean sound_on;
    public static boolean vibration_on = true;
    /**
     * Swaps the roles of keystate[7] and keystate[8] between fire and back.
     */
    public static boolean reverse_tooltips;

    /**
     * Set when the URL is null or a request throws. While it is set, addScoreToUpload sends
     * nothing.
     */
    public static boolean communication_failed;
    public static boolean paintCommunicating;

    /**
     * Bounds every per-round array here. A round index runs 0..NUM_ROUNDS-1, and round /
     * MAX_ROUNDS gives its level.
     */
    static final int NUM_ROUNDS = MAX_LEVELS * MAX_ROUNDS;
    static final int HIGH_SCORE_ENTRIES = 5;
    public static String[] online_names = new String[NUM_ROUNDS];
    public static int[] online_scores = new int[NUM_ROUNDS];
    public static boolean[] score_uploaded_flags = new boolean[NUM_ROUNDS];
    /**
     * A null name marks an empty slot. addHighScore keeps the filled slots first and ordered best
     * first.
     */
    static String[][] high_score_names = new String[NUM_ROUNDS][HIGH_SCORE_ENTRIES];
    static int[][] high_score_values = new int[NUM_ROUNDS][HIGH_SCORE_ENTRIES];
    /**
     * The number of playable rounds: rounds below this are open, and round 0 is always open.
     */
    static int unlocked_rounds = 1;

    static final String RMS_NAME = "settings";
    static final String MENU_RES = "/res_1";
    static final String GAME_RES = "/res_2";
    static final String HISCORE_URL_PROPERTY = "Hiscore-URL";
    /** The phone's own back (clear) key. */
    static final int KEY_NATIVE_BACK = -8;

    /**
     * The prefix getResource puts before each name; initResource switches it between the menu and
     * game packs.
     */
    private static String res_path = MENU_RES;
    private static final Random random = new Random();
    /**
     * Stays null until initSinCos runs, and sin and cos read it, so initSinCos must come first.
     */
    private static int[] sin_table;

    public boolean running;
    /**
     * Indexed by keyIndex, which gives the bit position plus one. The code reads 1 and 2 for popup
     * scrolling and air grabs, 3 and 4 for spins and braking, and 6, 7 and 8 for fire, pause and
     * back.
     */
    public boolean[] keystate = new boolean[14];
    public boolean key_pressed;
    /**
     * A latch. Whoever acts on a press clears it, and only releaseKey sets it again, so holding a
     * key down gives one action.
     */
    public boolean key_released = true;
    public int keyPressedByCommand;
    private int last_key_code;
    /**
     * Bit masks by key index. They let a key pressed and released within one frame still be seen
     * as down by that frame's tick.
     */
    private int pressed_this_frame;
    private int pending_release;

    Menu menu;
    public int menu_current_cursor;
    public String[] character_names;
    /**
     * Indexes character_names, PPG_SPECIAL_HEART and the player graphics chosen by loadGameGfx.
     */
    public int selected_ppg_index;
    public int curr_game_level;
    /**
     * The round state saved by pauseRound when the pause menu opens.
     */
    public int prev_game_state;
    public boolean drawHud;
    /**
     * Kept within 0..SPECIAL_METER_MAX_VALUE by addSpecial.
     */
    public int special_meter;

    public boolean upload_enabled;
    public String HISCORE_URL;
    public String[] online_high_scores = new String[NUM_ROUNDS];
    /**
     * Set by initScoreConnector and used by addScoreToUpload.
     */
    private String score_url;

    // popup
    public int popup_state;
    private int popup_x, popup_y, popup_w, popup_h, popup_text_y;
    /**
     * popup_state is 0 when closed, 1 while opening for POPUP_OPEN_TICKS frames and 2 when fully
     * open. popup_first is the first line shown, and popup_visible is how many lines fit.
     */
    int popup_timer, popup_first, popup_visible;
    private boolean popup_scrolls;
    String[] popup_lines;
    static final int POPUP_OPEN_TICKS = 4;
    static final int MENU_POPUP_Y = 138;

    // round graphics
    private DeviceImage[] ppg_frames;
    private DeviceImage[] tile_images;
    private DeviceImage[][] num_fonts;
    private Sprite trick_icons;
    /**
     * Indexed directly by sprite id over 64 slots, so every id listed in OBJECT_GFX must be below
     * 64.
     */
    private Sprite[] templates;

    /** Object sprite ids with the width and height of one frame of their image. */
    static final int[][] OBJECT_GFX = {
            {Sprite.ID_RAIL1, RAIL1_W, RAIL1_H},
            {Sprite.ID_RAIL2, RAIL2_W, RAIL2_H},
            {Sprite.ID_RAIL3, RAIL3_W, RAIL3_H},
            {Sprite.ID_RAIL4, RAIL4_W, RAIL4_H},
            {Sprite.ID_HEART, PICKUP_W, PICKUP_H},
            {Sprite.ID_PICKUP_BUNNY, PICKUP_W, PICKUP_H},
            {Sprite.ID_PICKUP_FLOWER, PICKUP_W, PICKUP_H},
            {Sprite.ID_THE3, X3_W, X3_H},
            {Sprite.ID_THE5, X5_W, X5_H},
            {Sprite.ID_P, THE_P_W, THE_P_H},
            {Sprite.ID_G, THE_P_W, THE_P_H},
            {Sprite.ID_FINISHFLAG, 30, 60},
            {Sprite.ID_START_FLAG, 30, 60},
            {Sprite.ID_ROCK, ROCK_W, ROCK_H},
            {Sprite.ID_SPEEDUP, SPEEDUP_W, SPEEDUP_H},
            {Sprite.ID_FUZZY, FUZZY_W, FUZZY_H},
            {Sprite.ID_BALLOON, BALLOON_W, BALLOON_H},
            {Sprite.ID_LIL_SPARK2, LIL_SPARK_W, LIL_SPARK_H}
    };

    /**
     * Height change in pixels across each tile id (y grows downward): flat 0, 8 and 12; gentle
     * slopes 1..4, 13 and 14; steep slopes 5..7; the jump ramps 9..11 rise.
     */
    static final int[] TILE_DROP = {0, 12, 12, 12, 12, 24, 24, 24, 0, -8, -12, -16, 0, 12, 12};

    // the round
    int[] tile_ids;
    /**
     * Holds one more entry than tile_ids. ground_y[i] is the ground at the left edge of tile i,
     * and ground_y[i + 1] is the ground at its right edge.
     */
    int[] ground_y;
    /**
     * Parallel arrays in file order. spawnObjects walks them forward and stops at the first object
     * still out of view, so the file must list objects by ascending x for each one to appear on
     * time.
     */
    int[] obj_ids, obj_xs, obj_hs;
    int next_obj;
    /**
     * A ride on the tiles ends once the player's centre reaches this x.
     */
    int finish_x;
    Player player;
    int view_x, view_y;
    /**
     * Both set by startJump and read by bankJump to rate the jump.
     */
    boolean jump_from_ramp;
    int air_ticks;
    /**
     * last_rail is the rail just left. mountRail skips it so the player cannot remount it at once,
     * and a landing clears it.
     */
    Sprite curr_rail, last_rail;
    /**
     * The most recent fuzzy spawned; balloons spawned after it take its position as their target.
     */
    Sprite last_fuzzy;
    int letters_p;
    boolean letter_g;
    /**
     * countdown_step runs from 0 to 3, and each step lasts COUNTDOWN_STEP_TICKS frames.
     */
    int countdown_step, countdown_timer;
    Sprite countdown_poly;
    String objective_msg;
    int objective_msg_timer;
    /**
     * Also sets how long a floating points sprite lives in tickObjects.
     */
    static final int COUNTDOWN_STEP_TICKS = 12;
    static final int INVULNERABLE_TICKS = 20;
    static final int OBJECTIVE_MSG_TICKS = 48;

    /**
     * Order matters here: the record loads before anything reads the settings, the resources and
     * Menu exist before the first frame, and running is true before the thread starts, otherwise
     * run() would return at once.
     */
    public Engine(Main midlet) {
        instance = this;
        parent = midlet;
        loadRMS();
        HISCORE_URL = parent.getAppProperty(HISCORE_URL_PROPERTY);
        // Uploads stay off when the application property is absent or empty.
        upload_enabled = HISCORE_URL != null && HISCORE_URL.length() > 0;
        character_names = new String[]{Main.get(Main.PPG_GIRL1_NAME), Main.get(Main.PPG_GIRL2_NAME), Main.get(Main.PPG_GIRL3_NAME)};
        Sprite.staticInit();
        initResource(MENU_RES);
        menu = new Menu(this);
        initSound();
        Display.getDisplay(parent).setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    /**
     * One frame per pass. tickGame may call exit(), so running is checked again before painting.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tickGame();
            if (!running) break;
            Graphics g = getGraphics();
            paintGame(g);
            flushGraphics();
            // Keys released during this frame are released only after it has been ticked and
            // painted.
            endFrameKeys();
            tick++;
            // Sleeps for what remains of REFRESH_DELAY after the frame's work. When the work
            // overruns, it still sleeps MINIMUM_SLEEP.
            long sleep = REFRESH_DELAY - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(sleep, MINIMUM_SLEEP));
            } catch (InterruptedException e) {
            }
        }
    }

    // ------------------------------------------------------------------ input

    private int keyIndex(int keyCode) {
        // getKeyMap is expected to return a mask with exactly one bit set, and the loop finds that
        // bit's position plus one. For a mask of 4: i=1 gives 4, i=2 gives 2, i=3 gives 1, so the
        // result is 3.
        int bits = getKeyMap(keyCode);
        int i = 1;
        while ((bits >> (i - 1)) != 1) i++;
        return i;
    }

    public void keyPressed(int keyCode) {
        // Runs on the platform's event thread; the lock on keystate keeps it in step with
        // endFrameKeys on the game thread.
        synchronized (keystate) {
            int i = keyIndex(keyCode);
            keystate[i] = true;
            key_pressed = true;
            last_key_code = keyCode;
            pressed_this_frame |= 1 << i;
        }
    }

    /** A key let go in the frame it was pressed stays down until that frame ends. */
    public void keyReleased(int keyCode) {
        synchronized (keystate) {
            int i = keyIndex(keyCode);
            // The key was pressed in this same frame, so its release waits for endFrameKeys and
            // the tick still sees it down.
            if ((pressed_this_frame & (1 << i)) != 0) {
                pending_release |= 1 << i;
            } else {
                releaseKey(i);
            }
        }
    }

    /**
     * Clears key_pressed for the whole keypad, even if other keys are still held.
     */
    private void releaseKey(int i) {
        keystate[i] = false;
        key_pressed = false;
        key_released = true;
    }

    /**
     * Called by run() after paint. It applies the deferred releases and starts a fresh frame mask.
     */
    void endFrameKeys() {
        synchronized (keystate) {
            for (int i = 0; i < keystate.length; i++) {
                if ((pending_release & (1 << i)) != 0) releaseKey(i);
            }
            pending_release = 0;
            pressed_this_frame = 0;
        }
    }

    public boolean fireKeyPressed() {
        // Key 6 always fires. Key 7 also fires normally, or key 8 does when reverse_tooltips is
        // set; backKeyPressed takes whichever of the two does not.
        return keystate[6] || (reverse_tooltips ? keystate[8] : keystate[7]);
    }

    public boolean backKeyPressed() {
        return reverse_tooltips ? keystate[7] : keystate[8];
    }

    public boolean nativeBackKeyPressed() {
        // key_pressed reflects the last press or release of any key, so this is true only while
        // the last key event was a press of the phone's back key.
        return key_pressed && last_key_code == KEY_NATIVE_BACK;
    }

    protected void showNotify() {
        hide_notify = false;
    }

    /**
     * Sound stops at once. The pause menu opens on the next tick, through the paused flag.
     */
    protected void hideNotify() {
        hide_notify = true;
        Device.stopSound();
        paused = true;
    }

    // ------------------------------------------------------------------ maths and text

    public static int intToFixed(int i) {
        return i << 8;
    }

    public static int fixedToInt(int f) {
        // The arithmetic shift rounds toward minus infinity, so -1 (about -0.004) becomes -1, not
        // 0.
        return f >> 8;
    }

    public static int multiFixed(int a, int b) {
        // The product is formed in a long so it cannot overflow before the shift. For example 2.0
        // * 3.0 is 512 * 768 = 393216, and shifted right by 8 that is 1536, which is 6.0.
        return (int) (((long) a * b) >> 8);
    }

    public static int divideFixed(int a, int b) {
        // For example 3.0 / 2.0 is (768 << 8) / 512 = 384, which is 1.5. A b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    /**
     * Fills whole degrees 0..360 with sine in 8.8 fixed point. The cast truncates, so sin 90 is
     * 256 but sin 30 is 127, because Math.sin gives just under 0.5.
     */
    public static void initSinCos() {
        if (sin_table != null) return;
        sin_table = new int[361];
        for (int d = 0; d <= 360; d++) {
            sin_table[d] = (int) (Math.sin(Math.toRadians(d)) * 256);
        }
    }

    public static int sin(int deg) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is lifted to 330.
        deg %= 360;
        if (deg < 0) deg += 360;
        return sin_table[deg];
    }

    public static int cos(int deg) {
        // The 90-degree shift gives cosine, so cos(0) reads sin_table[90], which is 256.
        return sin(deg + 90);
    }

    public static int rndPositive(int n) {
        // Gives a number in 0..n-1, or 0 when n is not positive instead of letting nextInt throw.
        return n > 0 ? random.nextInt(n) : 0;
    }

    public static int scale(int v) {
        return v;
    }

    public static void debug(String s) {
        if (DISPLAY_DEBUG_INFO) System.out.println(s);
    }

    /** Word-wraps text into lines no wider than width; LINE_SEPARATOR forces a break. */
    public static String[] getStrings(String text, int width, Font font) {
        // Each forced break starts a new paragraph, and each paragraph adds at least one line,
        // even an empty one.
        Vector lines = new Vector();
        Vector paragraphs = split(text, LINE_SEPARATOR.charAt(0));
        for (int i = 0; i < paragraphs.size(); i++) {
            wrapParagraph((String) paragraphs.elementAt(i), width, font, lines);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** The pieces of text between the separators, empty ones included. */
    static Vector split(String text, char sep) {
        // "a||b" gives "a", "", "b"; "a|" gives "a" and ""; and "" gives a single empty piece,
        // because the loop runs while start is no greater than the length.
        Vector pieces = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(sep, start);
            if (end < 0) end = text.length();
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        return pieces;
    }

    /**
     * Greedy wrap: words are added while the joined line still fits, and the last line is always
     * added, so an empty paragraph gives a blank line.
     */
    private static void wrapParagraph(String para, int width, Font font, Vector lines) {
        String line = "";
        int pos = 0;
        while (pos < para.length()) {
            int next = para.indexOf(' ', pos);
            if (next < 0) next = para.length();
            String word = para.substring(pos, next);
            pos = next + 1;
            // Runs of spaces give empty words, and these are skipped.
            if (word.length() == 0) continue;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) lines.addElement(line);
            // a word wider than the line is cut where it fills it
            while (font.stringWidth(word) > width && word.length() > 1) {
                // Shortens the head until it fits, but never below one character, so a single
                // glyph wider than the line still takes a line to itself. The rest of the word
                // carries on.
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) cut--;
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            // What is left of the word begins the next line.
            line = word;
        }
        lines.addElement(line);
    }

    // ------------------------------------------------------------------ resources and record

    public static void initResource(String pak) {
        res_path = pak;
    }

    public static byte[] getResource(String name) {
        // For example, with the game pack set and a name of "x.png", this reads "/res_2/x.png".
        return readAll(res_path + "/" + name);
    }

    private static byte[] readAll(String path) {
        InputStream in = Engine.class.getResourceAsStream(path);
        // A missing resource, or a read that fails, gives null instead of throwing.
        if (in == null) return null;
        try {
            return readStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static void saveRMS(int n) {
        // Layout: sound and vibration flags, unlocked_rounds, then for each round five name and
        // score pairs followed by the online name, online score and uploaded flag. loadRMS must
        // read the same fields in the same order. Null names are written as "".
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(sound_on);
            out.writeBoolean(vibration_on);
            out.writeInt(unlocked_rounds);
            for (int r = 0; r < NUM_ROUNDS; r++) {
                for (int k = 0; k < HIGH_SCORE_ENTRIES; k++) {
                    out.writeUTF(high_score_names[r][k] == null ? "" : high_score_names[r][k]);
                    out.writeInt(high_score_values[r][k]);
                }
                out.writeUTF(online_names[r] == null ? "" : online_names[r]);
                out.writeInt(online_scores[r]);
                out.writeBoolean(score_uploaded_flags[r]);
            }
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
            // The first record added to a new store gets id 1, which later saves overwrite.
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure is swallowed, so the store keeps its last record.
            debug("saveRMS " + e);
        }
    }

    /** Reads the record that saveRMS wrote; with none, the defaults stay. */
    static void loadRMS() {
        // With no record, every round counts as uploaded, so nothing is pending.
        for (int r = 0; r < NUM_ROUNDS; r++) score_uploaded_flags[r] = true;
        try {
            // Opening without create throws when no store exists, and the catch leaves the
            // defaults. A short or broken record keeps whatever fields were read before the
            // failure.
            RecordStore rs = RecordStore.openRecordStore(RMS_NAME, false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
            sound_on = in.readBoolean();
            vibration_on = in.readBoolean();
            unlocked_rounds = in.readInt();
            for (int r = 0; r < NUM_ROUNDS; r++) {
                for (int k = 0; k < HIGH_SCORE_ENTRIES; k++) {
                    String name = in.readUTF();
                    high_score_names[r][k] = name.length() == 0 ? null : name;
                    high_score_values[r][k] = in.readInt();
                }
                String name = in.readUTF();
                online_names[r] = name.length() == 0 ? null : name;
                online_scores[r] = in.readInt();
                score_uploaded_flags[r] = in.readBoolean();
            }
        } catch (Exception e) {
            debug("no record " + e);
        }
    }

    public boolean isLevelUnlocked(int round) {
        return round == 0 || round < unlocked_rounds;
    }

    /** Enters a result into the round's table; returns its rank (1 is best) or 0 if it did not enter. */
    static int addHighScore(int round, String name, int score) {
        // Ties rank below the existing entry. For example, with values 90, 70 and 50 and two empty
        // slots, a score of 70 passes 90 and 70 and enters at slot 2, which shifts 50 down and
        // returns rank 3. A score of zero or less never enters.
        if (score <= 0) return 0;
        String[] names = high_score_names[round];
        int[] values = high_score_values[round];
        for (int k = 0; k < HIGH_SCORE_ENTRIES; k++) {
            if (names[k] == null || score > values[k]) {
                for (int j = HIGH_SCORE_ENTRIES - 1; j > k; j--) {
                    names[j] = names[j - 1];
                    values[j] = values[j - 1];
                }
                names[k] = name;
                values[k] = score;
                return k + 1;
            }
        }
        return 0;
    }

    public String getHighScoreStringPage(int round) {
        StringBuffer page = new StringBuffer();
        // Stops at the first empty slot, which addHighScore keeps after all filled ones.
        for (int k = 0; k < HIGH_SCORE_ENTRIES && high_score_names[round][k] != null; k++) {
            if (k > 0) page.append(LINE_SEPARATOR);
            page.append(k + 1).append(". ").append(high_score_names[round][k]).append(" ").append(high_score_values[round][k]);
        }
        return page.length() == 0 ? Main.get(Main.NUMBER_OF_SCORES) : page.toString();
    }

    // ------------------------------------------------------------------ score server

    /** Mode 2 fetches every round's online table; mode 1 prepares the uploads of addScoreToUpload. */
    public void initScoreConnector(String url, int mode) {
        score_url = url;
        communication_failed = url == null;
        // Mode 1, or any mode other than 2, only stores the URL. Mode 2 with a null URL does
        // nothing more either.
        if (mode != 2 || communication_failed) return;
        try {
            String body = httpRequest(url, null);
            StringBuffer[] pages = new StringBuffer[NUM_ROUNDS];
            int[] counts = new int[NUM_ROUNDS];
            // Expects lines of round, tab, name, tab, score, listed best first. The name runs from
            // the first tab to the last, so for example "2\tAB\t150" adds "1. AB 150" to round 2's
            // page.
            Vector lines = split(body, '\n');
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.elementAt(i)).trim();
                if (line.length() == 0) continue;
                int t1 = line.indexOf('\t');
                int t2 = line.lastIndexOf('\t');
                // A line with no tab, a non-number or a round outside the tables throws. The catch
                // then marks the connection failed and leaves online_high_scores as they were,
                // because they are assigned only after every line has been parsed.
                int round = Integer.parseInt(line.substring(0, t1));
                int score = Integer.parseInt(line.substring(t2 + 1));
                if (pages[round] == null) pages[round] = new StringBuffer();
                else pages[round].append(LINE_SEPARATOR);
                pages[round].append(++counts[round]).append(". ").append(line.substring(t1 + 1, t2)).append(" ").append(score);
            }
            for (int r = 0; r < NUM_ROUNDS; r++) {
                // A round that got no lines shows the NUMBER_OF_SCORES text.
                online_high_scores[r] = pages[r] == null ? Main.get(Main.NUMBER_OF_SCORES) : pages[r].toString();
            }
        } catch (Exception e) {
            debug("fetch failed " + e);
            communication_failed = true;
        }
    }

    /** Sends one score to the server prepared by initScoreConnector(url, 1). */
    public void addScoreToUpload(String name, String score, int round, int n) {
        if (communication_failed) return;
        try {
            // Sends one line in the format the fetch parses: round, tab, name, tab, score,
            // newline.
            httpRequest(score_url, round + "\t" + name + "\t" + score + "\n");
        } catch (Exception e) {
            debug("upload failed " + e);
            communication_failed = true;
        }
    }

    /** GET (post == null) or POST of plain text; returns the answer's body, throws unless 200. */
    private static String httpRequest(String url, String post) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            if (post != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = c.openOutputStream();
                out.write(post.getBytes("UTF-8"));
                out.close();
            }
            // Asking for the response code sends the request; any status other than 200 becomes an
            // IOException for the caller.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            return new String(readStream(c.openInputStream()), "UTF-8");
        } finally {
            // The connection closes on every path, including the throw above.
            c.close();
        }
    }

    // ------------------------------------------------------------------ drawing helpers

    public void cls(Graphics g, int colour) {
        setFullClip(g);
        g.setColor(colour);
        g.fillRect(0, 0, WIDTH, HEIGHT);
    }

    public void setFullClip(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    public void drawFMString(Graphics g, String s, int x, int y, int colour, int anchor) {
        setFullClip(g);
        g.setFont(FONT_MANAGER);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    /** Digits and '+' from the number font images: 0 small, 1 large, 2 large red. */
    public void drawBitmapNumString(Graphics g, String s, int x, int y, int colour) {
        // Draws nothing while the number fonts are unloaded, for example after unloadGameGfx.
        if (num_fonts == null) return;
        DeviceImage[] font = num_fonts[colour];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // '0'..'9' map to cells 0..9 and '+' maps to cell 10. Any other character is skipped
            // but still moves x on, so spacing stays fixed.
            int cell = c == '+' ? 10 : c - '0';
            if (cell >= 0 && cell <= 10) font[cell].drawImage(g, x, y);
            x += font[0].width;
        }
    }

    /**
     * Paints and flushes at once, outside the frame loop, so the message shows during a long
     * blocking step.
     */
    private void paintMessage(String text) {
        Graphics g = getGraphics();
        cls(g, 0);
        drawFMString(g, text, WIDTH / 2, HEIGHT / 2, MENU_FONT_COLOR, Graphics.HCENTER | Graphics.BASELINE);
        flushGraphics();
    }

    public void paintLoading() {
        paintMessage(Main.get(Main.LOADING));
    }

    public void paintCommunicating() {
        paintCommunicating = true;
        paintMessage(Main.get(Main.COMMUNICATING));
    }

    // ------------------------------------------------------------------ popups

    public void initPopup(int x, int y, int w, int h, String[] lines, int n) {
        // The popup opens with state 1 and grows over POPUP_OPEN_TICKS frames before its lines
        // show.
        popup_x = x;
        popup_y = y;
        popup_w = w;
        popup_h = h;
        popup_text_y = y;
        popup_lines = lines;
        popup_visible = n;
        popup_first = 0;
        popup_timer = 0;
        popup_scrolls = false;
        popup_state = 1;
    }

    /** The menu's text window: a heading line (drawn by Menu) over lines that scroll with up and down. */
    public void initMenuTextPopup(String[] lines) {
        initPopup(POPUP_TEXT_WIN_X, MENU_POPUP_Y, POPUP_TEXT_WIN_W, POPUP_SCROLL_TEXT_H + FONT_MANAGER_HEIGHT + 6, lines,
                POPUP_SCROLL_TEXT_H / FONT_MANAGER_HEIGHT);
        popup_text_y = MENU_POPUP_Y + FONT_MANAGER_HEIGHT + 6;
        popup_scrolls = true;
    }

    /**
     * Only the menu text popup scrolls, by one line per press, and the key_released latch stops a
     * held key from scrolling on.
     */
    public void tickPopup() {
        if (popup_state == 1) {
            if (++popup_timer >= POPUP_OPEN_TICKS) popup_state = 2;
        } else if (popup_state == 2 && popup_scrolls && key_released) {
            if (keystate[1] && popup_first > 0) {
                popup_first--;
                key_released = false;
            } else if (keystate[2] && popup_first + popup_visible < popup_lines.length) {
                popup_first++;
                key_released = false;
            }
        }
    }

    public void paintPopup(Graphics g) {
        if (popup_state == 0) return;
        setFullClip(g);
        // While opening, the box grows from its middle. With a popup_h of 100 it is 25, 50 and 75
        // pixels tall over three frames, then full.
        int h = popup_state == 1 ? popup_h * popup_timer / POPUP_OPEN_TICKS : popup_h;
        int top = popup_y + (popup_h - h) / 2 - 4;
        g.setColor(POP_BORDER_COLOR);
        // A border 2 pixels wide is drawn behind the fill, which is 8 pixels taller than the text
        // area.
        g.fillRect(popup_x - 2, top - 2, popup_w + 4, h + 12);
        g.setColor(game_state == GS_MENU ? 0 : LEVEL_START_POPUP_COLOR);
        g.fillRect(popup_x, top, popup_w, h + 8);
        // Lines appear only once the box is fully open.
        if (popup_state != 2) return;
        for (int i = 0; i < popup_visible && popup_first + i < popup_lines.length; i++) {
            drawFMString(g, popup_lines[popup_first + i], popup_x + popup_w / 2, popup_text_y + i * FONT_MANAGER_HEIGHT,
                    LEVEL_START_POPUP_TXT_COLOR, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void killPopup() {
        popup_state = 0;
    }

    public void exit() {
        // Cleared first so run() stops after this frame's tick instead of painting again.
        running = false;
        parent.destroyApp(true);
        parent.notifyDestroyed();
    }

    // ------------------------------------------------------------------ frame

    private boolean inRound() {
        // True for GS_LEVEL_START through GS_RESULTS; false for the menu and for GS_LOADING.
        return game_state >= GS_LEVEL_START && game_state <= GS_RESULTS;
    }

    void tickGame() {
        if (paused) {
            paused = false;
            // Results are left as they are; any other round state goes to the pause menu. Sound
            // stops in both cases.
            if (inRound() && game_state != GS_RESULTS) pauseRound();
            Device.stopSound();
        }
        switch (game_state) {
            case GS_MENU:
                menu.tick();
                break;
            case GS_LEVEL_START:
                // A pause press opens the pause menu and ends this frame's work.
                if (pauseKeyPressed()) break;
                // Rebuilds the start popup whenever none is open.
                if (popup_state == 0) initStartPopup();
                tickPopup();
                // Any key press dismisses the popup once it is fully open. The latch is used up,
                // so the same press does nothing more.
                if (popup_state == 2 && key_pressed && key_released) {
                    key_released = false;
                    killPopup();
                    startCountdown();
                }
                break;
            case GS_COUNTDOWN:
                if (pauseKeyPressed()) break;
                countdown_poly.tickPolygon();
                // Four steps, 0 to 3, of COUNTDOWN_STEP_TICKS frames each, so with 12 the ride
                // starts 48 frames after the countdown begins. Each step replaces the polygon and
                // the READY text.
                if (++countdown_timer >= COUNTDOWN_STEP_TICKS) {
                    countdown_timer = 0;
                    countdown_poly.killAndRemoveFromDrawLayer();
                    if (++countdown_step > 3) {
                        game_state = GS_RIDE;
                    } else {
                        newCountdownPoly();
                    }
                }
                break;
            case GS_RIDE:
            // GS_FINISH shares the ride's physics. tickRide skips key controls and objective
            // checks in this state.
            case GS_FINISH:
                if (pauseKeyPressed()) break;
                tickRide();
                break;
            case GS_RESULTS:
                tickPopup();
                // Once the results popup is open, any fresh key press leaves to the level-select
                // page.
                if (popup_state == 2 && key_pressed && key_released) {
                    key_released = false;
                    backToMap();
                }
                break;
        }
    }

    void paintGame(Graphics g) {
        if (game_state == GS_MENU) {
            menu.paint(g);
            return;
        }
        // The round's arrays may not exist yet, so nothing is drawn without a player.
        if (game_state == GS_LOADING || player == null) return;
        cls(g, BG_COLOR);
        // Starts at the first tile under the left screen edge and stops at the first tile whose
        // left edge lies past the right edge.
        int first = Math.max(0, view_x / TILE_WIDTH);
        for (int i = first; i < tile_ids.length && i * TILE_WIDTH < view_x + WIDTH; i++) {
            int x = i * TILE_WIDTH - view_x;
            // Each tile image is placed from the higher of its two edge heights. ground_y[i + 1]
            // always exists because ground_y is one entry longer than tile_ids.
            int y = Math.min(ground_y[i], ground_y[i + 1]) - FLAT_TILE_SNOW_YPOS - view_y;
            tile_images[tile_ids[i]].drawImage(g, x, y);
            setFullClip(g);
            g.setColor(BG_FILL_COLOR0);
            // Fills below the tile image down to the screen bottom.
            g.fillRect(x, y + TILE_HEIGHT, TILE_WIDTH, HEIGHT);
        }
        // The back layer, the player, then the front layer, so front objects cover the player.
        Sprite.drawObjectLayers(g, Sprite.BACK_LAYER, view_x, view_y);
        player.draw(g, view_x, view_y);
        Sprite.drawObjectLayers(g, Sprite.FRONT_LAYER, view_x, view_y);
        player.drawTrickStuff(g);
        if (drawHud) paintHud(g);
        if (game_state == GS_COUNTDOWN) {
            drawFMString(g, Main.get(Main.READY_3 + countdown_step), WIDTH / 2, HEIGHT / 2, MENU_FONT_COLOR,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
        // Drawn last, so the popup covers everything else.
        paintPopup(g);
    }

    private void paintHud(Graphics g) {
        String s = "" + player.score;
        // Right-aligned: with 4 digits, drawing starts 4 widths of a small digit before
        // PLAYER_SCORE_END_X.
        drawBitmapNumString(g, s, PLAYER_SCORE_END_X - s.length() * NUMBER_FONT_W, PLAYER_SCORE_Y, FONT_SMALL);
        if (player.multiplier > 0) {
            // The multiplier shows only when it is above zero, in the red large font below the
            // score.
            drawBitmapNumString(g, "" + player.multiplier, PLAYER_SCORE_END_X - NUMBER_FONT_LARGE_W, PLAYER_SCORE_Y + NUMBER_FONT_H + 2, FONT_LARGE_RED);
        }
        // the special meter, flashing when full
        setFullClip(g);
        g.setColor(0);
        g.drawRect(8, PLAYER_SCORE_Y, 64, 8);
        // When the meter is full, (tick & 2) hides the bar on two frames out of every four. The
        // bar's width scales with the meter, so a half-full meter is 31 of 63 pixels.
        if (special_meter < SPECIAL_METER_MAX_VALUE || (tick & 2) == 0) {
            g.setColor(SPECIAL_BAR_COLOR);
            g.fillRect(9, PLAYER_SCORE_Y + 1, 63 * special_meter / SPECIAL_METER_MAX_VALUE, 7);
        }
        if (objective_msg_timer > 0) {
            drawFMString(g, Main.get(Main.OBJECTIVES_COMPLETE_HEADER), WIDTH / 2, 44, LEVEL_START_POPUP_COLOR, Graphics.HCENTER | Graphics.TOP);
            drawFMString(g, objective_msg, WIDTH / 2, 44 + FONT_MANAGER_HEIGHT, LEVEL_START_POPUP_COLOR, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private boolean pauseKeyPressed() {
        // Reads keystate[7] whatever reverse_tooltips says, and needs the latch, so a held key
        // pauses only once.
        if (keystate[7] && key_released) {
            pauseRound();
            return true;
        }
        return false;
    }

    private void pauseRound() {
        prev_game_state = game_state;
        // Uses up the latch so the press that paused is not taken as a selection on the pause
        // page.
        key_released = false;
        menu.reloadMenuGraphics();
        menu.setPausePage();
        game_state = GS_MENU;
    }

    // ------------------------------------------------------------------ loading a round

    public void loadGameGfx() {
        // Sets the game pack as the resource path before the round's images are made.
        initResource(GAME_RES);
        ppg_frames = DeviceImage.loadPPGGraphicsWithFlipping(selected_ppg_index);
        // One image per TILE_DROP entry, so the tile ids a level file may use are the indices of
        // TILE_DROP.
        tile_images = new DeviceImage[TILE_DROP.length];
        for (int i = 0; i < tile_images.length; i++) {
            tile_images[i] = new DeviceImage("tile_" + i + ".png");
        }
        templates = new Sprite[64];
        for (int i = 0; i < OBJECT_GFX.length; i++) {
            int id = OBJECT_GFX[i][0];
            // Each object image is cut into frames of the width and height that OBJECT_GFX gives
            // for it.
            Sprite t = new Sprite(this, 0, 0, new DeviceImage("obj_" + id + ".png").divide(OBJECT_GFX[i][1], OBJECT_GFX[i][2]));
            t.anim_speed = 1;
            t.id = id;
            if (id == Sprite.ID_HEART) t.addAnim(heart_anim);
            if (id == Sprite.ID_THE3 || id == Sprite.ID_THE5) t.addAnim(the_3_anim_frames);
            if (id == Sprite.ID_LIL_SPARK2) t.addAnim(lil_spark_anim_frames);
            templates[id] = t;
        }
        num_fonts = new DeviceImage[][]{
                new DeviceImage("font_0.png").divide(NUMBER_FONT_W, NUMBER_FONT_H),
                new DeviceImage("font_1.png").divide(NUMBER_FONT_LARGE_W, NUMBER_FONT_LARGE_H),
                new DeviceImage("font_2.png").divide(NUMBER_FONT_LARGE_W, NUMBER_FONT_LARGE_H)};
        trick_icons = new Sprite(this, 0, 0, new DeviceImage("trick_icons.png").divide(TRICK_ICON_W, TRICK_ICON_H));
        // The trick icon sprite is built once here and handed to each new Player by
        // startGameLevel.
        trick_icons.sticks = true;
    }

    /** Makes the round's graphics present again, after the pause menu loaded the menu's. */
    public void reloadGameGraphics() {
        // Loads the round's images only if unloadGameGfx has dropped them; either way it sets the
        // game pack as the path again.
        if (tile_images == null) loadGameGfx();
        initResource(GAME_RES);
    }

    private void unloadGameGfx() {
        // Dropping the references lets the collector free the images before the menu's are loaded.
        ppg_frames = null;
        tile_images = null;
        templates = null;
        num_fonts = null;
        trick_icons = null;
        System.gc();
    }

    /** Reads the round's data file: "tiles id id ..." lines and "obj spriteId x height" lines. */
    public void loadLevel(int round) {
        curr_game_level = round;
        // Read from the jar's /levels folder, not from the current resource pack.
        byte[] data = readAll("/levels/" + round + ".txt");
        Vector lines = split(new String(data), '\n');
        Vector tiles = new Vector();
        Vector objs = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            // Lines may repeat. Their numbers are appended in order, and object values are grouped
            // in threes across line boundaries.
            if (line.startsWith("tiles")) readInts(line.substring(5), tiles);
            else if (line.startsWith("obj")) readInts(line.substring(3), objs);
        }
        tile_ids = new int[tiles.size()];
        ground_y = new int[tile_ids.length + 1];
        // The strip starts at mid-screen height and each tile adds its drop. With HEIGHT / 2 = 100
        // and tiles 0, 1 and 5, ground_y is 100, 100, 112 and 136.
        ground_y[0] = HEIGHT / 2;
        for (int i = 0; i < tile_ids.length; i++) {
            tile_ids[i] = ((Integer) tiles.elementAt(i)).intValue();
            ground_y[i + 1] = ground_y[i] + TILE_DROP[tile_ids[i]];
        }
        // Values left over past a multiple of three are ignored.
        int n = objs.size() / 3;
        obj_ids = new int[n];
        obj_xs = new int[n];
        obj_hs = new int[n];
        // Without a finish flag the round ends at the end of the strip; with several, the first in
        // x counts.
        finish_x = tile_ids.length * TILE_WIDTH;
        for (int i = 0; i < n; i++) {
            obj_ids[i] = ((Integer) objs.elementAt(i * 3)).intValue();
            obj_xs[i] = ((Integer) objs.elementAt(i * 3 + 1)).intValue();
            obj_hs[i] = ((Integer) objs.elementAt(i * 3 + 2)).intValue();
            if (obj_ids[i] == Sprite.ID_FINISHFLAG) finish_x = Math.min(finish_x, obj_xs[i]);
        }
        startGameLevel();
    }

    /**
     * Splits on any character at or below space. A token that is not a number throws
     * NumberFormatException, which is not caught here.
     */
    private static void readInts(String s, Vector out) {
        int pos = 0;
        while (pos < s.length()) {
            while (pos < s.length() && s.charAt(pos) <= ' ') pos++;
            int end = pos;
            while (end < s.length() && s.charAt(end) > ' ') end++;
            if (end > pos) out.addElement(new Integer(Integer.parseInt(s.substring(pos, end))));
            pos = end;
        }
    }

    /** Starts the current round from its beginning. */
    public void startGameLevel() {
        // Clears the draw layer first, so objects from a previous attempt are gone.
        Sprite.resetObjectDrawLayers();
        // Places the player so her feet rest on the ground under her centre.
        player = new Player(PPG_START_X, groundAt(PPG_START_X + PPG_WIDTH / 2) - PPG_HEIGHT, ppg_frames, this);
        player.setTrickIcons(trick_icons);
        int num = levelObjectives[curr_game_level].length;
        player.objectivesCompleted = new boolean[num];
        player.shownObjectiveCompletions = new boolean[num];
        // The rotation count is static, so it has to be reset here for each new attempt.
        Player.totalRotationDegrees = 0;
        special_meter = 0;
        letters_p = 0;
        letter_g = false;
        next_obj = 0;
        curr_rail = null;
        last_rail = null;
        last_fuzzy = null;
        objective_msg_timer = 0;
        // The camera snaps to the player at the start; during the ride tickRide eases view_y
        // toward her.
        view_x = player.x2i() - VIEWX_OFFSET;
        view_y = player.y2i() - 2 * VIEWY_OFFSET;
        spawnObjects();
        drawHud = true;
        killPopup();
        initStartPopup();
        game_state = GS_LEVEL_START;
        // The music track is the round's level plus one; backToMap plays track 0 for the menu.
        Device.playSound(curr_game_level / MAX_ROUNDS + 1, true);
    }

    private String objectiveText(int i) {
        // The string is chosen by the objective's type, as an offset from the first objective
        // string, with the target value put into it.
        return Main.get(Main.OBJECTIVE_TYPE_COLLECT_ITEMS + levelObjectives[curr_game_level][i],
                new String[]{"" + levelObjectivesParams[curr_game_level][i]});
    }

    private void initStartPopup() {
        StringBuffer text = new StringBuffer(Main.get(Main.LEVEL1_NAME + curr_game_level));
        text.append(LINE_SEPARATOR).append(Main.get(Main.OBJECTIVES));
        for (int i = 0; i < levelObjectives[curr_game_level].length; i++) {
            text.append(LINE_SEPARATOR).append(objectiveText(i));
        }
        showPopup(text.toString());
    }

    private void showPopup(String text) {
        // Wrapped 16 pixels narrower than the popup.
        String[] lines = getStrings(text, LEVEL_START_POPUP_W - 16, FONT_MANAGER);
        int h = lines.length * FONT_MANAGER_HEIGHT;
        // Centred across the screen. Vertically it is centred on LEVEL_START_POPUP_Y but never
        // placed above END_OF_LEVEL_POPUP_Y.
        initPopup((WIDTH - LEVEL_START_POPUP_W) / 2, Math.max(END_OF_LEVEL_POPUP_Y, LEVEL_START_POPUP_Y - h / 2), LEVEL_START_POPUP_W, h, lines, lines.length);
    }

    private void startCountdown() {
        game_state = GS_COUNTDOWN;
        countdown_step = 0;
        countdown_timer = 0;
        newCountdownPoly();
    }

    private void newCountdownPoly() {
        countdown_poly = initGameObject(Sprite.ID_POLYGON, 0, 0, Sprite.FRONT_LAYER, 0);
        countdown_poly.initPoly(countdown_step);
        countdown_poly.x = intToFixed(WIDTH / 2);
        countdown_poly.y = intToFixed(HEIGHT / 3);
        countdown_poly.color = PPG_SPECIAL_HEART[selected_ppg_index];
    }

    /** A live copy of the object template of that id, placed, given points, in the draw layer. */
    public Sprite initGameObject(int id, int x, int y, int layer, int points) {
        // Without a template, for example for ID_POLYGON, the sprite has no frames but still gets
        // its id, position, points and a layer slot.
        Sprite s = new Sprite();
        if (templates != null && templates[id] != null) s.clone(templates[id]);
        s.id = id;
        s.setPos(x, y);
        s.setPoints(points);
        s.makeAlive();
        s.setDrawIndex(Sprite.addObjectToLayer(s, layer));
        return s;
    }

    // ------------------------------------------------------------------ the ride

    int tileAt(int x) {
        // Clamped, so x values left of the strip read tile 0 and values past its end read the last
        // tile.
        return Math.max(0, Math.min(tile_ids.length - 1, x / TILE_WIDTH));
    }

    /** The ground's y at world x, following the tile it lies on. */
    int groundAt(int x) {
        int i = tileAt(x);
        int dx = Math.max(0, Math.min(TILE_WIDTH, x - i * TILE_WIDTH));
        // Linear between the tile's edge heights. Halfway across a tile that drops from 100 to
        // 112, the ground is 106.
        return ground_y[i] + (ground_y[i + 1] - ground_y[i]) * dx / TILE_WIDTH;
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    static boolean isJumpTile(int id) {
        return contains(JUMP_TILE_ID_ARRAY, id);
    }

    /** Whether the player's frame is one she may land on that tile with. */
    static boolean canLand(int tile_id, int frame) {
        return contains(TILE_PLAYER_LAND_FRAMES[tile_id], frame);
    }

    private void tickRide() {
        Player p = player;
        if (game_state == GS_RIDE) {
            // A special move is offered only while the meter is full.
            p.specialAvailable = special_meter >= SPECIAL_METER_MAX_VALUE;
            p.doKeyControls();
        }
        if (p.invulnerableTime > 0) p.invulnerableTime--;
        switch (p.state) {
            case Player.MOVING_ON_TILES:
                tickOnTiles(p);
                break;
            case Player.JUMPING:
                tickInAir(p);
                break;
            case Player.KNOCKED_OVER:
                if (p.doKnockedOverStuff()) {
                    // After getting up, the player has INVULNERABLE_TICKS frames in which touch
                    // ignores rocks.
                    p.getMovingAfterKnock();
                    p.invulnerableTime = INVULNERABLE_TICKS;
                } else {
                    p.setKnockedPos();
                }
                break;
            case Player.MOVING_ONRAILS:
                tickOnRail(p);
                break;
            case Player.CELEBRATING:
                p.slowdownAndStop(PPG_ACCELERATION);
                p.x += p.xv;
                p.y = intToFixed(groundAt(p.getCenterX()) - PPG_HEIGHT);
                // Once she has stopped, the celebration animation starts; after MAX_CELEB_TIMER
                // frames of celebrating, the results open.
                if (p.xv == 0 && p.getCurrAnimId() != p.PPG_ANIM_CELEBRATION) p.setCelebrateAnim();
                p.animate();
                if (++p.celeb_timer > MAX_CELEB_TIMER) {
                    game_state = GS_RESULTS;
                    showResults();
                }
                break;
        }
        view_x = p.x2i() - VIEWX_OFFSET;
        // The view follows x exactly but moves y a quarter of the gap each frame, rounded toward
        // zero. A gap of 40 closes by 10, then by 7.
        view_y += (p.y2i() - 2 * VIEWY_OFFSET - view_y) / 4;
        // Spawning runs after the camera has moved, so objects appear as they come into the new
        // view.
        spawnObjects();
        tickObjects(p);
        if (objective_msg_timer > 0) objective_msg_timer--;
        if (game_state == GS_RIDE) {
            checkObjectives(p);
            // The finish is detected only on the tiles, so crossing finish_x in the air or on a
            // rail finishes on landing.
            if (p.state == Player.MOVING_ON_TILES && p.getCenterX() >= finish_x) {
                p.endSpecial();
                p.setStateCelebrate();
                game_state = GS_FINISH;
            }
        }
    }

    private void tickOnTiles(Player p) {
        int tile = tileAt(p.getCenterX());
        int drop = TILE_DROP[tile_ids[tile]];
        // Acceleration scales with the slope. A drop of 12 gives PPG_ACCELERATION * 12 / 24, which
        // is half of it, and a drop of 24 gives all of it. Rising ramps brake at PPG_ACCELERATION
        // and flat tiles at PPG_FRICTION.
        if (drop > 0) p.speedUp(PPG_ACCELERATION * drop / (2 * TILE_DROP[1]));
        else p.slowDown(drop < 0 ? PPG_ACCELERATION : PPG_FRICTION);
        if (game_state == GS_RIDE && keystate[3]) p.slowDown(PPG_ACCELERATION);
        p.x += p.xv;
        // Leaving a jump tile launches the player upward at a speed proportional to her forward
        // speed.
        if (isJumpTile(tile_ids[tile]) && tileAt(p.getCenterX()) != tile) {
            p.yv = -multiFixed(p.xv, JUMP_FORCE_MULTIPLY);
            startJump(p, true);
            return;
        }
        // Letting go of a held jump key makes a jump that bankJump rates as USELESS_JUMP unless
        // tricks are done.
        if (p.key_released_after_holding) {
            p.yv = -intToFixed(p.getKeyReleaseJumpForce());
            startJump(p, false);
            return;
        }
        p.y = intToFixed(groundAt(p.getCenterX()) - PPG_HEIGHT);
        if (p.jump_key_down_timer > 0) {
            p.setSquatFrame();
            p.updateAnimFrame();
        } else {
            // The pose follows the drop: flat or rising tiles use the neutral frame, drops below
            // TILE_DROP[5] use the slope frame and steeper ones use the medium slope frame.
            p.moveFrameIndex(drop <= 0 ? Player.PPG_NEUTRAL_FRAME_INDEX
                    : drop < TILE_DROP[5] ? Player.PPG_SLOPE_FRAME_INDEX : Player.PPG_SLOPEMED_FRAME_INDEX);
        }
    }

    private void startJump(Player p, boolean from_ramp) {
        p.setStateJumping();
        p.setJumpAnim();
        p.resetCurrAnim();
        jump_from_ramp = from_ramp;
        air_ticks = 0;
    }

    private void tickInAir(Player p) {
        air_ticks++;
        // A grab needs a fresh press of key 1 or 2; holding the key does not repeat it.
        boolean grab_key = (keystate[1] || keystate[2]) && key_released;
        if (p.doing_trick && p.trick_id == Player.TRICK_ID_GRABBING) {
            if (grab_key) {
                key_released = false;
                p.setCombo();
            }
            p.playTrickQue();
        } else if (grab_key) {
            key_released = false;
            p.saveRotationData();
            p.setCombo();
        } else if (keystate[3] || keystate[4]) {
            if (!p.doing_trick) p.setFlipAnim();
            if (keystate[3]) p.spinBackwards();
            else p.spinForwards();
            p.updateAnimFrame();
        } else if (!p.doing_trick) {
            p.animate();
        }

        // In bullet time the player moves and gains gravity by halves; otherwise falling adds
        // FALL_GRAVITY on top.
        if (p.bulletTime) {
            p.moveHalf();
            p.addHalfGravity();
        } else {
            p.move();
            p.addGravity();
            if (p.isFalling()) p.yv += FALL_GRAVITY;
        }
        p.slowDownInAir();

        // Rails are tried only while falling, so rising through a rail does not catch on it.
        if (p.isFalling() && mountRail(p)) return;
        int ground = groundAt(p.getCenterX());
        if (p.y2i() + PPG_HEIGHT >= ground) {
            p.y = intToFixed(ground - PPG_HEIGHT);
            p.yv = 0;
            p.endSpecial();
            last_rail = null;
            // Landing needs a frame that this tile accepts. A bad landing knocks the player over,
            // and the jump's tricks are not banked.
            if (canLand(tile_ids[tileAt(p.getCenterX())], p.curr_frame)) {
                bankJump(p);
                p.setStateMovingOnTiles();
            } else {
                p.setKnockedState();
            }
        }
    }

    /** Banks a landed jump: its score with the multiplier, its trick counts and the special meter. */
    void bankJump(Player p) {
        // The trick count is read before addTrickScore runs.
        int tricks = p.trick_stack_ptr;
        p.addTrickScore();
        for (int i = 0; i < p.trick_count.length; i++) {
            p.trick_count[i] += p.trick_count_temp[i];
            p.trick_count_temp[i] = 0;
        }
        p.maxComboAchieved = Math.max(p.maxComboAchieved, tricks);
        // Any tricks give TRICK_SPECIAL. A key-release jump without tricks gives USELESS_JUMP. A
        // ramp jump gives BASIC, GOOD after more than 20 frames in the air, or HIGH after more
        // than 30; 25 frames, for example, gives GOOD_RAMP_JUMP.
        int value = tricks > 0 ? TRICK_SPECIAL
                : !jump_from_ramp ? USELESS_JUMP
                : air_ticks > 30 ? HIGH_RAMP_JUMP
                : air_ticks > 20 ? GOOD_RAMP_JUMP : BASIC_RAMP_JUMP;
        addSpecial(value);
        p.resetTrickData();
    }

    private void addSpecial(int value) {
        special_meter = Math.min(SPECIAL_METER_MAX_VALUE, special_meter + value);
    }

    private boolean mountRail(Player p) {
        int bottom = p.y2i() + PPG_HEIGHT;
        for (int i = 0; i < Sprite.MAX_LAYER_OBJ; i++) {
            Sprite s = Sprite.draw_layer_objects[i];
            if (s == null || s == last_rail || !isRail(s.id)) continue;
            // The player's feet must be no lower than the rail's bottom edge and the two must
            // overlap across. setSpriteToRailPixelYpos must also accept her before she is put on
            // the rail.
            if (bottom <= s.y2i() + s.height && p.x2i() + PPG_WIDTH > s.x2i() && p.x2i() < s.x2i() + s.width
                    && s.setSpriteToRailPixelYpos(s.id, p)) {
                curr_rail = s;
                p.yv = 0;
                p.setOnRailState();
                p.setMovingAnim();
                return true;
            }
        }
        return false;
    }

    static boolean isRail(int id) {
        return id == Sprite.ID_RAIL1 || id == Sprite.ID_RAIL2 || id == Sprite.ID_RAIL3 || id == Sprite.ID_RAIL4;
    }

    private void tickOnRail(Player p) {
        p.x += p.xv;
        boolean on = curr_rail.setSpriteToRailPixelYpos(curr_rail.id, p);
        // Running off the rail drops the player with no upward speed. A key-release jump leaves it
        // with that jump's force, and last_rail stops her from remounting the same rail.
        if (!on || p.key_released_after_holding) {
            p.yv = on ? -intToFixed(p.getKeyReleaseJumpForce()) : 0;
            last_rail = curr_rail;
            curr_rail = null;
            startJump(p, false);
        }
    }

    /** Puts the round's objects into the draw layer as they come into view. */
    private void spawnObjects() {
        // Objects enter once their x is less than one tile past the right edge. Each is placed
        // obj_hs pixels above the ground under its centre, so every id in the level file needs a
        // template.
        while (next_obj < obj_ids.length && obj_xs[next_obj] < view_x + WIDTH + TILE_WIDTH) {
            int id = obj_ids[next_obj];
            int x = obj_xs[next_obj];
            Sprite t = templates[id];
            Sprite s = initGameObject(id, x, groundAt(x + t.width / 2) - obj_hs[next_obj] - t.height, Sprite.BACK_LAYER, 0);
            if (id == Sprite.ID_FUZZY) last_fuzzy = s;
            // A balloon aims at the position the last fuzzy had when the balloon spawned.
            if (id == Sprite.ID_BALLOON && last_fuzzy != null) {
                s.target_x = last_fuzzy.x;
                s.target_y = last_fuzzy.y;
            }
            next_obj++;
        }
    }

    private void tickObjects(Player p) {
        boolean can_touch = game_state == GS_RIDE && p.state != Player.KNOCKED_OVER;
        for (int i = 0; i < Sprite.MAX_LAYER_OBJ; i++) {
            Sprite s = Sprite.draw_layer_objects[i];
            if (s == null) continue;
            switch (s.id) {
                // The countdown polygon is ticked by tickGame. Point sprites rise 1 pixel per
                // frame for COUNTDOWN_STEP_TICKS frames, and sparks are removed at the end of
                // their animation.
                case Sprite.ID_POLYGON:
                    continue;
                case Sprite.ID_POINTS_1:
                    s.y -= intToFixed(1);
                    if (++s.counter_1 > COUNTDOWN_STEP_TICKS) s.killAndRemoveFromDrawLayer();
                    continue;
                case Sprite.ID_LIL_SPARK2:
                    s.move();
                    if (s.animate() == Sprite.END_OF_LOOPING_ANIM) s.killAndRemoveFromDrawLayer();
                    continue;
            }
            if (s.num_anims > 0) s.animate();
            if (can_touch && p.collide(s)) touch(p, s);
            // Objects already removed by touch are skipped here.
            if (s.isAlive()) s.killIfOffScreenLeft(view_x);
        }
    }

    /** What an object does when the player touches it. */
    void touch(Player p, Sprite s) {
        switch (s.id) {
            case Sprite.ID_HEART:
            case Sprite.ID_PICKUP_BUNNY:
            case Sprite.ID_PICKUP_FLOWER:
                p.numItemsPickedUp++;
                p.updateScore(NUM_POINTS_1);
                p.showAddedScore(NUM_POINTS_1);
                s.killAndRemoveFromDrawLayer();
                break;
            case Sprite.ID_THE3:
                // The multiplier is set to the object's value, not added to it.
                p.multiplier = 3;
                s.killAndRemoveFromDrawLayer();
                break;
            case Sprite.ID_THE5:
                p.multiplier = 5;
                s.killAndRemoveFromDrawLayer();
                break;
            case Sprite.ID_P:
            case Sprite.ID_G:
                if (s.id == Sprite.ID_P) letters_p++;
                else letter_g = true;
                s.killAndRemoveFromDrawLayer();
                // Two Ps and one G complete the letters, and gotPPGLetters is called only while
                // hasCollectedPPG is false.
                if (letters_p >= 2 && letter_g && !p.hasCollectedPPG) p.gotPPGLetters();
                break;
            case Sprite.ID_BALLOON:
                p.numBalloonsHit++;
                addSpecial(BALLOON_SPECIAL);
                s.killAndRemoveFromDrawLayer();
                break;
            case Sprite.ID_SPEEDUP:
                // Speed pads stay alive, so they push the player on every frame they overlap.
                p.speedUp(MAX_XV);
                break;
            case Sprite.ID_ROCK:
                // Rocks knock the player over only on the tiles or in the air, not on a rail, and
                // never while she is invulnerable.
                if (p.invulnerableTime == 0 && (p.state == Player.MOVING_ON_TILES || p.state == Player.JUMPING)) {
                    p.endSpecial();
                    p.setKnockedState();
                }
                break;
        }
    }

    /** Whether objective i of the current round is met by the player's counts. */
    boolean objectiveMet(Player p, int i) {
        int target = levelObjectivesParams[curr_game_level][i];
        switch (levelObjectives[curr_game_level][i]) {
            case OBJECTIVE_TYPE_COLLECT_ITEMS:
                return p.numItemsPickedUp >= target;
            case OBJECTIVE_TYPE_TRICK_COMBO:
                return p.maxComboAchieved >= target;
            case OBJECTIVE_TYPE_TOTAL_SCORE:
                return p.score >= target;
            case OBJECTIVE_TYPE_TRICK_SCORE:
                return p.maxTrickScore >= target;
            case OBJECTIVE_TYPE_COLLECT_PPG:
                return p.hasCollectedPPG;
            case OBJECTIVE_TYPE_BACK_FLIP:
                return p.trick_count[Player.ICON_BACKWARD_ROT] >= target;
            case OBJECTIVE_TYPE_FRONT_FLIP:
                return p.trick_count[Player.ICON_FORWARD_ROT] >= target;
            case OBJECTIVE_TYPE_GRIND:
                return p.trick_count[Player.ICON_RAIL_GRIND_ROT] >= target;
            case OBJECTIVE_TYPE_GRAB:
                return p.trick_count[Player.ICON_SOME_TRICK_GIRL_1] >= target;
            case OBJECTIVE_TYPE_BALLOON:
                return p.numBalloonsHit >= target;
        }
        // An unknown objective type is never met.
        return false;
    }

    private void checkObjectives(Player p) {
        for (int i = 0; i < p.objectivesCompleted.length; i++) {
            // Once met, an objective stays completed. If several are met in the same frame, the
            // last one's text is the message shown.
            if (p.objectivesCompleted[i] || !objectiveMet(p, i)) continue;
            p.objectivesCompleted[i] = true;
            if (!p.shownObjectiveCompletions[i]) {
                p.shownObjectiveCompletions[i] = true;
                objective_msg = objectiveText(i);
                objective_msg_timer = OBJECTIVE_MSG_TICKS;
            }
        }
    }

    /** Checks the objectives, records the result and opens the results popup. */
    private void showResults() {
        Player p = player;
        int round = curr_game_level;
        boolean all = true;
        StringBuffer text = new StringBuffer(Main.get(Main.LEVEL_COMPLETED_HEADER));
        for (int i = 0; i < levelObjectives[round].length; i++) {
            // Objectives not yet flagged are checked once more here, because checkObjectives does
            // not run during the finish.
            boolean met = p.objectivesCompleted[i] || objectiveMet(p, i);
            p.objectivesCompleted[i] = met;
            all &= met;
            text.append(LINE_SEPARATOR).append(Main.get(met ? Main.COMPLETED_OBJ : Main.FAILED_OBJ)).append(' ').append(objectiveText(i));
        }
        if (p.hasCollectedPPG) text.append(LINE_SEPARATOR).append(Main.get(Main.COLLECTED_PPG));
        text.append(LINE_SEPARATOR).append(Main.get(Main.LEVEL_SCORE)).append(' ').append(p.score);
        int rank = addHighScore(round, character_names[selected_ppg_index], p.score);
        if (rank > 0) {
            text.append(LINE_SEPARATOR).append(Main.get(Main.YOU_RANK)).append(' ').append(rank);
            // Only a new best score for the round is queued for upload; the flag set to false
            // marks it as pending.
            if (rank == 1) {
                online_names[round] = character_names[selected_ppg_index];
                online_scores[round] = p.score;
                score_uploaded_flags[round] = false;
            }
        }
        if (all) {
            if (round + 1 < NUM_ROUNDS) {
                // unlocked_rounds counts playable rounds, so clearing round 0 makes it 2 and opens
                // round 1. Max keeps a replay of an earlier round from lowering it.
                unlocked_rounds = Math.max(unlocked_rounds, round + 2);
                text.append(LINE_SEPARATOR).append(Main.get(Main.UNLOCKED_LEVEL));
            } else {
                text.append(LINE_SEPARATOR).append(Main.get(Main.GAME_COMPLETE));
            }
        } else {
            text.append(LINE_SEPARATOR).append(Main.get(Main.YOU_FAILED_OBJ));
            text.append(LINE_SEPARATOR).append(Main.get(Main.RETRY_LEVEL));
        }
        // Saved after the tables, the unlock and the upload flag have changed.
        saveRMS(0);
        showPopup(text.toString());
    }

    private void backToMap() {
        killPopup();
        // The round's objects are cleared before its graphics are dropped, and player is set to
        // null, so paintGame stops drawing the round.
        Sprite.resetObjectDrawLayers();
        player = null;
        unloadGameGfx();
        game_state = GS_MENU;
        menu.reloadMenuGraphics();
        menu.setPage(Menu.MP_LEVEL_SELECT);
        Device.playSound(0, true);
    }

    /** On reaching a rail mid-spin: past three quarters of a turn the spin counts as made. */
    public void checkIncomplete360() {
        Player p = player;
        if (!p.doing_trick || p.trick_id != Player.TRICK_ID_ROTATING) return;
        // Compares without dividing: totalRotationDegrees * 4 >= TRICK_MIDDLE_FRAME * 3 holds once
        // the rotation reaches three quarters of TRICK_MIDDLE_FRAME.
        if (Player.totalRotationDegrees * 4 >= Player.TRICK_MIDDLE_FRAME * 3) {
            if (p.rotation == Player.ROTATION_BACKWARDS) p.addBackRotIconToTricks();
            else p.addForwardRotIconToTricks();
        }
        // Reset whether or not the spin counted, so the next spin starts from zero.
        Player.totalRotationDegrees = 0;
    }
}
