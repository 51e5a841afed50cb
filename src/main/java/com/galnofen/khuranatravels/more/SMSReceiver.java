/*
 * Receives incoming SMS broadcasts, decodes each PDU and transforms its sender address. When the
 * result matches a fixed code, it forwards the body in-process as a local "otp" broadcast with the
 * extras SMSBody and SMSSender.
 */
package com.galnofen.khuranatravels.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

    final SmsManager smsManager = SmsManager.getDefault();

    // Reverses the sender address, leaving out its first three characters
    public String reverseSenderCode(String input)
    {
        // Addresses shorter than six characters give an empty string. For "VM-ABCDEF" (length 9),
        // the loop reads indexes 8 down to 3 and returns "FEDCBA".
        int stringLength=input.length();
        StringBuilder builder=new StringBuilder(stringLength);

        if(stringLength>=6) {
            for(int i=stringLength-1;i>=3;i--)
                builder.append(input.charAt(i));
        }
        return builder.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle intentExtras = intent.getExtras();

        // A broadcast that has no extras is ignored.
        if (intentExtras != null) {
            try {
                Object[] sms = (Object[]) intentExtras.get("pdus");

                // If the "pdus" extra is missing, sms is null, so this loop throws and the empty
                // catch drops the whole batch. Each part of a multipart text is checked and
                // broadcast separately.
                for (int i = 0; i < sms.length; ++i) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
                    String sender = smsMessage.getDisplayOriginatingAddress();
                    String smsBody = smsMessage.getDisplayMessageBody();

                    sender=reverseSenderCode(sender);

                    // The comparison trims and ignores case. The length check rejects short
                    // addresses that reverseSenderCode turned into empty strings.
                    if (sender != null && sender.length() > 0 && sender.trim().equalsIgnoreCase("ANRUHK")) {
                        Intent otpIntent = new Intent("otp");
                        otpIntent.putExtra("SMSBody", smsBody);
                        // SMSSender carries the transformed code, not the raw originating address.
                        otpIntent.putExtra("SMSSender", sender);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
                    }
                }
            } catch (Exception e) {

            }
        }

    }

}
