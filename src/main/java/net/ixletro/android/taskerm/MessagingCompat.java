package net.ixletro.android.taskerm;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Reads the messages of a MessagingStyle notification, stored as one bundle per message.
 */
public class MessagingCompat {

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static String[] getMessageTexts(Parcelable[] messages) {
        String[] texts = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            texts[i] = String.valueOf(((Bundle) messages[i]).getCharSequence("text"));
        }
        return texts;
    }
}
