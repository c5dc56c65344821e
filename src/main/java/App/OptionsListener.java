package App;

/**
 * Paints the paused world behind the in-game options dialog. GameWorld passes itself twice; the
 * second argument is not needed.
 */
final class OptionsListener implements Callback {
    private final GameWorld owner;

    OptionsListener(GameWorld owner, GameWorld world) {
        this.owner = owner;
    }

    public final void paintBackground(ChoiceDialog dialog) {
        // Repaints the world each time the dialog paints, so it shows behind the dialog.
        owner.render(false);
    }
}
