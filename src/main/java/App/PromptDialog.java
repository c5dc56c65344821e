/*
 * Text-entry form with OK and Cancel commands that reports its result to a NameListener. show
 * builds the form with one text field and makes it current. On OK, commandAction checks the entry
 * and either calls onInput(true, text) or shows a warning alert. On Cancel it calls onInput(false,
 * null), and dismissing the alert returns to the form.
 */
package App;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PromptDialog extends Form implements CommandListener {

    private int mode;
    private int maxLength;
    private Display display;
    private TextField inputField;
    private NameListener listener;
    private Command okCommand;
    private Command cancelCommand;

    private PromptDialog(int mode, Display display) {
        super("");
        this.mode = mode;
        this.display = display;
        inputField = null;
        GameCanvas canvas = GameCanvas.instance;
        // The command labels come from text table entries 3 and 208.
        okCommand = new Command(canvas.textTable.getText(3), Command.OK, 0);
        cancelCommand = new Command(canvas.textTable.getText(208), Command.CANCEL, 0);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        boolean valid;

        if (cmd == okCommand) {
            // Validate the input field before accepting the prompt
            valid = true;
            if (inputField != null) {
                // maxLength acts as a minimum trimmed length, and a negative value turns the check
                // off. Mode 1 also accepts an empty field. With maxLength 2, "a " trims to one
                // character and is rejected, while "ab" passes.
                valid = maxLength < 0;
                if (!valid) {
                    int len = inputField.getString().trim().length();
                    valid = len >= maxLength || (mode == 1 && inputField.getString().trim().length() <= 0);
                }
            }

            if (valid) {
                // Valid — pass the result to the listener
                listener.onInput(true, inputField.getString());
            } else {
                // Invalid — show a warning alert
                GameCanvas canvas = GameCanvas.instance;
                Alert alert = new Alert(
                        canvas.textTable.getText(701),
                        canvas.textTable.getText(702),
                        null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                // The form also listens to the alert, so the alert's dismiss command comes back
                // here and restores the form.
                alert.setCommandListener(this);
                display.setCurrent(alert);
            }
        }

        if (cmd == cancelCommand) {
            listener.onInput(false, null);
        }

        if (cmd == Alert.DISMISS_COMMAND) {
            display.setCurrent(this);
        }
    }

    public static final PromptDialog show(
            String prompt, int limit, int mode, String initial, int columns,
            NameListener listener, Display display) {

        // The dialog is built with mode 0 and a minimum length of 2, so an empty entry never
        // passes.
        PromptDialog dialog = new PromptDialog(0, display);
        dialog.listener = listener;
        GameCanvas canvas = GameCanvas.instance;
        dialog.maxLength = 2;
        dialog.setTitle(canvas.textTable.getText(700));
        int[] inputTypes = new int[]{TextField.ANY, TextField.PHONENUMBER, TextField.EMAILADDR};
        // The field holds at most 15 characters and accepts any input (TextField.ANY).
        dialog.inputField = new TextField(prompt, initial, 15, inputTypes[0]);
        dialog.append(dialog.inputField);
        dialog.display.setCurrent(dialog);
        return dialog;
    }
}
