import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of ../shared/jobs.md, run as a player runs it. */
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
		assertEquals(0, seen.firstElement());
		assertTrue(seen.indexOf(100) > 0);
		assertEquals(3, seen.lastElement());
		assertEquals("开始游戏", ((String[]) get("MainStr"))[num("menusel")]);
	}
}
