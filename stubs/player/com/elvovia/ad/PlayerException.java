package com.elvovia.ad;

/*
 * Part of the stand-in for the outside viewability SDK (see AdPlayerSdk): the checked error its calls declare.
 */
class PlayerException extends Exception {
}
