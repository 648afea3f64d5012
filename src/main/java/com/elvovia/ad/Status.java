package com.elvovia.ad;

/**
 * The outcome of a step that gives no value.
 */
final class Status {
    final boolean success;
    final FiveAdListener.ErrorCode errorCode;

    private Status(boolean success, FiveAdListener.ErrorCode errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    static Status success() {
        return new Status(true, null);
    }

    static Status error(FiveAdListener.ErrorCode errorCode) {
        return new Status(false, errorCode);
    }
}
