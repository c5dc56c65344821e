package App;

/** Paints what lies behind a ChoiceDialog, once per frame. */
public interface Callback {
	/**
	 * Called on every repaint before the frame is drawn. When dim is set, the dimming follows it.
	 */
	void paintBackground(ChoiceDialog dialog);
}
