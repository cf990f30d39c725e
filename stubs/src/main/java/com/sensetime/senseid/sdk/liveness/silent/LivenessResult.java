package com.sensetime.senseid.sdk.liveness.silent;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

import java.util.List;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.LivenessResult (not
 * served by any registry here): the outcome of a check and the frames it kept.
 */
public class LivenessResult {
    private final ResultCode resultCode;
    private final String detailErrorMessage;
    private final List<VerifiedFrame> frameList;

    LivenessResult(ResultCode resultCode, String detailErrorMessage, List<VerifiedFrame> frameList) {
        this.resultCode = resultCode;
        this.detailErrorMessage = detailErrorMessage;
        this.frameList = frameList;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getDetailErrorMessage() {
        return detailErrorMessage;
    }

    public List<VerifiedFrame> getFrameList() {
        return frameList;
    }
}
