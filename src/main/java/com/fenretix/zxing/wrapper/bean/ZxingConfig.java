package com.fenretix.zxing.wrapper.bean;

import java.io.Serializable;

/**
 * Options of the scan screen, passed to it as the extra "zxingConfig".
 */
public class ZxingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Beep when a code is read. */
    private boolean playBeep = true;
    /** Vibrate when a code is read. */
    private boolean shake = true;
    /** Show the bottom bar holding the album and flash light buttons. */
    private boolean showbottomLayout = true;
    private boolean showFlashLight = true;
    /** Let the user pick an image from the album to read the code from. */
    private boolean showAlbum = true;
    /** Read one-dimensional bar codes besides QR codes. */
    private boolean decodeBarCode = true;
    /** Read codes anywhere in the preview instead of only inside the scan frame. */
    private boolean fullScreenScan = false;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isShowbottomLayout() {
        return showbottomLayout;
    }

    public void setShowbottomLayout(boolean showbottomLayout) {
        this.showbottomLayout = showbottomLayout;
    }

    public boolean isShowFlashLight() {
        return showFlashLight;
    }

    public void setShowFlashLight(boolean showFlashLight) {
        this.showFlashLight = showFlashLight;
    }

    public boolean isShowAlbum() {
        return showAlbum;
    }

    public void setShowAlbum(boolean showAlbum) {
        this.showAlbum = showAlbum;
    }

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
