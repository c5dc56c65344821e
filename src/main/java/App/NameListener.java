package App;

/** Takes the name typed in PromptDialog back to the canvas. */
final class NameListener {
	private final GameCanvas owner;

	NameListener(GameCanvas owner) {
		this.owner = owner;
	}

	final void onInput(boolean ok, String text) {
		// A cancelled prompt stores null in place of the typed text.
		owner.highScoreName = ok ? text : null;
		MainApp.display.setCurrent(owner);
		owner.waitingForName = false;
	}
}
