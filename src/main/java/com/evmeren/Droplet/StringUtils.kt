package com.evmeren.Droplet

/**
 * Null input and a null toString() result both give an empty string.
 */
fun safeToString(value: Any?): String =
    if (value == null) "" else value.toString() ?: ""
