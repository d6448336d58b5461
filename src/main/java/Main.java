/*
 * Gates the gem game behind a one-time password. startApp first restores a stored activated flag
 * through loadState, then shows either the password form or the GemGameCanvas directly. A matching
 * password sets the flag, persists it with saveState and switches to the game, so later launches
 * skip the form. The flag lives in a record store named "activate" that holds one serialized
 * boolean.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet {
	/**
	 * Starts false and changes only through loadState or a correct password entry.
	 */
	private boolean activated = false;

	private Form mainForm = new Form("BeGemmed");
	private TextField passwordField = new TextField("Enter Password:", "", 20,
			TextField.ANY);

	public Display display = Display.getDisplay(this);
	private GemGameCanvas gameScreen = new GemGameCanvas(this);

	public void startApp() {
		// Must run before the branch below so that a stored unlock decides which screen appears.
		loadState();

		if (!this.activated) {
			this.mainForm
					.append("To get your password, simply visit WWW.GAMEPASS.EXAMPLE online and fill out a FREE survey and you'll be given your password. This is the only way we can keep these games alive.");
			this.mainForm.append(this.passwordField);
			this.mainForm.addCommand(new Command("Ok", Command.OK, 1));
			this.mainForm.addCommand(new Command("Exit", Command.EXIT, 2));
			this.mainForm.setCommandListener(new CommandListener() {
				public final void commandAction(Command command, Displayable displayable) {
					if (command.getCommandType() == Command.OK) {
						// A non-matching entry does nothing, and the form stays on screen.
						if (Main.this.passwordField.getString().equals(
								"playnow")) {
							Main.this.activated = true;
							// Saved before the screen switch so the unlock survives the next
							// launch.
							saveState();
							display.setCurrent(Main.this.gameScreen);
						}
					} else if (command.getCommandType() == Command.EXIT) {
						notifyDestroyed();
					}
				}
			});
			this.display.setCurrent(this.mainForm);
		} else {
			this.display.setCurrent(this.gameScreen);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void saveState() {
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			RecordStore rs = RecordStore.openRecordStore("activate", true);

			dos.writeBoolean(this.activated);

			byte[] record = bas.toByteArray();
			// Record IDs start at 1, so once a record exists, record 1 is overwritten in place
			// rather than a new record being added.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, record, 0, record.length);
			} else {
				rs.addRecord(record, 0, record.length);
			}
			rs.closeRecordStore();
			dos.close();
			bas.close();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public final void loadState() {
		try {
			// Passing true creates the store if it is missing, so a first launch finds no records
			// and activated stays false.
			RecordStore rs = RecordStore.openRecordStore("activate", true);

			if (rs.getNumRecords() > 0) {
				byte[] record = rs.getRecord(1);

				ByteArrayInputStream bas = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bas);

				this.activated = dis.readBoolean();

				dis.close();
				bas.close();
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
