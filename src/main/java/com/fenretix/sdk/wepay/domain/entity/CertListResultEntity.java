/*
 * Serializable page of certificate devices with a total count, which toBean converts into
 * CertListResultBean. Each nested CertItemEntity maps itself to a CertItemBean, and the outer
 * toBean maps the whole list through ListX.map using that method.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.CertItemBean;
import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * One page of the wallet's certificate devices.
 */
public final class CertListResultEntity implements Serializable {
    /**
     * Passed on as given. Nothing checks that it agrees with the size of certItems.
     */
    private final int totalCount;
    private final List<CertItemEntity> certItems;

    public CertListResultEntity(int totalCount, List<CertItemEntity> certItems) {
        this.totalCount = totalCount;
        this.certItems = certItems;
    }

    /**
     * A missing list becomes an empty one.
     */
    public CertListResultBean toBean() {
        // The bean takes the list first and the count second, the reverse of this class's
        // constructor.
        return new CertListResultBean(
                certItems != null ? ListX.map(certItems, CertItemEntity::toBean) : Collections.emptyList(),
                totalCount
        );
    }

    public static final class CertItemEntity implements Serializable {
        private final String deviceNo;
        private final String deviceDesc;
        private final String osVersion;

        public CertItemEntity(String deviceNo, String deviceDesc, String osVersion) {
            this.deviceNo = deviceNo;
            this.deviceDesc = deviceDesc;
            this.osVersion = osVersion;
        }

        /**
         * The texts pass through StringX.orEmpty, as in the other entities.
         */
        public CertItemBean toBean() {
            return new CertItemBean(
                    StringX.orEmpty(deviceNo),
                    StringX.orEmpty(deviceDesc),
                    StringX.orEmpty(osVersion)
            );
        }
    }
}
