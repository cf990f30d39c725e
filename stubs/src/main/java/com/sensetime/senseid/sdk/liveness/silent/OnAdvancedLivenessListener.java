package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.OnAdvancedLivenessListener
 * (not served by any registry here): what the liveness engine tells the app.
 */
public interface OnAdvancedLivenessListener {
    void onInitialized();

    void onFaceStatusChanged(int faceStatus, FaceOcclusion faceOcclusion, int leftQuota, int rightQuota);

    void onOnlineCheckBegin();

    void onSuccess(LivenessResult livenessResult, CloudInfo cloudInfo);

    void onFailure(LivenessResult livenessResult, CloudInfo cloudInfo);
}
