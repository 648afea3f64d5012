package com.elvovia.ad;

/**
 * A frequency-cap operation on one ad.
 */
final class PlayableOp {
    OpType type;
    AdData.AdKey key;
    // epoch milliseconds for SET_NEXT_PLAYABLE_TIMESTAMP_MS.
    long value;

    enum OpType {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE
    }
}
