/*
 * Marks whether a built message is a request or a response.
 */
package com.norsator.symmetric.console.remote;

public enum MessageDirection {
    REQUEST,
    RESPONSE
}
