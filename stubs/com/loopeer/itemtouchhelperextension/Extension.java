// Stand-in for com.loopeer.itemtouchhelperextension.Extension: a row holder whose swipe reveals action buttons.
package com.loopeer.itemtouchhelperextension;

public interface Extension {

    /** How far the row's content moves aside to show the actions. */
    float getActionWidth();
}
