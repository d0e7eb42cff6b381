/*
 * Drives the game through the Emu helper to check the first-start language and sound prompts, the
 * options kept in the "settings" record store across a stop and restart, and what the host's pause
 * and start calls do to the game thread. Emu.start(true) gives a first run (firstRun is true) and
 * Emu.start(false) a later one, and tearDown stops the game after every test.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Start-up, the options kept across starts, and the host's lifecycle.
 */
public class StartTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void theFirstStartAsksTheLanguageThenTheSoundThenShowsTheIntroAndMenu() throws Exception {
		final Ferrari3D game = Emu.start(true);
		Emu.waitFor("the language list", () -> game.screenState == 1 && SettingsStore.firstRun);
		Emu.press(Emu.KEY_8);
		Emu.pressUntil(Emu.KEY_5, "the sound question", () -> game.screenState == 2);
		// The language picked here is kept as setting 14; index 1 in the language list is Deutsch.
		assertEquals(1, SettingsStore.getSetting(14));
		assertEquals(ResourceLoader.getLanguageNames()[1], "Deutsch");

		Emu.pressUntil(Emu.SOFT_RIGHT, "the intro", () -> Ferrari3D.state == 2);
		assertEquals(1, SettingsStore.getSetting(11));
		assertFalse(game.audio.isSoundEnabled());
		Emu.waitFor("the main menu after six seconds", () -> Emu.inMenu(game, 2));
	}

	@Test
	public void aLaterStartSkipsTheLanguageAndKeepsTheOptions() throws Exception {
		final Ferrari3D game = Emu.toMenu(true);
		Emu.choose(game, 3);
		Emu.waitFor("the options", () -> Emu.inMenu(game, 3));
		Emu.choose(game, 1);
		Emu.waitFor("backlight off", () -> SettingsStore.getSetting(13) == 1 && SettingsStore.selection == 1);
		Emu.choose(game, 3);
		Emu.waitFor("manual gears saved", () -> Emu.get(Ferrari3D.class, game, "autoTransmission").equals(Boolean.FALSE));
		// Stopping here makes the next start read the options back from the record store.
		Emu.stop();

		final Ferrari3D next = Emu.start(false);
		Emu.waitFor("the sound question", () -> next.screenState == 2);
		assertFalse(SettingsStore.firstRun);
		assertEquals("backlight", 1, SettingsStore.getSetting(13));
		assertEquals("transmission", 1, SettingsStore.getSetting(21));
		assertEquals("speed unit", 0, SettingsStore.getSetting(20));
	}

	@Test
	public void theDefaultsAreWrittenOnTheFirstStartAndRewrittenInPlace() throws Exception {
		Emu.start(true);
		assertTrue(SettingsStore.firstRun);
		RecordStore store = RecordStore.openRecordStore("settings", false);
		assertEquals(1, store.getNumRecords());
		// On a first start the store holds exactly one record of 16 zero bytes.
		assertArrayEquals(new byte[16], store.getRecord(1));
		store.closeRecordStore();

		SettingsStore.setSetting(11, 1);
		SettingsStore.setSetting(21, 1);
		store = RecordStore.openRecordStore("settings", false);
		assertEquals(1, store.getNumRecords());
		// Setting 11 is byte 11 of the record, and the record count stays at one, so the record is
		// rewritten in place, not appended.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 }, store.getRecord(1));
		store.closeRecordStore();
	}

	@Test
	public void theHostPausesAndResumesTheGameThreadAndARace() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(0, true);
		Emu.host().startApp();
		Emu.press(Emu.KEY_5);
		Emu.waitFor("the race", () -> Ferrari3D.state == 3);
		Thread thread = (Thread)Emu.get(GameMIDlet.class, game, "thread");

		Emu.host().pauseApp();
		// The assert message says pauseApp joins the game thread, and the game moves to state 20,
		// the pause menu.
		assertFalse("the game thread is joined", thread.isAlive());
		assertEquals("the pause menu", 20, Ferrari3D.state);

		Emu.host().startApp();
		// The field is read again because a Java thread cannot be restarted, so a running thread
		// after startApp must be a new one.
		final Thread resumed = (Thread)Emu.get(GameMIDlet.class, game, "thread");
		Emu.waitFor("a running game thread", () -> resumed.isAlive());
		Emu.press(Emu.KEY_5);
		Emu.waitFor("the race again", () -> Ferrari3D.state == 3);
	}
}
