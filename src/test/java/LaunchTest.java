/*
 * Launches the MIDlet on a wiped phone and answers its password form by filling in the text field
 * and firing the command of a chosen type through MicroEmulator's display access. A refused
 * password keeps the form on screen. The accepted one switches to the game canvas and stores the
 * byte 1 as record 1 of the activate store, so the next launch goes straight to the canvas.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The password form on a new phone, and activation. */
public class LaunchTest {
	@Before
	public void freshPhone() throws Exception {
		Phone.wipe();
	}

	/** Answers the form on screen through its command of the given type. */
	private static void answer(String password, int commandType) {
		Form form = (Form) Phone.shown(Form.class);
		((TextField) form.get(1)).setString(password);
		DisplayAccess access = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
		Vector commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			// Every command of the given type is fired, not only the first one.
			if (command.getCommandType() == commandType)
				access.commandAction(command, form);
		}
	}

	@Test
	public void newPhoneShowsPasswordFormAndExitQuits() throws Exception {
		Main midlet = Phone.launch();
		assertTrue(Phone.shown(Form.class) instanceof Form);
		answer("", Command.EXIT);
		// Exit ends the MIDlet, so the emulator's current MIDlet is no longer the launched one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void rightPasswordActivatesForNextLaunch() throws Exception {
		Phone.launch();
		answer("PLAYNOW", Command.OK);
		// The check is case-sensitive: the upper-case password leaves the form up.
		assertTrue(Phone.shown(GemGameCanvas.class) instanceof Form);
		answer("playnow", Command.OK);
		assertTrue(Phone.shown(GemGameCanvas.class) instanceof GemGameCanvas);
		RecordStore store = RecordStore.openRecordStore("activate", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();

		Phone.launch();
		// Phone.launch sets canvas only when the first screen shown is the game canvas.
		assertNotNull(Phone.canvas);
	}
}
