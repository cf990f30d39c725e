package com.fenretix.sdk.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenretix.sdk.wepay.WbxSdkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job: SmsObserveHelper picks the 6-digit code out of an incoming SMS and tells its listener once.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsObserveHelperTest {

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet (plain ASCII letters, digits and spaces). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);            // no service centre address
        out.write(0x04);            // SMS-DELIVER
        out.write(from.length());   // originator length in digits
        out.write(0x81);            // national number
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);            // protocol id
        out.write(0x00);            // 7-bit default alphabet
        for (int i = 0; i < 7; i++) {
            out.write(0x00);        // service centre time stamp
        }
        out.write(text.length());   // length in septets
        int acc = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, acc >>>= 8) {
                out.write(acc & 0xFF);
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }

    private static Intent sms(String text) {
        return new Intent(SmsObserveHelper.SmsReceiver.ACTION)
                .putExtra("pdus", new Object[]{pdu("10086", text)});
    }

    @Test
    public void codeOfIncomingSmsReachesListenerOnce() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> codes = new ArrayList<>();
        // SMS reading is off by default; the host turns it on through this switch.
        WbxSdkConstants.GlobalConfig.setDisableSensitivePermissions(false);
        try {
            new SmsObserveHelper(app, code -> codes.add(code.toString()));
            for (String text : new String[]{"Your code 12345 is short", "Your code is 123456 valid 5 min",
                    "Your code is 654321 valid 5 min"}) {
                app.sendBroadcast(sms(text));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            WbxSdkConstants.GlobalConfig.setDisableSensitivePermissions(true);
        }

        assertEquals(Collections.singletonList("123456"), codes);
    }
}
