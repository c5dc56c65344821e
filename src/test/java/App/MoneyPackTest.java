/*
 * Opens the shop's pack list from a new game's hub, confirms a pack and waits for the Error alert.
 * Stat 0, the money, is read before and after, and the two values must match.
 */
package App;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** The shop's money packs: the send stops at the hidden SMS address, so nothing is credited. */
public class MoneyPackTest {
	@Test
	public void confirmingAPackEndsAtTheErrorScreenWithNoMoneyCredited() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		new World(emu).newGame();
		GameCanvas canvas = GameCanvas.instance;
		// Read before any key press, so a credit at any later step would show up in the final
		// comparison.
		int money = World.stats().getStat(0);
		emu.key(Emu.FIRE);
		emu.until("the packs", () -> emu.at("ChoiceDialog.show", "ItemShopScreen.showItemList"));
		assertEquals(canvas.textTable.getText(2008), Emu.wrapped(canvas.menuTextRenderer));
		emu.key(Emu.FIRE);
		emu.until("the question", () -> Emu.wrapped(canvas.menuTextRenderer).contains("0 EUR"));
		// SOFT1 answers yes to the purchase question; the send that follows ends on the Alert
		// rather than the shop.
		emu.key(Emu.SOFT1);
		emu.until("the Error screen", () -> Emu.current() instanceof Alert);
		assertEquals(money, World.stats().getStat(0));
	}
}
