/*
 * Robolectric tests for posting best scores. Most tests run the in-process ScoreServer on the port
 * taken from R.string.score_post_url. postScoreReadsTheServersAnswer instead runs a bare JDK
 * HttpServer that replies with a line the test picks. The tests store best results in the puzzle
 * provider, or produce them by playing, then drive the game until those results are posted. setUp
 * fixes the port and the device id, which the server records as the identifier; tearDown stops
 * mServer only when a test created one. waitFor awaits posting that happens off the main thread.
 */
package com.google.android.sokoban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.provider.SokobanPuzzle;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    /**
     * Port of the configured score URL; ScoreServer must listen on it for the app's posts to
     * arrive.
     */
    private int mPort;
    /**
     * Stays null in the test that runs its own HttpServer, so tearDown then has nothing to stop.
     */
    private ScoreServer mServer;

    @Before
    public void setUp() throws IOException {
        mPort = new URL(RuntimeEnvironment.getApplication().getString(R.string.score_post_url)).getPort();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The app sends this id as the identifier, so the ScoreServer.score lookups below query
        // "device-1".
        shadowOf(telephony).setDeviceId("device-1");
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all. After each sleep,
     * Game.idle lets results handed back to the main thread be processed. The final assertTrue
     * fails the test if the condition never became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Game.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void submitItemPostsEverySolvedLevel() throws Exception {
        mServer = new ScoreServer(mPort);
        Game game = Game.start();
        ContentValues best = new ContentValues();
        best.put("bestmoves", 11);
        best.put("bestpushes", 7);
        best.put("besttime", 30);
        best.put("bestdate", 1700000000000L);
        best.put("bestsolution", "uRRRRlldRRR");
        best.put("bestname", "Ann");
        // Levels 1 and 3 get a stored best and level 2 does not, so the expected output lists only
        // levels 1 and 3.
        for (String level : new String[] { "1", "3" }) {
            game.sokoban.getContentResolver().update(SokobanPuzzle.Puzzle.CONTENT_URI, best,
                    "collection=? AND level=?", new String[] { "Warehouse Rounds", level });
        }
        game.menu(R.string.level_jump_list);
        SokobanLevelList levels = game.child(SokobanLevelList.class);
        Game.menu(levels, R.string.submit_best_scores);
        // Robolectric records the started activity instead of launching it, so the test builds
        // SokobanPostScores itself from the captured intent.
        Intent posting = shadowOf(levels).getNextStartedActivityForResult().intent;
        SokobanPostScores post = Robolectric.buildActivity(SokobanPostScores.class, posting).setup().get();
        waitFor(() -> Game.text(post, R.id.submit_output).endsWith("Score Posting Complete\n"));
        // Each level ranks 1 because device-1 is the only identifier the fresh server holds, so it
        // answers M:1;P:1. Equal move and push positions are reported on one combined line.
        assertEquals("Sending Best Scores for Collection Warehouse Rounds\n"
                + "Sending level 1...\nMoves and pushes overall position: 1\n"
                + "Sending level 3...\nMoves and pushes overall position: 1\n"
                + "Score Posting Complete\n", Game.text(post, R.id.submit_output));
        // The stored bestmoves 11 and bestpushes 7 arrive at the server as { moves, pushes } for
        // level 3.
        assertArrayEquals(new int[] { 11, 7 }, mServer.score("Warehouse Rounds", 3, "device-1"));
    }

    @Test
    public void anAnswerBeforeTheFirstLayoutIsStillLogged() throws Exception {
        mServer = new ScoreServer(mPort);
        Game game = Game.start();
        ContentValues best = new ContentValues();
        best.put("besttime", 30);
        best.put("bestsolution", "uRRRRlldRRR");
        game.sokoban.getContentResolver().update(SokobanPuzzle.Puzzle.CONTENT_URI, best,
                "collection=? AND level=?", new String[] { "Warehouse Rounds", "1" });
        Intent posting = new Intent(game.sokoban, SokobanPostScores.class).putExtra("collection", "Warehouse Rounds");
        // create() alone stops before the activity is started or laid out, so the posting thread
        // can answer before any layout pass.
        SokobanPostScores post = Robolectric.buildActivity(SokobanPostScores.class, posting).create().get();
        // The posting thread is found among all live threads by its class-name suffix and joined
        // with a five-second cap. Game.idle then delivers whatever output it queued for the main
        // thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("PostScoresThread")) {
                thread.join(5000);
            }
        }
        Game.idle();
        assertTrue(Game.text(post, R.id.submit_output).endsWith(
                "Sending level 1...\nMoves and pushes overall position: 1\nScore Posting Complete\n"));
    }

    @Test
    public void savingANewBestPostsItWhenAutoSubmitIsOn() throws Exception {
        mServer = new ScoreServer(mPort);
        Game game = Game.start();
        // With auto_submit_best on, saving a new best also posts it, with no menu step.
        game.settings().putBoolean("auto_submit_best", true).commit();
        game.keys(Game.LEVEL_1);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.text1)).setText("Ann");
        Game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> mServer.score("Warehouse Rounds", 1, "device-1") != null);
        assertArrayEquals(new int[] { 11, 7 }, mServer.score("Warehouse Rounds", 1, "device-1"));
    }

    @Test
    public void postScoreReadsTheServersAnswer() throws Exception {
        // A one-element array lets the handler lambda read the reply that each case sets, since a
        // captured local must be effectively final.
        String[] answer = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress for each
        // PostScore.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] line = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, line.length);
            exchange.getResponseBody().write(line);
            exchange.close();
        });
        server.start();
        try {
            Game game = Game.start();
            ContentValues best = new ContentValues();
            best.put("bestsolution", "R");
            // A null selection writes bestsolution "R" to every puzzle row, so First Steps level 1
            // has a solution to send.
            game.sokoban.getContentResolver().update(SokobanPuzzle.Puzzle.CONTENT_URI, best, null, null);
            // Each case pairs the server's raw reply with the text PostScore should show. An ERR
            // line is shown unchanged. The P and M parts may come in either order. When only M is
            // present, the push position is reported as not a top score.
            String[][] cases = {
                { "ERR:level is not a number", "ERR:level is not a number" },
                { "P:4;M:4", "Moves and pushes overall position: 4" },
                { "M:3", "Moves overall position: 3\nPushes overall position not a top score globally." },
            };
            for (String[] c : cases) {
                answer[0] = c[0];
                PostScore post = new PostScore("http://localhost:" + server.getAddress().getPort() + "/",
                        "First Steps", 1, "device-1", game.sokoban.getContentResolver());
                // post() runs on the test thread and its output is read right after, so no waiting
                // is needed here.
                post.post();
                assertEquals(c[1], post.getOutputText());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
