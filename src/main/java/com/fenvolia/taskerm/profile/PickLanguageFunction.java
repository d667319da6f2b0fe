/*
 * Turns Locale.getAvailableLocales into a sorted pick list, and returns a BCP 47 tag for the
 * chosen locale; the display names are only for showing.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.KeyedItem;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PickLanguageFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickLanguageFunction INSTANCE = new PickLanguageFunction();

    PickLanguageFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Languages are listed by name in the device's language and stored as tags, such as "en-GB".
        return Dialogs.dialogPickItem(activity, ProfileVariableHelper.getTitle(profileVariable), () -> {
            List<KeyedItem<String, String>> items = new ArrayList<>();
            for (Locale locale : Locale.getAvailableLocales()) {
                // A locale whose display name is empty, such as Locale.ROOT, has no label to show,
                // so it is left out.
                if (!locale.getDisplayName().isEmpty())
                    items.add(new KeyedItem<>(locale.getDisplayName(), locale.toLanguageTag()));
            }
            // String.compareTo orders by UTF-16 code unit, not by language rules, so a name
            // starting with an accented capital sorts after one starting with "Z".
            Collections.sort(items, (a, b) -> a.getKey().compareTo(b.getKey()));
            return items;
        }).map(KeyedItem::getValue);
    }
}
