/*
 * Starts one host for the whole class, and every test first goes back to the main menu through
 * mainMenu. Each test then plays as a player would, with keys and name-box commands, and checks
 * Kernel's fields, pixels on the host's screen and the record stores. A field that a test changes
 * is set between hide and show, so the loop thread never runs during the write. JUnit fixes no
 * order for the tests, so each one may leave the game anywhere that mainMenu can bring back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** One test for each thing a player does in the game (exit and restart are in ExitTest). */
public class GameJobsTest extends Game {

	@BeforeClass
	public static void startGame() {
		start();
	}

	@Before
	public void backToMainMenu() {
		mainMenu();
	}

	@Test
	public void startShowsSplashThenLoadingThenMainMenu() {
		// The first state seen is 0, 100 comes later and the last is 3, the main menu.
		assertEquals(0, seen.firstElement());
		assertTrue(seen.indexOf(100) > 0);
		assertEquals(3, seen.lastElement());
		assertEquals("开始游戏", ((String[]) get("MainStr"))[num("menusel")]);
	}

	@Test
	public void mainMenuArrowsCycleAndWrap() {
		// Another test may have flipped the sound, so the label is worked out from the setting
		// now.
		String sound = (Boolean) get("Snd") ? "音效:开" : "音效:关";
		// From 开始游戏: RIGHT gives 载入进度, DOWN 游戏信息, RIGHT sound, DOWN 退出游戏, RIGHT wraps to 开始游戏,
		// LEFT wraps back to 退出游戏, UP sound. RIGHT and DOWN both step forward; LEFT and UP step
		// back.
		String[] shown = { "载入进度", "游戏信息", sound, "退出游戏", "开始游戏", "退出游戏", sound };
		int[] keys = { RIGHT, DOWN, RIGHT, DOWN, RIGHT, LEFT, UP };
		for (int n = 0; n < keys.length; n++) {
			press(keys[n]);
			String entry = shown[n];
			until(entry, () -> ((String[]) get("MainStr"))[num("menusel")].equals(entry));
		}
	}

	@Test
	public void newGameNeedsANameAndStartsAtTheLevelsMoney() {
		step(FIRE, "difficulty menu", () -> Kernel.state == 21);
		step(FIRE, "name box", Game::nameBoxUp);
		// OK with an empty name leaves the game in state 11 with the name box still current.
		command("CmdOK");
		assertEquals(11, Kernel.state);
		assertSame(nameBox(), SMIDlet.disp.getCurrent());
		command("CmdCancel");
		until("the difficulty menu again", () -> Kernel.state == 21 && kernel.isShown());
		step(RIGHT_SOFT, "main menu", Game::atMainMenu);

		newGame(2, "Bob");
		// Level 2 starts at 1000; the other tests show 1500 at level 1 and 5000 at level 0.
		assertEquals(1000, num("money"));
		assertEquals(100, num("person"));
		assertEquals(6000, num("mood"));
		assertEquals(0, num("AllTime"));
		assertEquals("Bob", get("KingName"));
	}

	@Test
	public void dayTickMovesMoodVisitorsMoneyAndShowsNotes() {
		newGame(1, "Day");
		assertEquals(1500, num("money"));
		int day = num("AllTime");
		// Measures from the start of a day, so the next interval is exactly one day tick.
		until("a day", () -> num("AllTime") == day + 1);
		int mood = num("mood"), person = num("person"), money = num("money");
		until("the next day", () -> num("AllTime") == day + 2);
		assertEquals(mood - 34, num("mood"));
		assertEquals(person + 10, num("person"));
		// Integer division comes before the times 4: 110 visitors give 110*8/100 = 8, so 32 more
		// money.
		assertEquals(money + (person + 10) * 8 / 100 * 4, num("money"));

		// Right pans a background wider than the screen by 8 pixels, and it stays panned.
		hide();
		Image wide = Image.createImage(256, 208);
		javax.microedition.lcdui.Graphics paint = wide.getGraphics();
		paint.setColor(0xFF0000);
		paint.fillRect(0, 0, 8, 208);
		set("imgTitle", wide);
		set("person", 100);
		show();
		// Checks both the field and what is drawn: the red strip in columns 0 to 7 has left the
		// screen.
		step(RIGHT, "the pan", () -> num("mapleft") == 8 && pixel(4, 120) != 0xFF0000);
		pause(500);
		assertEquals(8, num("mapleft"));
		assertTrue(pixel(4, 120) != 0xFF0000);

		// A mascot lifts the mood from below 5000 into 5000-7099: its note shows.
		hide();
		set("mood", 4990);
		bytes("girl")[0] = 1;
		show();
		until("the mood note", () -> Kernel.state == 18);
		assertEquals("顾客渐渐喜欢这个医院了", text());
		dismiss(FIRE);
		until("the field", () -> Kernel.state == 40);

		hide();
		set("AllTime", 29);
		set("person", 100);
		show();
		until("the day-30 event", () -> Kernel.state == 18 && num("EventIndex") > 0);
		assertEquals(30, num("AllTime"));
		dismiss(FIRE);
		until("the field", () -> Kernel.state == 40);

		hide();
		set("person", 150);
		set("mood", 6000);
		show();
		until("the cap note", () -> Kernel.state == 18);
		assertEquals("就医宠物已经达到最高，请增加新的设备。", text());
	}

	@Test
	public void buyingARoomTakesItsPriceAndRaisesTheCap() {
		newGame(0, "Buy");
		assertEquals(5000, num("money"));
		// The buy menu is gamestate 10; 医院设备 leads to 11, 宠物治疗室 to 15 and its confirm screen to
		// 23.
		step(DOWN, "buy menu", () -> num("gamestate") == 10 && num("ClipIn") == 0);
		step(FIRE, "医院设备", () -> num("gamestate") == 11);
		step(FIRE, "宠物治疗室", () -> num("gamestate") == 15);
		step(FIRE, "confirm screen", () -> num("gamestate") == 23);
		int money = num("money");
		step(FIRE, "完成建造!", () -> Kernel.state == 18);
		assertEquals("完成建造!", text());
		assertEquals(1, bytes("building")[0]);
		// Entry 0 of list 15 costs 500 and is recorded in building[0].
		assertEquals(money - 500, num("money"));
		// With that room built, the cap is 170.
		assertEquals(170, call("getMaxPerson"));
		dismiss(FIRE);
		// Waits until that colour shows at the point where the room is drawn.
		until("the room on the field", () -> pixel(140, 170) == 0x50A050);
	}

	@Test
	public void reachingTheGoalWinsAndReturnsToTheMainMenu() {
		newGame(0, "Win");
		hide();
		set("money", 20000);
		show();
		until("the congratulation", () -> Kernel.state == 18);
		assertTrue(text().startsWith("恭喜您"));
		dismiss(FIRE);
		until("the star screen", () -> Kernel.state == 45);
		dismiss(FIRE);
		until("the main menu", Game::atMainMenu);
	}

	@Test
	public void noVisitorsMeansBankruptcy() {
		newGame(0, "Bad");
		hide();
		set("person", 0);
		set("mood", 0);
		show();
		until("the bankruptcy note", () -> Kernel.state == 18);
		assertTrue(text().contains("破产"));
		dismiss(FIRE);
		until("the main menu", Game::atMainMenu);
	}

	@Test
	public void pauseMenuResumesAndEndsTheGame() {
		newGame(0, "P");
		// RIGHT_SOFT both opens and closes the pause menu.
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		step(RIGHT_SOFT, "field", () -> Kernel.state == 40);
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		moveTo(UP, 5);
		step(FIRE, "main menu", Game::atMainMenu);
		// Ending from the pause menu leaves Gaming false.
		assertFalse((Boolean) get("Gaming"));
	}

	@Test
	public void saveThenLoadRestoresTheGame() throws Exception {
		newGame(1, "Sav");
		hide();
		set("money", 1234);
		bytes("building")[3] = 1;
		bytes("man")[2] = 1;
		set("AllTime", 77);
		show();
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		moveTo(DOWN, 1);
		step(FIRE, "保存进度成功", () -> Kernel.state == 18);
		RecordStore store = RecordStore.openRecordStore("game", false);
		// GameRulesTest shows that the loader takes only a record of this size.
		assertEquals(118, store.getRecordSize(1));
		store.closeRecordStore();
		dismiss(FIRE);
		until("the field", () -> Kernel.state == 40);

		hide();
		set("money", 1);
		bytes("building")[3] = 0;
		set("AllTime", 1);
		show();
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		// Entry 1 of the pause menu saves and entry 2 loads.
		moveTo(DOWN, 2);
		step(FIRE, "loaded game", () -> Kernel.state == 40 && num("ClipIn") == 0);
		assertEquals(1234, num("money"));
		assertEquals(1, bytes("building")[3]);
		assertEquals(1, bytes("man")[2]);
		assertEquals(77, num("AllTime"));
		assertEquals("Sav", get("KingName"));
	}

	@Test
	public void gameInfoScrollsAndClosesBackToItsMenu() {
		// Two RIGHTs move from 开始游戏 to 游戏信息.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		until("the help dialog", () -> Kernel.state == 17 && (Boolean) get("wait_key"));
		assertEquals("游戏信息", get("InfoTitle"));
		// infoTop is the number of lines scrolled past.
		step(DOWN, "a line down", () -> num("infoTop") == 1);
		step(UP, "a line up", () -> num("infoTop") == 0);
		step(RIGHT_SOFT, "main menu", Game::atMainMenu);

		set("menusel", 0);
		newGame(0, "Inf");
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		// Entry 4 of the pause menu opens the help; RIGHT_SOFT closes it back to the pause menu,
		// not to the main menu.
		moveTo(DOWN, 4);
		step(FIRE, "help dialog", () -> Kernel.state == 17);
		dismiss(RIGHT_SOFT);
		until("the pause menu", () -> Kernel.state == 22);
	}

	@Test
	public void soundTogglesTheLabelThePlayerAndTheSetting() throws Exception {
		boolean on = (Boolean) get("Snd");
		set("menusel", 3);
		press(FIRE);
		assertEquals(!on, get("Snd"));
		until("the label", () -> ((String[]) get("MainStr"))[3].equals(on ? "音效:关" : "音效:开"));
		// When sound goes off, the player drops back to PREFETCHED; when it comes on, the player
		// is STARTED.
		assertEquals(on ? Player.PREFETCHED : Player.STARTED, ((Player) get("m_player")).getState());
		RecordStore para = RecordStore.openRecordStore("para", false);
		// The setting is written at once into record 1 of the store "para", 60 bytes long.
		assertEquals(60, para.getRecordSize(1));
		para.closeRecordStore();
		// The second press puts the setting back for the other tests.
		press(FIRE);
		assertEquals(on, get("Snd"));
	}

	@Test
	public void hidingTheCanvasStopsTheLoopAndShowingStartsANewOne() {
		// Relies on the sound being on, as the toggle test leaves it.
		assertTrue((Boolean) get("Snd"));
		Player before = (Player) get("m_player");
		Thread loop = loopThread();
		SMIDlet.disp.setCurrent(new Form("call"));
		until("the loop to stop", () -> !loop.isAlive());
		assertTrue(SMIDlet.act_stop);
		// Hiding the canvas also stops the music.
		assertEquals(Player.PREFETCHED, before.getState());
		show();
		until("a new loop", () -> loopThread() != null);
		assertNotSame(loop, loopThread());
		assertEquals(Player.STARTED, ((Player) get("m_player")).getState());
		// A hide that comes as the loop asks for a frame must stop it too.
		for (int n = 0; n < 300; n++) {
			hide();
			show();
			// Waits 0 to 6 ms between rounds, so the hide lands at a different point of the frame
			// each time.
			pause(n % 7);
		}
	}

	/**
	 * Returns the first thread whose stack holds Kernel.run, or null once no loop is running.
	 */
	private static Thread loopThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("Kernel") && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	@Test
	public void openStrReadsTheWholeReplyOrSaysTheNetworkIsBusy() throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] reply = "宠物医院 pet hospital".getBytes("UTF-8");
		server.createContext("/", exchange -> {
			// The exact length is announced, and openStr must read the body all the way to its
			// end.
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			assertEquals("宠物医院 pet hospital",
					kernel.openStr("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
		} finally {
			server.stop(0);
		}
		// A request that fails gives the busy text instead of throwing.
		assertEquals("网络忙，请稍候再试!", kernel.openStr("http://127.0.0.1:1/"));
	}
}
