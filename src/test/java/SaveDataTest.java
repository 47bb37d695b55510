/*
 * Starts the game, waits until the logo has passed and the slot is loaded, sets menu int 5 and
 * saves slot 0. The record then holds one run, 59000 for course 1, and menu int 5 as its sixth
 * int.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

// Job 6: slot 0 goes to the record store through Game.saveSlots and comes back through GameUtil.
public class SaveDataTest
{
	@Test
	public void slotZeroRoundTripsThroughTheRecordStore() throws Exception
	{
		Phone.start();
		Phone.waitFor("the save loaded after the logo", () -> !Game.firstRun, 30000);
		Game.setMenuInt(5, 41230);
		Game.saveSlots(0);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.loadRecord(0)));
		assertEquals("runs counted", 1, in.readInt());
		assertEquals("course 1 opened", 59000, in.readInt());
		for (int i = 2; i < 5; i++)
		{
			in.readInt();
		}
		assertEquals(41230, in.readInt());
	}
}
