/*
 * Drives one running game through its menus and rounds by tapping keys and stepping frames, then
 * asserts on the engine, menu and player fields. The tests run in name order and share that game,
 * so each starts on whatever page and round the one before left. For example, c rides the round
 * that b started without loading one. Because "j_a" sorts before "j_r", the round-file check runs
 * last. Tests that raise the static unlocked_rounds set it back to 1 before they end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the round map, a ride to the finish, the pause page, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends GameHarness {

    /**
     * Runs once for the class. After stopLoop, the tests advance the game themselves through step,
     * stepUntil and ride.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start(null);
        toMainMenu();
        stopLoop();
    }

    @Test
    public void a_riderSelectTurnsAndBackReturns() {
        // The page is set outright, so this test does not depend on where startGame left the menu.
        e.menu.setPage(Menu.MP_MAIN);
        tap(FIRE);
        // The selected id is read only after the rider icons stop, here and after each turn below.
        stepUntil("the rider select", () -> e.menu.menu_page == Menu.MP_PLAYER_SELECT && e.menu.iconsStoppedMoving(), 100);
        int first = e.menu.getSelectedCharId();
        tap(RIGHT);
        stepUntil("the riders to stop", () -> e.menu.iconsStoppedMoving(), 100);
        // One step right must change the rider, and one step left must bring back the same id, so
        // the turn is undone exactly.
        assertNotEquals(first, e.menu.getSelectedCharId());
        tap(LEFT);
        stepUntil("the riders to stop", () -> e.menu.iconsStoppedMoving(), 100);
        assertEquals(first, e.menu.getSelectedCharId());
        // The shown name for rider id n must be the string under key PPG_GIRL1_NAME + n, so the
        // names sit under consecutive keys in rider order.
        assertEquals(Main.get(Main.PPG_GIRL1_NAME + first), e.character_names[first]);
        tap(SOFT_RIGHT);
        // Soft right on the rider select goes back to the main page at once, with no frame
        // stepped.
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
    }

    @Test
    public void b_roundMapSkipsLockedRoundsAndLoadsRoundZeroWithTheRider() {
        // Only round 0 is open, which the map check below relies on.
        Engine.unlocked_rounds = 1;
        toRoundMap();
        // Soft right on the round map returns to the rider select, one page back rather than to
        // the main page.
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_PLAYER_SELECT, e.menu.menu_page);
        tap(RIGHT);
        stepUntil("the riders to stop", () -> e.menu.iconsStoppedMoving(), 100);
        // The rider is taken after one turn right, so the final check can tell the choice apart
        // from the first rider.
        int rider = e.menu.getSelectedCharId();
        tap(FIRE);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(RIGHT);
        // With unlocked_rounds at 1, moving right from round 0 leaves the selection on 0, so a
        // locked round cannot be picked.
        assertEquals("round 1 is locked", 0, e.menu.getCurrLevelSel());
        startRound();
        assertEquals(0, e.curr_game_level);
        // The round starts with the rider picked on the select page, held as selected_ppg_index.
        assertEquals(rider, e.selected_ppg_index);
    }

    @Test
    public void c_rideRoundZeroThroughJumpsRailsAndKnockOversToTheResults() {
        // Indexed by player state, so every state reached must be below 6; a higher one throws and
        // fails the test.
        boolean[] seen = new boolean[6];
        // A one-element array, because the lambda may only capture effectively final locals but
        // must keep updating the running maximum.
        int[] max_grinds = {0};
        ride(() -> {
            seen[e.player.state] = true;
            max_grinds[0] = Math.max(max_grinds[0], e.player.trick_count[Player.ICON_RAIL_GRIND_ROT]);
            // Returns false every frame, so the callback only records and never ends the ride
            // itself.
            return false;
        }, 4000);
        assertTrue("jumped", seen[Player.JUMPING]);
        assertTrue("was on a rail", seen[Player.MOVING_ONRAILS]);
        // The highest grind count seen during the ride is checked, not the count at the end.
        assertTrue("a grind was banked", max_grinds[0] > 0);
        assertTrue("was knocked over", seen[Player.KNOCKED_OVER]);
        assertTrue("celebrated at the finish", seen[Player.CELEBRATING]);
        // The popup lines are read only once the state is GS_RESULTS and popup_state has reached
        // 2.
        stepUntil("the results", () -> Engine.game_state == Engine.GS_RESULTS && e.popup_state == 2, 200);
        String results = String.join(" ", e.popup_lines);
        // The joined results must hold the localized LEVEL_SCORE label, a space, and then the
        // player's final score.
        assertTrue(results, results.contains(Main.get(Main.LEVEL_SCORE) + " " + e.player.score));
        tap(FIRE);
        // Fire on the results goes straight back to the round map, not the main page.
        assertEquals(Engine.GS_MENU, Engine.game_state);
        assertEquals(Menu.MP_LEVEL_SELECT, e.menu.menu_page);
    }

    @Test
    public void d_everyRoundFileLoadsAndRides() {
        // All 12 rounds are open, so the map can move past round 1 and every round can be played.
        Engine.unlocked_rounds = 12;
        toRoundMap();
        // Five steps right, each waited out until the icons stop, move the selection from 0 to 5.
        for (int r = 0; r < 5; r++) {
            tap(RIGHT);
            stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        }
        assertEquals(5, e.menu.getCurrLevelSel());
        startRound();
        assertEquals(5, e.curr_game_level);
        // playRound switches to each round from 0 to 11 in turn. In every one, 400 frames of
        // riding must carry the rider more than 1000 past PPG_START_X.
        for (int r = 0; r < 12; r++) {
            playRound(r);
            ride(() -> false, 400);
            assertTrue("round " + r, e.player.x2i() > Device.PPG_START_X + 1000);
        }
        // unlocked_rounds is static, so it goes back to 1 for the tests that follow.
        Engine.unlocked_rounds = 1;
    }

    @Test
    public void e_pauseResumesRestartsAndEndsTheRound() {
        playRound(0);
        // Forty frames of riding come first, so the rider is under way when the game is paused.
        ride(() -> false, 40);
        tap(SOFT_LEFT);
        assertEquals(Menu.MP_PAUSE, e.menu.menu_page);
        // Pausing shows MP_PAUSE and moves the game state to GS_MENU.
        assertEquals(Engine.GS_MENU, Engine.game_state);
        // x is taken on pausing. After ten paused frames and the frame that resumes, it must be
        // unchanged.
        int x = e.player.x;
        step(10);
        // Press and release are sent apart, so the state can be checked while soft right is still
        // held: the press alone resumes the ride.
        e.keyPressed(SOFT_RIGHT);
        step(1);
        assertEquals(Engine.GS_RIDE, Engine.game_state);
        assertEquals("resumed where it was", x, e.player.x);
        e.keyReleased(SOFT_RIGHT);
        step(1);

        // The application pause call opens the same pause page as soft left.
        Main.instance.pauseApp();
        step(1);
        assertEquals(Menu.MP_PAUSE, e.menu.menu_page);
        selectItem(Menu.ID_RESTART);
        tap(FIRE);
        assertEquals(Menu.MP_RESTART_LEVEL, e.menu.menu_page);
        // Choosing restart asks to confirm, and soft right on that page cancels back to the pause
        // page.
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_PAUSE, e.menu.menu_page);
        selectItem(Menu.ID_RESTART);
        tap(FIRE);
        // The second time, fire confirms: the round goes to GS_LEVEL_START with the rider back at
        // PPG_START_X.
        tap(FIRE);
        assertEquals(Engine.GS_LEVEL_START, Engine.game_state);
        assertEquals(Device.PPG_START_X, e.player.x2i());

        tap(SOFT_LEFT);
        selectItem(Menu.ID_MAIN_MENU);
        tap(FIRE);
        // Main menu from the pause page also asks to confirm, on MP_END_GAME; fire then leaves the
        // round for the main page.
        assertEquals(Menu.MP_END_GAME, e.menu.menu_page);
        tap(FIRE);
        assertEquals(Menu.MP_MAIN, e.menu.menu_page);
        assertEquals(Engine.GS_MENU, Engine.game_state);
    }

    /** Puts the rider in the air, falling, just above the ground. */
    private void dropOnto(Player p) {
        // y is fixed-point, so the 2-pixel lift goes through intToFixed. A positive yv falls, the
        // opposite sign to a jump's rise in g, and two frames bring the rider down.
        p.state = Player.JUMPING;
        p.y -= Engine.intToFixed(2);
        p.yv = Engine.intToFixed(4);
        step(2);
    }

    @Test
    public void f_landingOnAnAllowedFrameRidesOnElseKnocksOver() {
        playRound(0);
        Player p = e.player;
        // The jump animation from its first frame is one the rider may land on, so the rider rides
        // on.
        p.setJumpAnim();
        p.resetCurrAnim();
        dropOnto(p);
        assertEquals(Player.MOVING_ON_TILES, p.state);
        p.setFlipAnim();
        // Flip frame 20 is confirmed unlandable on the tile under the rider's centre before the
        // drop, so the knock-over comes from the frame and not from the tile.
        p.curr_frame_index = 20;
        p.updateAnimFrame();
        assertFalse(Engine.canLand(e.tile_ids[e.tileAt(p.getCenterX())], p.curr_frame));
        dropOnto(p);
        assertEquals(Player.KNOCKED_OVER, p.state);
        // The rider gets up within 80 frames and rides on at no less than MIN_XV.
        stepUntil("getting up", () -> p.state == Player.MOVING_ON_TILES, 80);
        assertTrue(p.xv >= Device.MIN_XV);
    }

    @Test
    public void g_jumpForceGrowsWithTheHeldTimeUpToItsMaximum() {
        Player p = e.player;
        // Held for 1, 3 and 9 frames, the jump must read back forces of 1, 5 and 10, in that
        // order.
        int[] held = {1, 3, 9};
        int[] force = {1, 5, 10};
        for (int i = 0; i < held.length; i++) {
            // Each pass waits for the rider to be back on the ground, so the previous jump has
            // landed.
            stepUntil("the ground", () -> p.state == Player.MOVING_ON_TILES, 200);
            e.keyPressed(FIRE);
            step(held[i]);
            e.keyReleased(FIRE);
            step(1);
            assertEquals(Player.JUMPING, p.state);
            // A negative yv means rising, as the rider must be right after the release.
            assertTrue(p.yv < 0);
            assertEquals(force[i], p.getKeyReleaseJumpForce());
        }
    }

    @Test
    public void h_railSnapsTheRiderOntoItsSurface() {
        // A rail at x 100, y 200. The rider below sits 30 px into it at y 175.
        Sprite rail = e.initGameObject(Sprite.ID_RAIL2, 100, 200, Sprite.BACK_LAYER, 0);
        Sprite rider = new Sprite();
        rider.setPos(130, 175);
        assertTrue(rail.setSpriteToRailPixelYpos(Sprite.ID_RAIL2, rider));
        // Snapping returns true and puts the rider's y at 200 + 14 - 28 = 186.
        assertEquals(200 + 14 - 28, rider.y2i());
        rider.setPos(130, 100);
        // The snap returns false when the rider is too far above, as at y 100, or at x 100 +
        // RAIL2_W, which is already past the rail's end.
        assertFalse("too high above it", rail.setSpriteToRailPixelYpos(Sprite.ID_RAIL2, rider));
        rider.setPos(100 + Device.RAIL2_W, 180);
        assertFalse("past its end", rail.setSpriteToRailPixelYpos(Sprite.ID_RAIL2, rider));
        // The rail is taken out of the draw layer, so it does not stay in the round for the tests
        // after.
        rail.killAndRemoveFromDrawLayer();
    }

    @Test
    public void i_roundZeroIsAlwaysOpenAndTheNextOnlyOnceUnlocked() {
        Engine.unlocked_rounds = 1;
        // A round is open when its index is below unlocked_rounds: at 1 only round 0 is open, and
        // at 2 rounds 0 and 1 are.
        assertTrue(e.isLevelUnlocked(0));
        assertFalse(e.isLevelUnlocked(1));
        Engine.unlocked_rounds = 2;
        assertTrue(e.isLevelUnlocked(1));
        assertFalse(e.isLevelUnlocked(2));
        Engine.unlocked_rounds = 1;
    }

    @Test
    public void j_roundFileIsReadIntoJoinedTilesAndObjects() throws Exception {
        playRound(3);
        // The file is read from the source tree by a relative path, so the test must run from the
        // project root.
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/levels/3.txt")), "UTF-8");
        int tiles = 0, objs = 0;
        for (String line : text.split("\n")) {
            // Fields are split on runs of whitespace. A "tiles" line adds each field after the
            // keyword as one tile, and tiles from all such lines join in file order.
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("tiles")) tiles += f.length - 1;
            if (f[0].equals("obj")) {
                // An "obj" line gives id, x and h in fields 1 to 3, which are matched against the
                // loaded arrays in file order.
                assertEquals(Integer.parseInt(f[1]), e.obj_ids[objs]);
                assertEquals(Integer.parseInt(f[2]), e.obj_xs[objs]);
                assertEquals(Integer.parseInt(f[3]), e.obj_hs[objs]);
                objs++;
            }
        }
        assertEquals(tiles, e.tile_ids.length);
        assertEquals(objs, e.obj_ids.length);
        for (int i = 0; i < tiles; i++) {
            // ground_y holds one more entry than there are tiles. A tile starting at height g with
            // drop d must make the next tile start at g + d.
            assertEquals("tile " + i + " starts where the last ended", e.ground_y[i] + Engine.TILE_DROP[e.tile_ids[i]], e.ground_y[i + 1]);
            // groundAt at a tile's left edge, x = i * TILE_WIDTH, gives that tile's start height.
            assertEquals(e.ground_y[i], e.groundAt(i * Device.TILE_WIDTH));
        }
    }

    @Test
    public void j_aRoundStartedFromTheMapAfterTheResultsTakesTheRiderChosen() {
        playRound(0);
        // Runs twice, so the second pass has to change away from the rider the first pass chose.
        for (int i = 0; i < 2; i++) {
            tap(SOFT_LEFT);
            selectItem(Menu.ID_MAIN_MENU);
            // From the pause page, three fires in a row: main menu, confirm the end, then the main
            // page's first item to reach the rider select.
            tap(FIRE);
            tap(FIRE);
            tap(FIRE);
            stepUntil("the rider select", () -> e.menu.iconsStoppedMoving(), 100);
            // One turn left picks a different rider on each pass.
            tap(LEFT);
            stepUntil("the riders to stop", () -> e.menu.iconsStoppedMoving(), 100);
            int rider = e.menu.getSelectedCharId();
            tap(FIRE);
            stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
            startRound();
            finish();
            // Fire on the results returns to the map. The round started from there must still take
            // the rider chosen on the select page.
            tap(FIRE);
            stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
            startRound();
            assertEquals(rider, e.selected_ppg_index);
        }
    }
}
