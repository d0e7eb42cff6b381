/*
 * Checks the game's data through the running midlet: the track's segments and a lap driven by the
 * AI, record reads from "r" when the stream hands bytes over in pieces, and the texts and formats
 * of both languages. Each test starts the midlet through Emu, and the teardown ends it.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The game's data: the track in "r" and the texts in "l".
 */
public class DataTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void theTrackIsALoopThatACarLapsSegmentBySegment() throws Exception {
		Ferrari3D game = Emu.toRaceStart(0, true);
		// The segments come in groups of four per section: segment i belongs to section i / 4, so
		// segments 0 to 3 share section 0 and 36 to 39 share section 9.
		assertEquals(40, Ferrari3D.segments.length);
		for (int i = 0; i < 40; i++)
			assertSame(Ferrari3D.sections[i / 4], Ferrari3D.segments[i].section);

		Car car = Ferrari3D.cars[0];
		int passed = 0;
		// With the game thread paused, each 50 ms frame runs the AI, the opponents and the physics
		// by hand and moves raceTime on itself. The loop stops at lap count 3, or after 300
		// seconds of race time.
		for (int t = 0; t < 300000 && car.lapCount < 3; t += 50) {
			int before = car.segmentIndex;
			car.updateAiControls();
			Ferrari3D.updateOpponents();
			game.updatePhysics();
			Ferrari3D.raceTime += 50;
			if (car.segmentIndex != before) {
				// A change of segment must be one step forward, wrapping from 39 back to 0.
				assertEquals("in order", (before + 1) % 40, car.segmentIndex);
				passed++;
			}
		}
		assertEquals("two laps", 3, car.lapCount);
		// 80 crossings are two whole laps of 40 segments.
		assertEquals(80, passed);
		assertTrue(car.bestLapTime > 0 && car.bestLapTime < 120000);
	}

	@Test
	public void aRecordIsReadWholeFromAStreamThatGivesItInPieces() throws Exception {
		Emu.start(true);
		Emu.host().pauseApp();
		ResourceLoader.close();
		// Reading after a close opens a new stream, so these bytes are record 4 read from the
		// start.
		byte[] expected = ResourceLoader.readBytes(4, "r");
		ResourceLoader.close();
		// Record 3 is read next, so the open stream has record 4 still ahead of it.
		ResourceLoader.readBytes(3, "r");
		// The read of record 4 goes on from the open stream, which now gives a byte a call
		Field dis = ResourceLoader.class.getDeclaredField("dis");
		dis.setAccessible(true);
		dis.set(null, new DataInputStream(new FilterInputStream((InputStream)dis.get(null)) {
			// Each read gives at most one byte, so the record comes back whole only if readBytes
			// keeps reading until its length is filled.
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, 1);
			}
		}));
		assertArrayEquals(expected, ResourceLoader.readBytes(4, "r"));
	}

	@Test
	public void eachLanguageReadsItsTextsAndFormats() throws Exception {
		Emu.start(true);
		Emu.host().pauseApp();
		String[][] expected = { { "Time attack", "123 km/h" }, { "Zeitfahren", "123 km/h" } };
		for (int language = 0; language < 2; language++) {
			ResourceLoader.loadLanguage(language);
			assertEquals(expected[language][0], ResourceLoader.getString(65));
			assertEquals(expected[language][1], ResourceLoader.getFormattedString(40, new String[] { "123" }));
			// Text 42 lays out the three values as minutes, seconds and hundredths, the same in
			// both languages.
			assertEquals("1:23.45", ResourceLoader.getFormattedString(42, new String[] { "1", "23", "45" }));
		}
	}
}
