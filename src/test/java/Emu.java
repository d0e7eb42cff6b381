import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Ferrari3D in MicroEmulator inside the test JVM, the way the README's headless command
 * does, and drives it as the host does.
 */
public class Emu {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_8 = 56;

	static final File STORE = new File(System.getProperty("user.home"), ".microemulator/suite-null");

	/**
	 * A new start of the MIDlet. The game's classes stay loaded between starts, so the values a
	 * new VM would begin with are set back first; fresh also empties the record stores.
	 */
	static Ferrari3D start(boolean fresh) throws Exception {
		if (fresh) {
			File[] files = STORE.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();
		}
		SettingsStore.setStage(0);
		SettingsStore.firstRun = false;
		SettingsStore.selection = 0;
		SettingsStore.currentScreen = 0;
		int[][][] tables = { (int[][])get(SettingsStore.class, null, "settings"),
				(int[][])get(SettingsStore.class, null, "sessionSettings") };
		for (int t = 0; t < tables.length; t++)
			for (int i = 0; i < tables[t][1].length; i++)
				tables[t][1][i] = 0;
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "176", "208", "--appclassloader", "system", "Ferrari3D" });
		return (Ferrari3D)GameMIDlet.getInstance();
	}

	/** Ends the MIDlet as the host does. */
	static void stop() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null)
			access.destroyApp(true);
	}

	static MIDletAccess host() {
		return MIDletBridge.getMIDletAccess();
	}

	static DisplayAccess display() {
		return host().getDisplayAccess();
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits until a key reaches the game, pressing it again while it does not. */
	static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			press(keyCode);
			Thread.sleep(100);
		}
	}

	static Object get(Class type, Object object, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static Object call(Class type, Object object, String name, Class[] types, Object[] args) throws Exception {
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	static boolean inMenu(Ferrari3D game, int screen) throws Exception {
		return get(GameMIDlet.class, game, "currentState") == game.menuModel && SettingsStore.currentScreen == screen;
	}

	/** Through the setup flow to the main menu: the language list if shown, sound on, the intro. */
	static Ferrari3D toMenu(boolean fresh) throws Exception {
		final Ferrari3D game = start(fresh);
		waitFor("the setup screens", () -> game.screenState == 1 || game.screenState == 2);
		pressUntil(SOFT_LEFT, "the sound question", () -> game.screenState == 2);
		pressUntil(SOFT_LEFT, "the intro", () -> Ferrari3D.state == 2);
		pressUntil(KEY_5, "the main menu", () -> inMenu(game, 2));
		return game;
	}

	/** Chooses a row of the menu shown. */
	static void choose(Ferrari3D game, int row) throws Exception {
		// The screen's id is set before its rows: let the game thread finish building it
		Thread.sleep(100);
		for (int i = SettingsStore.selection; i < row; i++)
			press(KEY_8);
		for (int i = SettingsStore.selection; i > row; i--)
			press(KEY_2);
		press(KEY_5);
	}

	/** Takes the race from the menu to "press a key" and stops the game thread, as the host's pause does. */
	static Ferrari3D toRaceStart(int row, boolean fresh) throws Exception {
		final Ferrari3D game = toMenu(fresh);
		choose(game, row);
		waitFor("the mode screen", () -> Ferrari3D.state == 8);
		press(KEY_5);
		waitFor("the loaded race", () -> Ferrari3D.state == 19);
		host().pauseApp();
		return game;
	}

	/** Runs the game's own tick for the given time, in 50 ms frames. */
	static void run(Ferrari3D game, int millis) {
		for (int t = 0; t < millis; t += 50)
			game.tick(50, 0);
	}
}
