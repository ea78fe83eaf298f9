/*
 * Runs the game's menu screens. Each tick() call reads key state from the Engine, moves sprites
 * and changes the page with setPage(), and paint() draws whatever page menu_page names. Pages are
 * int tables: row 0 holds the soft key icon ids, and each later row holds a text id, an icon id
 * and the x and y that setPage writes according to how many items there are. Level select, player
 * select and the falling flakes are sprite animations that advance every tick. unloadMenuGraphics
 * frees the menu graphics for the game, and reloadMenuGraphics must run before the menu is used
 * again.
 */
import javax.microedition.lcdui.Graphics;

class Menu {

	/**
	 * Icon ids index the frames cut from menu_icons.png, which drawIcon reads as icons[icon_id].
	 * ID_RESTART is the one id drawn from the separate restart image. The ids fill column 1 of
	 * each page row and both slots of row 0.
	 */
	static final int ID_RIGHT_ARROW = 0;
	static final int ID_LEFT_ARROW = 1;
	static final int ID_NEW_GAME = 2;
	static final int ID_EXIT = 3;
	static final int ID_HISCORES = 4;
	static final int ID_INSTRUCTIONS = 5;
	static final int ID_SOUND = 6;
	static final int ID_CROSS_OFF = 7;
	static final int ID_OK = 8;
	static final int ID_BACK = 9;
	static final int ID_UP_ARROW = 10;
	static final int ID_DOWN_ARROW = 11;
	static final int ID_LEVEL_SELECT = 12;
	static final int ID_MAIN_MENU = 13;
	static final int ID_ABOUT = 14;
	static final int ID_VIBRATION = 15;
	static final int ID_RESTART = 16;
	static final int ID_PLAYER_SELECT_1 = 17;
	static final int ID_PLAYER_SELECT_2 = 18;
	static final int ID_PLAYER_SELECT_3 = 19;

	/**
	 * Marks an absent soft key in row 0 of a page. drawMenuIconPage draws a soft key only when its
	 * id is above zero, so -1 hides it.
	 */
	static final int NO_BUTTON = -1;

	/**
	 * Holds four directions for each of items 1 to 8. Item n uses slots (n - 1) * 4 to (n - 1) * 4
	 * + 3, in left, right, up, down order, matching the ICON_*_TARGET constants.
	 */
	int icon_target[] = new int[32];

	//text id, icon id, x, y
	int[][] menu_page_main = {
		{ID_OK, NO_BUTTON},
		{Main.NEW_GAME, ID_NEW_GAME, 0, 0},
		{Main.SOUND, ID_SOUND, 32, 0},
		{Main.VIBRATION, ID_VIBRATION, 32, 0},
		{Main.HIGH_SCORES, ID_HISCORES, 0, 0},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 32, 0},
		{Main.ABOUT, ID_ABOUT, 32, 0},
		{Main.EXIT, ID_EXIT, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_main_vibe_no_sound = {
		{ID_OK, NO_BUTTON},
		{Main.NEW_GAME, ID_NEW_GAME, 0, 0},
		{Main.VIBRATION, ID_VIBRATION, 32, 0},
		{Main.HIGH_SCORES, ID_HISCORES, 0, 0},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 32, 0},
		{Main.ABOUT, ID_ABOUT, 32, 0},
		{Main.EXIT, ID_EXIT, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_main_no_vibe = {
		{ID_OK, NO_BUTTON},
		{Main.NEW_GAME, ID_NEW_GAME, 0, 0},
		{Main.SOUND, ID_SOUND, 32, 0},
		{Main.HIGH_SCORES, ID_HISCORES, 0, 0},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 32, 0},
		{Main.ABOUT, ID_ABOUT, 32, 0},
		{Main.EXIT, ID_EXIT, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_main_no_sound_no_vibe = {
		{ID_OK, NO_BUTTON},
		{Main.NEW_GAME, ID_NEW_GAME, 0, 0},
		{Main.HIGH_SCORES, ID_HISCORES, 0, 0},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 32, 0},
		{Main.ABOUT, ID_ABOUT, 32, 0},
		{Main.EXIT, ID_EXIT, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_level_select = {
		{ID_OK, ID_BACK},
	};
	//text id, icon id, x, y
	int[][] menu_page_end_game = {
		{ID_OK, ID_BACK},
		{Main.END_GAME, ID_MAIN_MENU, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_restart_level = {
		{ID_OK, ID_BACK},
		{Main.RESTART_CONFIRM, ID_RESTART, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_exit_game = {
		{ID_OK, ID_BACK},
		{Main.EXIT_GAME, ID_EXIT, 32, 0}
	};
	//text id, icon id, x, y
	int[][] menu_page_about = {
		{NO_BUTTON, ID_BACK},
	};
	//text id, icon id, x, y
	int[][] menu_page_instructions = {
		{NO_BUTTON, ID_BACK},
	};
	//text id, icon id, x, y
	int[][] menu_page_communication_failed = {
		{NO_BUTTON, ID_BACK},
	};
	//text id, icon id, x, y
	int[][] menu_page_score_uploaded = {
		{NO_BUTTON, ID_BACK},
	};
	//text id, icon id, x, y
	int[][] menu_page_player_select = {
		{ID_OK, ID_BACK}
	};
	//text id, icon id, x, y
	int[][] menu_page_pause = {
		{ID_OK, ID_BACK},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 0, 0},
		{Main.SOUND, ID_SOUND, 32, 0},
		{Main.VIBRATION, ID_VIBRATION, 32, 0},
		{Main.MAIN_MENU, ID_MAIN_MENU, 32, 0},
		{Main.RESTART, ID_RESTART, 32, 0},
	};
	//text id, icon id, x, y
	int[][] menu_page_pause_vibe_no_sound = {
		{ID_OK, ID_BACK},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 0, 0},
		{Main.VIBRATION, ID_VIBRATION, 32, 0},
		{Main.MAIN_MENU, ID_MAIN_MENU, 32, 0},
		{Main.RESTART, ID_RESTART, 32, 0},
	};
	//text id, icon id, x, y
	int[][] menu_page_pause_sound_no_vibe = {
		{ID_OK, ID_BACK},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 0, 0},
		{Main.SOUND, ID_SOUND, 32, 0},
		{Main.MAIN_MENU, ID_MAIN_MENU, 32, 0},
		{Main.RESTART, ID_RESTART, 32, 0},
	};
	//text id, icon id, x, y
	int[][] menu_page_pause_no_vibe_no_sound = {
		{ID_OK, ID_BACK},
		{Main.INSTRUCTIONS, ID_INSTRUCTIONS, 0, 0},
		{Main.MAIN_MENU, ID_MAIN_MENU, 32, 0},
		{Main.RESTART, ID_RESTART, 32, 0},
	};
	//text id, icon id, x, y
	int[][] menu_page_enable_sound = {
		{ID_OK, NO_BUTTON},
		{Main.SOUND_ON, ID_SOUND, 0, 0},
		{Main.SOUND_OFF, ID_SOUND, 0, 0}
	};
	//text id, icon id, x, y
	int menu_page_online_hi_scores[][] = {
		{ID_OK, ID_BACK},
		{Main.LOCAL_SCORES, ID_HISCORES, 0, 0},
		{Main.ONLINE_SCORES, ID_HISCORES, 0, 0},
		{Main.UPLOAD_SCORES, ID_HISCORES, 0, 0}
	};
	//text id, icon id, x, y
	int menu_page_local_hi_scores[][] = {
		{ID_OK, ID_BACK},
		{Main.LOCAL_SCORES, ID_HISCORES, 0, 0},
	};

	/**
	 * Page ids stored in menu_page; tick, paint and setPage each switch on it. A page that has no
	 * case in setPage's switch keeps the previous curr_menu_page.
	 */
	static final int MP_MAIN = 0;
	static final int MP_NEW_GAME = 1;
	static final int MP_LEVEL_SELECT = 2;
	static final int MP_PLAYER_SELECT = 3;
	static final int MP_SPLASH = 4;
	static final int MP_PAUSE = 5;
	static final int MP_ABOUT = 6;
	static final int MP_INSTRUCTIONS = 7;
	static final int MP_END_GAME = 8;
	static final int MP_EXIT_GAME = 9;
	static final int MP_ENABLE_SOUND = 10;
	static final int MP_HIGH_SCORES = 11;
	static final int MP_SHOW_HIGH_SCORES = 12;
	static final int MP_RESTART_LEVEL = 13;
	static final int MP_COMMUNICATION_FAILED = 14;
	static final int MP_SCORE_UPLOADED = 15;
	
	/**
	 * Starts at MP_MAIN, but the constructor switches straight to MP_ENABLE_SOUND.
	 */
	int menu_page = MP_MAIN;
	/**
	 * Row index into curr_menu_page. Items run from 1 to length - 1 because row 0 holds the soft
	 * key ids.
	 */
	int curr_item_sel;
	/**
	 * Copied from curr_item_sel whenever fire is accepted on an icon page, so that setPrevSel can
	 * put the arrow back on the same item after Back.
	 */
	int prev_item_sel = 1;
	/**
	 * Points at one of the page tables above rather than at a copy. setPage's layout therefore
	 * writes x and y straight into that table, and tick's edits to row 0 on the score view change
	 * the shared level select table.
	 */
	int curr_menu_page[][];
	Engine e;
	Sprite pselect_icon[] = new Sprite[3];
	Sprite pselect_display_list[]= new Sprite[3];
	DeviceImage icons[];
	DeviceImage p_select_bg;
	DeviceImage menu_bg;
	DeviceImage lock;
	DeviceImage restart;
	DeviceImage level_selector;
	DeviceImage ppg_logo;
	DeviceImage cn_logo;
	DeviceImage img_splash;
	DeviceImage img_glu_logo;
	DeviceImage anykey_img;
	DeviceImage mapMarker;
	static final int PPG_LOGO_Y = 3;

	/**
	 * Three map images, one per level. Only the selected one is animated; moveLevelIcons places
	 * the other two beside it each tick.
	 */
	Sprite level_icons[] = new Sprite[3];
	/**
	 * Horizontal speeds in Engine fixed point. Player select sprites start at ICON_XV and gain or
	 * lose ICON_XV_ACCEL each tick while they slide.
	 */
	int ICON_XV = Engine.intToFixed(40);
	int ICON_XV_ACCEL = Engine.intToFixed(4);

	static final int SELECT_PLAYER_YPOS = 130;
	static final int STATE_3_XCENTER = 104;
	static final int STATE_7_XCENTER = 20;
	static final int STATE_9_XCENTER = 200;
	static final int FLOAT_DIST = 8;

	static final int P_SELECT_LEFT_ARROW = 0;

	//background flakes
	Sprite flakes[] = new Sprite[Device.NUM_FLAKES];
	/**
	 * Selection marker on icon pages. It chases the centre of the selected icon and is killed once
	 * parked, so it stays still.
	 */
	Sprite sel_arrow;

	/**
	 * Level runs 0 to 2 and round runs 0 to 3. The flat round index used for unlocking, loading
	 * and names is curr_level_selected * Device.MAX_ROUNDS + curr_round_selected.
	 */
	int curr_level_selected;
	int curr_round_selected;
	static final int MENU_TEXT_COLOR = 0x93E6FC;
	static final int LEVEL_ICON_W = 189;
	static final int LEVEL_ICON_H = 146;
	static final int LEVEL_ICON_START_X = 26;

	/**
	 * Ticks each splash image stays up. The index advances only while it is below length - 1, so
	 * entries 0 and 1 each hold for delay + 1 ticks (21 here), and index 2 then stays until a key
	 * is pressed.
	 */
	int splash_delays[] = {20, 20, 30};
	int splash_curr_index = 0;
	int splash_tick = 0;

	/**
	 * Counts from 1 to 32 on the splash page, then wraps to 0.
	 */
	int MAX_SPLASH_CLOCK = 32;
	int splash_clock = 0;

	/**
	 * Cycles from 0 to 10 on the splash page. paint shows the press-any-key text while it is below
	 * 7, so the text is visible 7 ticks out of 11.
	 */
	int flash_timer = 0;
	static final int SOFT_KEY_IMAGE_YOFFSET = -2;

	String menu_txt_about[];
	String menu_txt_instructions[];
	String high_scores[];
	String communication_failed[];
	String score_uploaded[];
	String online_score_p[];

	public static final int P1_W = 110;
	public static final int P1_H = 142;
	static final int ICON_LEFT_TARGET = 0;
	static final int ICON_RIGHT_TARGET = 1;
	static final int ICON_UP_TARGET = 2;
	static final int ICON_DOWN_TARGET = 3;
	static final int ICON_TARGET_NONE = -1;

	/**
	 * do_hi_score_stuff turns level select into a score browser instead of a level launcher.
	 * get_online_score picks online over local scores there. got_online_score_response lets repeat
	 * views reuse scores already fetched. uploaded_local_highscores skips the connection once
	 * every round has been sent. MP_MAIN clears the browser flag, the response flag and the upload
	 * flag.
	 */
	public boolean do_hi_score_stuff = false;
	public boolean game_paused = false;
	public boolean upload_score = false;
	public boolean get_online_score = false;
	public boolean got_online_score_response = true;
	public boolean uploaded_local_highscores = false;
	/**
	 * Set when a level is chosen. The heavy load then runs at the start of the next tick, after
	 * the loading screen has been painted.
	 */
	public static boolean doLoadLevelNext = false;
	/**
	 * Current character slot, 0 to 2. The two selection moves change it with wrap-around, and
	 * getSelectedCharId overwrites it while a sprite rests in the centre.
	 */
	public static int selectedGirl = 0;


	/**
	 * Drops references to menu images and sprites so the game graphics can use their memory.
	 * icons, flakes and pselect_display_list are kept. Until reloadMenuGraphics runs, no code path
	 * that draws or moves the nulled fields may be called; resetSelectIcons is the one method that
	 * checks for null.
	 */
	public void unloadMenuGraphics() {
		anykey_img = null;
		cn_logo = null;
		level_icons = null;
		level_selector = null;
		lock = null;
		img_glu_logo = null;
		menu_bg = null;
		restart = null;
		p_select_bg = null;
		ppg_logo = null;
		sel_arrow = null;
		img_splash = null;
		pselect_icon = null;

		// This is only a request; the VM decides when the memory is reclaimed.
		System.gc();
	}

	/**
	 * Rebuilds only the fields that are null, so a second call loads nothing new.
	 * Engine.initResource runs before any DeviceImage is built here. Rebuilt level maps are reset
	 * to level 0, and rebuilt player select sprites get new random bob speeds.
	 */
	public void reloadMenuGraphics() {
		Engine.initResource("/res_1");
		if (level_icons == null) {
			level_icons = new Sprite[3];
			for (int i = 0; i < level_icons.length; i++) {
				// Each map is parked past the right edge, 189 pixels from the next, and killed so
				// that moveLevelIcons leaves it alone until it is sent to a target.
				level_icons[i] = new Sprite(e, Device.WIDTH + LEVEL_ICON_W * i, Device.MAP_YPOS, new DeviceImage[]{new DeviceImage("levelmap" + i + ".png")});
				level_icons[i].kill();
				level_icons[i].sticks = true;
			}
			resetLevelIcons();
			Engine.debug("resetLevelIcons();");
		}
		if (level_selector == null) {
			level_selector = new DeviceImage("levelselector.png");
		}
		if (lock == null) {
			lock = new DeviceImage("lock.png");
		}
		if (menu_bg == null) {
			menu_bg = new DeviceImage("menu_bg.png");
		}
		if (icons == null) {
			icons = (new DeviceImage("menu_icons.png")).divide(Device.ICON_W, Device.ICON_H);
		}
		if (restart == null) {
			restart = new DeviceImage("restart.png");
		}
		if (p_select_bg == null) {
			p_select_bg = new DeviceImage("p_sel_bg.png");
		}
		if (ppg_logo == null) {
			ppg_logo = new DeviceImage("qppg_logo.png");
		}
		if (sel_arrow == null) {
			sel_arrow = new Sprite(e, 0, 0, (new DeviceImage("select_arrow.png")).divide(Device.MENU_SELECT_ARROW_W, Device.MENU_SELECT_ARROW_H));
			sel_arrow.sticks = true;
		}
		if (pselect_icon == null) {
			pselect_icon = new Sprite[3];
			// Builds 3 x 3 frames from files named p_sel_<character>_<frame>.png. The inner loop
			// bound reuses p1_frames.length, which equals the row length of 3.
			DeviceImage p1_frames[][] = new DeviceImage[3][3];

			for (int i = 0; i < p1_frames.length; i++) {
				for (int j = 0; j < p1_frames.length; j++) {
					p1_frames[i][j] = new DeviceImage("p_sel_" + i + "_" + j + ".png");
				}
			}

			// The starting state sets each sprite's path in moveSelectIcons. State 3 slides left
			// and rests at x 49 in the centre (state 4). State 7 stops at x -35 (state 8) and
			// state 9 stops at x 145 (state 10), each snapping to its stop once x is past it.
			pselect_icon[0] = new Sprite(e, Device.WIDTH, 59, p1_frames[0]);
			pselect_icon[0].state = 3;
			pselect_icon[0].id = 0;
			pselect_display_list[0] = pselect_icon[0];
			// yv is the vertical bob speed; moveSelectIcons reverses it at y 59 and 67. The random
			// part keeps the three sprites out of step.
			pselect_icon[0].yv = 26 + Engine.rndPositive(128);
			pselect_icon[0].sticks = true;

			pselect_icon[1] = new Sprite(e, Device.WIDTH, 59, p1_frames[1]);
			pselect_icon[1].state = 7;
			pselect_icon[1].id = 1;
			pselect_display_list[1] = pselect_icon[1];
			pselect_icon[1].yv = 128 + Engine.rndPositive(128);
			pselect_icon[1].sticks = true;

			pselect_icon[2] = new Sprite(e, Device.WIDTH, 59, p1_frames[2]);
			pselect_icon[2].state = 9;
			pselect_icon[2].id = 2;
			pselect_display_list[2] = pselect_icon[2];
			pselect_icon[2].yv = 26 + Engine.rndPositive(128);
			pselect_icon[2].sticks = true;
		}
	}

	/**
	 * Builds every menu asset and ends on the sound question page. The order matters: the flakes
	 * and level maps need e, sel_arrow must exist before setPage because setPage positions it on
	 * any page with items, and resetLevelIcons needs all three maps.
	 */
	Menu(Engine e) {
		this.e = e;

		cn_logo = new DeviceImage("cn_logo.png");
		initFlakes();
		for (int i = 0; i < level_icons.length; i++) {
			level_icons[i] = new Sprite(this.e, Device.WIDTH + LEVEL_ICON_W * i, Device.MAP_YPOS, new DeviceImage[]{new DeviceImage("levelmap" + i + ".png")});
			level_icons[i].sticks = true;
			level_icons[i].kill();
		}
		level_selector = new DeviceImage("levelselector.png");
		lock = new DeviceImage("lock.png");
		img_glu_logo = new DeviceImage("logo1.png");
		menu_bg = new DeviceImage("menu_bg.png");
		icons = (new DeviceImage("menu_icons.png")).divide(Device.ICON_W, Device.ICON_H);
		restart = new DeviceImage("restart.png");
		DeviceImage p1_frames[][] = new DeviceImage[3][3];
		for (int i = 0; i < p1_frames.length; i++) {
			for (int j = 0; j < p1_frames.length; j++) {
				p1_frames[i][j] = new DeviceImage("p_sel_" + i + "_" + j + ".png");
			}
		}

		pselect_icon[0] = new Sprite(this.e, Device.WIDTH, 59, p1_frames[0]);
		pselect_icon[0].state = 3;
		pselect_icon[0].id = 0;
		pselect_display_list[0] = pselect_icon[0];
		pselect_icon[0].yv = 26 + Engine.rndPositive(128);
		pselect_icon[0].sticks = true;

		pselect_icon[1] = new Sprite(this.e, Device.WIDTH, 59, p1_frames[1]);
		pselect_icon[1].state = 7;
		pselect_icon[1].id = 1;
		pselect_display_list[1] = pselect_icon[1];
		pselect_icon[1].yv = 128 + Engine.rndPositive(128);
		pselect_icon[1].sticks = true;

		pselect_icon[2] = new Sprite(this.e, Device.WIDTH, 59, p1_frames[2]);
		pselect_icon[2].state = 9;
		pselect_icon[2].id = 2;
		pselect_display_list[2] = pselect_icon[2];
		pselect_icon[2].yv = 26 + Engine.rndPositive(128);
		pselect_icon[2].sticks = true;


		p_select_bg = new DeviceImage("p_sel_bg.png");
		ppg_logo = new DeviceImage("qppg_logo.png");
		sel_arrow = new Sprite(this.e, 0, 0, (new DeviceImage("select_arrow.png")).divide(Device.MENU_SELECT_ARROW_W, Device.MENU_SELECT_ARROW_H));
		sel_arrow.sticks = true;
		img_splash = new DeviceImage("title.png");
		// Sets up the sine table before the first tickFlakes, which calls Engine.sin.
		Engine.initSinCos();

		resetLevelIcons();
		setPage(MP_ENABLE_SOUND);


		// Each text page is wrapped once here into lines at most MENU_TEXT_PAGE_W wide. The about
		// text first has the MIDlet-Version application property substituted into it.
		menu_txt_about = Engine.getStrings(Main.get(Main.ABOUT_TEXT, new String[]{"" + Engine.parent.getAppProperty("MIDlet-Version")}), Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
		menu_txt_instructions = Engine.getStrings(Main.get(Main.GAME_INSTRUCTIONS, Device.GAME_CONTROL_KEYS), Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
		communication_failed = Engine.getStrings(Main.text[Main.COMMUNICATION_FAILED], Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
		score_uploaded = Engine.getStrings(Main.text[Main.SCORE_UPLOADED], Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
	}

	/**
	 * item is the 1-based page row. Example: item 2 gives base 4 and fills slots 4 to 7. A row
	 * above 8 would run past the 32-entry array.
	 */
	public void setIconTarget(int item, int left, int right, int up, int down) {
		item--;
		int base = item * 4;
		icon_target[base] = left;
		icon_target[base + 1] = right;
		icon_target[base + 2] = up;
		icon_target[base + 3] = down;
	}

	/**
	 * direction is one of ICON_LEFT_TARGET to ICON_DOWN_TARGET (0 to 3) and is added to the item's
	 * base slot.
	 */
	public int getIconTarget(int item, int direction) {
		item--;
		return icon_target[(item * 4) + direction];
	}

	/**
	 * game_paused makes Back from the instructions return to the pause page instead of the main
	 * menu. MP_MAIN and Back on the pause page clear it.
	 */
	public void setPausePage() {
		setPage(MP_PAUSE);
		game_paused = true;
	}

	/**
	 * Selects level 0 and parks the three maps at x 150, 339 and 528, each killed. It then sends
	 * map 0 toward LEVEL_ICON_START_X and wakes it so it slides in, and moveLevelIcons keeps the
	 * other two beside it.
	 */
	public void resetLevelIcons() {
		curr_level_selected = 0;
		for (int i = 0; i < level_icons.length; i++) {
			level_icons[i].setPos(150 + (LEVEL_ICON_W * i), Device.MAP_YPOS);
			level_icons[i].kill();
		}
		level_icons[curr_level_selected].setToFollowTarget(LEVEL_ICON_START_X, Device.MAP_YPOS);
		level_icons[curr_level_selected].makeAlive();
	}

	/**
	 * Only the selected map moves. When it reaches its target every map is killed, which
	 * allLevelIconsStopped reads as arrival. The other maps are then placed one width away on
	 * either side, using map 2's width and y for all of them. Example: level 0 at x 26 with width
	 * w puts map 1 at 26 + w and map 2 at 26 + 2w.
	 */
	public void moveLevelIcons() {
		if (level_icons[curr_level_selected].isAlive()) {
			level_icons[curr_level_selected].move();
			level_icons[curr_level_selected].stopToTarget();
			if (level_icons[curr_level_selected].hitTarget()) {
				stopAllLevelIcons();
			}
		}
		switch (curr_level_selected) {
			case 0:
				level_icons[1].setPos(level_icons[0].x2i() + level_icons[2].width, level_icons[2].y2i());
				level_icons[2].setPos(level_icons[1].x2i() + level_icons[2].width, level_icons[2].y2i());
				break;
			case 1:
				level_icons[0].setPos(level_icons[1].x2i() - level_icons[2].width, level_icons[2].y2i());
				level_icons[2].setPos(level_icons[1].x2i() + level_icons[2].width, level_icons[2].y2i());
				break;
			case 2:
				level_icons[1].setPos(level_icons[2].x2i() - level_icons[2].width, level_icons[2].y2i());
				level_icons[0].setPos(level_icons[1].x2i() - level_icons[2].width, level_icons[2].y2i());
				break;
		}
	}

	public void stopAllLevelIcons() {
		for (int i = 0; i < level_icons.length; i++) {
			level_icons[i].kill();
		}
	}

	/**
	 * Kill serves as the stopped marker, so a dead selected map means the slide is over and input
	 * is accepted.
	 */
	public boolean allLevelIconsStopped() {
		if (level_icons[curr_level_selected].isDead()) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the selection to item 1, clears the engine cursor and kills any popup, then picks the
	 * page table. It writes item positions according to the item count and parks the arrow on the
	 * selected item. Because the popup is killed here, callers must start any text popup after
	 * calling setPage.
	 */
	public void setPage(int menu_page) {
		this.menu_page = menu_page;
		curr_item_sel = 1;
		int i, k, a, b;
		e.menu_current_cursor = 0;
		e.killPopup();
		

		switch (menu_page) {
			// Returning to the main menu clears the pause and score-browse state and resets the
			// player select and level map animations to their start.
			case MP_MAIN:
				Device.playSound(0, true);
				game_paused = false;
				curr_item_sel = 1;
				do_hi_score_stuff = false;
				got_online_score_response = false;
				uploaded_local_highscores = false;
				curr_menu_page = this.menu_page_main;
				resetSelectIcons();
				resetLevelIcons();
				break;
			case MP_LEVEL_SELECT:
				curr_round_selected = 0;
				curr_menu_page = this.menu_page_level_select;
				break;
			case MP_PLAYER_SELECT:
				curr_menu_page = this.menu_page_player_select;
				break;
			// Returns before the layout step because the splash page has no table. curr_menu_page
			// and the arrow keep their last values, and only the splash counters restart.
			case MP_SPLASH:
				splash_curr_index = 0;
				splash_tick = 0;
				splash_clock = 0;
				return;
			case MP_PAUSE:
				// Pause opens with item 2 selected, and the code below places the arrow on it.
				curr_item_sel = 2;
				Device.playSound(0, true);
				curr_menu_page = this.menu_page_pause;
				break;
			case MP_ABOUT:
				curr_menu_page = this.menu_page_about;
				break;
			case MP_INSTRUCTIONS:
				curr_menu_page = menu_page_instructions;
				break;
			case MP_END_GAME:
				curr_menu_page = this.menu_page_end_game;
				break;
			case MP_EXIT_GAME:
				curr_menu_page = this.menu_page_exit_game;
				break;
			case MP_ENABLE_SOUND:
				curr_menu_page = this.menu_page_enable_sound;
				break;
			// Without uploads, the high score menu is skipped and level select opens in browse
			// mode. The nested call sets this.menu_page and the table, so the layout below runs
			// again on the level select table, which has no items.
			case MP_HIGH_SCORES:
				if (e.upload_enabled) {
					curr_menu_page = menu_page_online_hi_scores;
					upload_score = false;
					get_online_score = false;
					do_hi_score_stuff = false;
				} else {
					do_hi_score_stuff = true;
					this.setPage(MP_LEVEL_SELECT);
				}
				break;
			case MP_RESTART_LEVEL:
				curr_menu_page = this.menu_page_restart_level;
				break;
			case MP_COMMUNICATION_FAILED:
				curr_menu_page = this.menu_page_communication_failed;
				break;
			case MP_SCORE_UPLOADED:
				curr_menu_page = this.menu_page_score_uploaded;
				break;
		}
		//align the menu items
		int icon_size = Device.ICON_W;
		{
			i = 0;
			k = 0;
			a = 0;
			b = 0;
			//number of items on the page, entry 0 holds the soft key icons
			switch (curr_menu_page.length - 1) {
				case 1:
					// A lone item goes at x 98 and has no neighbour in any direction.
					curr_menu_page[1][2] = 98;
					curr_menu_page[1][3] = Device.ICON_START_YPOS;
					setIconTarget(1,
							ICON_TARGET_NONE,
							ICON_TARGET_NONE,
							ICON_TARGET_NONE,
							ICON_TARGET_NONE);
					break;
				case 2:
					// Two items with one icon width between them, centred on 120. Example:
					// icon_size 32 gives x 72 and 136, spanning 72 to 168.
					int xpos = (120 - (icon_size + (icon_size >> 1)));
					int ypos = Device.ICON_START_YPOS;
					// The sound question page uses its own row height.
					if (this.menu_page == MP_ENABLE_SOUND) {
						ypos = Device.ICON_START_YPOS_ENABLE_SOUND;
					}
					curr_menu_page[1][2] = xpos;
					curr_menu_page[1][3] = ypos;
					curr_menu_page[2][2] = xpos + (icon_size + icon_size);
					curr_menu_page[2][3] = ypos;
					break;
				case 3:
					// Three icons centred at x 60, 120 and 180, with the middle one half an icon
					// lower.
					xpos = 60;
					int step = xpos;

					for (i = 1; i < curr_menu_page.length; i++) {
						curr_menu_page[i][2] = (xpos - (icon_size >> 1));
						curr_menu_page[i][3] = Device.ICON_START_YPOS;
						if (i == 2) {
							curr_menu_page[i][3] += (icon_size >> 1);
						}
						xpos += step;
					}

					break;
				case 4:
					// Four items in a diamond around x 120: left, top, right, then bottom.
					xpos = 60;
					ypos = Device.ICON_START_YPOS + (icon_size >> 1);
					curr_menu_page[1][2] = (xpos - (icon_size >> 1));
					curr_menu_page[1][3] = ypos;

					curr_menu_page[2][2] = (xpos * 2 - (icon_size >> 1));
					curr_menu_page[2][3] = ypos - icon_size;

					curr_menu_page[3][2] = (xpos * 3 - (icon_size >> 1));
					curr_menu_page[3][3] = ypos;

					ypos += icon_size;
					curr_menu_page[4][2] = (xpos * 2 - (icon_size >> 1));
					curr_menu_page[4][3] = ypos;
					break;
				case 5:
					// Five items. The top row is centred at 60, 120 and 180, with the middle one
					// raised half an icon. The bottom row is filled right to left (item 4 on the
					// right, item 5 on the left), so stepping through the items goes round the
					// ring.
					xpos = 60;
					ypos = Device.ICON_START_YPOS;
					curr_menu_page[1][2] = (xpos - (icon_size >> 1));
					curr_menu_page[1][3] = ypos;

					curr_menu_page[2][2] = (xpos * 2 - (icon_size >> 1));
					curr_menu_page[2][3] = ypos - (icon_size >> 1);

					curr_menu_page[3][2] = (xpos * 3 - (icon_size >> 1));
					curr_menu_page[3][3] = ypos;

					ypos += icon_size;
					a = (curr_menu_page[1][2] + icon_size);
					curr_menu_page[5][2] = a;
					curr_menu_page[5][3] = ypos;
					curr_menu_page[4][2] = (curr_menu_page[3][2] - (icon_size >> 1));
					curr_menu_page[4][3] = ypos;
					break;
				case 6:
					// Six items. The top row is laid out as for five, but the outer icons sit 5
					// pixels higher. The bottom row is filled right to left: items 4, 5 and 6 go
					// at x 120 + icon, 60 + icon and icon, with the middle one lowered half an
					// icon.
					xpos = 60;
					ypos = Device.ICON_START_YPOS;
					curr_menu_page[1][2] = (xpos - (icon_size >> 1));
					curr_menu_page[1][3] = ypos - 5;

					curr_menu_page[2][2] = (xpos * 2 - (icon_size >> 1));
					curr_menu_page[2][3] = ypos - (icon_size >> 1);

					curr_menu_page[3][2] = (xpos * 3 - (icon_size >> 1));
					curr_menu_page[3][3] = ypos - 5;

					ypos += icon_size;
					curr_menu_page[6][2] = (xpos * 0 + (icon_size));
					curr_menu_page[6][3] = ypos + 5;
					curr_menu_page[5][2] = (xpos * 1 + (icon_size));
					curr_menu_page[5][3] = ypos + (icon_size >> 1);
					curr_menu_page[4][2] = (xpos * 2 + (icon_size));
					curr_menu_page[4][3] = ypos + 5;
					break;
				case 7:
					// Seven items. Four go across from x 30, with the inner two raised half an
					// icon. Three more go below from x 53, filled right to left, with the middle
					// one lowered half an icon.
					xpos = 30;
					ypos = Device.ICON_START_YPOS;
					curr_menu_page[1][2] = xpos;
					curr_menu_page[1][3] = ypos;
					xpos += icon_size;

					curr_menu_page[2][2] = xpos;
					curr_menu_page[2][3] = ypos - (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[3][2] = xpos;
					curr_menu_page[3][3] = ypos - (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[4][2] = xpos;
					curr_menu_page[4][3] = ypos;

					ypos += icon_size;
					xpos = 53;
					curr_menu_page[7][2] = xpos;
					curr_menu_page[7][3] = ypos;
					xpos += icon_size;

					curr_menu_page[6][2] = xpos;
					curr_menu_page[6][3] = ypos + (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[5][2] = xpos;
					curr_menu_page[5][3] = ypos;
					break;
				case 8:
					// Eight items in two rows of four from x 30. The inner pair is raised on the
					// top row and lowered on the bottom row, and both rows are filled left to
					// right.
					xpos = 30;
					ypos = Device.ICON_START_YPOS;
					curr_menu_page[1][2] = xpos;
					curr_menu_page[1][3] = ypos;
					xpos += icon_size;

					curr_menu_page[2][2] = xpos;
					curr_menu_page[2][3] = ypos - (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[3][2] = xpos;
					curr_menu_page[3][3] = ypos - (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[4][2] = xpos;
					curr_menu_page[4][3] = ypos;

					ypos += icon_size;
					xpos = 30;
					curr_menu_page[5][2] = xpos;
					curr_menu_page[5][3] = ypos;
					xpos += icon_size;

					curr_menu_page[6][2] = xpos;
					curr_menu_page[6][3] = ypos + (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[7][2] = xpos;
					curr_menu_page[7][3] = ypos + (icon_size >> 1);
					xpos += icon_size;

					curr_menu_page[8][2] = xpos;
					curr_menu_page[8][3] = ypos;
					break;
				default:
					// Any other count, including pages with only the soft key row, keeps its
					// stored positions.
					break;
			}
		}

		// The arrow is set at the centre of the selected icon and killed, so it does not animate
		// until an arrow key picks a new item. A page with only row 0 has no item to point at.
		if (curr_menu_page.length > 1) {
			sel_arrow.setPos(curr_menu_page[curr_item_sel][2] + (icon_size >> 1), curr_menu_page[curr_item_sel][3] + (icon_size >> 1));
			sel_arrow.kill();
		}

	}

	/**
	 * Advances one round and returns true when the move crossed into another level. If the next
	 * round within the level is locked, it stops at once. Past round 3 the move goes to the next
	 * level's round 0, or from level 2 back to level 0 round 0. If that target is locked, the
	 * round is set back to 3 and nothing moves.
	 */
	public boolean moveRoundUp() {
		boolean lead;
		lead = false;


		if (curr_round_selected < 3) {
			//check level unlocked
			int round_index = curr_level_selected * Device.MAX_ROUNDS + (curr_round_selected + 1);
			if (!e.isLevelUnlocked(round_index)) {
				return false;
			}
		}
		curr_round_selected++;
		if (curr_round_selected > 3) {
			curr_round_selected = 0;
			lead = true;
			// From the last level the wrap goes to the first one: setting level 1 and then calling
			// moveLevelRight lands on level 0, animates map 0 and clears the round.
			if (curr_level_selected == 2) {
				curr_round_selected = 0;
				curr_level_selected = 1;
				moveLevelRight();
				curr_round_selected = 0;
				return true;
			}

		}
		//check level unlocked: after a wrap, the next level's first round
		int round_index = (lead ? curr_level_selected + 1 : curr_level_selected) * Device.MAX_ROUNDS + curr_round_selected;
		// When the wrapped-to round is locked the step is undone and nothing moves.
		if (!e.isLevelUnlocked(round_index)) {
			//go back to last position
			curr_round_selected = 3;
			lead = false;
		} else if (lead) {
			// Example: level 0 round 3, with flat round MAX_ROUNDS unlocked, ends on level 1 round
			// 0 with map 1 sliding in, and the method returns true.
			moveLevelLeft();
		}
		return lead;
	}

	/**
	 * Steps back one round and returns true when it crossed a level. From level 0 round 0 it wraps
	 * to level 2 round 3, but only while isLevelUnlocked(11) holds.
	 */
	public boolean moveRoundDown() {
		boolean lead = false;
		//check level unlocked		
		if (curr_level_selected == 0 && curr_round_selected == 0 && !e.isLevelUnlocked(11)) {
			return false;
		}

		curr_round_selected--;
		if (curr_round_selected < 0) {
			curr_round_selected = 3;
			if (curr_level_selected == 0) {
				// Setting level 1 and then calling moveLevelLeft lands on level 2 and slides map 2
				// in.
				curr_level_selected = 1;
				moveLevelLeft();
				curr_round_selected = 3;
				return true;
			}

			lead = true;
			switch (curr_level_selected) {
				case 0:
					moveLevelRight();
					break;
				case 1:
					moveLevelRight();
					break;
				case 2:
					moveLevelRight();
					break;
			}
			// moveLevelRight resets the round to 0 when it reaches level 0, so a step back from
			// level 1 must set round 3 again here.
			if (curr_level_selected == 0) {
				curr_round_selected = 3;
			}

		}
		return lead;
	}

	/**
	 * Flat round index, the same form that loadLevel and isLevelUnlocked take.
	 */
	public int getCurrLevelSel() {
		return curr_level_selected * Device.MAX_ROUNDS + curr_round_selected;
	}

	/**
	 * Called right after setPage, which has reset the selection to 1, to put the arrow back where
	 * fire was last pressed. prev_item_sel must be a valid row of the page now shown.
	 */
	public void setPrevSel() {
		curr_item_sel = prev_item_sel;
		sel_arrow.setPos(curr_menu_page[curr_item_sel][2] + (Device.ICON_W >> 1), curr_menu_page[curr_item_sel][3] + (Device.ICON_W >> 1));
		sel_arrow.kill();
	}

	/**
	 * One menu frame. It runs a pending level load if one is flagged; otherwise it moves the
	 * flakes and handles input for the current page.
	 */
	public void tick() {

		if (doLoadLevelNext) {
			Engine.game_state = Engine.GS_LOADING;
			Engine.instance.paintLoading();
			
			// The character id is read before unloadMenuGraphics nulls pselect_icon, which
			// getSelectedCharId scans.
			e.selected_ppg_index = this.getSelectedCharId();
			this.unloadMenuGraphics();
			Engine.instance.loadGameGfx();
			doLoadLevelNext = false;
			e.reloadGameGraphics();
			e.loadLevel(curr_level_selected * Device.MAX_ROUNDS + curr_round_selected);
			// The level music track is the level number plus 1; track 0 is what the menu pages
			// play. Example with MAX_ROUNDS 4: game level 5 plays track 2.
			Device.playSound(((e.curr_game_level / Device.MAX_ROUNDS) + 1), true);
			return;
		}
		tickFlakes();
		switch (menu_page) {
			case MP_MAIN:
			case MP_PAUSE:
			case MP_END_GAME:
			case MP_EXIT_GAME:
			case MP_ENABLE_SOUND:
			case MP_HIGH_SCORES:
			case MP_RESTART_LEVEL:
				// Icon pages share one input path. The arrow keys move the selection first; then
				// fire acts on the selected row, or Back leaves the page.
				tickMenuSelectionArrow();

				//check if the menu button was pressed and act accordingly
				//Once an item is selected the state is recorded in prev_item_sel
				//so that if back is pressed the pointer can still be intact 
				//When moving to another state the curr_item_sel is set back to 1
				if (e.fireKeyPressed() && e.key_released) {
					e.key_released = false;
					prev_item_sel = curr_item_sel;

					switch (menu_page) {

						case MP_MAIN:
							// Main and pause act on the icon id in column 1, so each page table
							// can order its items freely.
							switch (curr_menu_page[curr_item_sel][1]) {
								case ID_NEW_GAME:
									setPage(MP_PLAYER_SELECT);
									break;
								case ID_INSTRUCTIONS:
									setPage(MP_INSTRUCTIONS);
									e.initMenuTextPopup(menu_txt_instructions);
									break;
								case ID_HISCORES:
									setPage(MP_HIGH_SCORES);
									break;
								case ID_EXIT:
									setPage(MP_EXIT_GAME);
									break;
								// Toggles vibration, calls Device.vibrate(50) as feedback when it
								// turns on, and stores the settings with saveRMS(0). The icon's
								// cross is redrawn from the flag.
								case ID_VIBRATION:
									Engine.vibration_on = !Engine.vibration_on;
									if (Engine.vibration_on) {
										Device.vibrate(50);
									}
									Engine.saveRMS(0);
									break;
								case ID_SOUND:
									// Turning sound on restarts track 0; turning it off stops
									// playback.
									Engine.sound_on = !Engine.sound_on;
									if (Engine.sound_on) {
										Device.playSound(0, true);
									} else {
										Device.stopSound();
									}
									Engine.saveRMS(0);
									break;
								case ID_ABOUT:
									setPage(MP_ABOUT);
									e.initMenuTextPopup(menu_txt_about);
									break;
							}
							break;
						case MP_PAUSE:
							switch (curr_menu_page[curr_item_sel][1]) {
								case ID_INSTRUCTIONS:
									setPage(MP_INSTRUCTIONS);
									e.initMenuTextPopup(menu_txt_instructions);
									break;
								case ID_VIBRATION:
									Engine.vibration_on = !Engine.vibration_on;
									if (Engine.vibration_on) {
										Device.vibrate(50);
									}
									Engine.saveRMS(0);
									break;
								case ID_SOUND:
									Engine.sound_on = !Engine.sound_on;
									if (Engine.sound_on) {
										Device.playSound(0, true);
									} else {
										Device.stopSound();
									}
									Engine.saveRMS(0);
									break;
								case ID_MAIN_MENU:
									setPage(MP_END_GAME);
									break;
								case ID_RESTART:
									setPage(MP_RESTART_LEVEL);
									break;
							}
							break;
						case MP_RESTART_LEVEL:
							// A confirmed restart reloads the game graphics and starts the level
							// again; the menu page itself is not changed here.
							e.reloadGameGraphics();
							e.startGameLevel();
							break;
						case MP_END_GAME:
							setPage(MP_MAIN);
							break;
						case MP_EXIT_GAME:
							Engine.saveRMS(0);
							e.exit();
							break;
						case MP_ENABLE_SOUND:
							Engine.instance.paintLoading();
							// The two items share ID_SOUND, so the choice is made on the text id:
							// SOUND_ON turns sound on and SOUND_OFF turns it off. Either way the
							// splash page follows.
							switch (curr_menu_page[curr_item_sel][0]) {
								case Main.SOUND_ON:
									Engine.sound_on = true;
									Device.playSound(0, true);
									Engine.saveRMS(0);
									setPage(MP_SPLASH);
									break;
								case Main.SOUND_OFF:
									Engine.sound_on = false;
									Engine.saveRMS(0);
									setPage(MP_SPLASH);
									break;
							}
							break;
						case MP_HIGH_SCORES:
							// All three items share ID_HISCORES, so the text id in column 0
							// decides the action.
							switch (curr_menu_page[curr_item_sel][0]) {
								case Main.LOCAL_SCORES:
									do_hi_score_stuff = true;
									upload_score = false;
									get_online_score = false;
									setPage(MP_LEVEL_SELECT);
									break;
								case Main.ONLINE_SCORES:
									do_hi_score_stuff = true;
									upload_score = false;
									get_online_score = true;
									setPage(MP_LEVEL_SELECT);
									break;
								case Main.UPLOAD_SCORES:
									// If every round's uploaded flag is already set, the
									// connection is skipped and the uploaded message is shown
									// directly.
									boolean not_uploaded = false;
									for (int i = 0; i < Engine.NUM_ROUNDS; i++) {
										if (!Engine.score_uploaded_flags[i]) {
											not_uploaded = true;
											break;
										}
									}
									if (!not_uploaded) {
										uploaded_local_highscores = true;
									}

									if (!uploaded_local_highscores) {
										e.paintCommunicating();
										try {

											// Opens the score connector for HISCORE_URL and hands
											// it each round not yet sent, with its name, score and
											// round index.
											e.initScoreConnector(e.HISCORE_URL, 1);
											for (int i = 0; i < Engine.NUM_ROUNDS; i++) {
												if (!Engine.score_uploaded_flags[i]) {
													e.addScoreToUpload(Engine.online_names[i], "" + Engine.online_scores[i], i, 0);
												}
											}
											Engine.debug("   e.addScoreToUpload(;");

										} catch (Exception ex) {
											Engine.debug("messed up");
											Engine.communication_failed = true;
										}
										// The failure flag is set by the connector calls or by a
										// throw above; it is cleared here so the next try starts
										// fresh.
										if (Engine.communication_failed) {
											Engine.communication_failed = false;
											setPage(MP_COMMUNICATION_FAILED);
											e.initPopup(Device.POPUP_TEXT_WIN_X, 160, Device.POPUP_TEXT_WIN_W, (communication_failed.length * Device.FONT_MANAGER_HEIGHT), communication_failed, Device.MENU_POPUP_MAX_TEXT_LINES);
										} else {
											// On success, every round is marked sent and saved,
											// and the cached online scores are marked stale so the
											// next online view fetches them again.
											uploaded_local_highscores = true;
											got_online_score_response = false;
											for (int i = 0; i < Engine.NUM_ROUNDS; i++) {
												Engine.score_uploaded_flags[i] = true;
											}
											Engine.saveRMS(0);
											setPage(MP_SCORE_UPLOADED);
											e.initPopup(Device.POPUP_TEXT_WIN_X, 160, Device.POPUP_TEXT_WIN_W, (score_uploaded.length * Device.FONT_MANAGER_HEIGHT), score_uploaded, Device.MENU_POPUP_MAX_TEXT_LINES);
										}
										Engine.paintCommunicating = false;
									} else {
										setPage(MP_SCORE_UPLOADED);
										e.initPopup(Device.POPUP_TEXT_WIN_X, 160, Device.POPUP_TEXT_WIN_W, (score_uploaded.length * Device.FONT_MANAGER_HEIGHT), score_uploaded, Device.MENU_POPUP_MAX_TEXT_LINES);
									}
									break;
							}
							break;
					}

					break;
				} else if (e.backKeyPressed() && e.key_released) {
					// Clears keystate[7] or keystate[8], chosen by reverse_tooltips, the same flag
					// that swaps the sides of the OK and Back icons.
					if (Engine.reverse_tooltips) {
						e.keystate[7] = false;
					} else {
						e.keystate[8] = false;
					}
					e.key_released = false;
					// The page is copied before setPage can change the field, so the restore below
					// depends on the page Back was pressed on. Nothing is restored from the main
					// page or the sound question page.
					int menu_page = this.menu_page;
					switch (this.menu_page) {
						// Back on the pause page resumes play: the popup goes, the game graphics
						// reload, the saved game state and the level music return, and the HUD is
						// redrawn. menu_page stays MP_PAUSE.
						case MP_PAUSE:
							game_paused = false;
							e.killPopup();
							e.reloadGameGraphics();
							Engine.game_state = e.prev_game_state;
							Device.playSound(((e.curr_game_level / Device.MAX_ROUNDS) + 1), true);
							e.drawHud = true;
							break;
						case MP_EXIT_GAME:
							setPage(MP_MAIN);
							break;
						case MP_HIGH_SCORES:
							setPage(MP_MAIN);
							break;
						case MP_END_GAME:
							setPausePage();
							break;
						case MP_RESTART_LEVEL:
							setPausePage();
							break;
					}
					if (menu_page != MP_MAIN && menu_page != MP_ENABLE_SOUND) {
						setPrevSel();
					}
				}

				break;
			case MP_LEVEL_SELECT:
				// The map slide runs every tick, but keys are read only after the selected map has
				// arrived, so a round change cannot start mid-slide.
				moveLevelIcons();
				if (allLevelIconsStopped()) {
					// keystate[3] steps back a round and keystate[4] steps forward, each once per
					// key press.
					if ((e.keystate[3]) && e.key_released) {
						e.key_released = false;
						moveRoundDown();
					} else if ((e.keystate[4]) && e.key_released) {
						e.key_released = false;
						moveRoundUp();
					}

					if (e.fireKeyPressed() && e.key_released) {
						e.key_released = false;
						// In play mode only an unlocked round starts. The loading screen is
						// painted now, and the load itself happens on the next tick through
						// doLoadLevelNext.
						if (!do_hi_score_stuff) {
							//check level unlocked
							if (e.isLevelUnlocked(curr_level_selected * Device.MAX_ROUNDS + curr_round_selected)) {
								
								e.paintLoading();
								doLoadLevelNext = true;
							}
						} else {
							if (!get_online_score) {
								// setPage comes first because it kills the popup that
								// initMenuTextPopup then opens.
								setPage(MP_SHOW_HIGH_SCORES);
								high_scores = Engine.getStrings(e.getHighScoreStringPage(curr_level_selected * Device.MAX_ROUNDS + curr_round_selected), Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
								e.initMenuTextPopup(high_scores);

							} else {
								// Online scores are fetched once after each visit to the main menu
								// or after an upload; later views reuse e.online_high_scores.
								if (!got_online_score_response) {
									e.paintCommunicating();
									try {


										e.initScoreConnector(e.HISCORE_URL, 2);
										Engine.debug("e.initScoreConnector(e.HISCORE_URL,0);");

									} catch (Exception ex) {
										Engine.debug("messed up");
										Engine.communication_failed = true;
									}
									if (Engine.communication_failed) {
										Engine.communication_failed = false;
										setPage(MP_COMMUNICATION_FAILED);
										e.initPopup(Device.POPUP_TEXT_WIN_X, 160, Device.POPUP_TEXT_WIN_W, (communication_failed.length * Device.FONT_MANAGER_HEIGHT), communication_failed, Device.MENU_POPUP_MAX_TEXT_LINES);
									} else {
										got_online_score_response = true;
										setPage(MP_SHOW_HIGH_SCORES);
										Engine.debug("error, " + e.online_high_scores[curr_level_selected * Device.MAX_ROUNDS + curr_round_selected]);
										high_scores = Engine.getStrings(e.online_high_scores[curr_level_selected * Device.MAX_ROUNDS + curr_round_selected], Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
										e.initMenuTextPopup(high_scores);
									}
									Engine.paintCommunicating = false;
								} else {
									setPage(MP_SHOW_HIGH_SCORES);
									high_scores = Engine.getStrings(e.online_high_scores[curr_level_selected * Device.MAX_ROUNDS + curr_round_selected], Device.MENU_TEXT_PAGE_W, Device.FONT_MANAGER);
									e.initMenuTextPopup(high_scores);
								}
							}
						}
					}

					// Checked after fire in the same tick. Fire clears key_released, so one press
					// cannot do both. In play mode Back returns to player select; in browse mode
					// it returns to the high score menu or the main menu.
					if (e.backKeyPressed() && e.key_released) {
						e.key_released = false;
						if (!do_hi_score_stuff) {
							setPage(MP_PLAYER_SELECT);
						} else {
							if (e.upload_enabled) {
								setPage(MP_HIGH_SCORES);
							} else {
								setPage(MP_MAIN);
							}
						}
					}
				}
				break;
			case MP_PLAYER_SELECT:
				// The sprites move every tick; the two selection methods ignore presses until all
				// three have come to rest.
				moveSelectIcons();

				if (e.keystate[3] && e.key_released) {
					e.key_released = false;
					movePlayerSelectionToLeft();
				}
				if (e.keystate[4] && e.key_released) {
					e.key_released = false;
					movePlayerSelectionToRight();
				}
				if (e.fireKeyPressed() && e.key_released) {
					e.key_released = false;
					setPage(MP_LEVEL_SELECT);
				} else if (e.backKeyPressed() && e.key_released) {
					e.key_released = false;
					setPage(MP_MAIN);
					// Restores the main menu selection, which was New Game when this page was
					// opened.
					setPrevSel();
				}
				break;
			case MP_COMMUNICATION_FAILED:
			case MP_SCORE_UPLOADED:
			case MP_SHOW_HIGH_SCORES:
			case MP_ABOUT:
			case MP_INSTRUCTIONS:
				// Text pages: the popup updates each tick, and Back leaves.
				e.tickPopup();
				// setPage has no case for MP_SHOW_HIGH_SCORES, so curr_menu_page is still the
				// level select table. Its OK slot is hidden while scores are shown and set back to
				// ID_OK on Back below, so level select keeps its OK icon.
				if (this.menu_page == MP_SHOW_HIGH_SCORES && do_hi_score_stuff) {
					curr_menu_page[0][0] = NO_BUTTON;
				}
				if (e.backKeyPressed() && e.key_released) {
					e.key_released = false;
					// Upload result pages always return to the high score menu.
					if (this.menu_page == MP_COMMUNICATION_FAILED || this.menu_page == MP_SCORE_UPLOADED) {
						setPage(MP_HIGH_SCORES);
						break;
					}
					if (this.menu_page == MP_SHOW_HIGH_SCORES) {
						curr_menu_page[0][0] = Menu.ID_OK;
					}

					if (do_hi_score_stuff) {
						setPage(MP_LEVEL_SELECT);
						break;
					}
					// Instructions opened from the pause page go back to it. Every other text page
					// goes to the main menu with its selection restored.
					if (game_paused && this.menu_page == MP_INSTRUCTIONS) {
						setPausePage();
					} else {
						setPage(MP_MAIN);
					}
					setPrevSel();
				}
				break;
			case MP_SPLASH:
				// The splash counters advance every tick. Example: splash_tick runs from 1 to 21
				// before index 0 moves to 1, and the same happens for index 1. After that, index
				// 2, the title, stays.
				if(++splash_clock > MAX_SPLASH_CLOCK){
					splash_clock = 0;
				}

				if(++flash_timer > 10){
					flash_timer = 0;
				}
				if(splash_curr_index < (splash_delays.length - 1)){
					if(++splash_tick > splash_delays[splash_curr_index]){
						splash_tick = 0;
						if(splash_curr_index < (splash_delays.length - 1)){
							splash_curr_index++;
							
							// A key already held when the title appears must be released and
							// pressed again; otherwise it would skip the title at once.
							if((splash_curr_index >= (splash_delays.length - 1)) && (e.key_pressed)){
								e.key_released = false;
							}
						}
					}
				}

				// Any key except Back or the native back key leaves the title for the main menu.
				if ((splash_curr_index >= (splash_delays.length - 1)) && (e.key_pressed) && (!e.nativeBackKeyPressed()) && (!e.backKeyPressed()) && (e.key_released)){
					
					setPage(MP_MAIN);
					e.key_released = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * When keyPressedByCommand is 0, reports a release of key code -5 to the engine and marks keys
	 * as released.
	 */
	private void doSpecialKeyStuff(){
		if (e.keyPressedByCommand == 0) {
			e.keyReleased(-5);//emulate keyRelease
			e.key_pressed = false;
			e.key_released = true;
		}
	}

	/**
	 * keystate[3] or [1] steps to the previous item and keystate[4] or [2] to the next, with
	 * wrap-around. On a seven-item page, stepping back from item 1 goes to 7, and stepping forward
	 * from 7 goes to 1. The arrow then chases the icon centre until stopToTarget halts it.
	 */
	public void tickMenuSelectionArrow() {

		if (((e.keystate[3]) || (e.keystate[1])) && e.key_released) {
			e.key_released = false;
			curr_item_sel--;
			if (curr_item_sel < 1) {
				curr_item_sel = curr_menu_page.length - 1;
			}
			sel_arrow.setToFollowTarget(curr_menu_page[curr_item_sel][2] + (Device.ICON_W >> 1), curr_menu_page[curr_item_sel][3] + (Device.ICON_W >> 1));
			sel_arrow.makeAlive();
		}
		if (((e.keystate[4]) || (e.keystate[2])) && e.key_released) {
			e.key_released = false;

			curr_item_sel++;
			if (curr_item_sel > (curr_menu_page.length - 1)) {
				curr_item_sel = 1;
			}
			sel_arrow.setToFollowTarget(curr_menu_page[curr_item_sel][2] + (Device.ICON_W >> 1), curr_menu_page[curr_item_sel][3] + (Device.ICON_W >> 1));
			sel_arrow.makeAlive();
		}
		if (sel_arrow.isAlive()) {
			sel_arrow.move();
			sel_arrow.stopToTarget();
		}
	}

	/**
	 * The next level's map slides in to LEVEL_ICON_START_X, and the level index rises but stays at
	 * most 2. On level 2 nothing animates.
	 */
	public void moveLevelLeft() {
		if (curr_level_selected < 2) {
			level_icons[curr_level_selected + 1].setToFollowTarget(LEVEL_ICON_START_X, Device.MAP_YPOS);
			level_icons[curr_level_selected + 1].makeAlive();
		}
		curr_level_selected++;
		if (curr_level_selected > 2) {
			curr_level_selected = 2; //clamp to the last level
		}
	}

	/**
	 * The previous level's map slides in. Reaching level 0 also resets the round to 0, which
	 * moveRoundDown undoes when it needs round 3.
	 */
	public void moveLevelRight() {
		if (curr_level_selected > 0) {
			level_icons[curr_level_selected - 1].setToFollowTarget(LEVEL_ICON_START_X, Device.MAP_YPOS);
			level_icons[curr_level_selected - 1].makeAlive();
		}
		curr_level_selected--;
		if (curr_level_selected <= 0) {
			curr_level_selected = 0; //clamp to the first level
			curr_round_selected = 0;
		}
	}

	/**
	 * Interpolates each RGB channel in a straight line from color1 at 0 to color2 at
	 * num_pixels_total. Masking after the multiply and divide keeps each result inside its own
	 * byte. Example: 0x000000 to 0xFF0000 at 1 of 2 gives 0xFF0000 / 2 = 0x7F8000, masked to
	 * 0x7F0000. The red difference times num_pixel_curr must fit in an int, which holds up to 128
	 * steps. A num_pixels_total of 0 with a nonzero position divides by zero.
	 */
	public static int getColor(int color1, int color2, int num_pixel_curr, int num_pixels_total) {
		//at either end return the end color immediately
		if (num_pixel_curr == 0) {
			return color1;
		}
		if (num_pixel_curr == num_pixels_total) {
			return color2;
		}
		int r1 = color1 & 0x00FF0000;
		int r2 = color1 & 0x0000FF00;
		int r3 = color1 & 0x000000FF;
		r1 = (((color2 & 0x00FF0000) - r1) * num_pixel_curr / num_pixels_total & 0x00FF0000) + r1;
		r2 = (((color2 & 0x0000FF00) - r2) * num_pixel_curr / num_pixels_total & 0x0000FF00) + r2;
		r3 = ((color2 & 0x000000FF) - r3) * num_pixel_curr / num_pixels_total + r3;
		return (r1 | r2 | r3);
	}

	/**
	 * Draws in layers: the page background first, then the flakes and icons for every page but the
	 * splash, then the page's own text, maps or sprites. The splash page draws on its own and
	 * returns.
	 */
	public void paint(Graphics g) {


		switch (menu_page) {
			case MP_MAIN:
			case MP_NEW_GAME:
			case MP_LEVEL_SELECT:
			case MP_PAUSE:
			case MP_ABOUT:
			case MP_INSTRUCTIONS:
			case MP_END_GAME:
			case MP_EXIT_GAME:
			case MP_ENABLE_SOUND:
			case MP_HIGH_SCORES:
			case MP_SHOW_HIGH_SCORES:
			case MP_RESTART_LEVEL:
			case MP_COMMUNICATION_FAILED:
			case MP_SCORE_UPLOADED:
				// One extra tile covers any remainder when the screen width is not a multiple of
				// the tile width.
				int tiles_across = (Device.WIDTH / menu_bg.width) + 1;
				for (int i = 0; i < tiles_across; i++) {
					menu_bg.drawImage(g, i * menu_bg.width, 0);
				}
				break;
			case MP_PLAYER_SELECT:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, Device.WIDTH, Device.HEIGHT);
				// Fills white first, then repeats the player select tile down a centred column,
				// with one extra row for any remainder.
				int rows = (Device.HEIGHT / p_select_bg.height) + 1;
				for (int i = 0; i < rows; i++) {
					p_select_bg.drawImage(g, (Device.WIDTH - p_select_bg.width) / 2, i * p_select_bg.height);
				}
				break;
		}

		switch (menu_page) {
			case MP_SPLASH:
				switch (splash_curr_index) {
					// Index 0 shows a logo centred at (120, 160) on white, index 1 shows another
					// logo after cls, and index 2 shows the title with a blinking prompt.
					case 0:
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, Device.WIDTH, Device.HEIGHT);
						cn_logo.drawImage(g, (120 - (cn_logo.width >> 1)), (160 - (cn_logo.height >> 1)));
						break;
					case 1:		
						e.cls(g, 0);
						img_glu_logo.drawImage(g, (120 - (img_glu_logo.width >> 1)), (160 - (img_glu_logo.height >> 1)));
						break;
					case 2:
						
						{
							img_splash.drawImage(g, 0, 0);
							ppg_logo.drawImage(g, (120 - (ppg_logo.width >> 1)), PPG_LOGO_Y);
							if(flash_timer < 7){
								e.drawFMString(g, Main.get(Main.PRESS_ANY_KEY), 120, 213, 0xFFFFFF, (Graphics.HCENTER | Graphics.BOTTOM));
							}
						}
					default:
						break;
				}
				return;
		}

		
		// The flakes go under the icons so the icons stay readable.
		drawFlakes(g);
		drawMenuIconPage(g);
		
		
		switch (menu_page) {
			case MP_MAIN:
			case MP_PAUSE:
			case MP_END_GAME:
			case MP_EXIT_GAME:
			case MP_HIGH_SCORES:
			case MP_RESTART_LEVEL:
			case MP_ENABLE_SOUND:
				ppg_logo.drawImage(g, (120 - (ppg_logo.width >> 1)), PPG_LOGO_Y);
				drawMenuPageTextStrip(g);
				sel_arrow.draw(g, 0, 0);
				if (menu_page == MP_ENABLE_SOUND) {
					drawTextStrip(g, Main.text[Main.ENABLE_SOUND], Device.TEXT_STRIP_YPOS);
				}
				break;
			case MP_LEVEL_SELECT:
				// o_x centres map 0's width on x 120. Round markers and locks go at o_x plus the
				// Device.map_rounds_pos offsets.
				int o_x = 120 - (level_icons[0].width >> 1);
				level_icons[0].draw(g, 0, 0);
				level_icons[1].draw(g, 0, 0);
				level_icons[2].draw(g, 0, 0);

				// Round names start at LEVEL1_NAME, one per flat round index 0..11.
				int text_index = Main.LEVEL1_NAME + ((curr_level_selected * Device.MAX_ROUNDS) + curr_round_selected);
				drawTextStrip(g, Main.text[text_index], Device.TEXT_STRIP_YPOS);

				// Header: the level name in play mode, or which score list is being browsed.
				if (!do_hi_score_stuff) {
					switch (curr_level_selected) {
						case 0:
							drawTextStrip(g, Main.text[Main.LEVEL1], 2);
							break;
						case 1:
							drawTextStrip(g, Main.text[Main.LEVEL2], 2);
							break;
						case 2:
							drawTextStrip(g, Main.text[Main.LEVEL3], 2);
							break;
					}
				} else {
					if (get_online_score) {
						drawTextStrip(g, Main.text[Main.ONLINE_HIGH_SCORES], 2);
					} else {
						drawTextStrip(g, Main.text[Main.HIGH_SCORES], 2);
					}
				}


				//mark locked rounds and blink the selector on the current round
				if (allLevelIconsStopped()) {
					int round_index = curr_level_selected * Device.MAX_ROUNDS + curr_round_selected;
					drawCurrLevelRoundIcons(g, o_x);
					if (e.isLevelUnlocked(round_index)) {
						// Locks and the selector appear only once the map has stopped. Engine.tick
						// & 4 shows the selector for 4 ticks and hides it for the next 4.
						if ((Engine.tick & 4) > 0) {
							level_selector.drawImage(g, o_x + (Device.map_rounds_pos[round_index][0]) - 1, Device.MAP_YPOS + (Device.map_rounds_pos[round_index][1]) - 1);
						}
					}
				}

				// The level arrows appear only after flat round 1 is unlocked.
				if (e.isLevelUnlocked(1)) {
					drawIcon(g, ID_LEFT_ARROW, 0, Device.MAP_YPOS + (level_icons[0].height));
					drawIcon(g, ID_RIGHT_ARROW, 195, Device.MAP_YPOS + (level_icons[0].height));

				}

				break;
			case MP_PLAYER_SELECT:
				drawSelectIcons(g);
				drawTextStrip(g, e.character_names[getSelectedCharId()], Device.TEXT_STRIP_YPOS);

				break;
			case MP_SCORE_UPLOADED:
			case MP_COMMUNICATION_FAILED:
			case MP_SHOW_HIGH_SCORES:
			case MP_ABOUT:
			case MP_INSTRUCTIONS:
				ppg_logo.drawImage(g, (120 - (ppg_logo.width >> 1)), PPG_LOGO_Y);
				//popup
				e.paintPopup(g);
				// Page titles are drawn over the popup at y 142, but only once e.popup_state is at
				// least 2.
				if ((e.popup_state >= 2) && ((menu_page == MP_ABOUT) || (menu_page == MP_INSTRUCTIONS) || (menu_page == MP_SHOW_HIGH_SCORES))) {
					int y = 142;
					g.setColor(0xffffff);
					g.setFont(Device.FONT_MANAGER);
					switch (menu_page) {

						case MP_ABOUT:
							g.drawString(Main.text[Main.ABOUT], 120, y, Graphics.HCENTER | Graphics.TOP);
							break;
						case MP_INSTRUCTIONS:
							g.drawString(Main.text[Main.INSTRUCTIONS], 120, y, Graphics.HCENTER | Graphics.TOP);
							break;
						case MP_SHOW_HIGH_SCORES:
							text_index = Main.LEVEL1_NAME + ((curr_level_selected * Device.MAX_ROUNDS) + curr_round_selected);
							g.drawString(Main.text[text_index], 120, y, Graphics.HCENTER | Graphics.TOP);
							break;
						default:
							break;
					}

				}
				break;
		}

	}

	/**
	 * Fills 21 bands graded from 0x38BEF3 toward white. Each band is HEIGHT / 21 + 1 pixels high
	 * so the bands cover the screen; HEIGHT 320 gives 16-pixel bands, 336 pixels in all. i stops
	 * at 20, so the last band is 20/21 of the way and not pure white.
	 */
	private void drawMenuBg(Graphics g) {
		int bg_pixels = 21;
		int pixel_height = (Device.HEIGHT / bg_pixels) + 1;
		for (int i = 0; i < bg_pixels; i++) {
			g.setColor(getColor(0x38BEF3, 0xFFFFFF, i, bg_pixels));
			g.fillRect(0, i * pixel_height, Device.WIDTH, pixel_height);
		}
	}

	/**
	 * Draws a lock on each locked round of the selected level, at that round's map offset.
	 */
	public void drawCurrLevelRoundIcons(Graphics g, int o_x) {
		int start = curr_level_selected * Device.MAX_ROUNDS;

		for (int i = start; i < start + Device.MAX_ROUNDS; i++) {
			if (!e.isLevelUnlocked(i)) {
				lock.drawImage(g, o_x + (Device.map_rounds_pos[i][0]), Device.MAP_YPOS + (Device.map_rounds_pos[i][1]));
			}
		}
	}

	/**
	 * Joins each round of the selected level to the next with a line. Both ends are offset by half
	 * the size of round i's marker, which is the lock size when round i is locked.
	 */
	public void drawMapLines(Graphics g, int o_x) {
		int start = curr_level_selected * Device.MAX_ROUNDS;
		g.setColor(0x738791);
		for (int i = start; i < start + Device.MAX_ROUNDS - 1; i++) {
			int hw = (e.isLevelUnlocked(i)) ? mapMarker.width >> 1 : lock.width >> 1;
			int hh = (e.isLevelUnlocked(i)) ? mapMarker.height >> 1 : lock.height >> 1;
			g.drawLine(o_x + (Device.map_rounds_pos[i][0]) + hw, Device.MAP_YPOS + (Device.map_rounds_pos[i][1]) + hh, o_x + (Device.map_rounds_pos[i + 1][0]) + hw, Device.MAP_YPOS + (Device.map_rounds_pos[i + 1][1]) + hh);
		}
	}

	/**
	 * Returns the id of the sprite resting in the centre (state 4) and records its slot in
	 * selectedGirl. While no sprite is resting there, the last recorded value is returned.
	 */
	public int getSelectedCharId() {

		int index = 0;
		while (index < pselect_icon.length) {
			if (pselect_icon[index].state == 4) {
				selectedGirl = index;
				switch (pselect_icon[index].id) {
					case 0:
						return 0;
					case 1:
						return 1;
					case 2:
						return 2;
				}
				break;
			}
			index++;
		}
		return selectedGirl;
	}

	/**
	 * OK sits bottom-left and Back bottom-right; the two swap when reverse_tooltips is set.
	 */
	public void drawOKIcon(Graphics g) {
		drawIcon(g, Menu.ID_OK, ((Engine.reverse_tooltips) ? 194 : 1), 273);
	}

	public void drawBackIcon(Graphics g) {

		drawIcon(g, ID_BACK, ((Engine.reverse_tooltips) ? 1 : 194), 273);

	}

	public void drawIcon(Graphics g, int icon_id, int x, int y) {
		DeviceImage image;
		if (icon_id == Menu.ID_RESTART) {
			image = restart;
		} else {
			image = icons[icon_id];
		}
		image.drawImage(g, x, y);
	}

	/**
	 * Sets the full clip first so an earlier clip cannot cut the strip. The strip is a black bar
	 * 232 pixels wide from x 4, with the text centred on 120.
	 */
	public void drawTextStrip(Graphics g, String text, int y) {
		e.setFullClip(g);
		g.setColor(0x000000);
		g.fillRect(4, y, 232, Device.TEXT_STRIP_HEIGHT);
		e.drawFMString(g, text, 120, y + 2, MENU_TEXT_COLOR, Graphics.HCENTER | Graphics.TOP);
	}

	public void drawMenuPageTextStrip(Graphics g) {
		e.setFullClip(g);
		g.setColor(0x000000);
		g.fillRect(4, Device.TEXT_STRIP_YPOS, 232, Device.TEXT_STRIP_HEIGHT);
		// A page with only the soft key row has no item text.
		if (curr_menu_page.length > 1) {
			e.drawFMString(g, Main.text[curr_menu_page[curr_item_sel][0]], 120, Device.TEXT_STRIP_YPOS + 1, MENU_TEXT_COLOR, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void drawMenuIconPage(Graphics g) {
		// Soft keys are drawn only for ids above zero, so NO_BUTTON hides one.
		if (curr_menu_page[0][0] > 0) {
			drawOKIcon(g);
		}
		if (curr_menu_page[0][1] > 0) {
			drawBackIcon(g);
		}
		for (int i = 1; i < curr_menu_page.length; i++) {
			drawIcon(g, curr_menu_page[i][1], curr_menu_page[i][2], curr_menu_page[i][3]);
			if (menu_page != MP_ENABLE_SOUND) {
				// SOUND_OFF is the sound off choice, so it always gets the cross; other sound icons
				// get it only while sound is off.
				if ((!Engine.sound_on && curr_menu_page[i][1] == ID_SOUND) || (curr_menu_page[i][0] == Main.SOUND_OFF)) {
					drawIcon(g, ID_CROSS_OFF, curr_menu_page[i][2], curr_menu_page[i][3]);
				}
			} else {
				if (curr_menu_page[i][0] == Main.SOUND_OFF) {
					drawIcon(g, ID_CROSS_OFF, curr_menu_page[i][2], curr_menu_page[i][3]);
				}
			}
			// Vibration icons get the cross while vibration is off.
			if (!Engine.vibration_on && curr_menu_page[i][1] == ID_VIBRATION) {
				drawIcon(g, ID_CROSS_OFF, curr_menu_page[i][2], curr_menu_page[i][3]);
			}
		}
	}

	/**
	 * States 3, 5, 7, 9 and 11 to 16 are sliding states; the resting states are 4, 8 and 10. If
	 * any sprite is sliding, this returns false.
	 */
	public boolean iconsStoppedMoving() {
		for (int i = 0; i < pselect_icon.length; i++) {
			switch (pselect_icon[i].state) {
				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					return false;
			}
		}

		return true;
	}

	/**
	 * Puts the three sprites back on their opening paths. Sprite 0 enters from the right edge to
	 * the centre, sprite 1 comes from off the left to x -35, and sprite 2 goes from x 20 to 145.
	 * The null checks let MP_MAIN call this after unloadMenuGraphics.
	 */
	public void resetSelectIcons() {
		if (pselect_icon == null) {
			return;
		}
		for (int i = 0; i < pselect_icon.length; i++) {
			if (pselect_icon[i] == null) {
				continue;
			}
			switch (i) {
				case 0:
					pselect_icon[i].state = 3;
					pselect_icon[i].setPos(Device.WIDTH, pselect_icon[i].y2i());
					pselect_icon[i].xv = -ICON_XV;
					break;
				case 1:
					pselect_icon[i].state = 7;
					pselect_icon[i].setPos(-pselect_icon[i].width, pselect_icon[i].y2i());
					pselect_icon[i].xv = ICON_XV;
					break;
				case 2:
					pselect_icon[i].state = 9;
					pselect_icon[i].setPos(STATE_7_XCENTER, pselect_icon[i].y2i());
					pselect_icon[i].xv = ICON_XV;
					break;

			}
		}
	}

	/**
	 * Rotates the three sprites one way by adding 1 to each state. The centre one (4 to 5) exits
	 * left past -P1_W and returns as state 7 to rest at -35. The left one (8 to 9) moves over to
	 * rest at 145. The right one (10 to 11) exits right and re-enters as state 3 to rest in the
	 * centre.
	 */
	public void movePlayerSelectionToLeft() {
		//if the icons are still moving, do nothing
		if (!iconsStoppedMoving()) {
			return;
		}
		selectedGirl--;
		if (selectedGirl < 0) {
			selectedGirl = 2;
		}
		for (int i = 0; i < 3; i++) {
			pselect_icon[i].state++;
			if (pselect_icon[i].state > 11) {
				pselect_icon[i].state = 2;
			}
			Sprite s = pselect_icon[i];

			switch (s.state) {
				case 3:
					s.xv = -ICON_XV;
					break;
				case 5:
					s.xv = -ICON_XV;
					break;
				case 7:
					s.xv = ICON_XV;
					break;

				case 9:
					s.xv = ICON_XV;
					break;

				case 11:
					s.xv = ICON_XV;
					break;
			}
		}
	}

	/**
	 * Rotates the sprites the other way. The centre one (4 to 12) exits right and returns as state
	 * 13 to rest at 145. The right one (10 to 14) moves left to rest at -35. The left one (8 to
	 * 15) goes to -55, then as state 16 moves right to rest in the centre at 49.
	 */
	public void movePlayerSelectionToRight() {
		//if the icons are still moving, do nothing
		if (!iconsStoppedMoving()) {
			return;
		}
		selectedGirl++;
		if (selectedGirl > 2) {
			selectedGirl = 0;
		}

		for (int i = 0; i < 3; i++) {
			Sprite s = pselect_icon[i];
			switch (s.state) {
				case 4:
					s.xv = ICON_XV;
					s.state = 12;
					break;
				case 8:
					s.xv = -ICON_XV;
					s.state = 15;
					break;
				case 10:
					s.xv = -ICON_XV;
					s.state = 14;
					break;
			}
		}
	}

	/**
	 * Each tick this moves every sprite and bounces its y between 59 and 67. It refills the
	 * display list in index order for drawSelectIcons to sort, then runs the sprite's state: a
	 * sliding state speeds up by ICON_XV_ACCEL, snaps to its stop point and switches to the next
	 * state.
	 */
	public void moveSelectIcons() {
		for (int i = 0; i < pselect_icon.length; i++) {
			Sprite s = pselect_icon[i];
			s.move();
			if (s.y2i() > 67) {
				s.setPos(s.x2i(), 67);
				s.yv = -s.yv;
			}
			if (s.y2i() < 59) {
				s.setPos(s.x2i(), 59);
				s.yv = -s.yv;
			}
			pselect_display_list[i] = s;
			switch (s.state) {
				case 3:
					// Shows frame 1 while the sprite is still near the right edge, and frame 0
					// once x is below 185.
					if (s.x2i() < 185) {
						s.curr_frame = 0;
					} else {
						s.curr_frame = 1;
					}
					s.xv -= ICON_XV_ACCEL;
					if (s.x2i() < 49) {
						s.setPos(49, s.y2i());
						s.state++;
						s.xv = 0;
					}
					break;
				case 4:
					s.curr_frame = 0;
					break;
				case 5:
					s.curr_frame = 1;
					s.xv -= ICON_XV_ACCEL;
					if (s.x2i() < -P1_W) {
						s.setPos(-P1_W, s.y2i());
						s.state += 2;
						s.xv = ICON_XV;
					}
					break;
				case 7:
					s.curr_frame = 2;
					s.xv += ICON_XV_ACCEL;
					if (s.x2i() > -35) {
						s.setPos(-35, s.y2i());
						s.state++;
						s.xv = 0;
					}
					break;
				case 8:
					s.curr_frame = 2;
					break;
				case 9:
					s.curr_frame = 2;
					s.xv += ICON_XV_ACCEL;
					if (s.x2i() > 145) {
						s.setPos(145, s.y2i());
						s.state++;
						s.xv = 0;
					}
					break;
				case 10:
					s.curr_frame = 2;
					break;
				case 11:
					s.curr_frame = 2;
					s.xv += ICON_XV_ACCEL;
					if (s.x2i() > Device.WIDTH) {
						s.setPos(Device.WIDTH, s.y2i());
						s.state = 3;
						s.xv = -ICON_XV;
					}
					break;
				case 12:
					s.curr_frame = 1;
					s.xv += ICON_XV_ACCEL;
					if (s.x2i() > Device.WIDTH) {
						s.setPos(Device.WIDTH, s.y2i());
						s.state = 13;
						s.xv = -ICON_XV;
					}

					break;
				case 13:
					s.curr_frame = 2;
					s.xv -= ICON_XV_ACCEL;
					if (s.x2i() < 145) {
						s.setPos(145, s.y2i());
						s.xv = 0;
						s.state = 10;
					}
					break;
				case 14:
					s.curr_frame = 2;
					s.xv -= ICON_XV_ACCEL;
					if (s.x2i() < -35) {
						s.setPos(-35, s.y2i());
						s.xv = 0;
						s.state = 8;
					}
					break;
				case 15:
					s.curr_frame = 2;
					s.xv -= ICON_XV_ACCEL;
					if (s.x2i() < -55) {
						s.setPos(-55, s.y2i());
						s.xv = ICON_XV;
						s.state = 16;
					}
					break;
				case 16:
					s.curr_frame = 1;
					s.xv += ICON_XV_ACCEL;
					if (s.x2i() > 0) {
						s.curr_frame = 0;
					}
					if (s.x2i() > 49) {
						s.setPos(49, s.y2i());
						s.state = 4;
						s.xv = 0;
					}
					break;
			}
		}
	}

	/**
	 * Reports only pselect_icon[2].
	 */
	public boolean allSelectIconsAlive() {
		return pselect_icon[2].isAlive();
	}

	public void drawSelectIcons(Graphics g) {
		//sort according to draw order
		for (int j = 0; j < 2; j++) {
			if (pselect_display_list[j].state < 6) {
				Sprite s = pselect_display_list[j + 1];
				pselect_display_list[j + 1] = pselect_display_list[j];
				pselect_display_list[j] = s;
			}
		}
		pselect_display_list[0].draw(g, -Device.PSEL_OFF_X[pselect_display_list[0].id][pselect_display_list[0].curr_frame], -Device.PSEL_OFF_Y[pselect_display_list[0].id][pselect_display_list[0].curr_frame]);
		pselect_display_list[1].draw(g, -Device.PSEL_OFF_X[pselect_display_list[1].id][pselect_display_list[1].curr_frame], -Device.PSEL_OFF_Y[pselect_display_list[1].id][pselect_display_list[1].curr_frame]);
		pselect_display_list[2].draw(g, -Device.PSEL_OFF_X[pselect_display_list[2].id][pselect_display_list[2].curr_frame], -Device.PSEL_OFF_Y[pselect_display_list[2].id][pselect_display_list[2].curr_frame]);

		drawIcon(g, ID_LEFT_ARROW, 0, 0);
		drawIcon(g, ID_RIGHT_ARROW, 195, 0);

	}

	/**
	 * Flake 0 loads the sheet; the others copy it with clone and then get a random position and
	 * frame. temp holds a fixed-point speed of 2 plus rndPositive(4) whole units, used as both the
	 * fall speed and the sway amplitude. Flake 0 itself starts at (0, 0).
	 */
	public void initFlakes() {
		flakes[0] = new Sprite(e, 0, 0, (new DeviceImage("flakes.png")).divide(Device.FLAKE_W, Device.FLAKE_H));
		flakes[0].xv = 0;
		flakes[0].counter_1 = Engine.rndPositive(360);
		flakes[0].temp = Engine.intToFixed(2 + Engine.rndPositive(4));
		flakes[0].yv = flakes[0].temp;

		for (int i = 1; i < flakes.length; i++) {
			flakes[i] = new Sprite();
			flakes[i].clone(flakes[0]);
			flakes[i].setPos(Engine.rndPositive(Device.WIDTH), Engine.rndPositive(Device.HEIGHT));
			flakes[i].curr_frame = Engine.rndPositive(flakes[0].frames.length) % flakes[0].frames.length;
			flakes[i].xv = 0;
			flakes[i].counter_1 = Engine.rndPositive(360);
			flakes[i].temp = Engine.intToFixed(2 + Engine.rndPositive(4));
			flakes[i].yv = flakes[i].temp;
		}
	}

	/**
	 * Each tick a flake falls by yv, its angle advances 8 degrees with wrap at 360, and its x
	 * sways by sin(angle) times temp, so one sway takes about 45 ticks. A flake off either side is
	 * sent to (0, 328). A flake below Device.HEIGHT respawns above the top at a random x with a
	 * new angle.
	 */
	public void tickFlakes() {

		for (int i = 0; i < flakes.length; i++) {
			flakes[i].move();
			flakes[i].counter_1 += 8;
			if (flakes[i].counter_1 > 360) {
				flakes[i].counter_1 -= 360;
			}
			flakes[i].x += Engine.multiFixed(Engine.sin(flakes[i].counter_1), flakes[i].temp);

			if ((flakes[i].x2i() < -flakes[i].width) || (flakes[i].x2i() > Device.WIDTH)) {
				flakes[i].setPos(0, 328);
			}
			if (flakes[i].y2i() > Device.HEIGHT) {
				flakes[i].setPos(Engine.rndPositive(Device.WIDTH), -flakes[i].height);
				flakes[i].xv = 0;
				flakes[i].counter_1 = Engine.rndPositive(360);
			}
		}
	}

	public void drawFlakes(Graphics g) {
		for (int i = 0; i < flakes.length; i++) {
			flakes[i].draw(g, 0, 0);
		}
	}
}
