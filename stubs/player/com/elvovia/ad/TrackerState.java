package com.elvovia.ad;

/*
 * Part of the stand-in for the outside viewability SDK (see AdPlayerSdk): whether it has been initialized.
 */
enum TrackerState {
    NOT_READY, READY
}
