package com.elvovia.ad;

final class HttpStatus {
    static final int OK = 200;
    static final int UNAUTHORIZED = 401;
}
