/*
 * Plays tricks, pickups and round endings in one shared game, checking the scores, counts, special
 * meter and unlocks they produce. It also calls the scoring and table methods directly on chosen
 * values. Tests run in name order: b rides on in the round a started, and e reads the round 0
 * table that the finish in c filled. stepSeeing is the frame step used around tricks, because it
 * collects every points value shown into a static set that is never cleared.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tricks, pickups, objectives, unlocking and the local high scores, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrickTest extends GameHarness {

    /**
     * Shared by the whole class and only ever added to, so its checks are containsAll over every
     * points value seen so far.
     */
    static Set<Integer> shownPoints = new HashSet<>();

    @BeforeClass
    public static void startGame() throws Exception {
        start(null);
        toMainMenu();
        stopLoop();
    }

    /** Steps frames, noting the points shown over the rider. */
    static void stepSeeing(int n) {
        // The draw layer is scanned after every single frame, so a points sprite is noted even if
        // it is gone a few frames later; empty slots are skipped.
        for (int i = 0; i < n; i++) {
            step(1);
            for (Sprite s : Sprite.draw_layer_objects) {
                if (s != null && s.id == Sprite.ID_POINTS_1) shownPoints.add(s.points);
            }
        }
    }

    static void holdUntil(int key, java.util.function.BooleanSupplier done) {
        // The key stays held while done is false, for at most 60 frames. done is tested before
        // each frame, so if it is already true, no frame is stepped while the key is held. One
        // more frame follows the release, and done must hold after it.
        e.keyPressed(key);
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) stepSeeing(1);
        e.keyReleased(key);
        stepSeeing(1);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void a_jumpWithFlipsAndAGrabShowsIconsAndBanksItsScore() {
        playRound(0);
        Player p = e.player;
        // Rides until the rider is in the air from a ramp jump, or for 2000 frames.
        ride(() -> p.state == Player.JUMPING && e.jump_from_ramp, 2000);
        clearCourse();
        // With multiplier 0, the banked score equals the trick score: the 2150 below becomes 2150
        // on landing.
        p.multiplier = 0;
        e.special_meter = Device.SPECIAL_METER_MAX_VALUE;
        // A full meter lets ZERO start bullet time.
        tap(ZERO);
        assertTrue("bullet time", p.bulletTime);
        int[] temp = p.trick_count_temp;
        // Two backward turns, then one forward, counted in the per-jump array.
        holdUntil(LEFT, () -> temp[Player.ICON_BACKWARD_ROT] == 2);
        holdUntil(RIGHT, () -> temp[Player.ICON_FORWARD_ROT] == 1);
        tap(UP);
        assertEquals(Player.TRICK_ID_GRABBING, p.trick_id);
        // The grab is held until trick_id leaves GRABBING, for at most 40 frames.
        for (int i = 0; i < 40 && p.trick_id == Player.TRICK_ID_GRABBING; i++) stepSeeing(1);
        assertEquals(4, p.trick_stack_ptr);
        // Four tricks are on the stack, ids 1, 1, 0 and 3, and their points sum to 500 + 400 + 500
        // + 750 = 2150. Each distinct value must have been shown over the rider.
        assertArrayEquals(new int[]{1, 1, 0, 3}, java.util.Arrays.copyOf(p.trick_id_stack, 4));
        assertEquals(500 + 400 + 500 + 750, p.trick_score);
        assertTrue(shownPoints.toString(), shownPoints.containsAll(java.util.Arrays.asList(500, 400, 750)));
        int before = p.score;
        for (int i = 0; i < 200 && p.state == Player.JUMPING; i++) stepSeeing(1);
        assertEquals("landed", Player.MOVING_ON_TILES, p.state);
        // Landing banks 2150 into the score, makes it the best trick score and records a combo of
        // 4, one per stacked trick. It also moves the per-jump counts into trick_count, where the
        // grab counts under ICON_SOME_TRICK_GIRL_1.
        assertEquals(before + 2150, p.score);
        assertEquals(2150, p.maxTrickScore);
        assertEquals(4, p.maxComboAchieved);
        assertEquals(2, p.trick_count[Player.ICON_BACKWARD_ROT]);
        assertEquals(1, p.trick_count[Player.ICON_SOME_TRICK_GIRL_1]);
        assertEquals("the special was spent; this jump starts the meter again", Device.TRICK_SPECIAL, e.special_meter);
    }

    /** Puts an object of that id where the rider will touch it next frame. */
    static void meet(int id) {
        Player p = e.player;
        // Placed 10 to the right of and below the rider's integer position, so the two overlap on
        // the next frame.
        e.initGameObject(id, p.x2i() + 10, p.y2i() + 10, Sprite.BACK_LAYER, 0);
        step(1);
    }

    @Test
    public void b_pickupsCountMultiplyAndCollectTheLetters() {
        Player p = e.player;
        clearCourse();
        int score = p.score;
        int items = p.numItemsPickedUp;
        meet(Sprite.ID_HEART);
        meet(Sprite.ID_PICKUP_FLOWER);
        // A heart and a flower each count one item and add NUM_POINTS_1.
        assertEquals(items + 2, p.numItemsPickedUp);
        assertEquals(score + 2 * Device.NUM_POINTS_1, p.score);

        meet(Sprite.ID_THE3);
        // THE3 sets the multiplier to 3 for the next banked jump.
        assertEquals(3, p.multiplier);
        stepUntil("the ground", () -> p.state == Player.MOVING_ON_TILES, 100);
        // Holding fire for 5 frames makes a jump; the left hold then adds one backward turn.
        e.keyPressed(FIRE);
        step(5);
        e.keyReleased(FIRE);
        step(1);
        holdUntil(LEFT, () -> p.trick_count_temp[Player.ICON_BACKWARD_ROT] == 1);
        // Score is read after the turn and before landing, so the difference is only what the
        // landing banks: 500 × 3 = 1500. After that, the multiplier is back to 0.
        score = p.score;
        stepUntil("the landing", () -> p.state != Player.JUMPING, 100);
        assertEquals(score + 3 * 500, p.score);
        assertEquals(0, p.multiplier);

        score = p.score;
        meet(Sprite.ID_P);
        meet(Sprite.ID_G);
        // P then G is not enough; the second P completes the set and adds PPG_PICKUP_BONUS.
        assertFalse(p.hasCollectedPPG);
        meet(Sprite.ID_P);
        assertTrue(p.hasCollectedPPG);
        assertEquals(score + Device.PPG_PICKUP_BONUS, p.score);
        meet(Sprite.ID_G);
        // A G met after the set is complete adds no second bonus.
        assertEquals("the bonus comes once", score + Device.PPG_PICKUP_BONUS, p.score);

        // From an empty meter, a balloon is counted once and adds BALLOON_SPECIAL.
        e.special_meter = 0;
        meet(Sprite.ID_BALLOON);
        assertEquals(1, p.numBalloonsHit);
        assertEquals(Device.BALLOON_SPECIAL, e.special_meter);
    }

    @Test
    public void c_allObjectivesMetUnlocksTheNextRoundForGood() {
        Engine.unlocked_rounds = 1;
        playRound(0);
        Player p = e.player;
        // 25 items meets round 0's collect objective, and its message shows after one frame.
        p.numItemsPickedUp = 25;
        step(1);
        assertEquals("shown once met", Main.get(Main.OBJECTIVE_TYPE_COLLECT_ITEMS, new String[]{"25"}), e.objective_msg);
        // Trick score and total score are set so that the results report no failed objective.
        p.maxTrickScore = 1500;
        p.score = 15000;
        String results = finish();
        assertTrue(results, results.contains(Main.get(Main.UNLOCKED_LEVEL)));
        assertFalse(results.contains(Main.get(Main.FAILED_OBJ)));
        // unlocked_rounds is cleared to 1 and then reloaded by loadRMS. Round 1 must come back
        // open, so the unlock was stored.
        Engine.unlocked_rounds = 1;
        Engine.loadRMS();
        assertTrue(e.isLevelUnlocked(1));
        // Fire on the results opens the map, where round 1 can now be selected.
        tap(FIRE);
        assertEquals(Menu.MP_LEVEL_SELECT, e.menu.menu_page);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(RIGHT);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        assertEquals(1, e.menu.getCurrLevelSel());
    }

    @Test
    public void d_aMissedObjectiveIsNamedAndTheNextRoundStaysLocked() {
        playRound(1);
        // 50 items meets round 1's collect objective while the score stays under its 25000 target.
        // The results therefore mark one line completed and the other failed, each with its
        // prefix, and round 2 stays locked.
        e.player.numItemsPickedUp = 50;
        String results = finish();
        assertTrue(results, results.contains(Main.get(Main.COMPLETED_OBJ) + " " + Main.get(Main.OBJECTIVE_TYPE_COLLECT_ITEMS, new String[]{"50"})));
        assertTrue(results, results.contains(Main.get(Main.FAILED_OBJ) + " " + Main.get(Main.OBJECTIVE_TYPE_TOTAL_SCORE, new String[]{"25000"})));
        assertTrue(results.contains(Main.get(Main.YOU_FAILED_OBJ)));
        assertFalse(e.isLevelUnlocked(2));
        // Fire leaves the results page, which opens the map as in c.
        tap(FIRE);
    }

    @Test
    public void e_resultEntersTheLocalTableShownFromHighScores() {
        // Copied before the table is cleared below, to compare with what loadRMS restores.
        int[] best = Engine.high_score_values[0].clone();
        String table = e.getHighScoreStringPage(0);
        // Page 0 starts with "1. ", then the rider's name, a space and the best score.
        assertTrue(table, table.startsWith("1. " + e.character_names[e.selected_ppg_index] + " " + best[0]));
        // The online lists hold the same top entry, with its uploaded flag still false.
        assertEquals(e.character_names[e.selected_ppg_index], Engine.online_names[0]);
        assertEquals(best[0], Engine.online_scores[0]);
        assertFalse(Engine.score_uploaded_flags[0]);
        // Clearing the table in memory and reloading must bring back the same values from the
        // record.
        Engine.high_score_values[0] = new int[Engine.HIGH_SCORE_ENTRIES];
        Engine.loadRMS();
        assertArrayEquals("kept in the record", best, Engine.high_score_values[0]);

        e.menu.setPage(Menu.MP_MAIN);
        // High scores goes through the round map, and fire on round 0 opens its table.
        selectItem(Menu.ID_HISCORES);
        tap(FIRE);
        assertEquals(Menu.MP_LEVEL_SELECT, e.menu.menu_page);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(FIRE);
        assertEquals(Menu.MP_SHOW_HIGH_SCORES, e.menu.menu_page);
        // The menu's first line is the page string up to the first "|", so the page separates its
        // lines with "|".
        assertEquals(table.split("\\|")[0], e.menu.high_scores[0]);
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_LEVEL_SELECT, e.menu.menu_page);
    }

    @Test
    public void f_eachObjectiveTypeIsMetAtItsTarget() {
        // A fresh Player whose counters are all set by the loop below.
        Player p = new Player(0, 0, null, e);
        Set<Integer> types = new HashSet<>();
        for (int round = 0; round < 12; round++) {
            // objectiveMet takes only the objective's index, so the round is set on the engine
            // first.
            e.curr_game_level = round;
            for (int i = 0; i < Device.levelObjectives[round].length; i++) {
                int type = Device.levelObjectives[round][i];
                int target = Device.levelObjectivesParams[round][i];
                // Each objective type is tested only at its first appearance across the rounds.
                if (!types.add(type)) continue;
                for (int value = target - 1; value <= target; value++) {
                    // Every counter gets the same value, so whichever one a type reads is first
                    // one short and then exactly on target; hasCollectedPPG is true only on
                    // target. For round 0's collect objective of 25, the value 24 must fail and 25
                    // must pass.
                    p.numItemsPickedUp = p.maxComboAchieved = p.score = p.maxTrickScore = p.numBalloonsHit = value;
                    java.util.Arrays.fill(p.trick_count, value);
                    p.hasCollectedPPG = value == target;
                    assertEquals("type " + type + " at " + value, value == target, e.objectiveMet(p, i));
                }
            }
        }
        // The twelve rounds cover 10 distinct objective types.
        assertEquals(10, types.size());
    }

    @Test
    public void g_bankedScoreTakesTheMultiplierOnce() {
        Player p = new Player(0, 0, null, e);
        e.special_meter = 0;
        e.jump_from_ramp = false;
        // First bank, with no multiplier set: 1000 is banked as 1000, the per-jump counts move
        // into trick_count and are cleared, and the meter gains TRICK_SPECIAL.
        p.trick_score = 1000;
        p.trick_stack_ptr = 2;
        p.trick_count_temp[Player.ICON_FORWARD_ROT] = 2;
        e.bankJump(p);
        assertEquals(1000, p.score);
        assertEquals(2, p.trick_count[Player.ICON_FORWARD_ROT]);
        assertEquals(0, p.trick_count_temp[Player.ICON_FORWARD_ROT]);
        assertEquals(Device.TRICK_SPECIAL, e.special_meter);
        // With multiplier 5, the 1000 is banked as 5000, making 6000. That 5000 becomes the new
        // best, and the multiplier resets to 0.
        p.multiplier = 5;
        p.trick_score = 1000;
        p.trick_stack_ptr = 1;
        e.bankJump(p);
        assertEquals(6000, p.score);
        assertEquals(5000, p.maxTrickScore);
        assertEquals(0, p.multiplier);
        // A third bank finds no trick and adds no score; the meter gains USELESS_JUMP instead of
        // TRICK_SPECIAL.
        e.bankJump(p);
        assertEquals("a jump with no trick adds nothing", 6000, p.score);
        assertEquals(2 * Device.TRICK_SPECIAL + Device.USELESS_JUMP, e.special_meter);
    }

    @Test
    public void h_tableKeepsTheBestInOrderUpToItsLength() {
        int r = 11;
        // Round 11's table is replaced by empty arrays, so earlier results cannot affect the
        // places.
        Engine.high_score_names[r] = new String[Engine.HIGH_SCORE_ENTRIES];
        Engine.high_score_values[r] = new int[Engine.HIGH_SCORE_ENTRIES];
        // addHighScore returns the 1-based place taken, or 0 when the score does not enter. Trace:
        // 300 is first, and 500 then takes place 1. 100 goes 3rd, and 200 takes 3rd ahead of it.
        // 50 fills the fifth and last place, and 40 is refused. 400 takes 2nd, and 50 drops off.
        assertEquals(1, Engine.addHighScore(r, "a", 300));
        assertEquals(1, Engine.addHighScore(r, "b", 500));
        assertEquals(3, Engine.addHighScore(r, "c", 100));
        assertEquals(3, Engine.addHighScore(r, "d", 200));
        assertEquals(5, Engine.addHighScore(r, "e", 50));
        assertEquals("a full table refuses less than its last", 0, Engine.addHighScore(r, "f", 40));
        assertEquals(2, Engine.addHighScore(r, "g", 400));
        assertArrayEquals(new int[]{500, 400, 300, 200, 100}, Engine.high_score_values[r]);
        assertArrayEquals(new String[]{"b", "g", "a", "d", "c"}, Engine.high_score_names[r]);
        // A zero score does not enter either.
        assertEquals(0, Engine.addHighScore(r, "z", 0));
    }

    @Test
    public void i_aRailCountsOnlyTheSpinOfItsOwnJump() {
        playRound(0);
        Player p = e.player;
        // Rides to a jump, turns right for 11 frames, then waits for the landing.
        ride(() -> p.state == Player.JUMPING, 2000);
        clearCourse();
        e.keyPressed(RIGHT);
        step(11);
        e.keyReleased(RIGHT);
        stepUntil("the landing", () -> p.state != Player.JUMPING, 300);
        // On the next jump, a single tap right starts a short turn, and then the rider is put on a
        // rail. The forward count must stay at what this jump holds, with nothing from the earlier
        // turn.
        ride(() -> p.state == Player.JUMPING, 2000);
        tap(RIGHT);
        int spins = p.trick_count_temp[Player.ICON_FORWARD_ROT];
        p.setOnRailState();
        assertEquals("a turn cut short on the last jump adds nothing", spins, p.trick_count_temp[Player.ICON_FORWARD_ROT]);
    }
}
