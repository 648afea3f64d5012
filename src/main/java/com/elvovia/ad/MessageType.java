package com.elvovia.ad;

/**
 * The kind of a web-view message ("_").
 */
enum MessageType {
    AD_REQUEST(1),
    BEACON(2),
    PING_GIF(3),
    SDK_SPECIFIED(4),
    RELEASE_AD(5),
    ENV_REQUEST(6),
    LOG(7),
    ERROR(8);

    final int value;

    MessageType(int value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for an unknown value.
     */
    static MessageType fromValue(int value) {
        for (MessageType e : values()) {
            if (e.value == value) return e;
        }
        throw new IllegalArgumentException("unknown MessageType " + value);
    }
}
