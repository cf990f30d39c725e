/*
 * Builds styled explanation text for a permission group in two situations: getDeniedHint explains
 * what the permission is used for and warns about choosing deny-and-don't-ask again, while
 * getNeverHint only states which features need it. Each call allocates a new
 * SpannableStringBuilder, so the class keeps no state and callers may change the result. The two
 * methods cover different groups (denied: CAMERA, STORAGE, LOCATION, PHONE, MICROPHONE; never:
 * CAMERA, STORAGE, SMS), and any other group gets null.
 */
package com.fenretix.permissions;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.fenretix.utils.extentions.AndroidX;

/**
 * Package-private, so other packages only reach it through the PermissionDeniedStatement
 * interface.
 */
final class PermissionDeniedStatementImpl implements PermissionDeniedStatement {

    public PermissionDeniedStatementImpl() {}

    /**
     * Each branch appends four parts in a fixed order: the permission name with a bold StyleSpan,
     * the features that use it, the option label with a bold-italic StyleSpan, then the
     * consequence. Groups are compared by identity, so a null group falls through every branch and
     * returns null instead of throwing.
     */
    @Override
    public SpannableStringBuilder getDeniedHint(PermissionGroup group) {
        if (group == PermissionGroup.CAMERA) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(AndroidX.getSpan("相机权限", new StyleSpan(Typeface.BOLD)));
            builder.append("将在人像支付与认证以及OCR证件扫描相关功能中使用，选择");
            builder.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
            builder.append("相关功能将不再支持");
            return builder;
        } else if (group == PermissionGroup.STORAGE) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(AndroidX.getSpan("读写手机存储权限", new StyleSpan(Typeface.BOLD)));
            builder.append("将在OCR文件以及其它临时文件读写相关功能中使用，选择");
            builder.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
            builder.append("部分功能将不再支持");
            return builder;
        } else if (group == PermissionGroup.LOCATION) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(AndroidX.getSpan("定位权限", new StyleSpan(Typeface.BOLD)));
            builder.append("将在错误信息采集相关功能中使用，选择");
            builder.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
            builder.append("将不再获取该权限数据");
            return builder;
        } else if (group == PermissionGroup.PHONE) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(AndroidX.getSpan("获取手机信息权限", new StyleSpan(Typeface.BOLD)));
            builder.append("将在错误信息采集相关功能中使用，选择");
            builder.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
            builder.append("将不再获取该权限数据");
            return builder;
        } else if (group == PermissionGroup.MICROPHONE) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(AndroidX.getSpan("录音权限", new StyleSpan(Typeface.BOLD)));
            builder.append("将在网页收银台相关功能中使用，选择");
            builder.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
            builder.append("相关功能将不再支持");
            return builder;
        } else {
            // CALENDAR, CONTACTS, SENSOR, SMS and DEFAULT end here, so callers must handle a null
            // hint.
            return null;
        }
    }

    /**
     * Reverses the denied layout: the features come first and the bold permission name last, with
     * no bold-italic part.
     */
    @Override
    public SpannableStringBuilder getNeverHint(PermissionGroup group) {
        if (group == PermissionGroup.CAMERA) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("人像支付与认证以及OCR证件扫描相关功能需要使用");
            builder.append(AndroidX.getSpan("相机权限", new StyleSpan(Typeface.BOLD)));
            return builder;
        } else if (group == PermissionGroup.STORAGE) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("OCR文件以及其它临时文件读写相关功能需要使用");
            builder.append(AndroidX.getSpan("读写手机存储权限", new StyleSpan(Typeface.BOLD)));
            return builder;
        } else if (group == PermissionGroup.SMS) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("获取支付短信验证码需要使用");
            builder.append(AndroidX.getSpan("短信权限", new StyleSpan(Typeface.BOLD)));
            return builder;
        } else {
            return null;
        }
    }
}
