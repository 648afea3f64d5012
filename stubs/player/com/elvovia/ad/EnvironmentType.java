package com.elvovia.ad;

/*
 * Part of the stand-in for the outside viewability SDK (see AdPlayerSdk): the environment it reports.
 */
enum EnvironmentType {
    NATIVE, TEST
}
