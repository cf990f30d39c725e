package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.VerifiedFrame (not
 * served by any registry here): one frame the check kept, as a signed image.
 */
public class VerifiedFrame {
    private final SignedObject image;

    VerifiedFrame(SignedObject image) {
        this.image = image;
    }

    public SignedObject getImage() {
        return image;
    }
}
