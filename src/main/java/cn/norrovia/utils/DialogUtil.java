/*
 * Shows a modal two-button dialog on the UI thread; either button closes it and then calls its own
 * listener.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtil {
    /**
     * One shared instance, which keeps no state.
     */
    private static final DialogUtil instance = new DialogUtil();

    public interface OnButtonClickListener {
        void onClick(View view);
    }

    public static DialogUtil getInstance() {
        return instance;
    }

    /** A dialog that only its two buttons close: button1 is the positive one, button2 the negative. */
    public void showDialog(final Activity activity, final String message, final String button1, final String button2,
                           final OnButtonClickListener listener1, final OnButtonClickListener listener2) {
        // Dialogs must be built on the UI thread, so the method can be called from any thread.
        activity.runOnUiThread(() -> {
            // With cancelable false, the back key and outside taps do not close it; the null
            // button listeners are replaced in bind.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(button1, null)
                    .setNegativeButton(button2, null)
                    .show();
            // getButton only returns the buttons after show, so binding must follow it. Replacing
            // the button's click listener takes over the dialog's own dismiss on click, which is
            // why bind dismisses it.
            bind(dialog, DialogInterface.BUTTON_POSITIVE, listener1);
            bind(dialog, DialogInterface.BUTTON_NEGATIVE, listener2);
        });
    }

    private void bind(final AlertDialog dialog, int button, final OnButtonClickListener listener) {
        dialog.getButton(button).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onClick(view);
        });
    }
}
