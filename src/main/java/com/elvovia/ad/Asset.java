package com.elvovia.ad;

/**
 * One HTTP reply. success means a reply arrived, whatever its status.
 */
final class Asset {
    final boolean success;
    final int status;
    final String text;
    final byte[] bytes;

    Asset(boolean success, int status, String text, byte[] bytes) {
        this.success = success;
        this.status = status;
        this.text = text;
        this.bytes = bytes;
    }

    byte[] getData() {
        return bytes;
    }
}
