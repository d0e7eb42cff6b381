/*
 * Shows the high-score tables, one five-entry table per level, and records new entries in the
 * "HoF" settings store. Scores are kept negated, so a lower raw score ranks higher. addScore asks
 * for a name when a score qualifies, and commandAction then calls insertScore, which saves. The
 * screen is rebuilt lazily: setting state to a non-zero value makes the next tick call
 * updateScreen, which installs soft keys and records lastState. handleSelection, keyPressed and
 * dispatchCommand read lastState and nextState to choose the next state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Screen manager for the high scores screen in the MIDlet
 *
 */
public class HighScoreScreen implements GameScene, CommandListener {
	// The place the player's record fits in
	private int place;

	private MenuModel screenManager;
	private GameMIDlet midlet;
	// Host that shows this screen's commands
	static private CommandHost commandHost;
	private Display display;
	/**
	 * The state whose screen was last built; tick resets state to 0, so input handlers must read
	 * this one.
	 */
	private int lastState;
	private boolean inputPending;
	private TextField nameField;
	/**
	 * State that BACK or CANCEL switches to; -2 makes the next rebuild queue pendingAction 2.
	 */
	private int nextState;
	// Commands currently installed
	private Command[] commands;
	private Form nameForm;
	// Commands used in this menu
	private static Command okCommand = null, backCommand = null,
			newGameCommand = null;

	/**
	 * Allocates six rows per level because insertScore shifts slot 4 into row 5; saving and
	 * loading cover only rows 0 to 4.
	 */
	public void initialize(GameMIDlet midlet, MenuModel manager,
			CommandHost commandHost) {
		this.commandHost = commandHost;
		this.midlet = midlet;
		screenManager = manager;
		display = Display.getDisplay(midlet);

		levels = this.midlet.getLevels();
		names = new String[6][levels.length];
		scores = new int[6][levels.length];
		// Test if Halloffame exists
		try {
			DataInputStream stream = SettingsStore.openInput("HoF", 1);
			// A non-null stream means the store exists, so it is read; otherwise every slot is
			// seeded with "AAA" and -100000 and written out.
			if (stream != null) {
				stream.close();
				// Load highscore
				stream = null;
				SettingsStore.close();
				loadScores();
			} else {
				// Init highscore
				SettingsStore.close();
				playerName = "AAA";
				int maxLow = -100000;
				for (int levelNumber = 0; levelNumber < levels.length; levelNumber++)
					for (int loc = 0; loc < 5; loc++) {
						names[loc][levelNumber] = "AAA";
						scores[loc][levelNumber] = maxLow;
					}

				saveScores();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Non-zero values are handed to screenManager.setState by applyPending, then cleared.
	 */
	private int pendingAction = 0;
	private int state;
	private static boolean showHeader = false;
	private static boolean commandsLocked = false;
	private String[][] names = null;
	private int[][] scores = null;
	private String playerName;
	// The score it tries to fit in
	private int pendingScore;
	// The level for which scores are shown
	private int level;
	private static int[] levels;

	public void activate() {
		showHeader = false;
		state = 5;
	}

	public int addScore(int level, int playerScore) {
		// Asks buildScoreText to add a place line the next time the table is built.
		showHeader = true;
		place = 6;
		// Example: a raw score of 120 becomes -120, which beats the seeded -100000 in slot 4, so
		// the name form is shown.
		pendingScore = -playerScore;
		this.level = level;
		if (pendingScore > scores[4][level]) {
			nameForm = new Form(ResourceLoader.getString(88));
			nameField = new TextField(ResourceLoader.getString(89),
					playerName, 10, TextField.ANY);
			nameForm.append(nameField);
			okCommand = new Command(ResourceLoader.getString(59), Command.OK, 1);
			nameForm.addCommand(okCommand);
			nameForm.setCommandListener(this);

			commandHost.show(false);
			display.setCurrent(nameForm);

		} else {
			state = 4;
		}
		// The method returns before commandAction runs insertScore, so this is still the 6 set
		// above.
		return place;
	}

	public void dispose() {

	}

	private void updateScreen() {
		// Removes the previous screen's soft keys before new ones are built.
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				commandHost.clearSoftKey(commands[i]);
			}
			commands = null;
		}

		// Build the menu data
		if (state == 5) {
			if (levels.length != 1) {
				// ADD LEVEL MENU
				int availableLevels = levels.length;
				screenManager.setRange(0, availableLevels);

				// Add header
				MenuRenderer.setListLayout(availableLevels, null, 86, 0, 0, 0,
						-1, -1);
				// Add rows
				for (int loc = 0; loc < levels.length; loc++) {
					MenuRenderer.setItem(loc, null, ResourceLoader
							.getString(levels[loc]), 0);
				}
				// Custom commands
				nextState = -2;

				// Add commands
				okCommand = new Command(ResourceLoader.getString(59),
						Command.OK, 1);
				backCommand = new Command(ResourceLoader.getString(61),
						Command.BACK, 1);
				commands = new Command[] { okCommand, backCommand };
			} else {
				// With a single level the level menu is skipped and the score table is built at
				// once through a recursive call.
				level = 0;
				state = 2;
				updateScreen();
			}
		} else if (state == 1) {
			// ADD CONFIRMATION SCREEN
			screenManager.setRange(1, 1);
			// Add header
			MenuRenderer.setLayout(null, 87, 0, 0, 0, -1, -1);

			MenuRenderer.setTitle(ResourceLoader.getString(90));

			// Custom commands
			okCommand = new Command(ResourceLoader.getString(59), Command.OK, 1);
			backCommand = new Command(ResourceLoader.getString(61),
					Command.BACK, 1);

			commands = new Command[] { okCommand, backCommand };
			// BACK from the confirmation returns to the score table.
			nextState = 2;
		} else if (state == 2 || state == 4) {

			// ADD SCORE SCREEN
			nextState = -2;

			// Add header
			screenManager.setRange(1, 1);
			MenuRenderer.setLayout(null, levels[level], 0, 0, 0, -1, -1);
			MenuRenderer.setTitle(buildScoreText());
			// newGameCommand used as label only
			newGameCommand = new Command(ResourceLoader.getString(85),
					Command.OK, 1);
			backCommand = new Command(ResourceLoader.getString(61),
					Command.BACK, 1);
			// Only BACK is installed here; newGameCommand is created but not handed to
			// commandHost.
			commands = new Command[] { backCommand };
		}

		// After a score table has been built, BACK goes to the level menu if there are several
		// levels, otherwise it leaves the screen.
		if (state == 2) {
			if (levels.length != 1) {
				nextState = 5;
			} else {
				nextState = -2;
			}
		}

		if (state == -2) {
			pendingAction = 2;
		}

		if (state == -1) {
			pendingAction = 1;

		}
		lastState = state;

		// Add and install all required commands
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				commandHost.setSoftKey(commands[i], null);
			}
		}
	}

	public void handleSelection() {
		// From the level menu the selected index is used as the level number.
		int pendingLevel = SettingsStore.selection;
		// Implement the menu logic
		if (lastState == 5) {
			level = pendingLevel;
			state = 2;
		} else if (lastState == 2 || lastState == 4) {
			state = 1;
		} else {
			// Reached from the confirmation screen (state 1): wipes every level and shows the
			// reseeded table.
			clearScores();
			state = 2;
		}
	}

	private void loadScores() {
		try {
			DataInputStream stream = SettingsStore.openInput("HoF", 1);
			playerName = stream.readUTF();
			for (int levelNumber = 0; levelNumber < levels.length; levelNumber++)
				for (int loc = 0; loc < 5; loc++) {
					// Must read entries in the same order saveScores writes them: for each level,
					// slots 0 to 4, each a name followed by a score.
					names[loc][levelNumber] = stream.readUTF();
					scores[loc][levelNumber] = stream.readInt();
				}
			stream.close();
			stream = null;
			SettingsStore.close();
		} catch (Exception e) {
		}
	}

	private void saveScores() {
		try {
			DataOutputStream stream = SettingsStore.openOutput("HoF", 1);
			stream.writeUTF(playerName);
			for (int levelNumber = 0; levelNumber < levels.length; levelNumber++)
				for (int loc = 0; loc < 5; loc++) {
					stream.writeUTF(names[loc][levelNumber]);
					stream.writeInt(scores[loc][levelNumber]);
				}
			stream.close();
			stream = null;
			SettingsStore.close();
		} catch (Exception e) {
		}
	}

	private String buildScoreText() {
		StringBuffer text = new StringBuffer();
		if (place <= 5 && showHeader) {
			// place starts at 6 and drops once for each slot the new score passes. A value of
			// 5 or less is therefore the place reached, and 6 means no place.
			text.append(ResourceLoader.getString(81) + place + "\\n");
		} else if (showHeader) {
			text.append(ResourceLoader.getString(82) + 5 + "\\n");
		}
		for (int loc = 0; loc < 5; loc++)
			text.append((loc + 1) + ". " + names[loc][level] + " "
					+ formatScore(-scores[loc][level]) + ((loc < 4) ? "\\n" : ""));
		// The header is shown only once after each addScore.
		showHeader = false;
		return text.toString();
	}

	/**
	 * Letters in GameConfig.scoreFormat are digit holders. Other characters are inserted counting
	 * from the right. Example: format "AA:AA" with score 930 gives "9:30", and a leading 0 is then
	 * added, giving "09:30".
	 */
	private static String formatScore(int score) {
		char[] format = GameConfig.scoreFormat.toCharArray();
		String strScore = Integer.toString(score);
		StringBuffer sb = new StringBuffer(strScore);

		// walk the format from its end
		for (int i = format.length - 1; i >= 0; i--) {
			// a letter is a digit holder
			if ((format[i] >= 'a' && format[i] <= 'z')
					|| (format[i] >= 'A' && format[i] <= 'Z')) {
				// pad with 0 while the digits don't fill the holders so far
				if ((format.length - i) - 1 >= sb.length()) {
					// The string is shorter than the holders read so far from the right, so a
					// leading zero is added.
					sb.insert(0, "0");
				}
			}
			// any other character is inserted into the number as is
			else {
				sb.insert(sb.length()-((format.length-i)-1), format[i]);
			}
		}
		return sb.toString();
	}

	private void clearScores() {
		try {
			// Removing the store makes initialize's existence check fail, so every level is
			// reseeded and saved.
			RecordStore.deleteRecordStore("HoF");
		} catch (Exception e) {
		}
		this.initialize(midlet, screenManager, commandHost);
	}

	// Insert highscore

	private void insertScore(int score, String name) {
		System.out.println("Player score = " + score);
		boolean scorePlaced = false;
		// Walks up from the last slot, pushing each lower score down one row and lowering place.
		// Example: a table of -50, -80, -200, -300, -100000 and a new -120 shifts three entries,
		// then stops at -80. The new entry lands in slot 2 and place becomes 3.
		for (int loc = 4; loc >= 0; loc--) {
			if (score > scores[loc][level] && scorePlaced == false) {
				scores[loc + 1][level] = scores[loc][level];
				names[loc + 1][level] = names[loc][level];
				place--;
				if (loc == 0) {
					scores[loc][level] = score;
					names[loc][level] = name;
					scorePlaced = true;
				}
			}

			// Ties go below the existing entry.
			if (score <= scores[loc][level] && scorePlaced == false) {
				scores[loc + 1][level] = score;
				names[loc + 1][level] = name;
				scorePlaced = true;
			}
		}
		saveScores();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand && d == nameForm && !commandsLocked) {
			// Detaching the listener and removing OK keeps a second press from inserting the score
			// twice.
			nameForm.setCommandListener(null);
			nameForm.removeCommand(okCommand);
			state = 4;
			commandHost.show(true);
			// The entered name is kept as the default for the next prompt and saved with the
			// table.
			playerName = nameField.getString();
			insertScore(pendingScore, playerName);

		}
	}

	public void applyPending() {
		if (pendingAction != 0) {
			screenManager.setState(pendingAction);
			pendingAction = 0;
		}
	}

	public void onShow() {
	}

	public void tick(int ticks, int seq) {
		// Rebuilding first means that a state set by handleSelection is built on the next tick.
		if (state != 0) {
			updateScreen();
			state = 0;
		}

		if (inputPending) {
			handleSelection();
			inputPending = false;
		} else {
			screenManager.tick(ticks, seq);
		}

	}

	public void paint(Graphics g, boolean paintLevels) {
		MenuRenderer.drawMenu(g);
	}

	public void keyPressed(int keyCode, int gameAction) {
		// key 5 or FIRE selects
		if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			// Selection keys act only on the level menu; on other screens they are ignored rather
			// than forwarded.
			if (lastState == 5) {
				inputPending = true;
			}
		} else {
			screenManager.keyPressed(keyCode, gameAction);
		}
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	public void keyRepeated(int keyCode, int gameAction) {
	}

	public void dispatchCommand(Command command) {

		// Handle the commands
		for (int i = 0; i < commands.length; i++) {

			if (command == commands[i]) {
				// New state is executed based on command type
				switch (command.getCommandType()) {

				// OK is applied on the next tick through handleSelection.
				case Command.OK:
					inputPending = true;
					break;
				case Command.BACK:
				case Command.CANCEL:
					state = nextState;
					break;
				}
			}

		}
	}
}
