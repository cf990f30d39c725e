/*
 * Every one of the 18 callbacks has an empty body, so a result the subclass does not override is
 * dropped without any effect. Each callback gets a business Status (SUCCESS, FAIL or CANCEL) and a
 * description string. Only onEvokeResult also gets the AuthType the host evoked with.
 */
package com.fenretix.sdk.wepay.interfaces;

/**
 * OnEvokeResultListener with empty bodies, so a listener overrides only the results it needs.
 */
public class OnEvokeResultListenerAdapter implements OnEvokeResultListener {

    /**
     * Generic result of an evoke, tagged with its AuthType; a subclass that only watches the
     * per-business callbacks below can leave it empty.
     */
    @Override
    public void onEvokeResult(AuthType type, Status status, String desc) {
    }

    /**
     * Each callback from here on reports the outcome of one specific business and carries no
     * AuthType.
     */
    @Override
    public void onAccessSafetyResult(Status status, String desc) {
    }

    @Override
    public void onAccessCardListResult(Status status, String desc) {
    }

    @Override
    public void onAccessOwnPaycodeResult(Status status, String desc) {
    }

    @Override
    public void onFirstPasswordResult(Status status, String desc) {
    }

    @Override
    public void onRechargeResult(Status status, String desc) {
    }

    @Override
    public void onTransferResult(Status status, String desc) {
    }

    @Override
    public void onWithholdingResult(Status status, String desc) {
    }

    @Override
    public void onRedPacketResult(Status status, String desc) {
    }

    @Override
    public void onAppPayResult(Status status, String desc) {
    }

    @Override
    public void onWebPayResult(Status status, String desc) {
    }

    @Override
    public void onValidatePasswordResult(Status status, String desc) {
    }

    @Override
    public void onSilenceRescindResult(Status status, String desc) {
    }

    @Override
    public void onAuthPersonResult(Status status, String desc) {
    }

    @Override
    public void onInstallCerResult(Status status, String desc) {
    }

    @Override
    public void onVerifyCertResult(Status status, String desc) {
    }

    @Override
    public void onManualCheckCerResult(Status status, String desc) {
    }

    @Override
    public void onAutoCheckCerResult(Status status, String desc) {
    }
}
