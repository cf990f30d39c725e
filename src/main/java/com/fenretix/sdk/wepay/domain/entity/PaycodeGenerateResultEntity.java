/*
 * Describes a generated batch of pay codes: server times, how long each code is shown, the
 * pay-code switch and a list of PaycodeResultEntity, on top of the base status fields. toBean maps
 * every code to its bean and sorts the resulting list. It then builds a PaycodeGenerateResultBean,
 * filling in defaults for missing values.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PaycodeGenerateResultBean;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.StringX;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PaycodeGenerateResultEntity extends PaycodeBaseResultEntity {
    private final String currentTime;
    private final String expireTime;
    private final String createTime;
    private final List<PaycodeResultEntity> payCodes;
    private final Long eachShowTime;
    private final String payCodeSwitch;

    public PaycodeGenerateResultEntity(String currentTime, String expireTime, String createTime, Long eachShowTime,
                                       String payCodeSwitch, List<PaycodeResultEntity> payCodes,
                                       String status, String code, String cause, String error)
    {
        super(status, code, cause, error);


        this.currentTime = currentTime;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.eachShowTime = eachShowTime;
        this.payCodeSwitch = payCodeSwitch;
         this.payCodes = payCodes;
    }

    /**
     * Parses with the default-locale date format. On a ParseException it prints the stack trace
     * and returns null, so a caller must handle a null result.
     */
    private Date parseDate(String date)  {

        try {
            return SimpleDateFormat.getDateInstance().parse(date);
        } catch (ParseException e) {

            e.printStackTrace();
        }
        return null;
    }

    public PaycodeGenerateResultBean toBean() {
        List beanList = ListX.map(payCodes, PaycodeResultEntity::toBean);

        // The raw list is sorted by the beans' natural ordering, so the bean type must be
        // Comparable or the sort throws ClassCastException.
        Collections.sort(beanList);

        // A null eachShowTime becomes 0L, and the switch is true only when payCodeSwitch reads
        // "OPEN" in any case, for example "open" or "Open".
        return new PaycodeGenerateResultBean(
           StringX.orEmpty(currentTime),
            StringX.orEmpty(expireTime),
            StringX.orEmpty(createTime),
           eachShowTime != null ? eachShowTime : 0L,
              StringX.orEmpty(payCodeSwitch).equalsIgnoreCase("OPEN"),
          beanList,
                StringX.orEmpty(getStatus()),
                StringX.orEmpty(getCode()),
                StringX.orEmpty(getCause()),
                StringX.orEmpty(getError())
        );
    }
}
