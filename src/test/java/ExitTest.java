/*
 * Plays a new game, saves it from the pause menu, leaves through the main menu and ends the MIDlet
 * with 退出游戏. It then starts the host a second time and loads the save. Both starts ask for a file
 * record store, so the save has to outlive the first MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 ends the MIDlet, and a save lasts until the program is started again. */
public class ExitTest extends Game {

	@Test
	public void exitEndsTheMidletAndTheSaveIsThereOnTheNextStart() throws Exception {
		// Points user.home at a new empty folder before either start, so whatever loads later was
		// written by this run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		start("--rms", "file");
		newGame(0, "Ex");
		hide();
		set("money", 777);
		show();
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		moveTo(DOWN, 1);
		step(FIRE, "保存进度成功", () -> Kernel.state == 18);
		dismiss(FIRE);
		until("the field", () -> Kernel.state == 40);
		step(RIGHT_SOFT, "pause menu", () -> Kernel.state == 22);
		moveTo(UP, 5);
		step(FIRE, "main menu", Game::atMainMenu);

		// LEFT from 开始游戏 wraps round to the last entry.
		press(LEFT);
		assertEquals("退出游戏", ((String[]) get("MainStr"))[num("menusel")]);
		SMIDlet before = (SMIDlet) MIDletBridge.getCurrentMIDlet();
		// Not press: the host stops taking events once the MIDlet is gone.
		host().keyPressed(FIRE);
		until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != before);

		// The second start must find the save: RIGHT puts the cursor on 载入进度.
		start("--rms", "file");
		press(RIGHT);
		step(FIRE, "loaded game", () -> Kernel.state == 40);
		assertEquals(777, num("money"));
		assertEquals("Ex", get("KingName"));
	}
}
