package com.drametia.cyphysdk;

import org.json.JSONObject;

/**
 * Result of a CyphyAccessManager call. The SDK calls successBlock() or successBlock(JSONObject)
 * when a call succeeds, and errorBlock() or errorBlock(String) when it fails.
 *
 * Callers override only the forms they care about: a form that carries data falls back to its
 * plain form, so a callback that overrides only successBlock() still hears of a success reported
 * with data, and one that overrides only errorBlock() still hears of an error with a message.
 */
public interface APICallback {
    /** Success without data. */
    default void successBlock() {
    }

    /** Success with data (the custom data of loadCustomData, which may be null). */
    default void successBlock(JSONObject response) {
        // The response is dropped here, so only an override of this form can read the data.
        successBlock();
    }

    /** Failure without a message. */
    void errorBlock();

    /** Failure with a message meant for the user. */
    default void errorBlock(String message) {
        // errorBlock() has no default, so every callback must implement it; the message is dropped
        // on this path.
        errorBlock();
    }
}
