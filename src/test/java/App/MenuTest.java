package App;

import org.junit.Test;

/** The main menu answers keys and taps. */
public class MenuTest {
	@Test
	public void keysAndTapsOpenMenuItems() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		// Two DOWNs reach settings, and SOFT2 closes them again.
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		emu.until("settings", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.SOFT2);
		emu.until("main menu", emu::inMenu);
		// the item layout of ProfileMenu: six lines two line heights apart, centred below the ledge
		GameCanvas game = GameCanvas.instance;
		int lh = game.smallTextRenderer.lineHeight(), ledge = 20 + game.ledgeImage.getHeight();
		int itemsY = ledge + (300 - ledge - lh * 12) / 2, boxHeight = 2 * game.bricksHeight + 13 * lh;
		// If the items would rise into the ledge, they are centred inside the whole box on a 320
		// height instead.
		if (itemsY - game.bricksHeight - lh < ledge)
			itemsY = ledge + (320 - ledge - boxHeight) / 2 + game.bricksHeight + lh;
		// Row 3 is the about entry: 3 rows of two line heights each, then half a line into the
		// row.
		emu.tap(120, itemsY + 3 * 2 * lh + lh / 2);
		emu.until("about", () -> emu.at("AlertDialog.show", "ProfileMenu.handleKeys"));
	}
}
