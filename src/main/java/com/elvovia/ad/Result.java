package com.elvovia.ad;

/**
 * The outcome of a cache or network step: a value, or the error code of the failure.
 */
final class Result<T> {
    final boolean success;
    final T value;
    final FiveAdListener.ErrorCode errorCode;

    private Result(boolean success, T value, FiveAdListener.ErrorCode errorCode) {
        this.success = success;
        this.value = value;
        this.errorCode = errorCode;
    }

    static <T> Result<T> ok(T value) {
        return new Result<>(true, value, null);
    }

    static <T> Result<T> error(FiveAdListener.ErrorCode errorCode) {
        return new Result<>(false, null, errorCode);
    }
}
