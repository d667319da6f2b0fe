/*
 * Builds two lists whose indexes match, labels and icons, and shows them in a radio list dialog;
 * the dialog's handler maps the chosen index back to an icon and finishes the activity with it as
 * the result.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks an icon from a grid: "no icon", then this app's built-in icons (flag 1) and the installed
 * apps' icons (flag 2). The result's "icon" extra holds the picked icon's bundle; no extra means
 * no icon.
 */
public class ImageSelect extends MyActivity {
    public static final int FLAG_BUILT_IN = 1;
    public static final int FLAG_APPS = 2;

    public static Intent createIntent(Context context, int flags) {
        return new Intent(context, ImageSelect.class).putExtra("flags", flags);
    }

    /**
     * Null both for a missing result intent and for the "no icon" choice.
     */
    public static TaskIcon getResult(Intent data) {
        Bundle b = data == null ? null : data.getBundleExtra("icon");
        return b == null ? null : new TaskIcon(new ActionBundle(b));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flags = getIntent().getIntExtra("flags", 0);
        List<String> labels = new ArrayList<>();
        List<TaskIcon> icons = new ArrayList<>();
        labels.add(getString(R.string.word_none));
        // Index 0 is "no icon"; its null makes the handler leave the "icon" extra out.
        icons.add(null);
        if ((flags & FLAG_BUILT_IN) != 0) {
            // Each public field of the generated drawable class is a built-in icon, named and
            // labelled by its field name.
            for (Field field : R.drawable.class.getFields()) {
                TaskIcon icon = new TaskIcon();
                icon.setIcon(field.getName(), false);
                labels.add(field.getName());
                icons.add(icon);
            }
        }
        if ((flags & FLAG_APPS) != 0) {
            PackageManager pm = getPackageManager();
            // Flags 0 lists every installed app, labelled by its loaded app name.
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                labels.add(app.loadLabel(pm).toString());
                icons.add(TaskIcon.forApp(app.packageName));
            }
        }
        RadioListDialog dialog = RadioListDialog.newInstance(this, new Handler(Looper.getMainLooper(), msg -> {
            // Only what 1 is a pick, with its list position under "index"; any other message, such
            // as a cancel, finishes without setting a result, so the caller sees a cancel.
            if (msg.what == 1) {
                TaskIcon icon = icons.get(msg.getData().getInt("index"));
                Intent result = new Intent();
                if (icon != null)
                    result.putExtra("icon", icon.toBundle(0).toBundle());
                setResult(RESULT_OK, result);
            }
            finish();
            return true;
        }), R.string.pl_icon).setItemsWithIconList(labels, icons);
        dialog.getArguments().putInt("noCols", 4);
        dialog.show(this);
    }
}
