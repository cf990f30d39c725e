/*
 * Immutable upload settings holding a status string and a size; a null size reads as 0, and only a
 * positive size allows uploading.
 */
package com.fenretix.sdk.tracker.base.domain.entity;

import java.io.Serializable;

public class ConfigEntity implements Serializable {
    private final String uploadStatus;
    private final Integer uploadSize;

    public ConfigEntity(String uploadStatus, Integer uploadSize) {
        this.uploadStatus = uploadStatus;
        this.uploadSize = uploadSize;
    }

    public static ConfigEntity newInstance(int uploadSize) {
        return new ConfigEntity("YES", uploadSize);
    }

    public Integer getUploadSize() {
        return uploadSize != null ? uploadSize : 0;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    /**
     * Ignores the status: newInstance(50) allows upload, while a null, 0 or negative size does
     * not.
     */
    public boolean isAllowUpload() {
        return getUploadSize() > 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("ConfigEntity{uploadStatus='").append(uploadStatus).append('\'')
                .append(", uploadSize=").append(uploadSize).append('}').toString();
    }
}
