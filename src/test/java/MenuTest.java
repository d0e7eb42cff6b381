/*
 * Walks the main menu through the emulator. The two race rows open the mode screen with setting 18
 * at 2 or 3, help shows text 91, the options apply sound, language and units at once, and Exit
 * ends the game thread at stage 4.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The main menu's items, the options and the help screen.
 */
public class MenuTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void bothRaceModesOpenTheModeScreenAndBackReturns() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		Emu.choose(game, 0);
		Emu.waitFor("the time attack mode screen", () -> Ferrari3D.state == 8 && Ferrari3D.raceMode == 1);
		// Time attack stores 2 in setting 18; grand prix stores 3.
		assertEquals(2, SettingsStore.getSetting(18));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the main menu", () -> Emu.inMenu(game, 2));

		Emu.choose(game, 1);
		Emu.waitFor("the grand prix mode screen", () -> Ferrari3D.state == 8 && Ferrari3D.raceMode == 2);
		assertEquals(3, SettingsStore.getSetting(18));
	}

	@Test
	public void helpShowsItsScreenAndBackGoesUpALevel() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		Emu.choose(game, 4);
		Emu.waitFor("the help screen", () -> Emu.inMenu(game, 4));
		assertEquals(ResourceLoader.getString(91), Emu.get(MenuRenderer.class, null, "text"));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the main menu", () -> Emu.inMenu(game, 2));
	}

	@Test
	public void optionsApplyAtOnce() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		Emu.choose(game, 3);
		Emu.waitFor("the options", () -> Emu.inMenu(game, 3));
		// Emu.start sets every session setting to 0, so all five options are shown and row i is
		// setting 11, 13, 14, 21 or 20. Sound starts on because the setup flow in toMenu turned it
		// on.
		assertTrue(game.audio.isSoundEnabled());
		Emu.choose(game, 0);
		// Toggling setting 11 stores 1, which means off, and the audio switch follows at once.
		Emu.waitFor("sound off", () -> SettingsStore.getSetting(11) == 1 && !game.audio.isSoundEnabled());

		// Row 2 is the language. The options are rebuilt in German, and toggleOption puts the
		// selection back on row 2.
		Emu.choose(game, 2);
		Emu.waitFor("the options in the other language",
				() -> "Sprache: Deutsch".equals(((String[])Emu.get(MenuRenderer.class, null, "rows"))[2]));
		assertEquals(1, SettingsStore.getSetting(14));
		assertEquals(2, SettingsStore.selection);

		// Row 4 is setting 20: storing 1 switches speeds away from km/h.
		Emu.choose(game, 4);
		Emu.waitFor("miles", () -> Emu.get(Ferrari3D.class, game, "useKmh").equals(Boolean.FALSE));
		assertEquals(1, SettingsStore.getSetting(20));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		// The game thread is taken before Exit so the test can join it afterwards.
		final Thread thread = (Thread)Emu.get(GameMIDlet.class, game, "thread");
		Emu.choose(game, 5);
		thread.join(5000);
		assertFalse("the game thread ends", thread.isAlive());
		assertEquals(4, SettingsStore.getStage());
	}
}
