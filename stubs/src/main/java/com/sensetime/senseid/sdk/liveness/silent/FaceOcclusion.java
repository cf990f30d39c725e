package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.FaceOcclusion (not
 * served by any registry here): which parts of the face are covered (status 2 = covered).
 */
public class FaceOcclusion {
    private static final int COVERED = 2;
    private final int browOcclusionStatus;
    private final int eyeOcclusionStatus;
    private final int noseOcclusionStatus;
    private final int mouthOcclusionStatus;

    FaceOcclusion(int browOcclusionStatus, int eyeOcclusionStatus, int noseOcclusionStatus, int mouthOcclusionStatus) {
        this.browOcclusionStatus = browOcclusionStatus;
        this.eyeOcclusionStatus = eyeOcclusionStatus;
        this.noseOcclusionStatus = noseOcclusionStatus;
        this.mouthOcclusionStatus = mouthOcclusionStatus;
    }

    /**
     * True when any part is covered.
     */
    public boolean isOcclusion() {
        return browOcclusionStatus == COVERED || eyeOcclusionStatus == COVERED
                || noseOcclusionStatus == COVERED || mouthOcclusionStatus == COVERED;
    }

    public int getBrowOcclusionStatus() {
        return browOcclusionStatus;
    }

    public int getEyeOcclusionStatus() {
        return eyeOcclusionStatus;
    }

    public int getNoseOcclusionStatus() {
        return noseOcclusionStatus;
    }

    public int getMouthOcclusionStatus() {
        return mouthOcclusionStatus;
    }
}
