/*
 * Starts the game once for the class. Each test then starts a race, places racers on chosen cells
 * with Racing.put, and checks their sprite fields frame by frame. Going by what the tests assert,
 * cells are 16 pixels, extraData[0] holds a racer's hearts and extraData[1] its gauge, and
 * sequenceIndex is 0 when running on the ground and 1 or 2 in the air. The tests cover lanes and
 * walls, jumps and crates, tile effects and item pads, hearts, the five skills, computer lane
 * planning, turret shots, and the finish with its record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the race rests on. Each group runs races built inside the running game the way the
// course grid builds them (StageSelectScreen.pickedSlot and Level.stage set, scene 6 asked for),
// driven by Game's key events; racers are stood on the cells a rule needs.
public class RaceRulesTest
{
	@BeforeClass
	public static void startTheGame()
	{
		Phone.start();
		Racing.mainMenu();
	}

	/**
	 * Holds the key for the given frames, then waits one more frame so the release is seen.
	 */
	static void hold(int key, int frames)
	{
		Game.instance.keyPressed(key);
		Phone.frames(frames);
		Game.instance.keyReleased(key);
		Phone.frames(1);
	}

	static int tileUnder(Sprite racer)
	{
		return Racing.level().world.getCellKind(racer.pixelX / 16, racer.pixelY / 16);
	}

	@Test
	public void lanesChangeUpAndDownAndStopAtWalls()
	{
		Racing.start(1, 0);
		Sprite you = Racing.racer(0);
		Racing.put(you, 2, 4);
		Game.instance.keyPressed(Phone.UP);
		Phone.frames(2);
		assertEquals(-Level.unitStats[0][1], you.velocityY);
		// pixelY comes to rest at 20, which is row 1's top at 16 plus 4, so the body extends 4
		// pixels above pixelY.
		Phone.frames(30);
		Game.instance.keyReleased(Phone.UP);
		assertEquals("the wall in row 0 stops the body's top edge", 16 + 4, you.pixelY);
		Game.instance.keyPressed(Phone.DOWN);
		Phone.frames(2);
		assertEquals(Level.unitStats[0][1], you.velocityY);
		Phone.frames(60);
		Game.instance.keyReleased(Phone.DOWN);
		assertEquals("the wall in row 9 stops the body's bottom edge", 144 - 4, you.pixelY);

		Racing.put(you, 59, 4);
		// Placed at column 59 in lane 4, the racer runs into the wall block at column 62 (pixel
		// 992) and holds at 986, 6 pixels short of it.
		Phone.frames(15);
		assertEquals("a wall block in the lane stops the racer", 62 * 16 - 6, you.pixelX);
		Phone.frames(5);
		assertEquals(62 * 16 - 6, you.pixelX);
		hold(Phone.UP, 8);
		assertTrue("one lane up the way is free", Racing.within(30, () -> you.pixelX > 66 * 16));
	}

	@Test
	public void jumpsRiseFallAndLandOnTheGroundOrACrate()
	{
		Racing.start(1, 0);
		Sprite you = Racing.racer(0);
		Racing.put(you, 2, 4);
		Phone.frames(2);
		Game.instance.keyPressed(Phone.FIRE);
		Phone.frames(1);
		Game.instance.keyReleased(Phone.FIRE);
		assertEquals(1, you.sequenceIndex);
		assertEquals(640, you.velocityZ);
		int peak = 0;
		// Loops until landing. While rising the sequence is 1 with velocityZ not negative, and
		// sequence 2 covers the rest of the flight.
		while (you.sequenceIndex != 0)
		{
			assertTrue("not on the ground while in the air", you.sequenceIndex == 1 && you.velocityZ >= 0 || you.sequenceIndex == 2);
			peak = Math.max(peak, you.pixelZ);
			Phone.frames(1);
		}
		assertEquals(0, you.pixelZ);
		assertTrue("high enough to clear an obstacle cell", peak > 24);

		Racing.put(you, 94, 5);
		assertTrue("a crate throws back a racer that runs into it", Racing.within(20, () -> you.sequenceIndex == 14));
		assertTrue(you.velocityX < 0);
		assertTrue(Racing.within(30, () -> you.sequenceIndex == 0 && you.velocityX > 0));

		Racing.put(you, 90, 5);
		// A run-up to pixel 1485, near the end of column 92, lets the jump come down on the crate.
		// Landing on it sets velocityZ to 960, one and a half times the jump's 640.
		Phone.waitFor("the run-up", () -> you.pixelX >= 1485, 5000);
		Phone.press(Phone.FIRE);
		assertTrue("a crate landed on throws the racer up", Racing.within(20, () -> you.velocityZ == 960));
		assertTrue(you.pixelZ >= 12);
	}

	@Test
	public void tilesChangeSpeedFillTheGaugeLaunchAndGiveItems()
	{
		Racing.start(1, 0);
		Sprite you = Racing.racer(0);
		int run = Level.unitStats[0][0];
		// column, row, kind, speed there, sequence there (3 swims)
		int[][] cells = { { 17, 2, 2, Level.unitStats[0][2], 3 }, { 17, 7, 3, run + Level.launchVelocityX, 0 },
				{ 31, 4, 9, run + Level.launchVelocityY, 0 } };
		for (int[] cell : cells)
		{
			Racing.put(you, cell[0], cell[1]);
			// Waits up to 10 frames for the racer to be on the ground on the expected kind, then
			// two more frames for the tile's effect.
			assertTrue("onto kind " + cell[2], Racing.within(10, () -> tileUnder(you) == cell[2] && you.pixelZ == 0));
			Phone.frames(2);
			assertEquals("speed on kind " + cell[2], cell[3], you.velocityX);
			assertEquals(cell[4], you.sequenceIndex);
		}

		Racing.put(you, 43, 4);
		Phone.waitFor("the gauge pad", () -> tileUnder(you) == 14, 5000);
		Phone.frames(1);
		// The gauge is read one frame after reaching the pad; three more frames at 2 a frame must
		// add at least 6.
		int gauge = you.extraData[1];
		Phone.frames(3);
		assertTrue("the gauge pad fills the gauge 2 a frame", you.extraData[1] >= gauge + 6);

		// The launch cell at column 69 of lane 2 throws the racer up and doubles its run speed.
		Racing.put(you, 69, 2);
		assertTrue("a launch cell throws the racer up", Racing.within(10, () -> you.sequenceIndex == 1 && you.velocityZ > 0));
		assertEquals(2 * run, you.velocityX);
		Racing.within(40, () -> you.sequenceIndex == 0);

		// Each pair gives a pad row and the sprite group of the item it yields: row 1 gives 5, row
		// 4 gives 7, and row 7 gives 6.
		int[][] pads = { { 1, 5 }, { 4, 7 }, { 7, 6 } };
		for (int[] pad : pads)
		{
			Racing.put(you, 38, pad[0]);
			Game.instance.keyPressed(Phone.LEFT);
			assertTrue("left on an item pad lifts an item", Racing.within(20, () -> you.sequenceIndex == 4));
			Game.instance.keyReleased(Phone.LEFT);
			assertEquals("the item of the pad in row " + pad[0], pad[1], you.subSprites[1].spriteGroup);
			Phone.press(Phone.FIRE);
			assertEquals("fire throws it", null, you.subSprites[1]);
			Racing.within(20, () -> you.sequenceIndex == 0);
		}
	}

	@Test
	public void hitsCostHeartsAndAKnockedDownRacerGetsThemBack()
	{
		Racing.start(2, 0);
		Sprite you = Racing.racer(0), other = Racing.racer(1);
		int full = Level.unitLimits[0][0];
		Racing.put(you, 73, 2);
		assertTrue("an obstacle costs a heart", Racing.within(20, () -> you.extraData[0] == full - 1));
		assertEquals(7, you.sequenceIndex);
		Phone.frames(1);
		// Hearts are drawn 11 pixels apart from x 78. After one loss, the last heart, index full -
		// 1, shows empty, while x 80 lies in the first heart.
		assertEquals("the lost heart shows empty", RaceTest.HEART_LOST, Racing.pixel(78 + (full - 1) * 11 + 2, Level.hudHeartsY + 2));
		assertEquals("the kept ones full", RaceTest.HEART_KEPT, Racing.pixel(80, Level.hudHeartsY + 2));
		assertEquals("and breaks", 0, Racing.level().world.getCellKind(76, 2));
		Racing.within(30, () -> you.sequenceIndex == 0);

		Racing.put(you, 38, 1);
		Game.instance.keyPressed(Phone.LEFT);
		Racing.within(20, () -> you.sequenceIndex == 4);
		Game.instance.keyReleased(Phone.LEFT);
		// Puts the other racer five cells ahead in row 1, the row the item is thrown along, with
		// its planned lane set to 1 so it stays there.
		Racing.put(other, you.pixelX / 16 + 5, 1);
		other.extraInts[1] = 1;
		other.extraInts[0] = Integer.MAX_VALUE;
		int hearts = other.extraData[0];
		Phone.press(Phone.FIRE);
		assertTrue("a thrown item costs the racer it hits a heart", Racing.within(30, () -> other.extraData[0] == hearts - 1));

		// With one heart left, the next obstacle takes the last one, so the racer is knocked down
		// instead of only losing a heart.
		you.extraData[0] = 1;
		Racing.put(you, 73, 6);
		assertTrue("out of hearts the racer is knocked down", Racing.within(20, () -> you.sequenceIndex == 8));
		assertTrue("and gets up with all its hearts", Racing.within(60, () -> you.sequenceIndex == 0 && you.extraData[0] == full));
	}

	static void fireSkill(Sprite you)
	{
		// Sets the gauge to 52, taken here as full. The first fire press jumps, and a second press
		// in the air fires the skill.
		you.extraData[1] = 52;
		Game.instance.keyPressed(Phone.FIRE);
		Phone.frames(1);
		Game.instance.keyReleased(Phone.FIRE);
		Phone.frames(1);
		assertEquals("fire jumps first", 1, you.sequenceIndex);
		Game.instance.keyPressed(Phone.FIRE);
		Phone.frames(1);
		Game.instance.keyReleased(Phone.FIRE);
		assertEquals("fire in the air with a full gauge fires the skill", 10, you.sequenceIndex);
	}

	@Test
	public void aFullGaugeFiresEachRacersOwnSkill()
	{
		for (int kind = 0; kind < 5; kind++)
		{
			Racing.start(4, kind);
			Sprite you = Racing.racer(0), near = Racing.racer(1), far = Racing.racer(2);
			Phone.frames(1);
			// The gauge grows by unitLimits[kind][1] every 10 frames, so 20 frames add twice that
			// step.
			int gauge = you.extraData[1];
			Phone.frames(20);
			assertEquals("the gauge fills by the racer's step every 10 frames " + kind, gauge + 2 * Level.unitLimits[kind][1], you.extraData[1]);
			Racing.put(you, 3, 3);
			Racing.put(near, 6, 3);
			// For kind 4 the far racer goes to column 1, behind the player, so near at column 6 is
			// the only racer ahead to swap with.
			Racing.put(far, kind == 4 ? 1 : 9, 6);
			Phone.frames(1);
			int nearHearts = near.extraData[0], farHearts = far.extraData[0];
			fireSkill(you);
			int nearX = near.pixelX, youX = you.pixelX;
			switch (kind)
			{
			case 0:
				// leadIndex names whichever racer leads. Its heart count, taken before the skill,
				// must drop by 2.
				Sprite lead = Racing.racer(((Number)Racing.state("leadIndex")).intValue());
				int leadHearts = lead == near ? nearHearts : farHearts;
				assertTrue("racer 0 flies at the leader and hits it", Racing.within(60, () -> lead.extraData[0] == leadHearts - 2));
				break;
			case 1:
				assertTrue("racer 1 lands and knocks the others down", Racing.within(40, () -> near.sequenceIndex == 8 || far.sequenceIndex == 8));
				assertEquals(0, you.extraData[1]);
				break;
			case 2:
				// The dash speed is wolfSpeed plus half of it. For a wolfSpeed of 64 that is 64 +
				// 32 = 96.
				assertEquals("racer 2 dashes", Level.wolfSpeed + (Level.wolfSpeed >> 1), you.velocityX);
				assertTrue(Racing.within(40, () -> you.sequenceIndex == 0 && you.extraData[1] == 0));
				break;
			case 3:
				int left = you.extraData[1];
				Phone.frames(2);
				assertEquals("racer 3 glides on the gauge, 3 a frame", left - 6, you.extraData[1]);
				assertTrue(Racing.within(30, () -> you.sequenceIndex == 2 && you.extraData[1] == 0));
				break;
			default:
				assertFalse(you.visible);
				assertTrue("racer 4 swaps places with the racer ahead", Racing.within(20, () -> you.sequenceIndex != 10));
				assertEquals(nearX / 16, you.pixelX / 16);
				assertEquals(youX / 16, near.pixelX / 16);
				assertTrue(you.visible && near.visible);
			}
		}
	}

	@Test
	public void computerRacersPlanLanesAroundWallsAndObstacles()
	{
		Racing.start(2, 0);
		Sprite other = Racing.racer(1);
		Racing.put(Racing.racer(0), 2, 1);
		Racing.put(other, 58, 4);
		// extraInts[1] is the planned lane. Setting it to 4 puts the computer racer in the wall
		// block's lanes 4 and 5, which it must leave before column 66.
		other.extraInts[1] = 4;
		other.extraInts[0] = other.pixelX;
		for (int i = 0; i < 60 && other.pixelX <= 66 * 16; i++)
		{
			Phone.frames(1);
			assertTrue("a planned lane lies between the walls " + other.extraInts[1], other.extraInts[1] >= 1 && other.extraInts[1] <= 8);
		}
		assertTrue("it leaves lanes 4 and 5 before the wall block", other.pixelX > 66 * 16);

		int hearts = other.extraData[0];
		// From column 72 in lane 2, the obstacle cells lie ahead. The racer must pass column 82
		// with the same heart count it had before.
		Racing.put(other, 72, 2);
		other.extraInts[0] = other.pixelX;
		assertTrue(Racing.within(60, () -> other.pixelX > 82 * 16));
		assertEquals("it jumps or steers past the obstacle cells", hearts, other.extraData[0]);
	}

	static Sprite shot(Sprite other)
	{
		Sprite found = null;
		for (Sprite s : Racing.group(5))
		{
			// Keeps the last sprite in group 5 with sprite group 12 in sequence 1, skipping the
			// one passed in, so a shot left over from an earlier turret is not found again.
			found = s.spriteGroup == 12 && s.sequenceIndex == 1 && s != other ? s : found;
		}
		return found;
	}

	// Sets a turret off as a racer running into it does; the shot once it aimed.
	static Sprite shotFrom(Sprite turret, Sprite other)
	{
		turret.setSequence(1);
		Phone.waitFor("the shot aimed", () -> shot(other) != null, 5000);
		return shot(other);
	}

	// The wall block fills columns 62-65 of rows 4 and 5; a shot aims at where a racer behind it will be.
	@Test
	public void aTurretsShotHopsAtARacerBehindItButNotThroughAWall()
	{
		Racing.start(5, 0);
		Sprite you = Racing.racer(0);
		Racing.put(you, 84, 1);
		List<Sprite> turrets = new ArrayList<>();
		Phone.waitFor("the turrets", () -> {
			turrets.clear();
			for (Sprite s : Racing.group(4))
			{
				if (s.spriteGroup == 11)
					turrets.add(s);
			}
			return turrets.size() == 2;
		}, 5000);
		// Turret 0 stands right of the wall block in lane 4, and turret 1 stands in open lane 7.
		// The racer waits against the block at 986 before turret 0 fires.
		Racing.put(turrets.get(0), 67, 4);
		Racing.put(turrets.get(1), 66, 7);
		Racing.put(you, 59, 4);
		Racing.within(20, () -> you.pixelX == 62 * 16 - 6);
		Sprite walled = shotFrom(turrets.get(0), null);
		assertEquals("the wall block stands between: the shot only hops back", -192, walled.velocityX);

		Racing.put(you, 60, 7);
		// Passing the earlier shot lets shot() find the new one from turret 1. The racer in lane 7
		// is then hit and takes sequence 5.
		shotFrom(turrets.get(1), walled);
		assertTrue("in the open it lands on the racer", Racing.within(60, () -> you.sequenceIndex == 5));
	}

	static Sprite banner()
	{
		Sprite found = null;
		for (Sprite s : Racing.group(9))
		{
			found = s.spriteGroup == 17 ? s : found;
		}
		return found;
	}

	// Stands the player or a computer racer two cells before the line, the rest far behind.
	static int finish(int winner)
	{
		Racing.start(3, 0);
		for (int i = 0; i < Racing.group(3).length; i++)
		{
			// The winner starts at column 110 and the others at 100 - 20 * i, each in row 1 + i.
			// With winner 1, racer 0 starts at 100, racer 1 at 110 and racer 2 at 60.
			Racing.put(Racing.racer(i), i == winner ? 110 : 100 - 20 * i, 1 + i);
		}
		Phone.waitFor("the finish", () -> (Boolean)Racing.state("raceFinished"), 5000);
		Phone.frames(1);
		return Level.elapsedTime;
	}

	@Test
	public void theFirstOverTheLineEndsTheRaceAndOnlyABetterTimeIsKept() throws Exception
	{
		// Slot 3 at 59000 is beaten by any finish inside 59 seconds. Slot 4 at 0 is a closed
		// course, which the win opens by setting it to 59000.
		Game.setMenuInt(3, 59000);
		Game.setMenuInt(4, 0);
		int time = finish(0);
		assertEquals("a better time is the record", time, Game.getMenuInt(3));
		assertEquals("the next course opens", 59000, Game.getMenuInt(4));
		assertEquals("and slot 0 is saved", 59000, Racing.savedInt(4));
		assertEquals("won: the banner of a win", 0, banner().sequenceIndex);

		// A record of 100 is better than this race's time, and slot 4, already open at 30000, must
		// keep its value.
		Game.setMenuInt(3, 100);
		Game.setMenuInt(4, 30000);
		finish(0);
		assertEquals("a worse time is not kept", 100, Game.getMenuInt(3));
		assertEquals("an open course keeps its record", 30000, Game.getMenuInt(4));

		time = finish(1);
		assertFalse("a computer racer won", (Boolean)Racing.state("playerWon"));
		Phone.frames(3);
		assertEquals("the timer stops anyway", time, Level.elapsedTime);
		assertEquals(100, Game.getMenuInt(3));
		// After a computer win the banner stays high, with pixelZ above 200, until the player
		// reaches the exit, and then it shows sequence 1.
		assertTrue("the banner waits for the player", banner().pixelZ > 200);
		Phone.waitFor("the player at the end", () -> (Boolean)Racing.state("exitReached"), 10000);
		assertEquals("the banner of a lost race", 1, banner().sequenceIndex);

		Game.setMenuInt(3, 59000);
		Racing.start(3, 0);
		// Starting just under 59000, five frames add only two frame periods, so the timer stops
		// once it passes 59 seconds, and that finish sets no record.
		Level.elapsedTime = 58900;
		Phone.frames(5);
		assertEquals("the timer stops past 59 s", 58900 + 2 * GameUtil.framePeriod, Level.elapsedTime);
		Racing.put(Racing.racer(0), 110, 1);
		Phone.waitFor("the finish", () -> (Boolean)Racing.state("raceFinished"), 5000);
		Phone.frames(1);
		assertEquals("out of time: no record", 59000, Game.getMenuInt(3));
		assertEquals("out of time: the banner of a lost race", 1, banner().sequenceIndex);
	}
}
