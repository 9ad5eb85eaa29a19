/*
 * Calls Kernel's private rule methods by reflection, with the canvas hidden for the whole class so
 * these tests own every field. emptyHospital sets a known hospital before each test. tick, choose,
 * confirm and draws feed the inputs the loop would give: curkey stands for the key just pressed
 * and rand is swapped for a Random that returns fixed values. The checks read back the queued note
 * in NoteIndex, the money, the counts and the owned-item arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called through the game's own methods while the host keeps the
 * canvas hidden, so that the loop thread does not run beside them.
 */
public class GameRulesTest extends Game {

	@BeforeClass
	public static void startAndHide() {
		start();
		hide();
	}

	@Before
	public void emptyHospital() {
		set("level", 0);
		set("money", 1000);
		set("person", 100);
		set("mood", 6000);
		set("NoteIndex", (byte) 0);
		set("AlarmPerson", 0);
		set("timecount", 5);
		for (String name : new String[] { "building", "girl", "man", "AD" })
			java.util.Arrays.fill(bytes(name), (byte) 0);
	}

	/** One day tick from mood with mascot 0 active (+200) or not; returns the queued note. */
	private int tick(int mood, boolean mascot) {
		set("mood", mood);
		set("NoteIndex", (byte) 0);
		// 10 marks mascot 0 as active and 0 as not.
		bytes("girl")[0] = (byte) (mascot ? 10 : 0);
		// CalcData returns 0 on an ordinary day and -1 when the hospital goes bankrupt.
		assertEquals(0, call("CalcData"));
		return num("NoteIndex");
	}

	@Test
	public void dayTickMoodBandsQueueTheirNoteOnlyOnCrossing() {
		// 5020 falls 34 to 4986, below 5000, so note 11 is queued; a tick that stays inside the
		// band queues nothing.
		assertEquals(11, tick(5020, false));
		assertEquals(4986, num("mood"));
		// With the mood below 5000, visitors fall from 100 to 90.
		assertEquals(90, num("person"));
		assertEquals(0, tick(4986, false));
		assertEquals(10, tick(4020, false));
		assertEquals(0, tick(3000, false));
		// 4900 - 34 + 200 = 5066 crosses 5000 upward, which gives note 12.
		assertEquals(12, tick(4900, true));
		assertEquals(5066, num("mood"));
		assertEquals(0, tick(5100, true));
		assertEquals(13, tick(7000, true));
		assertEquals(0, tick(7200, true));
		assertEquals(14, tick(9000, true));
		assertEquals(0, tick(9950, true));
		// 9950 + 166 would be 10116; the mood stops at 9999.
		assertEquals(9999, num("mood"));
		assertEquals(0, tick(20, false));
		// 20 - 34 stops at 0 instead of going negative.
		assertEquals(0, num("mood"));
	}

	@Test
	public void dayTickCapsVisitorsByRoomsAndPaysByLevelAndAd() {
		bytes("building")[0] = 1;
		bytes("building")[3] = 1;
		assertEquals(210, call("getMaxPerson"));
		set("person", 205);
		call("CalcData");
		assertEquals(210, num("person"));
		assertEquals(1, num("AlarmPerson"));

		java.util.Arrays.fill(bytes("building"), (byte) 0);
		int[] income = new int[3];
		for (int level = 0; level < 3; level++) {
			set("level", level);
			set("person", 140);
			set("money", 0);
			call("CalcData");
			income[level] = num("money");
		}
		// Visitors first grow from 140 to 150. Then 150 per level: 150*10/100*4 = 60, 150*8/100*4
		// = 48, 150*6/100*4 = 36.
		assertArrayEquals(new int[] { 60, 48, 36 }, income);

		set("level", 0);
		set("person", 40);
		set("money", 0);
		set("AlarmPerson", 1);
		bytes("AD")[0] = 15;
		call("CalcData");
		assertEquals(14, bytes("AD")[0]);
		// Visitors grow from 40 to 50; the running advert adds 100*5/10 = 50, so (50+50)/10*4 =
		// 40. AlarmPerson clears now that the count is under the cap.
		assertEquals((50 + 100 * 5 / 10) / 10 * 4, num("money"));
		assertEquals(0, num("AlarmPerson"));
	}

	@Test
	public void dayTickWithoutVisitorsGoesBankruptOnTheFifth() {
		set("person", 0);
		set("mood", 0);
		// Four days with no visitors pass quietly; the fifth returns -1.
		for (int n = 1; n < 5; n++)
			assertEquals(0, call("CalcData"));
		assertEquals(-1, call("CalcData"));
	}

	private void choose(int gamestate, int entry) {
		set("gamestate", gamestate);
		set("menusel", entry);
		set("curkey", FIRE);
		call("SelectGameMenu");
	}

	private void confirm() {
		set("ClipIn", 0);
		set("curkey", FIRE);
		call("GameRun");
	}

	@Test
	public void buyChecksMoneyAndWhatIsHadThenTakesThePrice() {
		set("money", 300);
		choose(13, 1);
		assertEquals("资金不足", get("InfoTitle"));
		assertEquals(13, num("gamestate"));
		bytes("man")[1] = 1;
		// Money is still 300, yet the note is about the hire, so what is already owned is checked
		// before the money.
		choose(13, 1);
		assertEquals("已经雇佣该人员。", get("InfoTitle"));
		bytes("man")[1] = 0;
		set("money", 5000);
		choose(13, 1);
		assertEquals(21, num("gamestate"));
		confirm();
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, bytes("man"));
		// Staff entry 1 costs 800: 5000 - 800 = 4200. After confirm, gamestate goes back to 0.
		assertEquals(4200, num("money"));
		assertEquals(0, num("gamestate"));

		int[] cost = { 1000, 3000, 800, 1200 };
		for (int type = 0; type < 4; type++) {
			set("money", 5000);
			choose(15 + type, 1);
			assertEquals(23 + type, num("gamestate"));
			confirm();
			// Each room type has three entries, so entry 1 of type t is building[t*3+1].
			assertEquals("room type " + type, 1, bytes("building")[type * 3 + 1]);
			assertEquals(5000 - cost[type], num("money"));
			choose(15 + type, 1);
			assertEquals("已经建造该项目。", get("InfoTitle"));
		}

		set("money", 4999);
		choose(12, 4);
		assertEquals("资金不足", get("InfoTitle"));
		bytes("girl")[0] = 3;
		set("money", 6000);
		choose(12, 4);
		confirm();
		// The mascot at entry 4 costs 5000: 4999 is refused and 6000 leaves 1000. Buying sets that
		// mascot to 10 and clears the one that was active.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 10 }, bytes("girl"));
		assertEquals(1000, num("money"));

		choose(14, 2);
		confirm();
		// Advert entry 2 costs 500, sets AD[2] to 20 and queues note 3.
		assertArrayEquals(new byte[] { 0, 0, 20, 0 }, bytes("AD"));
		assertEquals(500, num("money"));
		assertEquals(3, num("NoteIndex"));
	}

	@Test
	public void rightSoftGoesBackOneLevelOfTheBuyMenu() {
		set("gamestate", 24);
		set("ClipIn", 0);
		set("curkey", RIGHT_SOFT);
		call("GameRun");
		// RIGHT_SOFT on confirm screen 24 goes back to its list 16; from there the lists go 16 to
		// 11, 11 to 10 and 10 to gamestate 1.
		assertEquals(16, num("gamestate"));
		int[] from = { 16, 11, 10 }, to = { 11, 10, 1 };
		for (int n = 0; n < from.length; n++) {
			set("gamestate", from[n]);
			set("curkey", RIGHT_SOFT);
			call("SelectGameMenu");
			assertEquals(to[n], num("gamestate"));
		}
	}

	/** The random numbers DoEvent will draw, in order. */
	private static void draws(int... values) {
		set("rand", new Random() {
			int next;

			public int nextInt() {
				return values[next++];
			}
		});
	}

	@Test
	public void randomEventsDismissStaffOrChangeMoneyByTheirRule() {
		byte[] man = bytes("man");
		man[0] = 1;
		man[2] = 1;
		// Draw 10 gives EventIndex 11. With staff 0 and 2 hired, draw 1 dismisses staff 2, which
		// EventMan records.
		draws(10, 1);
		call("DoEvent");
		assertEquals(11, num("EventIndex"));
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, man);
		assertEquals(2, num("EventMan"));

		man[0] = 0;
		draws(11, 6);
		call("DoEvent");
		// Draws 11 and 6 raise 1000 to 1100.
		assertEquals(1100, num("money"));

		draws(3);
		call("DoEvent");
		// A lone draw of 3 takes 1100 down to 880.
		assertEquals(880, num("money"));

		java.util.Arrays.fill(man, (byte) 1);
		draws(12, 7);
		call("DoEvent");
		assertEquals(8, num("EventIndex"));
		// With all staff hired, draws 12 and 7 give event 8 and add 500.
		assertEquals(1380, num("money"));

		draws(0, 0, 14);
		call("DoEvent");
		assertEquals(15, num("EventIndex"));
		// Three draws, 0, 0 and 14, give event 15 and leave the money as it was.
		assertEquals(1380, num("money"));
	}

	@Test
	public void saveKeepsEveryFieldAndOnlyARecordOf118BytesLoads() throws Exception {
		set("money", 4321);
		set("person", 123);
		set("mood", 4567);
		bytes("building")[11] = 1;
		bytes("girl")[1] = 5;
		bytes("man")[3] = 1;
		bytes("AD")[2] = 7;
		set("level", 2);
		set("KingName", "猫王");
		set("AllTime", 345);
		assertTrue((Boolean) call("saveGame"));

		// Clears the same fields the save wrote, so every value checked below comes from the
		// record.
		emptyHospital();
		set("KingName", "");
		set("AllTime", 0);
		assertTrue((Boolean) call("readGame"));
		assertEquals(4321, num("money"));
		assertEquals(123, num("person"));
		assertEquals(4567, num("mood"));
		assertEquals(1, bytes("building")[11]);
		assertArrayEquals(new byte[] { 0, 5, 0, 0, 0 }, bytes("girl"));
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, bytes("man"));
		assertArrayEquals(new byte[] { 0, 0, 7, 0 }, bytes("AD"));
		assertEquals(2, num("level"));
		assertEquals("猫王", get("KingName"));
		assertEquals(345, num("AllTime"));

		RecordStore store = RecordStore.openRecordStore("game", false);
		store.setRecord(1, new byte[60], 0, 60);
		store.closeRecordStore();
		// A 60-byte record in place of the save makes readGame refuse it.
		assertFalse((Boolean) call("readGame"));

		RecordStore.deleteRecordStore("game");
		Kernel.state = 3;
		set("menusel", 1);
		set("curkey", FIRE);
		// With no store, 载入进度 on the main menu (entry 1) shows a note instead of loading.
		call("SelectMenu");
		assertEquals(18, Kernel.state);
		assertEquals("没有进度", text());
	}
}
