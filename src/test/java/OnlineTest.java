/*
 * Starts the score server script as a child process on a free port, reads the port from its first
 * output line and starts the game with that address, so uploads are enabled. Once the main menu is
 * up the loop is stopped and every test steps frames itself with tap and stepUntil. The tests
 * share the server's stored scores and the engine's static score arrays in name order: what b
 * uploads, c reads back, and d stops the server to reach the failure page.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online high scores against the score server's stand-in, started as the README starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends GameHarness {

    static Process server;
    static String url;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line; stderr is merged into the same stream.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1) + "/scores";
        start(url);
        toMainMenu();
        stopLoop();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * With a body the request is a POST, otherwise a GET; the whole answer is read byte by byte
     * and decoded as UTF-8.
     */
    static String http(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = c.getInputStream();
        for (int b; (b = in.read()) >= 0; ) answer.write(b);
        return answer.toString("UTF-8");
    }

    static void toHighScores() {
        e.menu.setPage(Menu.MP_MAIN);
        // selectItem taps rather than presses because the loop is stopped.
        selectItem(Menu.ID_HISCORES);
        tap(FIRE);
        assertEquals(Menu.MP_HIGH_SCORES, e.menu.menu_page);
    }

    /** Fires on the high-score page's item with that text. */
    static void choose(int text) {
        while (e.menu.curr_menu_page[e.menu.curr_item_sel][0] != text) tap(RIGHT);
        tap(FIRE);
    }

    @Test
    public void a_addressSetOffersLocalOnlineAndUpload() {
        // Set because the JAD carries the server address.
        assertTrue(e.upload_enabled);
        toHighScores();
        int[][] page = e.menu.curr_menu_page;
        assertEquals(Main.LOCAL_SCORES, page[1][0]);
        assertEquals(Main.ONLINE_SCORES, page[2][0]);
        assertEquals(Main.UPLOAD_SCORES, page[3][0]);
        Engine.addHighScore(0, "Skye", 700);
        choose(Main.LOCAL_SCORES);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(FIRE);
        assertEquals("1. Skye 700", e.menu.high_scores[0]);
        // The first Back leaves the score list for the map, the second leaves the map for the
        // high-score page.
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_HIGH_SCORES, e.menu.menu_page);
    }

    @Test
    public void b_uploadSendsEachWaitingRound() throws Exception {
        // Rounds 0 and 3 are marked as waiting; the upload sends both, sets every flag and the
        // server lists them as round, name and score lines in the order sent.
        Engine.online_names[0] = "Rosa";
        Engine.online_scores[0] = 1234;
        Engine.score_uploaded_flags[0] = false;
        Engine.online_names[3] = "Mina";
        Engine.online_scores[3] = 4321;
        Engine.score_uploaded_flags[3] = false;
        toHighScores();
        choose(Main.UPLOAD_SCORES);
        assertEquals(Menu.MP_SCORE_UPLOADED, e.menu.menu_page);
        for (boolean sent : Engine.score_uploaded_flags) assertTrue(sent);
        assertEquals("0\tRosa\t1234\n3\tMina\t4321\n", http(null));
    }

    @Test
    public void c_onlineFetchesTheTablesBestFirst() throws Exception {
        // Posts a higher round 0 score straight to the server, so the fetched table puts 2000
        // before Rosa's 1234.
        assertEquals("OK\n", http("0\tSkye\t2000"));
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_HIGH_SCORES, e.menu.menu_page);
        choose(Main.ONLINE_SCORES);
        assertEquals(Menu.MP_LEVEL_SELECT, e.menu.menu_page);
        assertTrue(e.menu.get_online_score);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(FIRE);
        assertEquals(Menu.MP_SHOW_HIGH_SCORES, e.menu.menu_page);
        assertArrayEquals(new String[]{"1. Skye 2000", "2. Rosa 1234"}, e.menu.high_scores);
        // Round 1 has no stored scores, so its table shows the NUMBER_OF_SCORES text.
        assertEquals(Main.get(Main.NUMBER_OF_SCORES), e.online_high_scores[1]);
        assertEquals("1. Mina 4321", e.online_high_scores[3]);
    }

    @Test
    public void d_withTheServerStoppedNothingNewIsStillUploadedButRequestsFail() throws Exception {
        server.destroy();
        // Waiting for the process to end makes sure later requests find the port closed.
        server.waitFor();
        toHighScores();
        choose(Main.UPLOAD_SCORES);
        // After b every flag is set, so the upload makes no request and still reports success.
        assertEquals("nothing waited, so nothing was asked", Menu.MP_SCORE_UPLOADED, e.menu.menu_page);

        // A waiting round 5 forces a request, which fails and leaves its flag unset.
        Engine.score_uploaded_flags[5] = false;
        Engine.online_names[5] = "Rosa";
        toHighScores();
        choose(Main.UPLOAD_SCORES);
        assertEquals(Menu.MP_COMMUNICATION_FAILED, e.menu.menu_page);
        assertFalse(Engine.score_uploaded_flags[5]);
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_HIGH_SCORES, e.menu.menu_page);

        choose(Main.ONLINE_SCORES);
        stepUntil("the map", () -> e.menu.allLevelIconsStopped(), 100);
        tap(FIRE);
        assertEquals(Menu.MP_COMMUNICATION_FAILED, e.menu.menu_page);
        tap(SOFT_RIGHT);
        assertEquals(Menu.MP_HIGH_SCORES, e.menu.menu_page);
    }
}
