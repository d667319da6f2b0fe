/*
 * Lets the user pick from contact group titles and contact display names in one list, and returns
 * the chosen label as the String to store.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.provider.ContactsContract;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.KeyedItem;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.List;

final class PickContactGroupFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickContactGroupFunction INSTANCE = new PickContactGroupFunction();

    PickContactGroupFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The groups come first, then the contacts.
        return Dialogs.dialogPickItem(activity, ProfileVariableHelper.getTitle(profileVariable), () -> {
            // Only the key is stored, so a group and a contact with the same name give the same
            // value, and the stored String does not say which kind was picked.
            List<KeyedItem<String, Long>> items = Dialogs.queryItems(activity, ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE);
            // Appending onto the first query's list requires queryItems to return a mutable list.
            items.addAll(Dialogs.queryItems(activity, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME));
            return items;
        }).map(KeyedItem::getKey);
    }
}
