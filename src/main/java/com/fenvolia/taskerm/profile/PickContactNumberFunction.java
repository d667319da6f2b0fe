/*
 * Lists the phone number rows from the contacts provider, and returns the picked number as the
 * String to keep.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.provider.ContactsContract;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.KeyedItem;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickContactNumberFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickContactNumberFunction INSTANCE = new PickContactNumberFunction();

    PickContactNumberFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Only the key is stored and the Long beside it is dropped, so the same number under two
        // contacts stores one String.
        return Dialogs.dialogPickItem(activity, ProfileVariableHelper.getTitle(profileVariable), () -> Dialogs.queryItems(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER)).map(KeyedItem::getKey);
    }
}
