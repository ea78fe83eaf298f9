/*
 * Holds the fixed tuning for one 240x320 target: screen positions and sprite sizes, colours, frame
 * lists, movement constants, tile groupings and per-round objective tables, all read by the rest
 * of the game. Beyond this data, it is the full-screen GameCanvas that turns raw key codes into
 * single-bit masks, and it owns the MIDI music players and the vibrate call. The sound state is
 * static and shared. initSound must fill midi_sounds before playSound or closePlayers runs.
 * playSound always calls stopSound on whatever midi_current holds before starting a new track, so
 * a new track replaces the old one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;

/**
 * Its PlayerListener part is only playerUpdate, which discards every event. Extending GameCanvas
 * lets getKeyMap use getGameAction and lets the instance take the whole display.
 */
public class Device extends GameCanvas implements PlayerListener {

	/**
	 * Each table has three colour values. Keeping the same count in both lets one index select a
	 * pair.
	 */
	public static final int[] PPG_SPECIAL_BG =	{ 0xf97f92,	0x38b549,	0x00a8ec };
    public static final int[] PPG_SPECIAL_HEART =	{ 0x993d82,	0x4c993d,	0x3d7599 };
    /**
     * Objective type codes 0 to 9 are the values stored in levelObjectives. They must stay
     * distinct, because a table entry is identified only by its number.
     */
    public static final int OBJECTIVE_TYPE_COLLECT_ITEMS = 0;
    public static final int OBJECTIVE_TYPE_TRICK_COMBO = 1;
    public static final int OBJECTIVE_TYPE_TOTAL_SCORE = 2;
    public static final int OBJECTIVE_TYPE_TRICK_SCORE = 3;
    public static final int OBJECTIVE_TYPE_COLLECT_PPG = 4;
    public static final int OBJECTIVE_TYPE_BACK_FLIP = 5;
    public static final int OBJECTIVE_TYPE_FRONT_FLIP = 6;
    public static final int OBJECTIVE_TYPE_GRIND = 7;
    public static final int OBJECTIVE_TYPE_GRAB = 8;
    public static final int OBJECTIVE_TYPE_BALLOON = 9;
    /**
     * One row per round, twelve rows in all, which equals MAX_LEVELS times MAX_ROUNDS (3 x 4).
     * Every row ends with COLLECT_ITEMS, TRICK_SCORE, TOTAL_SCORE. Rows 2 and 3 put one other type
     * before those three, and rows 4 to 11 put two. Rows therefore hold three, four or five
     * entries, so a reader must use each row's own length.
     */
    static final int[][] levelObjectives = {
    	{ OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_GRIND, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_GRAB, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_FRONT_FLIP, OBJECTIVE_TYPE_COLLECT_PPG, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_TRICK_COMBO, OBJECTIVE_TYPE_BALLOON, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_FRONT_FLIP, OBJECTIVE_TYPE_GRIND, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_GRAB, OBJECTIVE_TYPE_TRICK_COMBO, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_GRIND, OBJECTIVE_TYPE_COLLECT_PPG, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_BACK_FLIP, OBJECTIVE_TYPE_TRICK_COMBO, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_BALLOON, OBJECTIVE_TYPE_GRAB, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE },
    	{ OBJECTIVE_TYPE_FRONT_FLIP, OBJECTIVE_TYPE_COLLECT_PPG, OBJECTIVE_TYPE_COLLECT_ITEMS, OBJECTIVE_TYPE_TRICK_SCORE, OBJECTIVE_TYPE_TOTAL_SCORE }
	};

    /**
     * Numbers lined up with levelObjectives by row and position. For the first twelve rows, each
     * row has exactly as many numbers as the objective row with the same index. For example, row 4
     * gives FRONT_FLIP 15, COLLECT_PPG 0, COLLECT_ITEMS 50, TRICK_SCORE 17000 and TOTAL_SCORE
     * 75000. Every COLLECT_PPG slot holds 0. The thirteenth row, {13000}, has no objective row at
     * the same index.
     */
    static final int[][] levelObjectivesParams = {
    	{25, 1500, 15000},
    	{50, 2500, 25000},
    	{20, 60, 15000, 60000},
    	{25, 50, 16000, 70000},
    	{15, 0, 50, 17000, 75000},
    	{10, 20, 60, 18000, 80000},
    	{20, 30, 70, 20000, 90000},
    	{20, 12, 80, 21000, 100000},
    	{35, 0, 90, 22000, 110000},
    	{25, 15, 100, 23000, 120000},
    	{30, 30, 110, 24000, 140000},
    	{30, 0, 120, 25000, 150000},
    	{13000}
    };

    /**
     * These static final flags are false here, so code guarded by them runs only when one is
     * switched to true.
     */
    public static final boolean DISPLAY_DEBUG_INFO = false;
    public static final boolean STOP_SOUNDS_ON_LOADING = false;
    public static final boolean GC_EVERY_FRAME = false;

    static final int DEVICE_ID = 4;

    static final int GFX_SIZE = 150;
    /**
     * Logical screen size that the layout constants are written against. Several Y positions are
     * derived as HEIGHT * n / 320, so they follow this value.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    public static final int GW_TRANSLATE_Y = 0;

    /**
     * MAX_LEVELS times MAX_ROUNDS gives 12, the number of rows in levelObjectives and of points in
     * map_rounds_pos.
     */
    public static final int MAX_LEVELS = 3;
    public static final int MAX_ROUNDS = 4;

    public static final boolean USE_COMMANDS = false;
    public static final boolean USE_PAK_FILES = true;
    public static final boolean SUPPORTS_SOUND = true;
    public static final boolean SUPPORTS_VIBRATION = true;
    public static final boolean DO_CLIPPING = true;
    public static final boolean USE_3_PAK_FILES = true;
    public static final boolean USE_ALTERNATE_RMS_METHOD =	false;

    static final boolean SLOW_LOADING_DEVICE = false;
    public static final short REFRESH_DELAY = 50;
    public static final int MINIMUM_SLEEP = 5;

    public static final boolean USE_LOGO_IN_MENU = true;
    public static final boolean USE_SIMPLE_PLAYER_SELECT = false;
    public static final boolean USE_SIMPLE_LEVEL_SELECT = false;
    public static final boolean USE_FOREGROUND_TILES = true;
    public static final boolean USE_CHARACTERS = true;

    public static final boolean USE_MOJO = true;
    public static final boolean USE_CLOUDS = true;
    public static final boolean USE_BALLOONS = true;
    public static final boolean USE_IMAGE_HUD_STUFF = true;
    public static final boolean USE_ONLY_HEART_PICKUPS = false;
    public static final boolean USE_FILLRECT_MENU_BG = false;
    public static final boolean USE_SKIP_PPG_FRAMES = false;
    public static final boolean USE_ONE_TREE_TYPE = false;

    public static final boolean USE_BANNERS = true;
    public static final boolean USE_PARTICLES = true;
    public static final boolean USE_FEW_TREES = true;

    public static final boolean USE_ONLY_RED_FOR_3_AND_5 = false;
    public static final boolean USE_ONLY_SMALL_NUMBERS = false;
    public static final boolean USE_ONLY_ONE_BOARD = false;
    public static final boolean USE_TEXT_PRESS_ANY_KEY = true;

    public static final boolean USE_POLYGONS = true;
    public static final boolean USE_SUN = true;
    public static final boolean USE_SNOW = true;
    public static final boolean USE_CHECK_LONG_TICK = false;
    public static final boolean UNLOAD_INGAME_GFX =	true;
    public static final boolean USE_CACHED_HUD =	false;
    public static final boolean USE_TRICK_SPARKS = true;

    /**
     * Unlike the constants around it, this is a mutable instance field. It can change while
     * running, and each Device has its own copy.
     */
    boolean USE_FLIPPING = true;

    /**
     * Font.getFont runs during class initialization. FONT_MANAGER_HEIGHT, and every size built
     * from it (POPUP_SCROLL_TEXT_H, POPUP_TEXT_WIN_H, TEXT_STRIP_HEIGHT), therefore takes the real
     * height of the device's small bold system font rather than a fixed number.
     */
    public static final Font FONT_MANAGER =				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int FONT_MANAGER_HEIGHT =       FONT_MANAGER.getHeight();
    public static final int FONT_MANAGER_OFFSET =	    2;

    public static final Font FONT_DIAMOND =			    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int FONT_DIAMOND_HEIGHT = 10;
    public static final int FONT_DIAMOND_OFFSET = 1;
    /**
     * Line pitch one pixel larger than FONT_DIAMOND_HEIGHT: 10 + 1 = 11.
     */
    public static final int FONT_DIAMOND_HEIGHT_SPACING = FONT_DIAMOND_HEIGHT + 1;

    public static final int PLAYER_SCORE_END_X = 232;
    public static final int PLAYER_SCORE_Y = 16;

    public static final boolean USE_GFX_FONT =						true;
    public static final int GF_WIDTH =					8;
    public static final int GF_HEIGHT =					8;

    /**
     * Like USE_FLIPPING, these two flags are per-instance and mutable, unlike the static final
     * switches elsewhere.
     */
    public boolean TEST_LEVEL_SELECT = false;
    public boolean HAVE_QA_CHEATS = true;
    public static final boolean USE_ONE_SPARK = false;
    public static final boolean USE_PPG_FACE_IN_HUD = true;
    public static final boolean USE_TRICKBAR_FLAME = true;
    public static final boolean USE_SPEED_SPARKS = true;

    /**
     * Eight key labels in which "4" and "6" each appear twice, so entries are positional and do
     * not form a set of distinct keys.
     */
    public static final String[] GAME_CONTROL_KEYS = { "6", "4", "5", "2", "8" , "4", "6", "0"};

    static final int END_OF_LEVEL_POPUP_Y = 24;

    public static final int LANG_ARROW_TOP_Y_OFFSET = 0;
    public static final int LANG_ARROW_BOTTOM_Y_OFFSET = 0;
    static final int TILE_WIDTH = 48;
    static final int TILE_HEIGHT = 83;
    static final int VIEW_YOFFSET = 10;
    static boolean DRAW_BOUNDING_RECT = false;

    static final int MENU_POPUP_MAX_TEXT_LINES = 8;
    static final int MENU_POPUP_MENU_TEXT_LINES = 4;

    static final int MAX_NUM_TRICK_ICONS_TO_DRAW = 10;

    /**
     * Seven lines of FONT_MANAGER text. With a 15-pixel font, for example, this is 105.
     */
    static final int POPUP_SCROLL_TEXT_H = FONT_MANAGER_HEIGHT * 7;
    static final int MENU_TEXT_PAGE_W = 220;
    static final int MENU_TEXT_START_YPOS = 100;
    static final int MAX_CELEB_TIMER = 64;

    static final boolean USE_MOUNTAIN_BG = false;
    static final boolean USE_BUILDINGS_BG = true;

    static final int SELECT_ARROW_X_OFFSET = 8;
    static final int SELECT_ARROW_X = 8;

    static final int CLOUD_W = 48;
    static final int CLOUD_H = 33;
    static final int MAX_CLOUDS_Y = 40;

    static final int MENU_SELECT_ARROW_W = 26;
    static final int MENU_SELECT_ARROW_H = 29;

    static final int THREE21_W = 22;
    static final int THREE21_H = 20;

    static final int SELECT_ARROW_W = 27;
    static final int SELECT_ARROW_H = 26;
    static final int WARNING_SIGN_W = 48;
    static final int WARNING_SIGN_H = 48;

    static final int PPG_WIDTH = 40;
    static final int PPG_HEIGHT = 40;
    static final int MOJO_WIDTH = 96;
    static final int MOJO_HEIGHT = 96;
    static final int SBOARD_WIDTH = 60;
    static final int SBOARD_HEIGHT = 35;
    static final int SBOARD_Y_OFF = 17;
    /**
     * Three rows of three offsets each, paired element for element with PSEL_OFF_Y. Only the third
     * row differs in X (-13 and 45 instead of 10 and 51).
     */
    public static final int[][] PSEL_OFF_X =
            {
                    {10, 20, 51},
                    {10, 20, 51},
                    {-13, 20, 45}
            };
    /**
     * Only the first row differs in Y, starting at -8 instead of 0.
     */
    public static final int[][] PSEL_OFF_Y =
            {
                    {-8, 25, 60},
                    {0, 25, 60},
                    {0, 25, 60}
            };
    static final int NUMBER_FONT_W = 15;
    static final int NUMBER_FONT_H = 17;
    static final int NUMBER_FONT_LARGE_W = 24;
    static final int NUMBER_FONT_LARGE_H = 24;
    public static final int NUM_FONT_W = 15;

    static final int FONT_SMALL = 0;
    static final int FONT_LARGE = 1;
    static final int FONT_LARGE_RED = 2;
    static final int PPG_HUD_FACE_W = 48;
    static final int PPG_HUD_FACE_H = 48;
    static final int RADAR_W = 176;
    static final int RADAR_H = 5;

    static final int RADAR_X = 48;
    static final int RADAR_Y = 8;
    static final int RADAR_ARROW_W = 14;
    static final int RADAR_ARROW_H = 9;
    static final int TRICKBAR_W = 190;
    static final int TRICKBAR_H = 17;
    static final int TRICKBAR_TOP_LINE_W = 186;

    /**
     * A fraction of HEIGHT, multiplied before dividing so that integer division loses nothing at
     * 320: 320 * 299 / 320 = 299. At another HEIGHT the result truncates, for example 208 * 299 /
     * 320 = 194.
     */
    static final int TRICK_BAR_Y = HEIGHT * 299/320;
    static final int TRICK_FLAME_W = 20;
    static final int TRICK_FLAME_H = 21;
    static final int RAIL1_W = 64;
    static final int RAIL1_H = 23;
    static final int RAIL1_YOFFSET = 5;
    static final int RAIL2_YOFFSET = 12;
    static final int RAIL3_YOFFSET = 5;	// same as rail1
    static final int RAIL4_YOFFSET = 12;

    static final int RAIL2_W = 66;
    static final int RAIL2_H = 47;

    static final int PICKUP_W = 36;
    static final int PICKUP_H = 36;
    static final int PICKUP_FX_W = 38;
    static final int PICKUP_FX_H = 38;
    static final int DOUBLEJUMP_FX_W = 48;
    static final int DOUBLEJUMP_FX_H = 48;
    static final int X3_W = 30;
    static final int X3_H = 30;
    static final int X5_W = 30;
    static final int X5_H = 30;
    static final int THE_P_W = 33;
    static final int THE_P_H = 30;
    static final int LIL_SPARK_W = 9;
    static final int LIL_SPARK_H = 9;
    static final int THE_X_W = 26;
    static final int THE_X_H = 26;
    static final int MAYOR_W = 45;
    static final int MAYOR_H = 48;
    static final int PROFESSOR_W = 48;
    static final int PROFESSOR_H = 105;
    static final int SPEEDUP_W = 36;
    static final int SPEEDUP_H = 17;
    static final int TRICK_ARROW_W = 19;
    static final int TRICK_ARROW_H = 20;
    static final int ROCK_W = 21;
    static final int ROCK_H = 16;
    static final int SNOW_W = 14;
    static final int SNOW_H = 11;
    static final int BALLOON_W = 20;
    static final int BALLOON_H = 26;
    static final int SMALL_PG_W = 18;
    static final int SMALL_PG_H = 18;

    static final int TRICK_ICON_W = 42;
    static final int TRICK_ICON_H = 44;
    static final int TRICK_ICON_YPOS_GIRL_OFFSET = 13;
    static final int TRICK_ICON_XPOS_GIRL_OFFSET = 5;
    static final int BG_RABBIT_W = 36;
    static final int BG_RABBIT_H = 41;
    static final int SNOWMAN_W = 48;
    static final int SNOWMAN_H = 68;
    static final int RAIL3_W = 76;
    static final int RAIL3_H = 33;
    static final int RAIL4_W = 82;
    static final int RAIL4_H = 47;
    static final int GREENGANG_W = 104;
    static final int GREENGANG_H = 90;
    static final int TEACHER_W = 36;
    static final int TEACHER_H = 80;
    static final int FUZZY_W = 53;
    static final int FUZZY_H = 89;
    static final int PRINCESS_W = 68;
    static final int PRINCESS_H = 45;
    static final int BANNER_W = 32;
    static final int BANNER_H = 16;
    static final int PPG_START_X = 178;
    /**
     * Another HEIGHT-relative position, like TRICK_BAR_Y: 320 * 36 / 320 = 36 here. BG1_YPOS,
     * BG2_YPOS, LEVEL_START_POPUP_Y, SUN_Y and POPUP_TEXT_WIN_Y follow the same pattern, giving
     * 100, 140, 160, 8 and 140.
     */
    static final int PPG_START_Y = HEIGHT * 36/320;
    static final int POP_CORNER_W = 8;
    static final int POP_CORNER_H = 8;
    static final int LENSE_FLARE_W = 32;
    static final int LENSE_FLARE_H = 32;

    static final int FOREGROUND_TILE_W = 48;
    static final int FOREGROUND_TILE_H = 48;
    static final int BG_COLOR = 0x87f1ff;	// sky
    static final int SUN_COLOR = 0xffff69;
    static final int SNOW_COLOR = 0x7eb2e5;
    static final int EXP_COLOR = 0x688eb4;

    static final int SPECIAL_BAR_COLOR = 0xfb980a;

    static final String LINE_SEPARATOR = "|";

    static final int STAT_ARROW_W = 16;
    static final int STAT_ARROW_H = 14;
    static final int BG1_YPOS = HEIGHT * 100/320;
    static final int BG2_YPOS = HEIGHT * 140/320;
    static final int TRICK_WORD_X = 50;

    static final int TRICK_WORD_Y = 180;
    static final int TRICK_ICON_XPOS = 30;
    static final int TRICK_ICON_YPOS = 204;

    static final int LEVEL_START_POPUP_W = 225;
    static final int LEVEL_START_POPUP_Y = HEIGHT * 160/320;
    static final int LEVEL_START_POPUP_COLOR = 0xef79b5;
    static final int LEVEL_START_POPUP_TXT_COLOR = 0xffffff;

    static final int LEVEL_END_POPUP_W = 160;
    static final int LEVEL_END_POPUP_H = 114;
    static final int LEVEL_END_POPUP_Y = 30;
    static final int LEVEL_END_ICON_GAP = 30;
    static final int POP_BORDER_COLOR = 0xff73e7;
    static final int ENDOF_LEVEL_TRICK_ICON_X = 20;
    static final int ENDOF_LEVEL_TRICK_ICON_START_Y = 42;
    static final int STAT_SCORE_X_GAP = 12;
    static final int BG_FILL_COLOR0 = 0xdef7f7;
    static final int BG_FILL_COLOR1 = 0xdeefff;
    static final int BG_FILL_COLOR2 = 0xdaf4fa;

    static final int VIEWX_OFFSET = 30;
    static final int VIEWY_OFFSET = 60;

    /**
     * Computed by Engine.scale(150) when this class initializes, so the value depends on that
     * method rather than on the constants here.
     */
    static final int END_OF_LEVEL_YVIEW_HEIGHT = Engine.scale(150);

    static final int MAX_STATS = 4;
    static final int NUM_ITEMS_TO_DISPLAY_IN_STATS_SCREEN = 3;

    static final int MIN_TRICK_ICON_X = 4;
    static final int MAX_TRICK_ICON_X = 194;
    static final int TRICK_ICON_DRAW_WIDTH = 190;
    static final int SPARK_YOFFSET = 8;
    static final int SPARK_XOFFSET = -4;
    static final int MAX_SPARKS_DELAY = 30;

    /**
     * Five colour entries, so code indexing this table must stay within 0 to 4.
     */
    static final int [] KEYDOWN_BAR_COLORS =
            {
                    0xff7769,
                    0xffa169,
                    0xffc169,
                    0xffd669,
                    0xfff369
            };
    static final int PPG_PICKUP_BONUS = 20000;
    static final int MENU_FONT_COLOR = 0xffffff;

    /**
     * TRICK_1_POINTS shares NUM_POINTS_1 (100), so changing NUM_POINTS_1 moves both.
     */
    static final int NUM_POINTS_1 = 100;
    static final int NUM_POINT_360 = 360;
    static final int TRICK_1_POINTS = NUM_POINTS_1;

    static final int TILE_DARK_COLOR = 0x688abd;
    static final int SPARK_COLOR = 0xffcc00;
    static final int KEYDOWN_BAR_W = 6;
    static final int KEYDOWN_BAR_H = 3;
    static final int KEYDOWN_BAR_YOFFSET = 6;
    static final int FLAT_TILE_SNOW_YPOS = 11;

    static final boolean ALLOW_LONG_COMBOS = false;
    static final int SPECIAL_MULTIPLIER = 10;
    static final boolean USE_FILLARC_FOR_SUN = false;
    static final int SUN_SIZE = 72;
    static final int SUN_X = 168;
    static final int SUN_Y = HEIGHT * 8/320;

    /**
     * Frame lists are instance fields, not static, so each Device holds its own arrays.
     */
    final byte[] board_knock_anim =				{0, -1};

    /**
     * Eight entries with no negative marker, unlike the lists that follow, and the first three
     * repeat frame 0. SNOWBOARD_JUMP_FRAME is 6, the number after the highest frame listed here.
     */
    final byte[] snowboard_anim =		            {0, 0, 0, 1, 2, 3, 4, 5};
    static final int SNOWBOARD_JUMP_FRAME = 6;

    /**
     * From here on, each list ends with a negative marker: -1 everywhere except anim_mojo1, which
     * ends with -2. The marker value is itself data and must stay last. Repeated entries show the
     * same frame several times in a row.
     */
    final byte[] the_x_anim_frames =			{ 0, 1,2,2,2,1,1,1,1,1,-1 };
    final byte[] the_3_anim_frames =			{ 0, 0,1,1,2,2,2,2,1,1,1,1,1,1,-1 };

    final byte[] lil_spark_anim_frames =		{ 0,0,0,1,1,1,2,2,2,2,3,3,2,2,1,1,0,0,-1 };
    final byte[] anim_mojo1 = 					{ 0, 0, 0, 0, 1, 1, 1, 1, 1, -2 };
    final byte[] anim_2frames = 					{ 0, 1, -1 };
    final byte[] anim_3frames = 					{ 0, 1, 2, -1 };
    final byte[] anim_4frames = 					{ 0, 1, 2, 3, -1 };
    final byte[] anim_5frames = 					{ 0, 1, 2, 3, 4, -1 };

    final byte[] fireball_anim_0 =				{ 0, 1, -1 };
    final byte[] fireball_anim_1 =				{ 2, 3, -1 };

    final byte[] heart_anim =					{ 0, 1, 2, 3, -1 };

    /**
     * Movement tuning. GRAVITY, FALL_GRAVITY, the acceleration, friction, bounce and jump values
     * are plain integers. MAX_YV, MIN_XV, MAX_XV, MAX_AIR_XV and KEYRELEASE_MAX_THRUST instead
     * pass whole numbers through Engine.intToFixed.
     */
    static final int GRAVITY =					205;								// gravity acceleration

    static final int FALL_GRAVITY =					51;								// additional gravity when falling

    static final int MAX_YV =					Engine.intToFixed(18);							// maximum vertical velocity


    /**
     * Horizontal speed bounds built from 4, 12 and, in the air, 8, so the airborne cap lies
     * between the ground minimum and maximum.
     */
    static final int MIN_XV =                    Engine.intToFixed(4);

    static final int MAX_XV =                    Engine.intToFixed(12);

    static final int MAX_AIR_XV =                Engine.intToFixed(8);

    static final int PPG_ACCELERATION =			102;	// how fast the player accelerates
    static final int PPG_FRICTION =				17;
    static final int PPG_AIR_FRICTION =			512;							// when in midair

    static final int LAND_BOUNCE_DAMP =			51;	// the amount of damp after touching down a bounce

    static final int JUMP_FORCE_MULTIPLY =		307;							// increases jump force
    static final int KEYRELEASE_MAX_THRUST =		Engine.intToFixed(10); 							// max thrust of jump up ramp

    static final int SPECIAL_METER_MAX_VALUE =   200;

    /*
    *	Various Jump Values
    *******************************************************************
    */
    static final int USELESS_JUMP =				2;
    static final int BALLOON_SPECIAL = 5;
    static final int BASIC_RAMP_JUMP = 5;

    static final int GOOD_RAMP_JUMP = 10;
    static final int HIGH_RAMP_JUMP = 15;
    static final int TRICK_SPECIAL = 30;	// jump value for a trick rampjump
    static final int PPG_JUMP_FRAME = 3;

    /**
     * The three tile groups split IDs 0 to 14 with no ID in two groups: jump {9,10,11}, flat
     * {0,8,12}, and slanting the other nine. That makes fifteen IDs, the same count as the rows of
     * TILE_PLAYER_LAND_FRAMES below. Those rows differ in length (14 to 18 entries), so each row's
     * own length must be used.
     */
    static final int[] JUMP_TILE_ID_ARRAY = {9, 10, 11};
    static final int[] FLAT_TILE_ID_ARRAY = {0, 8, 12};
    static final int[] SLANTING_TILE_ID_ARRAY = {1, 2, 3, 4, 13, 14, 5, 6, 7};
    static final int RAIL1_TILE_ID = 0;
    static final int RAIL2_TILE_ID = 4;
    static final int RAIL2_COLLISION_OFFSET = 8;
    // player, landed on tile
    static final int[][] TILE_PLAYER_LAND_FRAMES =
            {
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 29, 30, 31, 32, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 37, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 29, 30, 31, 32, 33, 34, 35, 38, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 29, 30, 31, 32, 33, 34, 35, 38, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 32, 33, 34, 35, 38, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 },
                    { 0, 1, 2, 3, 4, 5, 6, 7, 33, 34, 35, 38, 39, 40 }

            };
    static final int POWER_BAR_COLOR =			0xd82e39;
    final static boolean allow_ppg_jump_anytime = true;
    /**
     * Non-final statics, so key bindings can be reassigned while running, and getKeyMap reads them
     * on every call. KEY_DR_MAPPING is a raw code rather than a Canvas constant.
     */
    public static int KEY_UP_MAPPING = 		Canvas.KEY_NUM2;
    public static int KEY_DOWN_MAPPING = 	Canvas.KEY_NUM8;
    public static int KEY_LEFT_MAPPING = 	Canvas.KEY_NUM4;
    public static int KEY_RIGHT_MAPPING = 	Canvas.KEY_NUM6;
    public static int KEY_UL_MAPPING = 		Canvas.KEY_NUM1;
    public static int KEY_UR_MAPPING = 		Canvas.KEY_NUM3;
    public static int KEY_DL_MAPPING = 		Canvas.KEY_NUM7;
    public static int KEY_DR_MAPPING = 		-11;
    public static int KEY_FIRE_MAPPING =	Canvas.KEY_NUM5;
    public static int KEY_FIRE2_MAPPING = 	Canvas.KEY_NUM0;
    /**
     * These fixed codes are compared in getKeyMap before any reassignable binding, so a binding
     * set to -6 or -7 is reported as a soft key.
     */
    public static final int KEY_SOFTLEFT = -6;
    public static final int KEY_SOFTRIGHT = -7;

    public static boolean SOUND_FX = true;

    public static final boolean SOUND_MUSIC = true;

    public static final boolean SOUND_MONO =					false;

    /**
     * Shared by every static sound method. initSound fills midi_sounds with NUMBER_OF_MUSIC
     * players. midi_current refers to the player last started by playSound, or is null after a
     * successful stopSound.
     */
    private static javax.microedition.media.Player[] midi_sounds;
    public static javax.microedition.media.Player midi_current;
    private static javax.microedition.media.Player[] fx_sounds;
    private static javax.microedition.media.Player fx_current;

    /**
     * The number of players initSound creates, loading resources /0.mid to /3.mid. Valid indices
     * for playSound are therefore 0 to 3.
     */
    static final int NUMBER_OF_MUSIC = 4;

    static final int POPUP_TEXT_WIN_X = 8;
    static final int POPUP_TEXT_WIN_Y = HEIGHT * 140/320;
    static final int POPUP_TEXT_WIN_W = 224;
    /**
     * Five lines of FONT_MANAGER text, two fewer than POPUP_SCROLL_TEXT_H.
     */
    static final int POPUP_TEXT_WIN_H = FONT_MANAGER_HEIGHT * 5;
    static final int POPUP_TXT_YOFFSET = 18;

    static final int NUM_FLAKES =				14;
    static final int FLAKE_W =					48;
    static final int FLAKE_H =					48;
    static final int MAP_YPOS =					32;
    static final int XXOFF = 					0;
    static final int YYOFF = 					0;
    /**
     * Twelve points, one for each of the 12 rounds (MAX_LEVELS x MAX_ROUNDS). XXOFF and YYOFF are
     * 0, so each point is its literal pair; the first is (68, 54).
     */
    static final int[][] map_rounds_pos =
            {
                    { 68 + XXOFF, 54 + YYOFF},
                    { 20 + XXOFF, 98 + YYOFF},
                    { 84 + XXOFF, 115 + YYOFF},
                    { 150 + XXOFF, 94 + YYOFF},
                    { 47 + XXOFF, 124 + YYOFF },
                    { 16 + XXOFF, 75 + YYOFF },
                    { 98 + XXOFF, 53 + YYOFF },
                    { 158 + XXOFF, 37 + YYOFF },
                    { 41 + XXOFF, 66 + YYOFF },
                    { 11 + XXOFF, 121 + YYOFF },
                    { 91 + XXOFF, 91 + YYOFF },
                    { 165 + XXOFF, 94 + YYOFF }
            };

    static final int ICON_W = 45;
    static final int ICON_H = 45;
    static final int ICON_START_YPOS = 150;
    static final int ICON_START_YPOS_ENABLE_SOUND = 160;
    static final int TEXT_STRIP_YPOS = 265;

    /**
     * One FONT_MANAGER line plus 4 pixels.
     */
    static final int TEXT_STRIP_HEIGHT = FONT_MANAGER_HEIGHT + 4;

    static final int TEXT_STRIP_BORDER = 4;
    static final int LEVEL_ICON_W = 189;
    static final int LEVEL_ICON_H = 146;
    static final int STATE_3_XCENTER = 104;
    static final int STATE_7_XCENTER = 20;
    static final int STATE_9_XCENTER = 200;
    static final int SELECT_PLAYER_YPOS = 130;

    static final int BG_WIDTH =					264;
    static final int PARTICLE_SCREEN_H =		220;

    public Device() {
        // Passing false keeps key events delivered to keyPressed and the other Canvas callbacks
        // instead of suppressing them for getKeyStates polling. Full-screen mode then gives the
        // canvas the whole display.
        super(false);
        setFullScreenMode(true);
    }

    // translates a key code into the game's key bit mask
    public int getKeyMap(int keyCode) {
        // Explicit bindings are tested first, in a fixed order, and the first match wins. Only a
        // code matching none of them falls through to getGameAction. Every result is a single
        // power of two, so results can be ORed into one key-state word.
        if (keyCode == KEY_SOFTLEFT) {
            return 64;
        }
        if (keyCode == KEY_SOFTRIGHT) {
            return 128;
        }
        // Fire is checked before the directions, so if KEY_FIRE_MAPPING and a direction binding
        // hold the same code, the key reads as 32.
        if (keyCode == KEY_FIRE_MAPPING) {
            return 32;
        }
        if (keyCode == KEY_UP_MAPPING) {
            return 1;
        }
        if (keyCode == KEY_DOWN_MAPPING) {
            return 2;
        }
        if (keyCode == KEY_LEFT_MAPPING) {
            return 4;
        }
        if (keyCode == KEY_RIGHT_MAPPING) {
            return 8;
        }
        if (keyCode == KEY_UL_MAPPING) {
            return 256;
        }
        if (keyCode == KEY_UR_MAPPING) {
            return 512;
        }
        if (keyCode == KEY_DL_MAPPING) {
            return 1024;
        }
        if (keyCode == KEY_DR_MAPPING) {
            return 2048;
        }
        if (keyCode == KEY_FIRE2_MAPPING) {
            return 4096;
        }
        // Fallback for keys with no explicit binding, such as a navigation pad. UP, DOWN, LEFT,
        // RIGHT and FIRE reuse the numeric-key bits 1, 2, 4, 8 and 32. Canvas.getGameAction throws
        // IllegalArgumentException for a code that is not a valid key code.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 32;
            default:
                // Any other action, including GAME_A to GAME_D, yields 16, so every key code gets
                // a nonzero mask.
                return 16;
        }
    }

    /**
     * Loads all music up front. Resource /i.mid is opened through Engine.instance's class, then
     * realize and prefetch are called so a later start has less to do. Any exception, such as a
     * missing file, ends the loop. Players created before it stay in the array, and later slots
     * stay null.
     */
    public void initSound() {
        try {
            midi_sounds = new javax.microedition.media.Player[NUMBER_OF_MUSIC];
            for (int i = 0; i < midi_sounds.length; i++) {
                midi_sounds[i] = Manager.createPlayer(Engine.instance.getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
                midi_sounds[i].realize();
                midi_sounds[i].prefetch();
            }
        } catch (Exception e) {
            // continue without music
        }
    }

    /**
     * Always returns true without touching any player.
     */
    public boolean resumeSound() {
        return true;
    }

    /**
     * Closes every player in midi_sounds, releasing its resources. It expects initSound to have
     * allocated the array first.
     */
    public void closePlayers() {
        for (int i = 0; i < midi_sounds.length; i++) {
            midi_sounds[i].close();
        }
    }

    /**
     * Plays only when Engine.sound_on is set and Engine.hide_notify is clear. The old track is
     * stopped before the new one is looked up. So an index outside 0 to 3, or a null slot, still
     * silences the old music, and the exception is swallowed with nothing playing.
     */
    public static void playSound(int index, boolean loop) {
        if (Engine.sound_on && !Engine.hide_notify) {
            try {
                stopSound();
                midi_current = midi_sounds[index];
                // A loop count of -1 repeats without end; 1 plays the track once.
                midi_current.setLoopCount(loop ? -1 : 1);
                midi_current.start();
            } catch (Exception e) {
                // ignore playback failures
            }
        }
    }

    /**
     * midi_current is cleared only after stop returns. If stop throws, the reference is kept and
     * the next call tries to stop it again.
     */
    public static void stopSound() {
        try {
            if (midi_current != null) {
                midi_current.stop();
                midi_current = null;
            }
        } catch (Exception e) {
            // ignore playback failures
        }
    }

    /**
     * Listener callback that ignores every event.
     */
    public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
    }

    /**
     * Does nothing when Engine.vibration_on is false. Otherwise it multiplies the requested
     * duration by 4 and passes the result as milliseconds to Display.vibrate for the MIDlet held
     * in Main.instance, so vibrate(50) asks for 200 ms.
     */
    public static void vibrate(int duration) {
        if (Engine.vibration_on) {
            Display.getDisplay(Main.instance).vibrate(duration * 4);
        }
    }

}
