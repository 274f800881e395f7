/*
 * Runnable holding one AlertDialog builder; every run calls show, which makes a new dialog from
 * that builder.
 */
package app.live.net;

import androidx.appcompat.app.AlertDialog;

public final class DialogShower implements Runnable {
    private final AlertDialog.Builder builder;
    public DialogShower(final AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public void run() {
        this.builder.show();
    }
}
