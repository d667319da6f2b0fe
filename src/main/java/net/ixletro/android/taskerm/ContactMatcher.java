package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactMatcher {
    /**
     * The pattern (see Expr) is matched against the number, then against the name of the contact
     * with that number.
     */
    public static boolean match(Context context, String wanted, String number) {
        if (Expr.matches(wanted, number))
            return true;
        String name = null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst())
                name = c.getString(0);
        } catch (SecurityException e) {
            Log.warn("ContactMatcher", "no contact lookup: " + e.getMessage());
        }
        return Expr.matches(wanted, name);
    }
}
