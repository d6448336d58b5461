/*
 * Drives the game canvas through the Phone helper, pressing keys and painting frames by hand, and
 * checks the screens it passes through between the menu, a round and what follows. Phone.settle
 * must follow any key that queues a splash, because the game thread takes that splash up on its
 * own. returnScreen can be read only after settle and before the next paint moves the canvas on.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The screens between the main menu and a round: sponsor splash, round end, evaluation notice. */
public class FlowTest {
	@Test
	public void startGameGoesThroughSplashToNewRound() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toMenu();
		assertEquals(2, canvas.screen);
		Phone.press(Canvas.KEY_NUM5);
		Phone.settle();
		// With no logo fetched, a single paint takes the canvas from the splash into the round.
		assertEquals(1, canvas.returnScreen);
		Phone.paint();
		assertEquals(3, canvas.screen);
	}

	@Test
	public void roundOutOfTimeGoesToUploadPromptGameOverAndMenu() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toRound();
		assertEquals(3, canvas.screen);
		canvas.score = 500;
		// A gameEnd of 0 is already in the past, so the next paint ends the round as out of time.
		Phone.set("gameEnd", Long.valueOf(0));
		Phone.paint();
		assertEquals(15, canvas.screen);
		assertEquals(500, canvas.highScores[0]);
		// toMenu entered the player name A, and the name is stored padded with spaces to eight
		// characters.
		assertEquals("A       ", canvas.highScoreNames[0]);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(4, canvas.screen);
		Phone.press(Canvas.KEY_POUND);
		Phone.settle();
		assertEquals(2, canvas.returnScreen);
		assertEquals(2, canvas.screen);
	}

	/**
	 * The upload request is held open by a socket that never answers, so the timeout fails the
	 * test if game over waits on the server.
	 */
	@Test(timeout = 10000)
	public void uploadWaitingForServerDoesNotHoldUpGameOver() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toRound();
		ServerSocket silent = new ServerSocket(0);
		String closedPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			Phone.set("gameEnd", Long.valueOf(0));
			Phone.paint();
			Phone.press(Canvas.KEY_STAR);
			// accept returns once the upload connects, so the paint after it runs while the
			// request is still unanswered.
			Socket request = silent.accept();
			Phone.paint();
			assertEquals(4, canvas.screen);
			request.close();
		}
		finally {
			// The earlier closed port is restored so that later tests reach no server.
			System.setProperty("http.proxyPort", closedPort);
			silent.close();
		}
	}

	@Test
	public void thirdLaunchShowsEvaluationNoticeInsteadOfRound() throws Exception {
		Phone.start();
		// These two launches run on the same record stores as the first, which uses up the trials.
		Phone.launch();
		Phone.launch();
		GemGameCanvas canvas = Phone.canvas;
		assertEquals(0, canvas.trialsLeft);
		Phone.toMenu();
		Phone.press(Canvas.KEY_NUM5);
		Phone.settle();
		Phone.paint();
		assertEquals(8, canvas.screen);
		String notice = "";
		String[] lines = (String[]) Phone.get("helpLines");
		for (int i = 0; i < lines.length; i++)
			notice += lines[i];
		// The notice must show the unlock code inside brackets.
		assertTrue(notice.indexOf("[" + canvas.unlockCode + "]") > -1);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(2, canvas.screen);
	}
}
