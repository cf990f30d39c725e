package com.fenretix.sdk.tracker.base.domain.entity;

import java.io.Serializable;

/**
 * The report reply; status "SUCCESS" means the batch was taken.
 */
public class ReportEntity implements Serializable {
    private String status;

    public String getStatus() {
        return status;
    }
}
