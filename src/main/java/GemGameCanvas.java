/*
 * Runs a full-screen match-three gem game for a MIDP phone on one canvas, going from a startup
 * image through player selection, menus, a timed round and score saving. A frame thread requests a
 * repaint about every 30 ms. paint then dispatches on the integer screen field to one handler per
 * screen, and each handler both draws and reacts to lastKey, which keyPressed and pointerPressed
 * set and most handlers reset to 0 once read. The board is a flat array of gem records indexed row
 * * cols + col; each record moves toward a target pixel position every frame, and clearMatches,
 * dropGems and fillEmptyTop empty and refill it. Scores, player names and the trial fields persist
 * in one record-store record, and a second watchdog thread ends network splash loads after a
 * deadline.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is also the frame thread's Runnable. paint draws and handles input on the system's
 * paint callback, while run and the watchdog thread only request repaints and splash loads,
 * sharing plain fields without locks.
 */
public final class GemGameCanvas extends Canvas implements Runnable {
  // Logging
  private static void log(String message) {
    System.out.println(message);
  }

  /**
   * Reads a classpath resource with one read call into a buffer sized by available(), returning
   * the bytes, or null after an IOException. The main menu passes the result straight to new
   * String.
   */
  private byte[] loadResource (String fileName) {
    int size = 0;
    byte[] buffer = null;

    try {
      log("Loading resource : " + fileName);
      InputStream inputStream = this.getClass().getResourceAsStream(fileName);

      size = inputStream.available();
      buffer = new byte[size];
      inputStream.read(buffer, 0, buffer.length);
      inputStream.close();
    }
    catch (IOException e) {
      e.printStackTrace();
      buffer = null;
    }

    return buffer;
  }

  /**
   * Returns a value from 0 to limit - 1. The remainder of nextInt by limit lies between -(limit -
   * 1) and limit - 1, and abs folds the negative half onto the positive, so for limit 5 a draw of
   * -13 gives -3, then 3. limit must not be 0.
   */
  private int randomInt(int limit) {
    return Math.abs(random.nextInt() % limit);
  }

  /**
   * Draws one cell of a sprite sheet by clipping to the target cell and shifting the whole image
   * so the wanted frame lands inside it. With imageX 16 and screenX 40 the sheet is drawn at 24,
   * so its second 16 px frame shows at 40. The clip is then reset to the full screen for later
   * drawing.
   */
  private void drawImageClipped(Graphics graphics, Image image,
      int imageX, int imageY, int imageWidth, int imageHeight,
      int screenX, int screenY, int anchor) {
    graphics.setClip(screenX, screenY, imageWidth, imageHeight);
    graphics.drawImage(image, screenX - imageX, screenY - imageY, anchor);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Tests overlap with inclusive edges, so rectangles that only touch count as overlapping: a 16
   * px gem at x 0 and a 1 px probe at x 16 pass, since 0 + 16 >= 16 and 0 <= 17.
   */
  private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                      int x2, int y2, int w2, int h2) {
    return (x1 + w1 >= x2 && y1 + h1 >= y2 && x1 <= x2 + w2 && y1 <= y2 + h2);
  }

  /**
   * Zero-pads the decimal form to at least width characters and returns longer numbers whole, so
   * padLeft(7, 3) gives "007" and padLeft(1234, 3) gives "1234".
   */
  private static String padLeft(int value, int width) {
    String result = new Integer(value).toString();

    while (result.length() < width)
      result = "0" + result;

    return result;
  }

  /**
   * Splits text into rows no wider than pixelWidth in the current font, breaking after spaces and
   * at newlines. Each pass cuts off the next word with its trailing separator and either appends
   * it to the current row or stores the row and starts a new one with it. Rows collect in a
   * scratch buffer and are then copied into an array of exactly nRows entries.
   */
  private String [] wrapText(Graphics graphics, String whole,
      int pixelWidth, int pixelHeight) {
    String row = "";
    String [] rowBuffer = new String[100];
    String [] wrapped = null;
    int found = 0;
    int nRows = 0;

    for (int i = 0; i < rowBuffer.length; i++)
      rowBuffer[i] = "";

    // found becomes 1 when no space or newline remains, and that pass takes the rest of the text
    // as its last piece.
    while (found == 0) {
      int lineEnd = whole.indexOf("\n");
      int firstSpace = whole.indexOf(" ");
      int splitPoint = firstSpace;
      String partial;

      // The split goes at whichever of the first newline or the first space comes earlier; in "ab
      // cd\nef" the space at 2 wins over the newline at 5.
      if (lineEnd > -1 && (firstSpace == -1 || lineEnd < firstSpace))
        splitPoint = lineEnd;

      if (splitPoint > -1) {
        // partial keeps the separator character itself, which keeps the space between words inside
        // the row.
        partial = whole.substring(0, splitPoint + 1);

        // A word wider than the row is shortened one character at a time until it fits; the
        // cut-off tail stays in whole and is handled by the next pass.
        while (graphics.getFont().stringWidth(partial) > pixelWidth) {
          splitPoint--;
          partial = whole.substring(0, splitPoint + 1);
        }

        whole = whole.substring(splitPoint + 1);
      }
      else {
        partial = whole;
        found = 1;
      }

      // A piece that still fits extends the row; otherwise the finished row is stored and the
      // piece begins the next row.
      if (graphics.getFont().stringWidth(row + partial) <= pixelWidth) {
        row = row + partial;
      }
      else {
        rowBuffer[nRows] = row;
        row = partial;
        nRows++;
      }

      // A newline ends the row right after its piece is placed, so "a\nb" becomes the rows "a\n"
      // and "b".
      if (splitPoint > -1 && splitPoint == lineEnd) {
        rowBuffer[nRows] = row;
        row = "";
        nRows++;
      }

      // The final piece is always flushed as a row even when it is empty, so text ending in a
      // newline gives a trailing empty row.
      if (found != 0) {
        rowBuffer[nRows] = row;
        nRows++;
      }
    }

    wrapped = new String[nRows];

    for (int i = 0; i < nRows; i++)
      wrapped[i] = rowBuffer[i];

    return wrapped;
  }

  // audio utilities
  //

  public Player musicPlayer;

  /**
   * Replaces any current player with a new one for the named resource, prefetching it and then
   * starting it. IO and media errors are printed. setVolume still runs afterwards and does nothing
   * when no player was created.
   */
  private void playSound(String fileName, String mimeType) {
    // Stopping first means each new sound closes the previous player before another is opened.
    stopSound();

    try {
      InputStream inputStream = this.getClass().getResourceAsStream(fileName);

      musicPlayer = Manager.createPlayer(inputStream, mimeType);

      musicPlayer.prefetch();
      musicPlayer.start();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }

    setVolume(volume);
  }

  /**
   * Stops and releases the player and drops the reference, so later setVolume and getVolume calls
   * see no player.
   */
  private void stopSound() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
      }
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * Applies percent through the player's VolumeControl and does nothing when no player exists; the
   * stored volume field is what playSound applies to the next player. A player without that
   * control returns null from getControl, and the resulting NullPointerException is caught and
   * printed.
   */
  private void setVolume(int percent) {
    if (musicPlayer != null) {
      try {
        VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");

        control.setLevel(percent);
      }
      catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * With no music playing this reports the chosen volume, which the options screen then shows.
   */
  private int getVolume() {
    // A live player's actual level takes precedence over the stored field, and a player without a
    // VolumeControl gives 0.
    if (musicPlayer != null) {
      try {
        VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");

        return control.getLevel();
      }
      catch (NullPointerException e) {
        e.printStackTrace();
        return 0;
      }
    }

    return volume;
  }

  // display helper functions
  //

  private void fillBackground(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Starts a new round. It lays out every slot on a cols by rows grid of 16 px cells, places each
   * gem one board height above its target with a random type, centres the cursor, clears score and
   * selection, and sets a 30 second clock. Leaving animating true makes updateBoard run the
   * fall-in and then a first clearMatches pass before any input is accepted.
   */
  private void resetBoard() {
    selection = 0;
    ticks = 0;
    score = 0;

    for (int i = 0; i < cellCount; i++) {
      // targetX and targetY are the target pixel position of cell i (16 px cells), and x and y are
      // where it is drawn now. type holds the gem type, with 0 meaning empty.
      gems[i].targetX = (i % cols) * 16;
      gems[i].targetY = (i / cols) * 16;
      gems[i].x = gems[i].targetX;
      // new gems start one board height above their target and fall in
      gems[i].y = gems[i].targetY - rows * 16;

      int gemType;

      // 95 in 100 gems are ordinary types 1 to 5. The rest are special types 6 to 8, which
      // clearMatches never matches and updateBoard fires when one is selected.
      if (randomInt(100) < 95)
        gemType = randomInt(5) + 1;
      else
        gemType = randomInt(3) + 6;

      // Types are written straight into the records rather than through setGem, so filling the
      // board adds no time to the 30 second clock.
      gems[i].type = gemType;
    }

    // With 8 columns and 6 rows the cursor starts at column 4, row 3.
    cursorCol = cols >> 1;
    cursorRow = rows >> 1;
    animFrame = 0;
    swapGem = -1;
    selectedGem = -1;
    gameEnd = System.currentTimeMillis() + 30000;
    animating = true;
  }

  // Thread objects
  //

  public Main midlet;
  public Thread thread = null;
  /**
   * Seeded from the clock, so each launch deals a different board.
   */
  public Random random = new Random(System.currentTimeMillis());

  // FPS counter
  //

  private int frameCount = 0;
  private int lastSecond;
  private int currentSecond;

  // Key codes
  //

  public int [] keyCodes;

  /**
   * Persisted together with trialsLeft and unlockCode; when it is true, new-game setup in
   * drawCurrentScreen never shows the unlock text.
   */
  public boolean unlocked;

  /**
   * A random value below 10000 chosen at construction and replaced by the stored value when a
   * record exists; it is embedded in the unlock text.
   */
  public int unlockCode;

  /**
   * Starts at 3, is overwritten from the record store, and drops by one on each construction while
   * positive. At 0 or below a new game shows the unlock text on the help screen.
   */
  public int trialsLeft;

  // Game state
  //

  public int lastKey;
  /**
   * Selects what drawCurrentScreen shows: 0 startup image, 1 new-game setup, 2 main menu, 3 play,
   * 4 game over, 5 options, 6 quit prompt, 7 about, 8 help, 9 in-game options, 10 best scores, 13
   * player select, 14 name entry, 15 upload prompt, 16 network splash. The paint callback, the
   * frame thread through showSplash, and the watchdog all write it.
   */
  public int screen;
  /**
   * Highlighted menu entry or first visible text row for whichever screen is showing; because
   * every screen shares it, handlers reset it to 0 when switching screens.
   */
  public int selection;
  /**
   * Counts play frames only; updateBoard steps the cursor animation on every 8th.
   */
  public long ticks;

  /**
   * Absolute time at which screen 0 or 16 moves on, and at which the watchdog abandons a load. The
   * constructor sets it 2 s ahead, and showSplash sets it 10 s ahead while fetching and 5 s ahead
   * once a logo has arrived.
   */
  public long deadline;

  // Options
  //

  public boolean vibrate;
  /**
   * Percent in steps of 10 from 0 to 100, wrapping to 0 after 100. A value of 0 also suppresses
   * the match sound.
   */
  public int volume;

  // Screen metrics and scores
  //

  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int centerY;
  /**
   * Font height cached on the first paint; it stays -1 until then, and the text screens divide by
   * it.
   */
  public int lineHeight;
  /**
   * Current round's score, cleared by resetBoard and merged into highScores by saveScores.
   */
  public int score;

  /**
   * The insertion in saveScores keeps highScores in descending order, with highScoreNames in step.
   */
  public int [] highScores;
  public String [] highScoreNames;

  // Images
  //

  public Image [] images;

  // Game objects
  //

  private int boardX, boardY;
  private int cursorCol, cursorRow;
  /**
   * Either 0 or 1, selecting the frame of the two-frame cursor sprite.
   */
  private int animFrame;
  /**
   * Slot indexes into gems, or -1 for none; swapGem is only set while a swap is animating or
   * animating back.
   */
  private int selectedGem, swapGem;
  /**
   * One record per slot. getGem and setGem address a record by its slot index, not by where it is
   * drawn, so a finished swap exchanges the two records' contents.
   */
  private Counters [] gems;
  /**
   * Per-cell marks set by clearMatches, so a cell lying in both a horizontal and a vertical run is
   * emptied once.
   */
  private byte [] clearedFlags;
  /**
   * True while any gem is moving or a refill is pending; board input is ignored while it is set.
   */
  private boolean animating = false;
  /**
   * Set while an unmatched swap animates back, so the second arrival ends the move instead of
   * checking for matches again.
   */
  private boolean swapReverted = false;
  private long gameEnd;

  // Board size and layout
  //

  private int cols = 8;
  private int rows = 8;
  /**
   * Recomputed in the constructor once cols and rows have been chosen from the screen width.
   */
  private int cellCount = cols * rows;

  /**
   * Three player-name slots and five score slots; these counts also fix the record layout that
   * loadScores reads back.
   */
  private byte playerSlots = 3;
  private byte scoreSlots = 5;
  private String [] playerNames = new String[playerSlots];
  private int selectedPlayer = 0;

  /**
   * Wrapped rows shared by the help, about and unlock texts, filled just before switching to
   * screen 7 or 8.
   */
  private String [] helpLines = null;
  /**
   * Screen that a finished or timed-out splash falls back to.
   */
  public byte returnScreen;
  /**
   * True while showSplash's fetch runs; the watchdog only checks the deadline and repaints in this
   * state.
   */
  public boolean loading = false;
  /**
   * Request from the paint callback to the frame thread: 1 after game over, 2 to start a game. run
   * resets it to 0 after the splash.
   */
  public byte pendingAction = 0;

  /**
   * Held in fields rather than locals so the watchdog thread can close a timed-out fetch;
   * fetchImage sets httpConnection and dataInput.
   */
  public HttpConnection httpConnection = null;
  public InputStream httpInput = null;
  public OutputStream httpOutput = null;
  public DataInputStream dataInput = null;

  /**
   * Index from 0 to 17 into the spinner frames that start at images[15].
   */
  public int spinnerFrame = 0;

  /**
   * Starts the watchdog, picks a board size from the screen width, loads images, builds the board,
   * restores the stored record, uses up one trial, stores the record again and starts the frame
   * thread. The startup screen 0 then shows for 2 seconds.
   */
  public GemGameCanvas(Main midlet) {
    // loading watchdog
    new Thread(new Runnable() {
      public final void run() {
        while (true) {
          if (loading) {
            if (deadline < System.currentTimeMillis()) {
              loading = false;
              screen = returnScreen;

              try {
                if (httpConnection != null)
                  httpConnection.close();

                if (httpInput != null)
                  httpInput.close();

                if (httpOutput != null)
                  httpOutput.close();

                if (dataInput != null)
                  dataInput.close();

                httpConnection = null;
                httpInput = null;
                httpOutput = null;
                dataInput = null;
              }
              catch (IOException e) {
                e.printStackTrace();
              }
            }

            repaint();
          }

          try {
            Thread.sleep(30);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();

    this.midlet = midlet;

    // Full-screen mode is set before getWidth and getHeight, so the measured size includes the
    // area that mode frees.
    setFullScreenMode(true);
 
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;

    log("Screen: " + screenWidth + "x" + screenHeight);
  
    // Wider screens get larger boards: above 176 px wide 14 by 16, above 128 px 10 by 9, otherwise
    // 8 by 6. A 240 px wide screen gets 14 columns, or 224 px of board, centred with 8 px on each
    // side.
    if (screenWidth > 176) {
      cols = 14;
      rows = 16;
    }
    else if (screenWidth > 128) {
      cols = 10;
      rows = 9;
    }
    else {
      cols = 8;
      rows = 6;
    }
  
    // cellCount must be recomputed here because its field initializer ran with the default 8 by 8.
    cellCount = cols * rows;
    thread = new Thread(this);
    // -1 marks the line height as unknown until paint has a Graphics whose font it can measure.
    lineHeight = -1;

    log("Initializing variables...");

    // Slots: 0 the splash image, later replaced by showSplash; 1 and 13 from /font5.png and
    // /bg.png; 2 to 10 the gem images for types 0 to 8; 11 the cursor sheet; 12 the selection
    // overlay; 14 the startup image scaled to screen width; 15 to 32 the spinner frames.
    images = new Image [2 + 9 + 1 + 1 + 1 + 1 + 18];

    try {
      images[0] = Image.createImage("/studiologo.png");
      images[1] = Image.createImage("/font5.png");

      for (int i = 0; i < 9; i++)
        images[2 + i] = Image.createImage("/shape" + i + ".png");

      images[11] = Image.createImage("/cursor.png");
      images[12] = Image.createImage("/selected.png");
      images[13] = Image.createImage("/bg.png");
      images[14] = scaleImage(Image.createImage("/thumbdoctor.png"), screenWidth);

      for (int i = 0; i < 18; i++)
        images[15 + i] = Image.createImage("/anim/MobileSpinner" + i + ".png");
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    screen = 0;
    vibrate = false;
    trialsLeft = 3;
    unlocked = false;
    unlockCode = randomInt(10000);

    highScores = new int [scoreSlots];
    highScoreNames = new String [scoreSlots];

    // createBoard must run before resetBoard, which fills the records it allocates, and loadScores
    // must run before saveScores so the stored record is read before it is overwritten.
    createBoard();
    resetBoard();
    loadScores();

    // Each launch uses one trial, and saveScores stores the reduced count right away.
    if (trialsLeft > 0)
      trialsLeft--;

    saveScores();
    // keyCodes must be filled before thread.start, because every screen handler reads it on the
    // first repaint.
    findKeyCodes();
    deadline = System.currentTimeMillis() + 1000 * 2;

    lastSecond = currentSecond = (int)((System.currentTimeMillis() / 1000) % 60);
    thread.start();
  }

  /**
   * Centres the board by halving the leftover pixels, so an 8 by 6 board on a 128 by 160 screen
   * sits at (0, 32).
   */
  private void createBoard() {
    boardX = (screenWidth - cols * 16) >> 1;
    boardY = (screenHeight - rows * 16) >> 1;
    clearedFlags = new byte[cellCount];
    gems = new Counters[cellCount];

    for (int i = 0; i < cellCount; i++)
      gems[i] = new Counters();
  }

  /**
   * Posts the current score as a form field to url and reads the response code without using its
   * value. The stream and connection are closed in finally. IO and security errors are printed,
   * and a connection that is not HTTP is reported as IllegalArgumentException.
   */
  private void uploadScore(String url) {
    HttpConnection connection = null;
    OutputStream outputStream = null;

    try {
      try
      {
        connection = (HttpConnection) Connector.open(url);

        // Set the request method and headers
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // The body carries only the score field, for example score=42.
        String formData = "score=" + score;

        // Write the request body
        outputStream = connection.openOutputStream();
        outputStream.write(formData.getBytes());
        outputStream.close();
        // The request is only sent once the response is asked for.
        connection.getResponseCode();
      }
      catch (ClassCastException cce) {
        throw new IllegalArgumentException("Not an HTTP URL");
      }
      finally {
        if (outputStream != null)
          outputStream.close();

        if (connection != null)
          connection.close();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists the player slots, draws the selected one in red, and moves the selection up and down,
   * wrapping around the three slots. Confirming an UNUSED slot clears the name buffer and opens
   * name entry (14); any other name goes to the main menu (2).
   */
  private void drawPlayerSelect(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("[ SELECT PLAYER ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    for (int i = 0; i < playerSlots; i++)
      graphics.drawString(playerNames[i], centerX, graphics.getFont().getHeight() * 2 + i * graphics.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);

    graphics.setColor(0xFF0000);
    graphics.drawString(playerNames[selectedPlayer], centerX, graphics.getFont().getHeight() * 2 + selectedPlayer * graphics.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
    graphics.setColor(0xFFFFFF);

    drawSoftKeys(graphics, "* OK", "");

    if (lastKey == keyCodes[2] || lastKey == Canvas.KEY_NUM2) {
      selectedPlayer--;
  
      if (selectedPlayer < 0)
        selectedPlayer = playerSlots - 1;
    }
  
    if (lastKey == keyCodes[3] || lastKey == Canvas.KEY_NUM8) {
      selectedPlayer++;
  
      if (selectedPlayer > playerSlots - 1)
        selectedPlayer = 0;
    }
  
    if (lastKey == Canvas.KEY_STAR || lastKey == keyCodes[0]
        || lastKey == keyCodes[6] || lastKey == Canvas.KEY_NUM5) {
      // The comparison ignores case, so a slot stored as lower-case unused still counts as free.
      if (playerNames[selectedPlayer].toUpperCase().compareTo("UNUSED") == 0) {
        screen = 14;

        for (int i = 0; i < nameChars.length; i++)
          nameChars[i] = ' ';

        nameLength = 0;
        nameCursor = 0;
      }
      else {
        selection = 0;
        screen = 2;
      }
    }

    // Resetting lastKey after handling makes each press act once, since paint runs about every 30
    // ms while the key is held.
    lastKey = 0;
  }

  /**
   * Holds up to 8 characters. nameLength counts the filled ones, and nameCursor indexes the
   * on-screen alphabet.
   */
  private char [] nameChars = new char [8];
  private int nameLength = 0;
  private int nameCursor = 0;
  private boolean lowerCase = false;

  /**
   * Shows 27 letters in a grid 6 wide with the name typed so far above it. Left and right move the
   * cursor by one letter and up and down by a row of 6, each wrapping. Select adds the letter, 0
   * toggles case, # deletes a letter or leaves when the name is empty, and * saves.
   */
  private void drawNameEntry(Graphics graphics) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_";

    if (lowerCase)
      alphabet = alphabet.toLowerCase();

    int charWidth = graphics.getFont().charWidth('W');
    int charHeight = graphics.getFont().getHeight();

    graphics.setColor(0xFFFFFF);
    graphics.drawString("[ ENTER NAME ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    // Letter i sits at column i % 6 and row i / 6, so the underscore at index 26 lands in column 2
    // of row 4.
    for (int i = 0; i < alphabet.length(); i++)
      graphics.drawChar(alphabet.charAt(i), centerX - (charWidth * 3) + ((i % 6) * charWidth), charHeight * 2 + ((i / 6) * charHeight), Graphics.LEFT|Graphics.TOP);

    graphics.setColor(0xFF0000);
    graphics.drawChar(alphabet.charAt(nameCursor), centerX - (charWidth * 3) + ((nameCursor  % 6) * charWidth), charHeight * 2 + ((nameCursor / 6) * charHeight), Graphics.LEFT|Graphics.TOP);
    graphics.setColor(0xFFFFFF);

    // name

    for (int i = 0; i < nameLength; i++)
      graphics.drawChar(nameChars[i], centerX - (charWidth * 3) + (i * charWidth), charHeight, Graphics.LEFT|Graphics.TOP);

    drawSoftKeys(graphics, "* OK", "BACK #");

    if (lastKey == keyCodes[4] || lastKey == Canvas.KEY_NUM4) {
      nameCursor--;

      if (nameCursor < 0)
        nameCursor = alphabet.length() - 1;
    }

    if (lastKey == keyCodes[5] || lastKey == Canvas.KEY_NUM6) {
      nameCursor++;

      if (nameCursor > alphabet.length() - 1)
        nameCursor = 0;
    }

    if (lastKey == keyCodes[2] || lastKey == Canvas.KEY_NUM2) {
      // Moving up from the first row wraps by counting back from the end: from 2, 2 - 6 = -4
      // becomes 27 - 4 = 23.
      nameCursor -= 6;

      if (nameCursor < 0)
        nameCursor = alphabet.length() + nameCursor;
    }

    if (lastKey == keyCodes[3] || lastKey == Canvas.KEY_NUM8) {
      // Moving down past the end wraps forward: from 24, 24 + 6 = 30 becomes 30 - 27 = 3.
      nameCursor += 6;

      if (nameCursor > alphabet.length() - 1)
        nameCursor -= alphabet.length();
    }

    if (lastKey == keyCodes[6] || lastKey == Canvas.KEY_NUM5) {
      // The letter is written before the bound check. Once 8 letters are stored nameLength is
      // pulled back to 7, so further letters overwrite index 7.
      nameChars[nameLength++] = alphabet.charAt(nameCursor);

      if (nameLength >= nameChars.length)
        nameLength--;
    }

    if (lastKey == Canvas.KEY_NUM0)
      lowerCase = !lowerCase;

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1]) {
      if (nameLength > 0)
        nameChars[--nameLength] = ' ';
      else {
        selection = 0;
        screen = 13;
      }
    }

    if (lastKey == Canvas.KEY_STAR || lastKey == keyCodes[0]) {
      // The whole 8-character buffer becomes the name, with unused slots as spaces, so "AB" is
      // stored as AB followed by six spaces.
      playerNames[selectedPlayer] = new String(nameChars);

      // A buffer of only spaces, or the word UNUSED, leaves the slot free and returns to player
      // select.
      if (playerNames[selectedPlayer].toUpperCase().compareTo("        ") == 0
          || playerNames[selectedPlayer].toUpperCase().compareTo("UNUSED") == 0) {
        playerNames[selectedPlayer] = "UNUSED";
        screen = 13;
      }
      else {
        selection = 0;
        screen = 2;
      }

      // Saving here stores the new name list together with the score table.
      saveScores();
    }

    lastKey = 0;
  }

  /**
   * Draws helpLines inside a box covering 80% of the screen, starting at row selection, with a
   * scroll bar on its right. Up and down scroll, and # returns to the main menu.
   */
  private void drawHelp(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("[ HELP ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    int startRow = selection;
    int borderX = screenWidth * 10 / 100;
    int borderY = screenHeight * 10 / 100;
    int borderWidth = screenWidth * 80 / 100;
    int borderHeight = screenHeight * 80 / 100;

    graphics.drawRect(borderX, borderY, borderWidth, borderHeight);

    int numRows = 0;
    int visibleRows = 0;
    int endRow = 0;

    numRows = helpLines.length;
    // The box height less 16 px, divided by the line height, gives the rows that fit: a 160 px
    // screen has a 128 px box, so 112 px, or 8 rows at 14 px.
    visibleRows = (borderHeight - 16) / lineHeight;
    endRow = startRow + visibleRows;

    if (endRow > numRows)
      endRow = numRows;

    for (int i = startRow; i < endRow; i++) {
      graphics.drawString(helpLines[i], borderX + 2, borderY + ((i - startRow) * lineHeight), Graphics.LEFT|Graphics.TOP);
    }

    // There are numRows - visibleRows + 1 scroll positions, at least one; 20 rows with 8 visible
    // give 13.
    drawProgressBar(graphics, borderX + borderWidth - 8, borderY, 8, borderHeight, startRow, Math.max(numRows - visibleRows, 0) + 1);

    drawSoftKeys(graphics, "", "BACK #");

    if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
      if (selection > 0)
        selection--;
    }
    else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
      // Scrolling stops once the last row is visible, at numRows - visibleRows; when every row
      // fits that limit is 0 or below and no scrolling happens.
      if (selection < numRows - visibleRows)
        selection++;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1]) {
      selection = 0;
      screen = 2;
    }

    lastKey = 0;
  }

  /**
   * Draws a bevelled track and a thumb whose height is 1/positionCount of the inner track and
   * whose offset is currentRow/positionCount of it. With a 128 px bar, 13 positions and row 6, the
   * inner track is 124 px and the thumb is 9 px tall at 2 + 57. The caller's colour is restored at
   * the end.
   */
  private static void drawProgressBar(Graphics graphics,
      int barX, int barY, int barWidth, int barHeight,
      int currentRow, int positionCount) {
    int oldColor = graphics.getColor();

    // outer rect
    graphics.setColor(192, 192, 192);
    graphics.fillRect(barX, barY, barWidth, barHeight);
    // inner rect
    graphics.setColor(0x000000);
    graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);

    // lower shadow
    graphics.setColor(128, 128, 128);
    graphics.drawRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
    // upper shadow
    graphics.setColor(0xFAFAFA);
    graphics.drawRect(barX, barY, barWidth, barHeight);

    // bar
    graphics.setColor(192, 192, 192);
    graphics.fillRect(
      barX + 2,
      barY + 2 + ((barHeight - 4) * currentRow / positionCount),
      barWidth - 4,
      (barHeight - 4) / positionCount);

    graphics.setColor(oldColor);
  }

  /**
   * Labels the two bottom corners in the caller's current colour, left-aligned on the left and
   * right-aligned on the right.
   */
  private void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
    graphics.drawString(leftText, 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
    graphics.drawString(rightText, screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
  }

  /**
   * * saves and goes to the main menu; # returns to the in-game options (9).
   */
  private void drawQuitPrompt(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("REALLY QUIT?", centerX, centerY - 8, Graphics.HCENTER|Graphics.TOP);

    drawSoftKeys(graphics, "* YES", "NO #");

    if (lastKey == Canvas.KEY_STAR || lastKey == keyCodes[0]) {
      saveScores();
      screen = 2;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1])
      screen = 9;

    lastKey = 0;
  }

  /**
   * Rows start two line heights down and 64 px left of centre, each reading like "1. 00000150 -
   * NAME".
   */
  private void drawBestScores(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("[ BEST SCORES ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    for (int i = 0; i < highScores.length; i++)
      graphics.drawString((i + 1) + ". " + padLeft(highScores[i], 8) + " - " + highScoreNames[i],
          centerX - 64, (i * lineHeight) + (lineHeight << 1), Graphics.LEFT|Graphics.TOP);

    drawSoftKeys(graphics, "", "BACK #");

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1])
      screen = 2;

    lastKey = 0;
  }

  /**
   * Shown when time runs out. Either key leads to game over (4), and * also starts an upload of
   * the score.
   */
  private void drawUploadPrompt(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("UPLOAD SCORE?", centerX, centerY - 8, Graphics.HCENTER|Graphics.TOP);

    drawSoftKeys(graphics, "YES", "NO");

    if (lastKey == Canvas.KEY_STAR || lastKey == keyCodes[0]) {
      // The upload runs on its own thread, so painting goes on while it waits for the server.
      new Thread(new Runnable() {
        public final void run() {
          uploadScore("http://www.gamestudio.example/upload.php");
        }
      }).start();
      screen = 4;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1])
      screen = 4;

    lastKey = 0;
  }

  /**
   * # sets pendingAction 1, which the frame thread turns into a splash that ends at the main menu;
   * this handler never changes screen itself.
   */
  private void drawGameOver(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("GAME OVER!", centerX, centerY - 8, Graphics.HCENTER|Graphics.TOP);

    drawSoftKeys(graphics, "", "QUIT #");

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1])
      pendingAction = 1;

    lastKey = 0;
  }

  /**
   * Uses the same scrolling view as drawHelp over helpLines, which the main menu fills with the
   * about text; # returns to the main menu.
   */
  private void drawAbout(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.drawString("[ ABOUT ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    int startRow = selection;
    int borderX = screenWidth * 10 / 100;
    int borderY = screenHeight * 10 / 100;
    int borderWidth = screenWidth * 80 / 100;
    int borderHeight = screenHeight * 80 / 100;

    graphics.drawRect(borderX, borderY, borderWidth, borderHeight);

    int numRows = 0;
    int visibleRows = 0;
    int endRow = 0;

    numRows = helpLines.length;
    visibleRows = (borderHeight - 16) / lineHeight;
    endRow = startRow + visibleRows;

    if (endRow > numRows)
      endRow = numRows;

    for (int i = startRow; i < endRow; i++)
      graphics.drawString(helpLines[i], borderX + 2,
        borderY + ((i - startRow) * lineHeight), Graphics.LEFT|Graphics.TOP);

    drawProgressBar(graphics, borderX + borderWidth - 8, borderY, 8, borderHeight, startRow, Math.max(numRows - visibleRows, 0) + 1);

    drawSoftKeys(graphics, "", "BACK #");

    if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
      if (selection > 0)
        selection--;
    }
    else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
      if (selection < numRows - visibleRows)
        selection++;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1]) {
      selection = 0;
      screen = 2;
    }

    lastKey = 0;
  }

  /**
   * Six entries centred vertically: entry i sits at centerY + (i - 3) * lineHeight, so with 14 px
   * lines and centerY 80 the list starts at 38. A red bar the width of the selected label is drawn
   * behind it first.
   */
  private void drawMainMenu(Graphics graphics) {
    String [] options = { "START GAME", "BEST SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT" };

    graphics.setColor(0xFF0000);
    graphics.fillRect(centerX - 30, centerY + (selection * lineHeight) - ((options.length >> 1) * lineHeight), graphics.getFont().stringWidth(options[selection]), lineHeight);
    graphics.setColor(0xFFFFFF);

    graphics.drawString("BeGemmed", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    for (int i = 0; i < options.length; i++)
      graphics.drawString(options[i], centerX - 30, centerY + (i * lineHeight) - ((options.length >> 1) * lineHeight), Graphics.LEFT|Graphics.TOP);

    drawSoftKeys(graphics, "* OK", "");

    if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
      selection--;

      if (selection < 0)
        selection = options.length - 1;
    }
    else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
      selection++;

      if (selection >= options.length)
        selection = 0;
    }

    if (lastKey == Canvas.KEY_NUM5 || lastKey == keyCodes[6]
        || lastKey == keyCodes[0] || lastKey == Canvas.KEY_STAR) {
      int borderWidth = screenWidth * 80 / 100;
      int borderHeight = screenHeight * 80 / 100;

      switch(selection) {
        case 0:
          selection = 0;
          // Starting a game goes through the frame thread: action 2 shows the splash and then
          // screen 1, which resets the board.
          pendingAction = 2;
          break;

        case 1:
          screen = 10;
          break;

        case 2:
          selection = 0;
          // Options start from the live player's volume, or the chosen one when there is none.
          volume = getVolume();
          screen = 5;
          break;
  
        case 3:
          selection = 0;
          helpLines = null;
          // The help text is read and wrapped again on every visit, 12 px narrower than the box so
          // rows clear the 2 px left margin and the 8 px scroll bar.
          helpLines = wrapText(graphics, new String(loadResource("/help.txt")), borderWidth - 12, borderHeight - 16);
          screen = 8;
          break;

        case 4:
          selection = 0;
          helpLines = null;
          // The about text is followed by the platform, encoding, configuration, profiles, locale
          // and memory figures, each on its own line.
          helpLines = wrapText(graphics, new String(loadResource("/about.txt"))
              + "Platform : " + System.getProperty("microedition.platform") + "\n"
              + "Encoding : " +  System.getProperty("microedition.encoding") + "\n"
              + "Configuration : " +  System.getProperty("microedition.configuration") + "\n"
              + "Profiles : " +  System.getProperty("microedition.profiles") + "\n"
              + "Locale : " +  System.getProperty("microedition.locale") + "\n"
              + "Total Memory: " + Runtime.getRuntime().totalMemory() + "\n"
              + "Free Memory: " + Runtime.getRuntime().freeMemory() + "\n", borderWidth - 12, borderHeight - 16);
          screen = 7;
          break;
  
        case 5:
          // Tells the platform the MIDlet has ended; this path does not call saveScores.
          midlet.notifyDestroyed();
          break;

        default:
      }
    }

    lastKey = 0;
  }

  /**
   * Each press steps the volume through 0, 10, ... 100 and back to 0, applied to any playing music
   * at once; vibrate toggles. # returns to the main menu.
   */
  private void drawOptions(Graphics graphics) {
    String [] options = { "VOLUME: ", "VIBRATE: " };

    // padLeft keeps the label width fixed, so volume 0 reads VOLUME: 000.
    options[0] = options[0] + padLeft(volume, 3);
    options[1] = options[1] + ((vibrate) ? "ON" : "OFF");

    graphics.setColor(0xFF0000);
    graphics.fillRect(centerX - 30, centerY + (selection * lineHeight) - ((options.length >> 1) * lineHeight), graphics.getFont().stringWidth(options[selection]), lineHeight);
    graphics.setColor(0xFFFFFF);

    graphics.drawString("[ OPTIONS ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    for (int i = 0; i < options.length; i++)
      graphics.drawString(options[i], centerX - 30, centerY + (i * lineHeight) - ((options.length >> 1) * lineHeight), Graphics.LEFT|Graphics.TOP);

    drawSoftKeys(graphics, "* TOGGLE", "BACK #");

    if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
      selection--;

      if (selection < 0)
        selection = options.length - 1;
    }
    else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
      selection++;

      if (selection >= options.length)
        selection = 0;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1]) {
      selection = 0;
      screen = 2;
    }

    if (lastKey == Canvas.KEY_NUM5 || lastKey == keyCodes[6]
        || lastKey == keyCodes[0] || lastKey == Canvas.KEY_STAR) {
      switch(selection) {
        case 0:
          volume += 10;

          if (volume > 100)
            volume = 0;

          setVolume(volume);
          break;

        case 1:
          vibrate = !vibrate;
          break;

        default:
      }
    }

    lastKey = 0;
  }

  /**
   * The options reached during play: the same two settings plus QUIT GAME, which opens the quit
   * prompt (6); # resumes play (3).
   */
  private void drawExtendedOptions(Graphics graphics) {
    String [] options = { "VOLUME: ", "VIBRATE: ", "QUIT GAME" };

    options[0] = options[0] + padLeft(volume, 3);
    options[1] = options[1] + ((vibrate) ? "ON" : "OFF");

    graphics.setColor(0xFF0000);
    graphics.fillRect(centerX - 30, centerY + (selection * lineHeight) - ((options.length >> 1) * lineHeight), graphics.getFont().stringWidth(options[selection]), lineHeight);
    graphics.setColor(0xFFFFFF);

    graphics.drawString("[ OPTIONS ]", centerX, 0, Graphics.HCENTER|Graphics.TOP);

    for (int i = 0; i < options.length; i++)
      graphics.drawString(options[i], centerX - 30, centerY + (i * lineHeight) - ((options.length >> 1) * lineHeight), Graphics.LEFT|Graphics.TOP);

    drawSoftKeys(graphics, "* TOGGLE", "BACK #");

    if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
      selection--;

      if (selection < 0)
        selection = options.length - 1;
    }
    else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
      selection++;

      if (selection >= options.length)
        selection = 0;
    }

    if (lastKey == Canvas.KEY_POUND || lastKey == keyCodes[1]) {
      selection = 0;
      screen = 3;
    }

    if (lastKey == Canvas.KEY_NUM5 || lastKey == keyCodes[6]
      || lastKey == keyCodes[0]
      || lastKey == Canvas.KEY_STAR) {
      switch(selection) {
        case 0:
          volume += 10;

          if (volume > 100)
            volume = 0;

          setVolume(volume);
          break;

        case 1:
          vibrate = !vibrate;
          break;

        case 2:
          screen = 6;
          break;

        default:
      }
    }

    lastKey = 0;
  }

  private void drawGame(Graphics graphics) {
    ticks++;
    updateBoard(graphics);
  }

  /**
   * Runs one frame of play. It handles input when nothing is moving, steps every gem 4 px toward
   * its target and draws it, settles a finished move, fires a selected special gem, drops and
   * refills gems, and draws the score and time bar. A swap sets both targets, waits for both gems
   * to arrive, exchanges the two records' contents, and keeps the swap only if clearMatches finds
   * a run; otherwise the gems animate back once.
   */
  private void updateBoard(Graphics graphics) {
    // * opens the in-game options at any time, even mid-animation, and the rest of this frame
    // still runs.
    if (lastKey == Canvas.KEY_STAR || lastKey == keyCodes[0]) {
      screen = 9;
      lastKey = 0;
    }

    // Cursor moves wrap at the board edges: from column 0, left goes to cols - 1.
    if (!animating) {
      if (lastKey == Canvas.KEY_NUM2 || lastKey == keyCodes[2]) {
        cursorRow--;
        if (cursorRow < 0) { cursorRow = rows - 1; }
      }
      else if (lastKey == Canvas.KEY_NUM8 || lastKey == keyCodes[3]) {
        cursorRow++;
        if (cursorRow > rows - 1) { cursorRow = 0; }
      }
      if (lastKey == Canvas.KEY_NUM4 || lastKey == keyCodes[4]) {
        cursorCol--;
        if (cursorCol < 0) { cursorCol = cols - 1; }
      }
      else if (lastKey == Canvas.KEY_NUM6 || lastKey == keyCodes[5]) {
        cursorCol++;
        if (cursorCol > cols - 1) { cursorCol = 0; }
      }

      if (lastKey == Canvas.KEY_NUM5
          || lastKey == keyCodes[6]) {
        // gridCell starts as the cursor's slot and is replaced by the record drawn under the
        // cursor, since a falling record's drawn position can differ from its slot.
        int gridCell = (cursorRow * cols) + cursorCol;

        // pick the gem currently drawn under the cursor centre
        for (int i = 0; i < cellCount; i++) {
          if (rectsOverlap(gems[i].x, gems[i].y, 16, 16,
                           (cursorCol << 4) + 8, (cursorRow << 4) + 8, 1, 1)) {
            gridCell = i;
            break;
          }
        }

        // Empty cells cannot be selected. A second press on the selected gem deselects it, a press
        // on an orthogonal neighbour starts a swap, and a press anywhere else moves the selection.
        if (gems[gridCell].type != 0) {
          if (selectedGem != -1) {
            if (selectedGem == gridCell)
              selectedGem = -1;
            else if (swapGem == -1) {
              // Distance is measured in cells from the selected gem's drawn position divided by
              // 16, so a gem at (48, 32) is cell (3, 2), and cells (2, 2), (4, 2), (3, 1) and (3,
              // 3) qualify.
              if (manhattanDistance(gems[selectedGem].x >> 4, gems[selectedGem].y >> 4, cursorCol, cursorRow) == 1) {
                swapGem = gridCell;

                // Only the targets are exchanged here; each record keeps its type and slot until
                // both gems have arrived.
                int temp1 = gems[selectedGem].targetX;
                int temp2 = gems[selectedGem].targetY;

                gems[selectedGem].targetX = gems[swapGem].targetX;
                gems[selectedGem].targetY = gems[swapGem].targetY;
                gems[swapGem].targetX = temp1;
                gems[swapGem].targetY = temp2;
                animating = true;
              }
              else
              selectedGem = gridCell;
            }
          }
          else
          selectedGem = gridCell;
        }
      }
    }

    lastKey = 0;

    graphics.setColor(0x00FF00);
    graphics.drawRect(boardX, boardY,
        (cols << 4) - 1, (rows << 4) - 1);

    // Remains true only if no gem moved this frame.
    boolean doneAnimating = true;

    for (int i = 0; i < cellCount; i++) {
      // Steps of 4 px cover a 16 px cell in 4 frames. Positions stay multiples of 4, since every
      // start and target is a multiple of 16 or a copied position.
      if (gems[i].x < gems[i].targetX) {
        gems[i].x += 4;
        doneAnimating = false;
      }

      if (gems[i].x > gems[i].targetX) {
        gems[i].x -= 4;
        doneAnimating = false;
      }

      if (gems[i].y < gems[i].targetY) {
        gems[i].y += 4;
        doneAnimating = false;
      }

      if (gems[i].y > gems[i].targetY) {
        gems[i].y -= 4;
        doneAnimating = false;
      }

      // The image slot is 2 + type, so type 0 uses slot 2.
      graphics.drawImage(images[2 + gems[i].type], gems[i].x + boardX,
          gems[i].y + boardY, Graphics.LEFT|Graphics.TOP);

      if (selectedGem == i && !animating)
        graphics.drawImage(images[12], gems[i].x + boardX,
          gems[i].y + boardY, Graphics.LEFT|Graphics.TOP);
    }

    // When a move finishes, everything is swapped between the two records, so each slot again
    // holds the gem that is now drawn there.
    if (animating && doneAnimating) {
      if (selectedGem != -1 && swapGem != -1) {
        int temp1 = gems[selectedGem].targetX;
        int temp2 = gems[selectedGem].targetY;
        int temp3 = gems[selectedGem].x;
        int temp4 = gems[selectedGem].y;
        int temp5 = gems[selectedGem].type;

        gems[selectedGem].targetX = gems[swapGem].targetX;
        gems[selectedGem].targetY = gems[swapGem].targetY;
        gems[selectedGem].x = gems[swapGem].x;
        gems[selectedGem].y = gems[swapGem].y;
        gems[selectedGem].type = gems[swapGem].type;
        gems[swapGem].targetX = temp1;
        gems[swapGem].targetY = temp2;
        gems[swapGem].x = temp3;
        gems[swapGem].y = temp4;
        gems[swapGem].type = temp5;
      
        // On the first arrival the swap is kept if it made a run; otherwise both gems are sent
        // back and the reversal is marked. The second arrival, after a reversal, restores the
        // original layout and ends the move.
        if (!swapReverted) {
          boolean swapFound = clearMatches();

          if (!swapFound) {
            temp1 = gems[selectedGem].targetX;
            temp2 = gems[selectedGem].targetY;
            gems[selectedGem].targetX = gems[swapGem].targetX;
            gems[selectedGem].targetY = gems[swapGem].targetY;
            gems[swapGem].targetX = temp1;
            gems[swapGem].targetY = temp2;
            swapReverted = true;
          }
          else {
            swapGem = -1;
            selectedGem = -1;
            animating = false;
          }
        }
        else {
          swapGem = -1;
          selectedGem = -1;
          animating = false;
          swapReverted = false;
        }
      }
      else {
        // Any other finished movement, such as a fall or a refill, checks the board for new runs,
        // which can trigger further drops on later frames.
        clearMatches();
        animating = false;
      }
    }
    else if (selectedGem != -1 && swapGem == -1) {
      // A special gem fires in the same frame it is selected, clearing cells according to its
      // type; ordinary types reach default and simply stay selected.
      int gemCount = 0;

      switch (gems[selectedGem].type) {
        case 6: // 3x3 square
          // The square is clamped to the board. For a gem in column 0 only columns 0 and 1 are
          // covered, and for a gem in the last column only the last two, so a corner gem clears 4
          // cells; a gem in column 5 of 8 clears columns 4 to 6.
          int startCol = (gems[selectedGem].x >> 4) - 1;
          int startRow = (gems[selectedGem].y >> 4) - 1;
          int gemCol = startCol + 1;
          int gemRow = startRow + 1;

          if (startCol < 0) { startCol = 0; }
          if (startRow < 0) { startRow = 0; }

          int endCol = startCol + 3;
          int endRow = startRow + 3;

          if (startRow >= rows - 3) { endRow = rows; }
          if (startCol >= cols - 3) { endCol = cols; }

          if (gemRow == 0) { endRow = 2; }
          if (gemCol == 0) { endCol = 2; }

          for (int gemY = startRow; gemY < endRow; gemY++)
            for (int gemX = startCol; gemX < endCol; gemX++) {
              setGem(gemX, gemY, 0);
              gemCount++;
            }

          // Every covered cell counts, including empty ones, so an interior square scores 9.
          score += gemCount;
          selectedGem = -1;
          break;

        case 7: // + sign
          // Clears the gem's whole row and column and scores cols + rows, with the crossing cell
          // counted twice, so an 8 by 6 board scores 14.
          for (int gemX = 0; gemX < cols; gemX++)
            setGem(gemX, gems[selectedGem].y >> 4, 0);

          for (int gemY = 0; gemY < rows; gemY++)
            setGem(gems[selectedGem].x >> 4, gemY, 0);

          gemCount = cols + rows;
          score += gemCount;
          selectedGem = -1;
          break;

        case 8: // clear every gem of a random type
          // The gem first takes the chosen type, so it is cleared along with every other gem of
          // that type.
          int gemType = randomInt(5) + 1;

          gems[selectedGem].type = gemType;

          for (int gemY = 0; gemY < rows; gemY++)
            for (int gemX = 0; gemX < cols; gemX++) {
              int cellType = getGem(gemX, gemY);

              if (cellType == gemType) {
                setGem(gemX, gemY, 0);
                gemCount++;
              }
            }

          score += gemCount;
          selectedGem = -1;
          break;

        default:
      }

      if (gemCount != 0 && volume > 0)
        playSound("/windchime.mid", "audio/midi");

      if (gemCount != 0 && vibrate)
        midlet.display.vibrate(200);
    }

    // The cursor is drawn only while nothing moves, and its frame toggles every 8 play frames.
    if (!animating) {
      if (ticks % 8 == 0)
        if (animFrame++ > 0) { animFrame = 0; }

      drawImageClipped(graphics, images[11], animFrame * 16, 0, 16, 16,
          (cursorCol << 4) + boardX, (cursorRow << 4) + boardY,
          Graphics.LEFT|Graphics.TOP);
    }

    // dropGems runs every frame, so gaps left by any clear close up and the top row is refilled.
    dropGems();

    // time and scores

    long secondsLeft = (gameEnd - System.currentTimeMillis()) / 1000;

    graphics.setColor(0xFFFFFF);

    // When time runs out the result is saved and the upload prompt (15) replaces play. The clamped
    // 0 keeps the bar empty for this last frame.
    if (secondsLeft < 0) {
      secondsLeft = 0;
      saveScores();
      screen = 15;
    }

    graphics.drawString("Score: " + score, boardX, 4, Graphics.LEFT|Graphics.TOP);

    graphics.drawString("Time: ", boardX, boardY + (rows << 4) + 2, Graphics.LEFT|Graphics.TOP);

    // The time bar fills the board width to the right of the label.
    int barWidth = (cols << 4) - graphics.getFont().stringWidth("Time: ");
    graphics.setColor(0xFF0000);
    graphics.fillRect(boardX + graphics.getFont().stringWidth("Time: "), boardY + (rows << 4) + 6, barWidth, 6);
    graphics.setColor(0x00FF00);
    // The bar is full at 60 seconds left, matching the cap in setGem. For example, 30 seconds left
    // fills half of barWidth.
    graphics.fillRect(boardX + graphics.getFont().stringWidth("Time: "), boardY + (rows << 4) + 6, barWidth * (int)secondsLeft / 60, 6);
    graphics.setColor(128, 128, 128);
    graphics.drawRect(boardX + graphics.getFont().stringWidth("Time: "), boardY + (rows << 4) + 6, barWidth, 6);

    // end -- time and scores
  }

  /**
   * Writes trialsLeft, unlocked and unlockCode, then scoreSlots pairs of score and name, then the
   * player names, into record 1 of the store named Score, adding the record if the store is empty.
   * Before writing, it inserts score into the table if it beats an entry.
   */
  private void saveScores() {
    try {
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
      RecordStore recordStore = RecordStore.openRecordStore("Score", true);
      byte[] data;

      dataOutputStream.writeInt(trialsLeft);
      dataOutputStream.writeBoolean(unlocked);
      dataOutputStream.writeInt(unlockCode);

      int [] tempScores = new int [scoreSlots];
      String [] tempNames = new String [scoreSlots];

      // The copies keep the old order, so entries can be shifted down without overwriting ones
      // still to be moved.
      for (int i = 0; i < highScores.length; i++) {
        tempScores[i] = highScores[i];
        tempNames[i] = highScoreNames[i];
      }

      for (int i = 0; i < highScores.length; i++) {
        // score goes in front of the first entry it strictly beats, pushing the later entries down
        // one and dropping the last: a table starting 500, 300, 100 with score 400 becomes 500,
        // 400, 300. A tie does not insert.
        if (score > highScores[i]) {
          for (int j = i; j < highScores.length - 1; j++) {
            highScores[j + 1] = tempScores[j];
            highScoreNames[j + 1] = tempNames[j];
          }

          highScores[i] = score;
          highScoreNames[i] = playerNames[selectedPlayer];
          i = highScores.length; // break out of loop
        }
      }

      for (int i = 0; i < highScores.length; i++) {
        dataOutputStream.writeInt(highScores[i]);
        dataOutputStream.writeUTF(highScoreNames[i]);
      }

      for (int i = 0; i < playerNames.length; i++)
        dataOutputStream.writeUTF(playerNames[i]);

      data = byteOutputStream.toByteArray();

      // The store keeps a single record, and record id 1 is the first id a new store assigns.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, data.length);
      }
      else
        recordStore.addRecord(data, 0, data.length);

      recordStore.closeRecordStore();
      dataOutputStream.close();
      byteOutputStream.close();
    }
    catch (RecordStoreException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the layout that saveScores writes, in the same order, so a change to one must be
   * mirrored in the other. Player names default to UNUSED. With no record, every score becomes 100
   * with the placeholder name, and the trial fields keep their constructor values.
   */
  private void loadScores() {
    for (int i = 0; i < playerSlots; i++)
      playerNames[i] = "UNUSED";

    try {
      RecordStore recordStore = RecordStore.openRecordStore("Score", true);

      if (recordStore.getNumRecords() > 0) {
        ByteArrayInputStream byteInputStream = null; 

        byte[] data = recordStore.getRecord(1);
        byteInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        trialsLeft = dataInputStream.readInt();
        unlocked = dataInputStream.readBoolean();
        unlockCode = dataInputStream.readInt();

        for (int i = 0; i < highScores.length; i++) {
          highScores[i] = dataInputStream.readInt();
          highScoreNames[i] = dataInputStream.readUTF();
        }

        for (int i = 0; i < playerNames.length; i++)
          playerNames[i] = dataInputStream.readUTF();

        dataInputStream.close();
        byteInputStream.close();
      }
      else
        for (int i = 0; i < highScores.length; i++) {
          highScores[i] = 100;
          highScoreNames[i] = "ZYX";
        }

      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  // maps soft keys and directions from the device's key names,
  // falling back to keypad codes
  private void findKeyCodes() {
    // Slots: 0 left soft key, 1 right soft key, 2 up, 3 down, 4 left, 5 right, 6 select.
    keyCodes = new int[7];

    for (int i = 0; i < keyCodes.length; i++)
      keyCodes[i] = 0;

    // Codes -127 to 126 are probed by name. getKeyName throws IllegalArgumentException for codes
    // the device lacks, and those codes are skipped. A later matching code overwrites an earlier
    // one.
    for (int i = -127; i < 127; i++) {
      try {
        String keyName = getKeyName(i).toUpperCase();
  
        if (keyName.indexOf("SOFT") > -1 || keyName.indexOf("SELECTION") > -1) {
          if (keyName.indexOf("1") > -1 || keyName.indexOf("LEFT") > -1)
            keyCodes[0] = i;
  
          if (keyName.indexOf("2") > -1 || keyName.indexOf("RIGHT") > -1)
            keyCodes[1] = i;
        }

        if (keyName.indexOf("UP") > -1)
          keyCodes[2] = i;
  
        if (keyName.indexOf("DOWN") > -1)
          keyCodes[3] = i;
  
        if (keyName.indexOf("LEFT") > -1)
          keyCodes[4] = i;
  
        if (keyName.indexOf("RIGHT") > -1)
          keyCodes[5] = i;
  
        if (keyName.indexOf("SELECT") > -1 || keyName.indexOf("FIRE") > -1)
          keyCodes[6] = i;
      }
      catch (IllegalArgumentException e) {
        continue;
      }
    }

    // A slot still at 0 means no name matched, so the keypad key is used: * and # for the soft
    // keys, 2, 8, 4 and 6 for the directions, and 5 for select.
    if (keyCodes[0] == 0) {
      keyCodes[0] = Canvas.KEY_STAR;
    }

    if (keyCodes[1] == 0) {
      keyCodes[1] = Canvas.KEY_POUND;
    }

    if (keyCodes[2] == 0) {
      keyCodes[2] = Canvas.KEY_NUM2;
    }

    if (keyCodes[3] == 0) {
      keyCodes[3] = Canvas.KEY_NUM8;
    }

    if (keyCodes[4] == 0) {
      keyCodes[4] = Canvas.KEY_NUM4;
    }

    if (keyCodes[5] == 0) {
      keyCodes[5] = Canvas.KEY_NUM6;
    }

    if (keyCodes[6] == 0) {
      keyCodes[6] = Canvas.KEY_NUM5;
    }
  }
 
  /**
   * Caches the font height once and then hands drawing and input handling to drawCurrentScreen, so
   * game logic runs inside this paint callback.
   */
  public final void paint(Graphics graphics) {
    frameCount++;

    if (lastSecond != currentSecond) {
      frameCount = 0;
      lastSecond = currentSecond;
      currentSecond = (int)((System.currentTimeMillis() / 1000) % 60);
    }

    if (lineHeight == -1)
      lineHeight = graphics.getFont().getHeight();

    drawCurrentScreen(graphics);
  }

  /**
   * Only records the code; the next paint acts on it.
   */
  protected final void keyPressed(int key) {
    lastKey = key;

    try {
      getGameAction(key);
    }
    catch (IllegalArgumentException e) {}
  }

  /**
   * The key is cleared only if it is still the last one, so releasing an older key leaves a newer
   * press intact.
   */
  protected final void keyReleased(int key) {
    if (lastKey == key) { lastKey = 0; }

    try {
      getGameAction(key);
    }
    catch (IllegalArgumentException e) {}
  }

  /**
   * Frame loop aiming at 30 ms per frame; it yields until the frame time has passed instead of
   * sleeping.
   */
  public final void run() {
    while (true) {
      long nextFrame = System.currentTimeMillis() + 30;

      // Splash downloads run on this thread, and the loading watchdog repaints meanwhile. Action 1
      // returns to the main menu (2) and action 2 to new-game setup (1).
      if (pendingAction == 1) {
        showSplash((byte)2, 0);
        pendingAction = 0;
      }
      else if (pendingAction == 2) {
        showSplash((byte)1, 0);
        pendingAction = 0;
      }

      repaint();

      while (System.currentTimeMillis() < nextFrame)
        Thread.yield();
    }
  }

  /**
   * Clears to black and dispatches on screen; cases 0, 1 and 16 are handled inline here.
   */
  private void drawCurrentScreen(Graphics graphics) {
    fillBackground(graphics, 0);

    switch (screen) {
      case 0:
        fillBackground(graphics, 0xFFFFFF);
        // Subtraction binds before >> 1, so each coordinate is (screen size - image size) / 2,
        // centring the image.
        graphics.drawImage(images[14], screenWidth - images[14].getWidth() >> 1, screenHeight - images[14].getHeight() >> 1, Graphics.TOP|Graphics.LEFT);

        // After the 2 second deadline the splash image is released and player select (13) follows.
        if (System.currentTimeMillis() > deadline) {
          images[0] = null;
          screen = 13;
        }
        break;

      case 1:
        // Setup resets the board and switches to play within the same paint, so this frame shows
        // only the cleared background.
        resetBoard();
        screen = 3;

        // With no trials left and no unlock, the evaluation text containing unlockCode is wrapped
        // into helpLines and shown on the help screen in place of the round.
        if (trialsLeft <= 0 && !unlocked) {
          int borderWidth = 0;
          int borderHeight = 0;

          borderWidth = screenWidth * 80 / 100;
          borderHeight = screenHeight * 80 / 100;

          helpLines = null;
          helpLines = wrapText(graphics,
            "You have reached the end of your evaluation period. Visit"
            + " http://gamestudio.example and click PayPal donate enter the"
            + " game name and this code [" + unlockCode + "]. I will then send"
            + " you your unlock key.",
            borderWidth - 12, borderHeight - 16);
          screen = 8;
        }
        break;

      case 2:
        drawMainMenu(graphics);
        break;

      case 3:
        drawGame(graphics);
        break;

      case 4:
        drawGameOver(graphics);
        break;

      case 5:
        drawOptions(graphics);
        break;

      case 6:
        drawQuitPrompt(graphics);
        break;

      case 7:
        drawAbout(graphics);
        break;

      case 8:
        drawHelp(graphics);
        break;

      case 9:
        drawExtendedOptions(graphics);
        break;

      case 10:
        drawBestScores(graphics);
        break;

      case 13:
        drawPlayerSelect(graphics);
        break;

      case 14:
        drawNameEntry(graphics);
        break;

      case 15:
        drawUploadPrompt(graphics);
        break;

      case 16:
        fillBackground(graphics, 0x000000);

        // images[0] holds the fetched logo scaled to screen width, or null once it has been
        // released.
        if (images[0] != null)
          graphics.drawImage(images[0],
              (screenWidth - images[0].getWidth()) >> 1,
              (screenHeight - images[0].getHeight()) >> 1,
              Graphics.TOP|Graphics.LEFT);

        graphics.setColor(0x000000);
        graphics.fillRect(5, centerY - 5, screenWidth - 10, 40);

        // The spinner advances one image per paint through its 18 frames from images[15].
        if (loading) {
          graphics.drawImage(images[15 + spinnerFrame], centerX, centerY - (images[15 + spinnerFrame].getHeight() >> 1), Graphics.HCENTER|Graphics.TOP);
          spinnerFrame++;

          if (spinnerFrame > 17)
            spinnerFrame = 0;
        }
        else {
          graphics.setColor(0xFFFFFF);
          graphics.drawRect(5, centerY - 5, screenWidth - 10, 40);
          graphics.setColor(0x00DA00);
          graphics.drawString("Press 5 or #", centerX, centerY, Graphics.HCENTER|Graphics.TOP);
          graphics.drawString("to visit link", centerX, centerY + lineHeight, Graphics.HCENTER|Graphics.TOP);
        }

        // At the deadline, 5 s after a successful fetch, the splash ends at returnScreen.
        if (System.currentTimeMillis() > deadline) {
          images[0] = null;
          screen = returnScreen;
        }

        // 5, select or # asks the platform to open a web page, and the key is cleared only on this
        // path.
        if (lastKey == Canvas.KEY_NUM5 || lastKey == keyCodes[6] || lastKey == Canvas.KEY_POUND) {
          try {
            midlet.platformRequest("http://wap.google.com");
          }
          catch (ConnectionNotFoundException e) {
            e.printStackTrace();
          }

          lastKey = 0;
        }
      default:
        break;
    }
  }

  /**
   * Scans each row and then each column for runs of 3 or more equal ordinary gems (types 1 to 5)
   * and marks their cells. It then empties every marked cell in one pass, adds to the score, and
   * plays the sound or vibrates when enabled. Returns whether any run was found.
   */
  private boolean clearMatches() {
    boolean matchFound = false;
    int clearCount = 0;
    int gemCount = 0;

    clearMarks();

    for (int gemY = 0; gemY < rows; gemY++) {
      // matchCount counts equal adjacent pairs, so a run of n gems has n - 1 pairs and qualifies
      // at 2.
      int matchCount = 0;

      for (int gemX = 0; gemX < cols - 1; gemX++) {
        if (getGem(gemX, gemY) != 0
            && getGem(gemX, gemY) < 6
            && getGem(gemX, gemY) == getGem(gemX + 1, gemY))
          matchCount++;
        else {
          // A run that ends before the last column is closed when the pair breaks, and cells gemX
          // - matchCount to gemX belong to it. With gems 0, 1 and 2 equal and gem 3 different, the
          // break at gemX 2 has matchCount 2 and marks cells 0 to 2.
          if (matchCount >= 2) {
            log("cleared " + (matchCount + 1) + " shapes");
            matchFound = true;
            clearCount++;
            gemCount += matchCount;

            for (int i = gemX - matchCount; i <= gemX; i++)
              markCleared(i, gemY);
          }
  
          matchCount = 0;
        }

        // A run still open at the last pair is closed here, one cell further right: cells gemX -
        // matchCount + 1 to gemX + 1. On 8 columns with the last three equal, gemX 6 has
        // matchCount 2 and marks cells 5 to 7.
        if (gemX == cols - 2) {
          if (matchCount >= 2) {
            log("cleared " + (matchCount + 1) + " shapes");
            matchFound = true;
            clearCount++;
            gemCount += matchCount;

            for (int i = gemX - matchCount + 1; i <= gemX + 1 ; i++)
              markCleared(i, gemY);
          }
    
          matchCount = 0;
        }
      }
    }

    // The column scan repeats the row logic with rows in place of columns.
    for (int gemX = 0; gemX < cols; gemX++) {
      int matchCount = 0;

      for (int gemY = 0; gemY < rows - 1; gemY++) {
        if (getGem(gemX, gemY) != 0
            && getGem(gemX, gemY) < 6
            && getGem(gemX, gemY) == getGem(gemX, gemY + 1))
          matchCount++;
        else {
          if (matchCount >= 2) {
            log("cleared " + (matchCount + 1) + " vert shapes");
            matchFound = true;
            clearCount++;
            gemCount += matchCount;

            for (int i = gemY - matchCount; i <= gemY; i++)
              markCleared(gemX, i);
          }
  
          matchCount = 0;
        }

        if (gemY == rows - 2) {
          if (matchCount >= 2) {
            log("cleared " + (matchCount + 1) + " vert shapes");
            matchFound = true;
            clearCount++;
            gemCount += matchCount;

            for (int i = gemY - matchCount + 1; i <= gemY + 1; i++)
              markCleared(gemX, i);
          }
  
          matchCount = 0;
        }
      }
    }

    // Emptying cells only after both scans lets a gem in both a horizontal and a vertical run
    // count in each.
    for (int gemY = 0; gemY < rows; gemY++)
      for (int gemX = 0; gemX < cols; gemX++)
        if (isMarked(gemX, gemY))
          setGem(gemX, gemY, 0);

    log("score " + gemCount);
    log("chain " + clearCount);
    log("total " + (gemCount * clearCount));
    // The score is the pairs summed over all runs, times the number of runs: runs of 3 and 4 give
    // (2 + 3) * 2 = 10.
    score += gemCount * clearCount;

    if (matchFound && volume > 0)
      playSound("/windchime.mid", "audio/midi");

    if (matchFound && vibrate)
      midlet.display.vibrate(200);

    return matchFound;
  }

  /**
   * Moves gems down into empty cells below them and then refills the top row. The slot below takes
   * over the falling gem's drawn y, so the gem is drawn where it was and slides down to its new
   * target.
   */
  private void dropGems() {
    for (int gemX = 0; gemX < cols; gemX++)
      for (int gemY = 0; gemY < rows - 1; gemY++) {
        if (getGem(gemX, gemY) != 0 && getGem(gemX, gemY + 1) == 0) {
          setGem(gemX, gemY + 1, getGem(gemX, gemY));
          gems[((gemY + 1) * cols) + gemX].y = gems[(gemY * cols) + gemX].y;
          setGem(gemX, gemY, 0);
          animating = true;
        }
      }

    fillEmptyTop();
  }

  /**
   * Each empty cell in row 0 gets a new random gem, with the same 95 to 5 split as resetBoard,
   * drawn starting 16 px above the board.
   */
  private void fillEmptyTop() {
    for (int i = 0; i < cols; i++)
      if (getGem(i, 0) == 0) {
        int gemType;
        
        if (randomInt(100) < 95)
          gemType = randomInt(5) + 1;
        else
          gemType = randomInt(3) + 6;

        setGem(i, 0, gemType);
        gems[i].y = -16;
        animating = true;
      }
  }

  private void setGem(int gridX, int gridY, int gemType) {
    // every gem change adds a second to the game clock,
    // capped at one minute from now
    long maxGameEnd = System.currentTimeMillis() + (1000 * 60);

    // Adding before capping gives the full second when the clock is well under the cap: 20 s left
    // becomes 21 s, while 59.5 s left is held at 60 s.
    gameEnd += 1000;

    if (gameEnd > maxGameEnd)
      gameEnd = maxGameEnd;

    // Slots are row-major, so (2, 1) on an 8-column board is index 10.
    gems[(gridY * cols) + gridX].type = gemType;
  }

  private int getGem(int gridX, int gridY) {
    return gems[(gridY * cols) + gridX].type;
  }

  private static int manhattanDistance(int col1, int row1,
                                       int col2, int row2)
  {
    return Math.abs(col1 - col2) + Math.abs(row1 - row2);
  }

  /**
   * Resets every mark before a scan, so marks from an earlier call never empty cells again.
   */
  private void clearMarks() {
    for (int gemY = 0; gemY < rows; gemY++)
      for (int gemX = 0; gemX < cols; gemX++)
        clearedFlags[(gemY * cols) + gemX] = 0;
  }

  private void markCleared(int col, int row) {
    clearedFlags[(row * cols) + col] = 1;
  }

  private boolean isMarked(int col, int row) {
    if (clearedFlags[(row * cols) + col] == 1)
      return true;
    else
      return false;
  }

  /**
   * Turns a tap inside the board into a cursor move plus a select press, so it takes the same path
   * as key 5 on the next frame. A tap at board offset (37, 20) picks column 2, row 1. The strict
   * bounds leave out taps on the board's left and top edge pixels.
   */
  protected final void pointerPressed(int x, int y) {
    if (x > boardX && x < boardX + (cols << 4)
                   && y > boardY && y < boardY + (rows << 4)) {
      int clickedCol = x - boardX;
      int clickedRow = y - boardY;

      clickedCol >>= 4;
      clickedRow >>= 4;
      cursorCol = clickedCol;
      cursorRow = clickedRow;
      this.lastKey = Canvas.KEY_NUM5;
    }
  }

  /**
   * Nearest-neighbour resize to width w, with height kept in proportion, done one pixel at a time.
   * Each target pixel is clipped to itself, and the source is drawn shifted so that source pixel
   * (j * srcW / w, i * h / hNew) lands there. Scaling a 100 by 50 image to 200 gives 200 by 100,
   * with target column 3 reading source column 1. The result is returned as an immutable copy.
   */
  private static Image scaleImage(Image src, int w) {
    int srcW = src.getWidth();
    int h = src.getHeight();
    int hNew = w * h / srcW;
    Image scaled = Image.createImage(w, hNew);
    Graphics g = scaled.getGraphics();

    for (int i = 0; i < hNew; i++) {
      for (int j = 0; j < w; j++) {
        g.setClip(j, i, 1, 1);

        int dx = j - (j * srcW / w);
        int dy = i - (i * h / hNew);
        g.drawImage(src, dx, dy, Graphics.TOP|Graphics.LEFT);
      }
    }

    return Image.createImage(scaled);
  }

  /**
   * Downloads an image over HTTP through the shared httpConnection and dataInput fields, so the
   * watchdog can close them on timeout. Only responses with a known positive length are decoded;
   * otherwise, or on an IO or security error, it returns null. A URL that is not HTTP raises
   * IllegalArgumentException.
   */
  private Image fetchImage(String url) {
    try {
      httpConnection = (HttpConnection) Connector.open(url);
      dataInput = httpConnection.openDataInputStream();

      int size = (int) httpConnection.getLength();

      if (size > 0) {
        byte[] buffer = new byte[size];

        dataInput.readFully(buffer);
        dataInput.close();
        httpConnection.close();
        return Image.createImage(buffer, 0, size);
      }
      else {
        if (dataInput != null)
          dataInput.close();

        if (httpConnection != null)
          httpConnection.close();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
    catch (ClassCastException cce) {
      throw new IllegalArgumentException("Not an HTTP URL");
    }

    return null;
  }

  /**
   * Runs on the frame thread. It shows screen 16 with the spinner while fetching, then either
   * keeps the scaled logo up for 5 more seconds or, if the fetch failed, returns at once to the
   * given screen.
   */
  private void showSplash(byte screen, int action) {
    returnScreen = screen;
    this.screen = 16;
    // The 10 s deadline is the fetch limit the watchdog enforces. It is set before loading so the
    // watchdog never pairs loading with an old deadline.
    deadline = System.currentTimeMillis() + 10000;
    loading = true;

    Image logo = fetchImage("http://media.getjar.com/images/GetJarLogo.png");

    if (logo != null) {
      images[0] = scaleImage(logo, screenWidth);
      deadline = System.currentTimeMillis() + 5000;
    }
    else
      this.screen = screen;

    // Clearing loading stops the watchdog's checks, and the deadline test in drawCurrentScreen
    // then ends the splash.
    loading = false;
  }
}
