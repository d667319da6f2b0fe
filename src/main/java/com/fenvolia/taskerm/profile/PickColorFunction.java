/*
 * Offers a fixed palette of eleven Android colour constants in a pick dialog, and returns the
 * chosen colour as an eight-digit hex String.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.KeyedItem;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

final class PickColorFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    /**
     * The items are built in the order of this array.
     */
    private static final int[] COLOURS = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    public static final PickColorFunction INSTANCE = new PickColorFunction();

    PickColorFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Each colour is listed by its code beside a swatch of it, and stored as #AARRGGBB.
        return Dialogs.dialogPickItem(activity, ProfileVariableHelper.getTitle(profileVariable), () -> {
            List<KeyedItem<CharSequence, String>> items = new ArrayList<>();
            for (int colour : COLOURS) {
                // %08X prints the int as unsigned hex padded to eight digits, alpha first, so
                // Color.RED, 0xFFFF0000, becomes "#FFFF0000" and Color.BLACK becomes "#FF000000".
                String code = String.format("#%08X", colour);
                SpannableString label = new SpannableString("\u25A0 " + code);
                // The span covers only index 0, the square, so just the swatch takes the colour
                // and the code stays in the default text colour.
                label.setSpan(new ForegroundColorSpan(colour), 0, 1, 0);
                items.add(new KeyedItem<>(label, code));
            }
            return items;
        }).map(KeyedItem::getValue);
    }
}
