/*
 * Holds one payment card or balance entry as a set of final fields plus one mutable display name,
 * and moves it between a database row, a Parcel, a copy map and display text. Rows are read by the
 * Cursor constructor and written by toContentValuesForNewInsert, with both enum columns stored as
 * ordinals and booleans as 1 or 0. writeToParcel and the Parcel constructor must use the same
 * field order. getLabelName builds the text shown for the card and in some branches caches it in
 * cardName, which is neither stored in the row nor passed through the annotated copy constructor.
 * Equality and hashing depend on id alone.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.extentions.AmountX;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.paycode.CardColumns;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.MapX;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static com.fenretix.sdk.wepay.kernel.biz.paycode.CardColumns.*;

public final class CardBean implements Parcelable, Serializable, Copy {

	/**
	 * Reads one row, and getColumnIndexOrThrow throws IllegalArgumentException for any missing
	 * column. The two enum columns hold ordinals, so reordering CardType or AvailBankCardType
	 * constants would map stored rows to the wrong type, and an out-of-range value throws
	 * ArrayIndexOutOfBoundsException. cardName is left null.
	 */
	public CardBean(Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndexOrThrow(CARD_ID.name()));
		this.bankCardNumberDesc = cursor.getString(cursor.getColumnIndexOrThrow(BANK_CARD_NUMBER_DESC.name()));
		this.bankCode = cursor.getString(cursor.getColumnIndexOrThrow(BANK_CODE.name()));
		this.nameDesc = cursor.getString(cursor.getColumnIndexOrThrow(NAME_DESC.name()));
		this.bankCardType = CardType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(BANK_CARD_TYPE.name()))];
		this.bankName = cursor.getString(cursor.getColumnIndexOrThrow(BANK_NAME.name()));
		this.bindStatus = cursor.getString(cursor.getColumnIndexOrThrow(BIND_STATUS.name()));
		this.bankLogo = cursor.getString(cursor.getColumnIndexOrThrow(BANK_LOGO.name()));
		this.bankLogoUrl = cursor.getString(cursor.getColumnIndexOrThrow(BANK_LOGO_URL.name()));
		this.memberId = cursor.getString(cursor.getColumnIndexOrThrow(MEMBER_ID.name()));
		this.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(PHONE_NUMBER.name()));
		this.usableMessage = cursor.getString(cursor.getColumnIndexOrThrow(USABLE_MESSAGE.name()));
		this.balance = cursor.getString(cursor.getColumnIndexOrThrow(BALANCE.name()));
		this.availBankCardType = AvailBankCardType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(AVAIL_BANK_CARD_TYPE.name()))];
		this.createDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CREATE_DATE_TIME.name()));
		// Any non-zero integer counts as true, matching the 1 or 0 written on insert.
		this.active = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_ACTIVE.name())));
		this.defaultCard = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_DEFAULT_CARD.name())));
		this.isBalanceFoot = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_BALANCE_FOOT.name())));
		this.isSupportCredit = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_SUPPORT_CREDIT.name())));
		this.usable = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_USABLE.name())));
		this.needKaptcha = (0 != cursor.getInt(cursor.getColumnIndexOrThrow(IS_NEED_KAPTCHA.name())));
		this.idCardNum = cursor.getString(cursor.getColumnIndexOrThrow(CardColumns.ID_CARD_NUM.name()));
		this.lastUseTime = cursor.getString(cursor.getColumnIndexOrThrow(LAST_USE_TIME.name()));
		this.walletBindNumber = cursor.getString(cursor.getColumnIndexOrThrow(WALLET_BIND_NUMBER.name()));
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on one side only shifts every later read. cardName is restored here, unlike in the
	 * Cursor and copy constructors.
	 */
	public CardBean(Parcel in) {
		id = in.readString();
		bankCardNumberDesc = in.readString();
		bankCode = in.readString();
		nameDesc = in.readString();
		bankCardType = in.readParcelable(CardType.class.getClassLoader());
		bankName = in.readString();
		bindStatus = in.readString();
		bankLogo = in.readString();
		bankLogoUrl = in.readString();
		memberId = in.readString();
		phoneNumber = in.readString();
		usableMessage = in.readString();
		balance = in.readString();
		availBankCardType = in.readParcelable(AvailBankCardType.class.getClassLoader());
		createDateTime = in.readLong();
		active = in.readByte() != 0x00;
		defaultCard = in.readByte() != 0x00;
		isBalanceFoot = in.readByte() != 0x00;
		isSupportCredit = in.readByte() != 0x00;
		usable = in.readByte() != 0x00;
		needKaptcha = in.readByte() != 0x00;
		cardName = in.readString();
		idCardNum = in.readString();
		lastUseTime = in.readString();
		walletBindNumber = in.readString();
	}

    @CopyUniqueConstructor
    public CardBean(@CopyField(0) String id,
                    @CopyField(1) String bankCardNumberDesc,
                    @CopyField(2) String bankCode,
                    @CopyField(3) String nameDesc,
                    @CopyField(4) CardType bankCardType,
                    @CopyField(5) String bankName,
                    @CopyField(6) String bindStatus,
                    @CopyField(7) String bankLogo,
                    @CopyField(8) String bankLogoUrl,
                    @CopyField(9) String memberId,
                    @CopyField(10) String phoneNumber,
                    @CopyField(11) String usableMessage,
                    @CopyField(12) String balance,
                    @CopyField(13) AvailBankCardType availBankCardType,
                    @CopyField(14) long createDateTime,
                    @CopyField(15) boolean active,
                    @CopyField(16) boolean defaultCard,
                    @CopyField(17) boolean isBalanceFoot,
                    @CopyField(18) boolean isSupportCredit,
                    @CopyField(19) boolean usable,
                    @CopyField(20) boolean needKaptcha,
                    @CopyField(21) String idCardNum,
                    @CopyField(22) String lastUseTime,
                    @CopyField(23) String walletBindNumber) {
        this.id = id;
        this.bankCardNumberDesc = bankCardNumberDesc;
        this.bankCode = bankCode;
        this.nameDesc = nameDesc;
        this.bankCardType = bankCardType;
        this.bankName = bankName;
        this.bindStatus = bindStatus;
        this.bankLogo = bankLogo;
        this.bankLogoUrl = bankLogoUrl;
        this.memberId = memberId;
        this.phoneNumber = phoneNumber;
        this.usableMessage = usableMessage;
        this.balance = balance;
        this.availBankCardType = availBankCardType;
        this.createDateTime = createDateTime;
        this.active = active;
        this.defaultCard = defaultCard;
        this.isBalanceFoot = isBalanceFoot;
        this.isSupportCredit = isSupportCredit;
        this.usable = usable;
        this.needKaptcha = needKaptcha;
        this.idCardNum = idCardNum;
        this.lastUseTime = lastUseTime;
        this.walletBindNumber = walletBindNumber;
    }

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Two beans are equal when their ids match, both null included, whatever their balance,
     * usability or other fields. hashCode uses the same single field, so the two stay consistent
     * in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CardBean)) return false;

        CardBean bean = (CardBean) obj;

        return Objects.equals(this.id, bean.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

	public AvailBankCardType getAvailBankCardType() {
		return availBankCardType;
	}

	public String getBalance() {
		return balance;
	}

	public String getBankCardNumberDesc() {
		return bankCardNumberDesc;
	}

	public CardType getBankCardType() {
		return bankCardType;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getBankLogo() {
		return bankLogo;
	}

	public String getBankLogoUrl() {
		return bankLogoUrl;
	}

	public String getBankName() {
		return bankName;
	}

	public String getBindStatus() {
		return bindStatus;
	}

	public String getCardName() {
		return cardName;
	}

	public long getCreateDateTime() {
		return createDateTime;
	}

	public String getId() {
		return id;
	}

	public String getIdCardNum() {
		return idCardNum;
	}

	public String getLabelName(Context context) {
		return getLabelName(context, true);
	}

	/**
	 * Builds the display text by card type: balance entries depend on network state and usability,
	 * while credit and debit cards join the bank name, a type label and the last four characters
	 * of bankCardNumberDesc. bankName must be non-null, because every branch except the last
	 * passes it to a StringBuilder.
	 */
	public String getLabelName(Context context, boolean showBalance) {
		String cardName;
		if (bankCardType == CardType.BALANCE) {
			StringBuilder cardNameBuilder = new StringBuilder(bankName);
			// Network state comes from the shared WbxNetworkImpl instance. With no active network,
			// or one that is not connected, only the bank name is returned and cardName is left
			// unchanged.
			ConnectivityManager connectivityManager = WbxNetworkImpl.getInstance().getConnectivityManager();
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (isUsable()) {
					if (showBalance) {
						// Appends a tab and then, in parentheses, the surplus label, a yen sign
						// and the amount from AmountX.toAmount. With showBalance false, the bare
						// bank name is returned and still cached.
						cardNameBuilder.append('\t')
									   .append('(')
									   .append(context.getString(R.string.wbx_sdk_surplus))
									   .append("\t¥")
									   .append(AmountX.toAmount(balance))
									   .append(')');
					}

					cardName = cardNameBuilder.toString();
					this.cardName = cardName;
				} else {
					// An unusable balance puts the insufficient-balance tip and the current amount
					// on a second line; this text is returned but not cached in cardName.
					cardName = cardNameBuilder.append('\n')
						   .append(context.getString(R.string.wbx_sdk_tip_cardbean_insufficient_balance))
						   .append(',')
						   .append(context.getString(R.string.wbx_sdk_surplus))
						   .append(AmountX.toAmount(balance))
						   .toString();
				}
			} else {
				cardName = cardNameBuilder.toString();
			}
		} else {
			if (bankCardType == CardType.CREDIT_CARD) {
				// A null description counts as length 0, so no suffix is added.
				int cardNumLength = bankCardNumberDesc == null ? 0 : bankCardNumberDesc.length();

				StringBuilder cardNameBuilder = new StringBuilder(bankName)
						.append(context.getString(R.string.wbx_sdk_credit_card));
				// Only descriptions longer than four characters get a suffix. For a 14-character
				// description ending in 1234, substring(10) yields 1234, which is appended in
				// parentheses; a description of exactly four characters gets nothing.
				if (cardNumLength > 4) {
					cardNameBuilder.append('(')
							.append(bankCardNumberDesc.substring(cardNumLength - 4))
							.append(')');
				}

				cardName = cardNameBuilder.toString();
				// The name is cached before any unusable note is added, so cardName never holds
				// the second line.
				this.cardName = cardName;

				if (!isUsable()) {
					// The builder is cleared and refilled from the cached name so the second line
					// follows the same text. An empty or null usableMessage falls back to the
					// default not-supported tip.
					cardNameBuilder.setLength(0);

					cardNameBuilder.append(this.cardName);
					if (TextUtils.isEmpty(usableMessage)) {
						cardName = cardNameBuilder.append('\n').append(context.getString(R.string.wbx_sdk_tip_cardbean_credit_card_not_supported))
								.toString();
					} else {
						cardName = cardNameBuilder.append('\n').append(usableMessage).toString();
					}
				}
			} else if (bankCardType == CardType.DEBIT_CARD) {
				// Same steps as the credit branch, using the debit label and the debit
				// not-supported tip.
				int cardNumLength = bankCardNumberDesc == null ? 0 : bankCardNumberDesc.length();

				StringBuilder cardNameBuilder = new StringBuilder(bankName).append(context.getString(R.string.wbx_sdk_debit_card));
				if (cardNumLength > 4) {
					cardNameBuilder.append('(')
								   .append(bankCardNumberDesc.substring(cardNumLength - 4))
								   .append(')');
				}

				cardName = cardNameBuilder.toString();
				this.cardName = cardName;

				if (!isUsable()) {
					cardNameBuilder.setLength(0);

					cardNameBuilder.append(this.cardName);
					if (TextUtils.isEmpty(usableMessage)) {
						cardName = cardNameBuilder.append('\n').append(context.getString(R.string.wbx_sdk_tip_cardbean_debit_card_not_supported))
													.toString();
					} else {
						cardName = cardNameBuilder.append('\n').append(usableMessage).toString();
					}
				}
			} else {
				// Any other type, such as UNKNOWN, returns bankName unchanged and leaves cardName
				// alone.
				cardName = bankName;
			}
		}

		return cardName;
	}

	public String getLastUseTime() {
		return lastUseTime;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getNameDesc() {
		return nameDesc;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getUsableMessage() {
		return usableMessage;
	}

	public String getWalletBindNumber() {
		return walletBindNumber;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBalanceFoot() {
		return isBalanceFoot;
	}

	public boolean isDefaultCard() {
		return defaultCard;
	}

	public boolean isNeedKaptcha() {
		return needKaptcha;
	}

	public boolean isSupportCredit() {
		return isSupportCredit;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	/**
	 * The wallet id and the device number from CommonUtils.getKeyStorage() are added beside the
	 * bean's own fields, and the enum and boolean columns use the encodings the Cursor constructor
	 * reads back. cardName is not stored. bankCardType and availBankCardType must be non-null,
	 * since ordinal() is called on both.
	 */
	public ContentValues toContentValuesForNewInsert(String walletId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(WALLET_ID.name(), walletId);
		contentValues.put(ANDROID_ID.name(), CommonUtils.getKeyStorage().getDeviceNumber());
		contentValues.put(CARD_ID.name(), id);
		contentValues.put(BANK_CARD_NUMBER_DESC.name(), bankCardNumberDesc);
		contentValues.put(BANK_CODE.name(), bankCode);
		contentValues.put(NAME_DESC.name(), nameDesc);
		contentValues.put(BANK_CARD_TYPE.name(), bankCardType.ordinal());
		contentValues.put(BANK_NAME.name(), bankName);
		contentValues.put(BIND_STATUS.name(), bindStatus);
		contentValues.put(BANK_LOGO.name(), bankLogo);
		contentValues.put(BANK_LOGO_URL.name(), bankLogoUrl);
		contentValues.put(MEMBER_ID.name(), memberId);
		contentValues.put(PHONE_NUMBER.name(), phoneNumber);
		contentValues.put(USABLE_MESSAGE.name(), usableMessage);
		contentValues.put(BALANCE.name(), balance);
		contentValues.put(AVAIL_BANK_CARD_TYPE.name(), availBankCardType.ordinal());
		contentValues.put(CREATE_DATE_TIME.name(), createDateTime);
		contentValues.put(IS_ACTIVE.name(), active ? 1 : 0);
		contentValues.put(IS_DEFAULT_CARD.name(), defaultCard ? 1 : 0);
		contentValues.put(IS_BALANCE_FOOT.name(), isBalanceFoot ? 1 : 0);
		contentValues.put(IS_SUPPORT_CREDIT.name(), isSupportCredit ? 1 : 0);
		contentValues.put(IS_USABLE.name(), usable ? 1 : 0);
		contentValues.put(IS_NEED_KAPTCHA.name(), needKaptcha ? 1 : 0);
		contentValues.put(ID_CARD_NUM.name(), idCardNum);
		contentValues.put(LAST_USE_TIME.name(), lastUseTime);
		contentValues.put(WALLET_BIND_NUMBER.name(), walletBindNumber);
		return contentValues;
	}

	@Override
	public String toString() {
		// Formats with Locale.CHINA and shows only the bank name, card description and usability.
		return String.format(Locale.CHINA, "CardBean{ bankName : %s (%s), usable = %b }", bankName, bankCardNumberDesc, usable);
	}

	/**
	 * This order is the wire format that the Parcel constructor reads back. Each enum writes
	 * itself as its ordinal, and each boolean is written as one byte.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(bankCardNumberDesc);
		dest.writeString(bankCode);
		dest.writeString(nameDesc);
		dest.writeParcelable(bankCardType, flags);
		dest.writeString(bankName);
		dest.writeString(bindStatus);
		dest.writeString(bankLogo);
		dest.writeString(bankLogoUrl);
		dest.writeString(memberId);
		dest.writeString(phoneNumber);
		dest.writeString(usableMessage);
		dest.writeString(balance);
		dest.writeParcelable(availBankCardType, flags);
		dest.writeLong(createDateTime);
		dest.writeByte((byte)(active ? 0x01 : 0x00));
		dest.writeByte((byte)(defaultCard ? 0x01 : 0x00));
		dest.writeByte((byte)(isBalanceFoot ? 0x01 : 0x00));
		dest.writeByte((byte)(isSupportCredit ? 0x01 : 0x00));
		dest.writeByte((byte)(usable ? 0x01 : 0x00));
		dest.writeByte((byte)(needKaptcha ? 0x01 : 0x00));
		dest.writeString(cardName);
		dest.writeString(idCardNum);
		dest.writeString(lastUseTime);
		dest.writeString(walletBindNumber);
	}

	public static final Creator<CardBean> CREATOR = new Creator<CardBean>() {
		@Override
		public CardBean createFromParcel(Parcel in) {
			return new CardBean(in);
		}

		@Override
		public CardBean[] newArray(int size) {
			return new CardBean[size];
		}
	};

	/**
	 * Turns the given bean into a property map with CopyUtils.toProps and copies this bean with
	 * it. Any exception is printed and null is returned, so callers must handle a null result.
	 */
	public CardBean copy(CardBean bean) {
		try {
			return copy(CopyUtils.toProps(bean));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hands this bean and the map to CopyUtils.copy; any exception is printed and yields null.
	 */
	public CardBean copy(Map map) {
		try {
			return CopyUtils.copy(this, map);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Only balance cards get a copy; an empty balance is replaced by the given value
	public CardBean copyBeanByBalanceType(String defaultBalance) {
		// Non-balance cards return this same instance, not a copy.
		if (bankCardType != CardType.BALANCE) {
			return this;
		}
		// The map key must match the field name balance. For example, an empty balance with
		// defaultBalance 0.00 passes 0.00 as the balance entry, while a non-empty balance is
		// passed as it is.
		return copy(MapX.toMap(new Pair[]{new Pair("balance", !TextUtils.isEmpty(balance) ? balance : defaultBalance)}));
	}

	/**
	 * Copies with an empty map and, like copy(Map), returns null if CopyUtils throws.
	 */
	@Override
	public Object copy() {
		return copy(Collections.emptyMap());
	}

	/**
	 * The cast happens before copy(CardBean) is entered, so a non-CardBean argument throws
	 * ClassCastException, which its catch does not cover.
	 */
	@Override
	public Object copy(Object object) {
		return copy((CardBean) object);
	}

	/**
	 * The only field used by equals and hashCode; stored in the CARD_ID column.
	 */
	@CopyField(0)
	private final String id;

	@CopyField(1)
	private final String bankCardNumberDesc;	//银行卡描述

	@CopyField(2)
	private final String bankCode;	//银行代码

	@CopyField(3)
	private final String nameDesc;	//姓名描述

	@CopyField(4)
	private final CardType bankCardType;	//卡类型

	@CopyField(5)
	private final String bankName;	//银行名称

	@CopyField(6)
	private final String bindStatus;	//绑定状态

	@CopyField(7)
	private final String bankLogo;	//银行Logo

	@CopyField(8)
	private final String bankLogoUrl;	//银行Logo

	@CopyField(9)
	private final String memberId;	//会员id

	@CopyField(10)
	private final String phoneNumber; //持卡人手机号

	@CopyField(11)
	private final String usableMessage; //可用提示消息

	/**
	 * Kept as text and formatted with AmountX.toAmount for display; copyBeanByBalanceType may
	 * replace an empty value.
	 */
	@CopyField(12)
	private final String balance;	//余额

	@CopyField(13)
	private final AvailBankCardType availBankCardType;	//卡的支持类型

	@CopyField(14)
	private final long createDateTime;

	@CopyField(15)
	private final boolean active;	//激活状态

	@CopyField(16)
	private final boolean defaultCard;	//是否是默认卡

	@CopyField(17)
	private final boolean isBalanceFoot;	//余额是否支持交易支付

	@CopyField(18)
	private final boolean isSupportCredit;	//是否支持信用卡

	/**
	 * Chooses between the plain text and the second-line variant in getLabelName.
	 */
	@CopyField(19)
	private final boolean usable;	//是否可用

	@CopyField(20)
	private final boolean needKaptcha;	//是否需要验证码

	@CopyField(21)
	private final String idCardNum;	//身份证号

	@CopyField(22)
	private final String lastUseTime; //最后一次使用时间

	@CopyField(23)
	private final String walletBindNumber;

	/**
	 * The only mutable field. It is filled by getLabelName or setCardName and carried through a
	 * Parcel, but not through the row or the annotated copy constructor.
	 */
	private String cardName;

}
