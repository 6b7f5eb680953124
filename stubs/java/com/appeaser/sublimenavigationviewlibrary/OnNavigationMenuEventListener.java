// Stand-in for SublimeNavigationView's menu listener: hears taps on the menu's entries.
package com.appeaser.sublimenavigationviewlibrary;

public interface OnNavigationMenuEventListener {

    enum Event {
        CLICKED
    }

    boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem menuItem);
}
