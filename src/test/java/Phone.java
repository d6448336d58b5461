import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone (record stores in memory) and
 * drives its canvas as the notes describe: press a key, paint a frame, release it. Once the game is
 * on screen the phone is shown a blank form, so that only the test paints the canvas.
 */
final class Phone {
	static Main midlet;
	static GemGameCanvas canvas;
	static Image frame;

	/** Starts the MIDlet, or starts it again on the same record stores. */
	static Main launch() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null) {
			// The named hosts are reached through a proxy on this machine; by default none listens.
			ServerSocket closed = new ServerSocket(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			closed.close();
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		}
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		Displayable first = shown(Displayable.class);
		canvas = first instanceof GemGameCanvas ? (GemGameCanvas) first : null;
		if (canvas != null) {
			midlet.display.setCurrent(new Form(""));
			shown(Form.class);
		}
		if (frame == null)
			frame = Image.createImage(176, 220);
		return midlet;
	}

	/** The screen on display once the phone has shown one of this type, or after two seconds. */
	static Displayable shown(Class type) {
		long end = System.currentTimeMillis() + 2000;
		while (!type.isInstance(midlet.display.getCurrent()) && System.currentTimeMillis() < end)
			Thread.yield();
		return midlet.display.getCurrent();
	}

	/** A fresh phone: no stored activation, trials or scores. */
	static void wipe() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null)
			launch();
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			RecordStore.deleteRecordStore(names[i]);
	}

	/** An activated fresh phone, launched: the game canvas on its startup splash. */
	static GemGameCanvas start() throws Exception {
		wipe();
		RecordStore store = RecordStore.openRecordStore("activate", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		launch();
		return canvas;
	}

	/** From the startup splash, its time cut short, to player select. */
	static void toPlayerSelect() {
		canvas.deadline = 0;
		paint();
	}

	/** From the startup splash through player select and name entry to the main menu. */
	static void toMenu() {
		toPlayerSelect();
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_STAR);
	}

	/** From the startup splash to a new round, through the sponsor splash with no logo. */
	static void toRound() {
		toMenu();
		press(Canvas.KEY_NUM5);
		settle();
		paint();
	}

	/** Waits until the game thread has taken up a pending splash. */
	static void settle() {
		long end = System.currentTimeMillis() + 15000;
		while ((canvas.pendingAction != 0 || canvas.loading) && System.currentTimeMillis() < end)
			Thread.yield();
	}

	static void paint() {
		canvas.paint(frame.getGraphics());
	}

	/** Each key in turn: pressed, read by a painted frame, released. */
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			paint();
			canvas.keyReleased(keys[i]);
		}
	}

	static Object get(String name) throws Exception {
		Field field = GemGameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GemGameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}
}
