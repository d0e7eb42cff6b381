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
		assertEquals(40, Ferrari3D.segments.length);
		for (int i = 0; i < 40; i++)
			assertSame(Ferrari3D.sections[i / 4], Ferrari3D.segments[i].appearance);

		Car car = Ferrari3D.cars[0];
		int passed = 0;
		for (int t = 0; t < 300000 && car.lapCount < 3; t += 50) {
			int before = car.segmentIndex;
			car.updateSteerTarget();
			Ferrari3D.updateOpponents();
			game.updatePhysics();
			Ferrari3D.raceTime += 50;
			if (car.segmentIndex != before) {
				assertEquals("in order", (before + 1) % 40, car.segmentIndex);
				passed++;
			}
		}
		assertEquals("two laps", 3, car.lapCount);
		assertEquals(80, passed);
		assertTrue(car.bestLapTime > 0 && car.bestLapTime < 120000);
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
			assertEquals("1:23.45", ResourceLoader.getFormattedString(42, new String[] { "1", "23", "45" }));
		}
	}
}
