/*
 * Sends one text message per run. On the first run it opens a MessageConnection to address and
 * keeps it in the field for later runs. It then creates a "text" message into
 * MainApp.main.incomingSms, fills its payload from getMessageText, and sends getTextMessage().
 * Codes 1–4 report open failures, 5–9 send failures and 11 a close failure. run never resets
 * errorCode, so a value from an earlier run stays unless the caller clears it.
 */
package App;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Performs one send on thread and reports through sending and errorCode. sending is cleared on
 * every exit, so callers can poll it for completion.
 */
public final class SmsSender implements Runnable {
    public Thread thread;
    String address;
    private MessageConnection connection = null;
    public String phoneNumber = "";
    public boolean sending;
    int errorCode = 0;


    public final void run() {
        // Connector.open is called only while no connection is stored.
        if (connection == null) {
            try {
                connection = (MessageConnection) Connector.open(this.address);
            } catch (ConnectionNotFoundException e) {
                this.errorCode = 3;
                this.sending = false;
                return;
            } catch (IllegalArgumentException e) {
                this.errorCode = 1;
                this.sending = false;
                return;
            } catch (IOException e) {
                this.errorCode = 2;
                this.sending = false;
                return;
            } catch (SecurityException e) {
                this.errorCode = 4;
                this.sending = false;
                return;
            }
        }

        try {
            MainApp.main.incomingSms = (TextMessage) this.connection.newMessage("text");

            MainApp.main.incomingSms.setPayloadText(MainApp.main.getMessageText());
            this.connection.send(MainApp.main.getTextMessage());
        } catch (IllegalArgumentException e) {
            this.errorCode = 5;
            this.sending = false;
            return;
        } catch (InterruptedIOException e) {
            this.errorCode = 6;
            this.sending = false;
            return;
        } catch (NullPointerException e) {
            this.errorCode = 7;
            this.sending = false;
            return;
        } catch (SecurityException e) {
            this.errorCode = 8;
            this.sending = false;
            return;
        } catch (IOException e) {
            this.errorCode = 9;
            this.sending = false;
            return;
        }

        // The send has already succeeded at this point, so a close failure only records code 11
        // and sending is still cleared.
        try {
            this.connection.close();
        } catch (Exception e) {
            this.errorCode = 11;
        }

        this.sending = false;
    }
}
