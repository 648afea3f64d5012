/*
 * Holds the UTF-8 charset, looked up once, for encoding request bodies.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

final class Charsets {
    static final Charset UTF_8 = Charset.forName("UTF-8");
}
