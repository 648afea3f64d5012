package com.elvovia.ad;

/**
 * The outcome of a step that gives no value. No caller reads the error code of a failure.
 */
final class Status {
    final boolean success;

    private Status(boolean success) {
        this.success = success;
    }

    static Status success() {
        return new Status(true);
    }

    static Status error(FiveAdListener.ErrorCode errorCode) {
        return new Status(false);
    }
}
