import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The game's menu: the main menu, the options and the help screen. It is the state the run loop
 * shows at stage 0, and it leaves for the other stages from applyPending.
 */
public class MenuModel implements Renderable {
	// Actions; the first three are also the screens, kept in SettingsStore.currentScreen
	private static final int MAIN = 2, OPTIONS = 3, HELP = 4;
	private static final int TIME_ATTACK = 5, GRAND_PRIX = 6, HIGH_SCORES = 7, EXIT = 8, TOGGLE = 9;

	// Main menu rows: their texts and actions
	private static final int[] mainTexts = { 65, 66, 67, 68, 69, 70 };
	private static final int[] mainActions = { TIME_ATTACK, GRAND_PRIX, HIGH_SCORES, OPTIONS, HELP, EXIT };

	// Options: setting ids, their texts, and the texts of their values 0 and 1
	private static final int[] optionIds = { 11, 13, 14, 21, 20 };
	private static final int[] optionTexts = { 71, 72, 73, 74, 75 };
	private static final int[] onTexts = { 76, 76, -1, 79, 83 };
	private static final int[] offTexts = { 77, 77, -1, 80, 84 };

	private CommandHost commandHost;
	private Command selectCommand = null;
	private Command backCommand = null;
	private int screen = 0;
	private int first = 0;
	private int count = 0;
	private int pendingAction = 0;
	// The options shown, as indices into optionIds
	private int[] shownOptions = new int[0];

	public MenuModel(CommandHost commandHost) {
		this.commandHost = commandHost;
	}

	public MenuModel getRoot() {
		return this;
	}

	/**
	 * The rows that can be selected, from first on.
	 */
	public void setRange(int first, int count) {
		this.first = first;
		this.count = count;
		SettingsStore.selection = first;
	}

	/**
	 * Shows a menu screen, or leaves the menu for a race, the high scores or the end.
	 */
	public void setState(int action) {
		switch (action) {
			case MAIN:
			case OPTIONS:
			case HELP:
				SettingsStore.setStage(0);
				showScreen(action);
				break;
			case TIME_ATTACK:
			case GRAND_PRIX:
				SettingsStore.setSetting(18, (action == TIME_ATTACK) ? 2 : 3);
				leave(1);
				break;
			case HIGH_SCORES:
				leave(2);
				break;
			case EXIT:
				leave(4);
				break;
		}
	}

	private void leave(int stage) {
		commandHost.clearSoftKey(selectCommand);
		commandHost.clearSoftKey(backCommand);
		SettingsStore.setStage(stage);
	}

	private void showScreen(int id) {
		screen = id;
		SettingsStore.currentScreen = id;
		// New commands, so their labels follow the language
		selectCommand = new Command(ResourceLoader.getString(58), Command.OK, 1);
		backCommand = new Command(ResourceLoader.getString(61), Command.BACK, 1);
		commandHost.setSoftKey(selectCommand, null);
		commandHost.setSoftKey(backCommand, null);
		if (id == MAIN) {
			// The main menu has no Back: Exit is one of its rows
			commandHost.clearSoftKey(backCommand);
			MenuRenderer.setListLayout(mainTexts.length, null, 64, 0, 0, 0, -1, -1);
			for (int i = 0; i < mainTexts.length; i++) {
				MenuRenderer.setItem(i, null, ResourceLoader.getString(mainTexts[i]), 0);
			}
			setRange(0, mainTexts.length);
		} else if (id == OPTIONS) {
			int shown = 0;
			int[] options = new int[optionIds.length];
			for (int i = 0; i < optionIds.length; i++) {
				if (SettingsStore.getSessionSetting(optionIds[i]) == 0) {
					options[shown++] = i;
				}
			}
			shownOptions = new int[shown];
			System.arraycopy(options, 0, shownOptions, 0, shown);
			MenuRenderer.setListLayout(shown, null, 68, 0, 0, 0, -1, -1);
			for (int i = 0; i < shown; i++) {
				int option = shownOptions[i];
				int value = SettingsStore.getSetting(optionIds[option]);
				String valueText;
				if (optionIds[option] == 14) {
					valueText = ResourceLoader.getLanguageNames()[value];
				} else {
					valueText = ResourceLoader.getString((value == 0) ? onTexts[option] : offTexts[option]);
				}
				MenuRenderer.setItem(i, null, ResourceLoader.getString(optionTexts[option]) + ": " + valueText, 0);
			}
			setRange(0, shown);
		} else {
			commandHost.clearSoftKey(selectCommand);
			MenuRenderer.setLayout(null, -1, 0, 0, 0, -1, -1);
			MenuRenderer.setTitle(ResourceLoader.getString(91));
			setRange(0, 0);
		}
	}

	private void choose() {
		int row = SettingsStore.selection;
		if (row < first || row >= first + count) {
			return;
		}
		if (screen == MAIN) {
			pendingAction = mainActions[row];
		} else if (screen == OPTIONS) {
			pendingAction = TOGGLE;
		}
	}

	// Switches the selected option to its next value; 0 means on
	private void toggleOption() {
		int row = SettingsStore.selection;
		int id = optionIds[shownOptions[row]];
		int value = SettingsStore.getSetting(id);
		if (id == 14) {
			ResourceLoader.loadLanguage((value + 1) % ResourceLoader.languageCount);
		} else {
			SettingsStore.setSetting(id, 1 - value);
		}
		showScreen(OPTIONS);
		SettingsStore.selection = row;
	}

	public void applyPending() {
		// The first menu after the setup flow
		if (screen == 0) {
			showScreen(MAIN);
		}
		int action = pendingAction;
		pendingAction = 0;
		if (action == TOGGLE) {
			toggleOption();
		} else if (action != 0) {
			setState(action);
		}
	}

	public void onShow() {
	}

	public void tick(int elapsed, int time) {
	}

	public void paint(Graphics graphics, boolean formatted) {
		MenuRenderer.drawMenu(graphics);
	}

	/**
	 * UP or 2 and DOWN or 8 move within the range; FIRE or 5 chooses.
	 */
	public void keyPressed(int keyCode, int gameAction) {
		if ((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
			if (SettingsStore.selection < first + count - 1) {
				SettingsStore.selection += 1;
				MenuRenderer.moveSelection(1);
			}
		} else if ((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
			if (SettingsStore.selection > first) {
				SettingsStore.selection -= 1;
				MenuRenderer.moveSelection(-1);
			}
		} else if ((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
			choose();
		}
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	public void keyRepeated(int keyCode, int gameAction) {
	}

	public void dispatchCommand(Command command) {
		if (command == selectCommand) {
			choose();
		} else if (command == backCommand) {
			pendingAction = MAIN;
		}
	}
}
