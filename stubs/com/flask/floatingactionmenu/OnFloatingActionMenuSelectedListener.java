// Stand-in for com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener: told of a click on any menu button.
package com.flask.floatingactionmenu;

public interface OnFloatingActionMenuSelectedListener {
    void onFloatingActionMenuSelected(FloatingActionButton fab);
}
