package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer2;

import java.util.List;

/**
 * Fetches the payment methods: the cards, the balance and whether credit cards are supported.
 */
public interface PaymentMethod {
    void onFetch(Consumer2<List<CardBean>, String, Boolean> callback, Consumer<Failure> fCallback);
}
