/*
 * Static toast shortcuts sit beside an instance that holds one dialog listener. buildDialog wires
 * each supplied button to onClick, which forwards to whatever listener is set at click time.
 * Callers call show() on the returned builder themselves.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Toasts, and dialogs of up to three buttons. The button listener is read when a button is
 * clicked, so it may be set after show(); which is 1 for the first button, 2 and 3 for the others.
 */
public class MessageUtil {

    public interface DialogButtonListener {
        void onButtonClick(DialogInterface dialog, int which);
    }

    /**
     * One listener per MessageUtil instance, shared by every dialog that instance builds.
     */
    private DialogButtonListener listener;

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void setOnButtonClickListener(DialogButtonListener listener) {
        this.listener = listener;
    }

    public AlertDialog.Builder buildDialog(Context context, int iconRes, String title, String message,
                                           boolean cancelable, String... buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        // -1 means no icon.
        if (iconRes != -1) {
            builder.setIcon(iconRes);
        }
        // Buttons map by position: the first is positive, the second negative, the third neutral,
        // and any strings past three are ignored. The platform's own which value is replaced by 1,
        // 2 or 3.
        if (buttons.length > 0) builder.setPositiveButton(buttons[0], (dialog, w) -> onClick(dialog, 1));
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], (dialog, w) -> onClick(dialog, 2));
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], (dialog, w) -> onClick(dialog, 3));
        return builder;
    }

    private void onClick(DialogInterface dialog, int which) {
        // Without a listener a click only closes the dialog.
        if (listener != null) {
            listener.onButtonClick(dialog, which);
        }
    }
}
