package com.fenretix.sdk.wepay.features.bank;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The card list's presenter: holds the card adapter and fetches the wallet's cards.
 */
public interface OwnerBankCardListPresenterApi {

    RecyclerView.Adapter<?> getAdapter();

    void onHttpFetchAllCardList();
}
