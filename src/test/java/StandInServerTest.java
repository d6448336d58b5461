/*
 * Runs the score upload and the sponsor logo fetch against StandInServer, started as a separate
 * java process on a free port. The http.proxyPort property is pointed at that port so the game's
 * HTTP requests reach it. The tests read the server's printed lines: the first confirms it
 * started, and a later one carries the score it received. After each test the earlier proxy port
 * is restored and the process is destroyed.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The score upload and the sponsor logo, against stubs/StandInServer.java. */
public class StandInServerTest {
	private Process server;
	private BufferedReader serverOutput;
	private String closedPort;

	@Before
	public void startStandIn() throws Exception {
		Phone.wipe();
		// Binding port 0 and closing the socket picks a free port for the server.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/StandInServer.java", port).redirectErrorStream(true).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// readLine waits until the server has started and printed its first line, so requests are
		// not sent before it listens.
		assertTrue(serverOutput.readLine().startsWith("stand-in server"));
		closedPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", port);
	}

	@After
	public void stopStandIn() {
		System.setProperty("http.proxyPort", closedPort);
		server.destroy();
	}

	/** START GAME, through the sponsor splash with the fetched logo, to a new round. */
	private void startRound() {
		Phone.toMenu();
		Phone.press(Canvas.KEY_NUM5);
		Phone.settle();
	}

	@Test(timeout = 10000)
	public void uploadedScoreArrivesAtStandIn() throws Exception {
		GemGameCanvas canvas = Phone.start();
		startRound();
		// A deadline of 0 cuts the splash time short, so the paints that follow move on into the
		// round.
		canvas.deadline = 0;
		Phone.paint();
		Phone.paint();
		Phone.set("gameEnd", Long.valueOf(0));
		Phone.paint();
		assertEquals(15, canvas.screen);
		Phone.press(Canvas.KEY_STAR);
		assertEquals(4, canvas.screen);
		// readLine blocks until the server prints the score, so the test timeout bounds the wait.
		assertEquals("score received: " + canvas.score, serverOutput.readLine());
	}

	@Test
	public void splashShowsFetchedLogoThenNewRound() throws Exception {
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		GemGameCanvas canvas = Phone.start();
		startRound();
		assertEquals(16, canvas.screen);
		// The server sends an 88 px wide logo, but images[0] holds it at the full screen width.
		Image logo = canvas.images[0];
		assertEquals(canvas.screenWidth, logo.getWidth());
		Phone.press(Canvas.KEY_POUND);
		// Paints for up to 7 s until the splash gives way.
		long end = System.currentTimeMillis() + 7000;
		while (canvas.screen == 16 && System.currentTimeMillis() < end)
			Phone.paint();
		assertTrue(System.currentTimeMillis() > canvas.deadline);
		assertEquals(1, canvas.screen);
		// The listener collected the emulator's messages, and after # on the splash one of them
		// must name the sponsor's address.
		assertTrue(messages.toString().indexOf("http://wap.google.com") > -1);
	}
}
