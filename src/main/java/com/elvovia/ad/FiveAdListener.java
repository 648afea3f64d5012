/*
 * Declares the error codes given to listeners; toInt returns each code's fixed integer, 1 to 10,
 * which does not change if the constants are reordered.
 */
package com.elvovia.ad;

public interface FiveAdListener {

    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        NO_FILL(3),
        BAD_APP_ID(4),
        STORAGE_ERROR(5),
        INTERNAL_ERROR(6),
        UNSUPPORTED_OS_VERSION(7),
        INVALID_STATE(8),
        BAD_SLOT_ID(9),
        SUPPRESSED(10);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }
}
