/*
 * Drives the high scores through the emulator: the table opened from the main menu's third row and
 * left with the right soft key, a grand prix finish that asks for a name, a finish the stored
 * table has no room for, and the time format. A start without fresh keeps the record stores, and
 * the second and third tests rely on that.
 */
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The high-score table from the menu, and the name entry after a grand prix.
 */
public class HighScoreTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	/** The table's text, once the scene at stage 2 has built it. */
	static String table(Ferrari3D game) throws Exception {
		// The renderer's text is read only once the stage is 2 and the scene's state and lastState
		// read 0 and 2.
		Emu.waitFor("the table", () -> SettingsStore.getStage() == 2
				&& Emu.get(HighScoreScreen.class, game.gameScene, "state").equals(0)
				&& Emu.get(HighScoreScreen.class, game.gameScene, "lastState").equals(2));
		return (String)Emu.get(MenuRenderer.class, null, "text");
	}

	/** A grand prix finished in the given time; a key on its results hands the time on. */
	static Ferrari3D finishGrandPrix(int millis, boolean fresh) throws Exception {
		Ferrari3D game = Emu.toRaceStart(1, fresh);
		RaceTest.startRace(game);
		RaceTest.finishThirdLap(game);
		assertEquals(5, Ferrari3D.state);
		// The finish time is replaced before the key, so every caller hands on a known time.
		Ferrari3D.finishTime = millis;
		Emu.press(Emu.KEY_5);
		return game;
	}

	@Test
	public void theTableOpensFromTheMenuAndBackReturns() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		Emu.choose(game, 2);
		String table = table(game);
		// Rows are joined by the two characters backslash and n, which wrapText treats as a line
		// break. A fresh store shows AAA at 10:00.00.
		assertTrue(table, table.startsWith("1. AAA 10:00.00\\n2. AAA 10:00.00"));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the main menu", () -> Emu.inMenu(game, 2));
	}

	@Test
	public void aTopFiveTimeTakesANameAndIsKept() throws Exception {
		finishGrandPrix(83456, true);
		Emu.waitFor("the name form", () -> Emu.display().getCurrent() instanceof Form);
		Form form = (Form)Emu.display().getCurrent();
		((TextField)form.get(0)).setString("ZED");
		// The OK command goes straight to the display together with the form, as a soft key press
		// would send it.
		Emu.display().commandAction((Command)Emu.get(HighScoreScreen.class, null, "okCommand"), form);
		Emu.waitFor("the game again", () -> Emu.display().getCurrent() instanceof SoftKeyCanvas);
		Emu.stop();

		// Starting again without fresh shows whether the name was written to the record store.
		final Ferrari3D game = Emu.toMenu(false);
		Emu.choose(game, 2);
		String table = table(game);
		// 83456 ms is 1 minute and 23.45 seconds, so it shows as 1:23.45.
		assertTrue(table, table.startsWith("1. ZED 1:23.45\\n2. AAA 10:00.00"));
	}

	@Test
	public void aTimeOutsideTheTopFiveAsksNothing() throws Exception {
		Emu.start(true);
		// A leading string, then five names, each with time -10000. Every slot beats the 83456
		// finish, so the finish does not place.
		DataOutputStream out = SettingsStore.openOutput("HoF", 1);
		out.writeUTF("AAA");
		for (int i = 0; i < 5; i++) {
			out.writeUTF("FST");
			out.writeInt(-10000);
		}
		SettingsStore.close();
		Emu.stop();

		finishGrandPrix(83456, false);
		// After a short wait the display must still show the game canvas, not a name form.
		Thread.sleep(300);
		assertTrue(Emu.display().getCurrent() instanceof SoftKeyCanvas);
	}

	@Test
	public void timesShowAsMinutesSecondsAndHundredths() throws Exception {
		Class[] types = { int.class };
		// The value's decimal digits are read as minutes, then two of seconds, then two of
		// hundredths: 12345 is 1, 23 and 45, and 905 is 0, 09 and 05.
		assertEquals("1:23.45", Emu.call(HighScoreScreen.class, null, "formatScore", types, new Object[] { 12345 }));
		assertEquals("10:00.00", Emu.call(HighScoreScreen.class, null, "formatScore", types, new Object[] { 100000 }));
		assertEquals("0:09.05", Emu.call(HighScoreScreen.class, null, "formatScore", types, new Object[] { 905 }));
	}
}
