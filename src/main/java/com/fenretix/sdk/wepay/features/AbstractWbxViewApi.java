package com.fenretix.sdk.wepay.features;

/**
 * Marker of every view a presenter of this package drives.
 */
public interface AbstractWbxViewApi {
}
