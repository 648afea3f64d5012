package com.elvovia.ad;

/**
 * The kind of an SDK_SPECIFIED web-view stream ("__").
 */
enum ResourceType {
    STREAM_SHARED_RESOURCE(1),
    STREAM_NON_SHARED_RESOURCE(2);

    final int value;

    ResourceType(int value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for an unknown value.
     */
    static ResourceType fromValue(int value) {
        for (ResourceType e : values()) {
            if (e.value == value) return e;
        }
        throw new IllegalArgumentException("unknown ResourceType " + value);
    }
}
