package com.elvovia.ad;

/**
 * Told when a tap lands outside every event of the layout.
 */
interface MovieController {
    void onActionRequested();
}
