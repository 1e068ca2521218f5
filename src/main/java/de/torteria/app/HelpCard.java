/*
 * Shows a dismissible help card once per preference key. If the boolean preference is true or
 * unset, a background thread waits 200 ms and then, on the UI thread, makes the layout visible and
 * wires its button.
 */
package de.torteria.app;

import android.app.Activity;
import android.view.View;

public class HelpCard {

    static void setupHelp(final View view, final Activity act, final int idLayout, final int idButton, final String pref) {
        boolean help = PrefHelper.readPrefBool(act, pref, true);
        if(!help) return;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Nothing to handle here
                }

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(idLayout).setVisibility(View.VISIBLE);
                        view.findViewById(idButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                view.findViewById(idLayout).setVisibility(View.GONE);
                                // Storing false makes later setupHelp calls with the same key
                                // return at once, so the card stays hidden.
                                PrefHelper.writePref(act, pref, false);
                            }
                        });
                    }
                });

            }
        }).start();

    }
}
