import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone (record stores in memory) and
 * drives its canvas as the notes describe: press a key, paint a frame, release it.
 */
final class Phone {
	static Main midlet;
	static GemGameCanvas canvas;
	static Image frame;

	/** Starts the MIDlet, or starts it again on the same record stores. */
	static Main launch() {
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		Displayable first = shown(Displayable.class);
		canvas = first instanceof GemGameCanvas ? (GemGameCanvas) first : null;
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
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			RecordStore.deleteRecordStore(names[i]);
	}

	static void paint() {
		canvas.paint(frame.getGraphics());
	}

	static void press(int key) {
		canvas.keyPressed(key);
		paint();
		canvas.keyReleased(key);
	}
}
