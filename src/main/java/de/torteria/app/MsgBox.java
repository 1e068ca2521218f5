package de.torteria.app;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Simple message and question dialogs. Must be called on the UI thread.
 */
public class MsgBox {

    /**
     * Shows the message with a button for each answer. A null negativeText shows only the
     * positive button. The button's Runnable runs on the UI thread; a null Runnable only closes
     * the dialog, and so does the back key.
     */
    public static void ask(Context context, String message, String positiveText, String negativeText,
                           final Runnable onPositive, final Runnable onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onPositive != null) onPositive.run();
            }
        });
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegative != null) onNegative.run();
                }
            });
        }
        builder.show();
    }

    /**
     * Shows the message with a single OK button.
     */
    public static void msg(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
