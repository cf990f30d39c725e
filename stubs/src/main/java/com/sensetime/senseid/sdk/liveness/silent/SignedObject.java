package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.SignedObject (not
 * served by any registry here): signed content, here an encoded image.
 */
public class SignedObject {
    private final byte[] content;

    SignedObject(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
