/*
 * Mostly drives races with the game thread paused by Emu.toRaceStart, calling tick, keyPressed and
 * the car's methods directly in 50 ms frames. One test restarts the app and sends real key presses
 * to check pausing. startRace and finishThirdLap are shared with HighScoreTest: the first ends
 * "press a key" and runs 3 seconds of countdown, the second puts the player on the last segment of
 * lap three and drives it over the line.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Races from the menu to their results, the pause menu, and the rules the races rest on.
 */
public class RaceTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	/** The key that ends "press a key", then the countdown. */
	static void startRace(Ferrari3D game) {
		game.keyPressed(Emu.KEY_5, 0);
		assertEquals(3, Ferrari3D.state);
		Emu.run(game, 3000);
	}

	/** Puts the player just before the line of the last segment on its third lap, and drives on. */
	static void finishThirdLap(Ferrari3D game) {
		Car player = Ferrari3D.cars[0];
		// With lap count 3, halfway passed and the car put back on segment 39, the next line
		// crossed counts lap four and ends the race.
		player.lapCount = 3;
		player.halfwayPassed = true;
		player.segmentIndex = Ferrari3D.segments.length - 1;
		player.resetToSegment();
		// At most 20 seconds of frames, stopping as soon as state leaves 3.
		for (int t = 0; t < 20000 && Ferrari3D.state == 3; t += 50)
			game.tick(50, 0);
		assertEquals("finished", 4, Ferrari3D.state);
		assertEquals(4, player.lapCount);
		// The extra 4100 ms carry the finish on to the results state the callers check: 7 for time
		// attack and 5 for grand prix.
		Emu.run(game, 4100);
	}

	@Test
	public void timeAttackRunsToItsResultsAndBackToTheMenu() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(0, true);
		assertEquals(1, Ferrari3D.raceMode);
		startRace(game);
		Emu.run(game, 2000);
		Car player = Ferrari3D.cars[0];
		assertTrue("the throttle moves the car", player.speed > 0.5F);
		float heading = player.yaw;
		// Holding 4 for ten frames must raise yaw by more than 0.005. Yaw is in turns here, as the
		// sin and cos of yaw times 2π below show.
		game.keyPressed(Emu.KEY_4, 0);
		Emu.run(game, 500);
		game.keyReleased(Emu.KEY_4, 0);
		assertTrue("4 steers left", player.yaw > heading + 0.005F);

		finishThirdLap(game);
		assertEquals("time attack results", 7, Ferrari3D.state);
		assertTrue(Ferrari3D.finishTime > 0);
		assertTrue(Ferrari3D.bestTime > 0);

		game.keyPressed(Emu.KEY_5, 0);
		// startApp sets the paused game thread running again, so the key can carry the game back
		// to the menu.
		Emu.host().startApp();
		Emu.waitFor("the main menu", () -> Emu.inMenu(game, 2));
	}

	@Test
	public void grandPrixRacesThreeOpponentsToItsResults() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(1, true);
		assertEquals(2, Ferrari3D.raceMode);
		assertEquals(4, Ferrari3D.cars.length);
		startRace(game);
		Emu.run(game, 3000);
		// Opponent i must have passed more than (i - 1) * 4 + 1 segments: more than 1, 5 and 9 for
		// opponents 1, 2 and 3.
		for (int i = 1; i < 4; i++)
			assertTrue("opponent " + i + " drives", Ferrari3D.cars[i].segmentCount > (i - 1) * 4 + 1);

		finishThirdLap(game);
		assertEquals("grand prix results", 5, Ferrari3D.state);
		assertTrue(Ferrari3D.rankIndex + Ferrari3D.handicap > 0);
	}

	@Test
	public void backPausesTheRaceWithTheClockStoppedUntilResumeOrQuit() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(0, true);
		// Here the game thread runs and keys go through the display, so the test waits instead of
		// ticking.
		Emu.host().startApp();
		Emu.press(Emu.KEY_5);
		Emu.waitFor("the race", () -> Ferrari3D.state == 3 && Ferrari3D.raceTime > 0);

		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the pause menu", () -> Ferrari3D.state == 20);
		int stopped = Ferrari3D.raceTime;
		// While paused, raceTime must not move for 300 ms.
		Thread.sleep(300);
		assertEquals("clock stopped", stopped, Ferrari3D.raceTime);

		Emu.press(Emu.KEY_5);
		// After resuming, the clock must run more than 100 ms past where it stopped.
		Emu.waitFor("the race again", () -> Ferrari3D.state == 3 && Ferrari3D.raceTime > stopped + 100);

		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the pause menu", () -> Ferrari3D.state == 20);
		// The second row of the pause menu quits to the main menu.
		Emu.press(Emu.KEY_8);
		Emu.press(Emu.KEY_5);
		Emu.waitFor("the main menu", () -> Emu.inMenu(game, 2));
	}

	@Test
	public void aLapCountsOnlyAfterTheHalfwaySegments() throws Exception {
		Emu.toRaceStart(0, true);
		Car car = Ferrari3D.cars[0];
		Edge last = Ferrari3D.segments[39];
		car.segmentIndex = 39;
		car.lapCount = 1;
		car.halfwayPassed = false;
		// Segment 39 on lap 1 with halfway not passed: crossing the line must not count a lap.
		car.resetToSegment();
		// Just past the last line
		car.posX += -0.2F * (float)Math.sin(car.yaw * 2 * Math.PI);
		car.posZ += 0.2F * (float)Math.cos(car.yaw * 2 * Math.PI);
		// The index wraps from 39 to 0 either way; only the lap count depends on halfwayPassed.
		car.updateSegment();
		assertEquals(0, car.segmentIndex);
		assertEquals("no lap without halfway", 1, car.lapCount);

		// From segment 39 again with halfway passed, the same position crosses once more: the lap
		// count goes from 1 to 2, and the flag is cleared for the next lap.
		car.segmentIndex = 39;
		car.halfwayPassed = true;
		car.updateSegment();
		assertEquals(2, car.lapCount);
		assertFalse(car.halfwayPassed);
	}

	@Test
	public void rankingSortsBySegmentsAndMovesTheHandicap() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(1, true);
		startRace(game);
		Car player = Ferrari3D.cars[0];
		// The player leads: a place goes into the handicap, the last car is put 4 ahead of him
		for (int i = 1; i < 4; i++)
			Ferrari3D.cars[i].segmentCount = i;
		player.segmentCount = 10;
		// Setting segmentCrossed by hand makes the next tick rank the cars again.
		Ferrari3D.segmentCrossed = true;
		game.tick(50, 0);
		assertSame(player, Ferrari3D.rankedCars[0]);
		// With counts 10, 3, 2 and 1, the player ranks first, and the last car is raised to 10 + 4
		// = 14.
		assertEquals(13, Ferrari3D.handicap);
		assertEquals(1, Ferrari3D.rankIndex);
		assertEquals(14, Ferrari3D.rankedCars[3].segmentCount);

		// The player is last: the leader is put 6 behind the last car
		player.segmentCount = 0;
		Ferrari3D.cars[1].segmentCount = 20;
		Ferrari3D.cars[2].segmentCount = 15;
		Ferrari3D.cars[3].segmentCount = 12;
		Ferrari3D.segmentCrossed = true;
		game.tick(50, 0);
		// With the player last, the handicap goes from 13 to 14.
		assertEquals(14, Ferrari3D.handicap);
		assertEquals(2, Ferrari3D.rankIndex);
		assertEquals(0, Ferrari3D.cars[1].segmentCount);

		// Third place moves nobody, whatever order the cars were in before
		for (int i = 0; i < 4; i++)
			if (Ferrari3D.rankedCars[i] == player) {
				Ferrari3D.rankedCars[i] = Ferrari3D.rankedCars[2];
				Ferrari3D.rankedCars[2] = player;
			}
		// The player sits in slot 2 with 12, in slot order 10, 14, 12 and 16. After the tick the
		// slots must fall strictly (16, 14, 12, 10), which leaves the player third.
		int[] counts = { 10, 14, 12, 16 };
		for (int i = 0; i < 4; i++)
			Ferrari3D.rankedCars[i].segmentCount = counts[i];
		Ferrari3D.segmentCrossed = true;
		game.tick(50, 0);
		for (int i = 0; i < 3; i++)
			assertTrue(Ferrari3D.rankedCars[i].segmentCount > Ferrari3D.rankedCars[i + 1].segmentCount);
		assertEquals(2, Ferrari3D.rankIndex);
	}

	@Test
	public void aCarInAWallIsPushedOutAndSegmentsWrapRoundTheLap() throws Exception {
		final Ferrari3D game = Emu.toRaceStart(0, true);
		Car car = Ferrari3D.cars[0];
		car.segmentIndex = 5;
		Edge segment = Ferrari3D.segments[5];
		car.posX = segment.leftWallX;
		car.posZ = segment.leftWallY;
		// A car placed exactly on the left wall's point has depth 0, and the collision pushes it
		// out along the wall normal.
		assertTrue(game.collideWithSegment(car.posX, car.posZ, car));
		float depth = (car.posX - segment.leftWallX) * segment.leftWallNormalX + (car.posZ - segment.leftWallY) * segment.leftWallNormalY;
		assertEquals("out to the contact radius", 0.095F, depth, 0.001F);
		// A point 0.1 out along the normal is past the 0.095 radius and touches nothing.
		assertFalse(game.collideWithSegment(car.posX + segment.leftWallNormalX * 0.1F, car.posZ + segment.leftWallNormalY * 0.1F, car));

		// segmentAt wraps any index round the 40 segments: -1 gives 39, 41 gives 1 and 80 gives 0.
		assertSame(Ferrari3D.segments[39], Ferrari3D.segmentAt(-1));
		assertSame(Ferrari3D.segments[1], Ferrari3D.segmentAt(41));
		assertSame(Ferrari3D.segments[0], Ferrari3D.segmentAt(80));

		// A wall shorter than 1/16 still has a unit normal
		float[] normal = { 0.05F, 0 };
		TrigMath.normalize2(normal);
		assertEquals(1, normal[0], 0.001F);
		// The 3-vector (0, 0, 0.03) likewise comes out as (0, 0, 1).
		float[] surface = { 0, 0, 0.03F };
		TrigMath.normalize3(surface);
		assertEquals(1, surface[2], 0.001F);
	}

	@Test
	public void theTiresGripAlikeSlidingEitherWay() throws Exception {
		Emu.toRaceStart(0, true);
		Class[] types = { float.class, float.class };
		// Slips of 0.2, 0.6 and so on up to 2.6, each with 5 as the second argument: the force at
		// -slip must be the negative of the force at slip, within 0.0001.
		for (float slip = 0.2F; slip < 3; slip += 0.4F) {
			Object right = Emu.call(Car.class, Ferrari3D.cars[0], "computeTireForce", types, new Object[] { slip, 5F });
			Object left = Emu.call(Car.class, Ferrari3D.cars[0], "computeTireForce", types, new Object[] { -slip, 5F });
			assertEquals(-(Float)right, (Float)left, 0.0001F);
		}
	}
}
