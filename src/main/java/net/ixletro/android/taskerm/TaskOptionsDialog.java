package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvolia.taskerm.json.JsonHelper;
import com.fenvolia.taskerm.profile.ProfileVariable;
import com.fenvolia.taskerm.profile.ProfileVariableType;
import com.fenvolia.taskerm.profile.ProfileVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The task's properties. OK sends what 0 with "s" (stay awake), "sn" (show in notification), "c"
 * (repeat type), "p" (priority; the control is left out for -1), "v" (the variables as the JSON of
 * a VariableSettings, null when their text is unchanged) and "comm" (the comment); cancelling
 * sends 99. The variables are edited as "name=value" lines; a known name keeps its type and
 * description, a new one is a text variable.
 */
public class TaskOptionsDialog extends HandlerDialogFragment {
    // what the task declared when the dialog was made
    private ProfileVariables variables;

    public TaskOptionsDialog() {}

    @SuppressLint("ValidFragment")
    public TaskOptionsDialog(final Handler handler) {
        super(handler);
    }

    public static TaskOptionsDialog create(final Activity activity, final Handler handler, final int priority, final int repeatType, final boolean stayAwake, final boolean showInNotification, final Task task) {
        final TaskOptionsDialog frag = new TaskOptionsDialog(handler);
        frag.variables = task.getTaskVariables();

        final Bundle b = new Bundle();
        b.putInt("p", priority);
        b.putInt("c", repeatType);
        b.putBoolean("s", stayAwake);
        b.putBoolean("sn", showInNotification);
        b.putString("v", toText(frag.variables));
        b.putString("comm", task.getComment());

        frag.setArguments(b);
        return frag;
    }

    public void show(final Activity activity) {
        attachWithTag(activity, "taskoptions");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Bundle args = getArguments();

        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int pad = CollectionUtil.dpToPx(16);
        layout.setPadding(pad, pad / 2, pad, 0);

        final CheckBox stayAwake = new CheckBox(activity);
        stayAwake.setText(R.string.task_stay_awake);
        stayAwake.setChecked(args.getBoolean("s"));
        layout.addView(stayAwake);

        final CheckBox notification = new CheckBox(activity);
        notification.setText(R.string.pl_show_in_notification);
        notification.setChecked(args.getBoolean("sn"));
        layout.addView(notification);

        final Spinner repeat = new Spinner(activity);
        repeat.setAdapter(ArrayAdapter.createFromResource(activity, R.array.macroedit_repeat_type_select, android.R.layout.simple_spinner_dropdown_item));
        repeat.setSelection(args.getInt("c"));
        addLabelled(layout, R.string.pl_repeat, repeat);

        // the same range as Perform Task's priority
        final NumberPicker priority = args.getInt("p") == -1 ? null : new NumberPicker(activity);
        if (priority != null) {
            priority.setMinValue(0);
            priority.setMaxValue(50);
            priority.setValue(args.getInt("p"));
            addLabelled(layout, R.string.pl_priority, priority);
        }

        final EditText vars = addText(layout, R.string.pl_variables, args.getString("v"));
        vars.setHint(R.string.hint_task_variables);
        final EditText comment = addText(layout, R.string.pl_comment, args.getString("comm"));

        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dt_task_properties)
                .setView(scroll)
                .setPositiveButton(R.string.button_label_ok, (dialog, which) -> {
                    if (handler == null)
                        return;
                    final Message msg = handler.obtainMessage(0);
                    final Bundle data = msg.getData();
                    data.putBoolean("s", stayAwake.isChecked());
                    data.putBoolean("sn", notification.isChecked());
                    data.putInt("c", repeat.getSelectedItemPosition());
                    data.putInt("p", priority == null ? -1 : priority.getValue());
                    final String varsText = CollectionUtil.getText(vars);
                    if (!varsText.equals(args.getString("v")))
                        data.putString("v", toJson(varsText));
                    data.putString("comm", CollectionUtil.getText(comment));
                    handler.sendMessage(msg);
                })
                .setNegativeButton(R.string.button_label_cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    private static void addLabelled(final LinearLayout layout, final int labelRes, final View view) {
        final TextView label = new TextView(layout.getContext());
        label.setText(labelRes);
        label.setPadding(0, CollectionUtil.dpToPx(8), 0, 0);
        layout.addView(label);
        layout.addView(view);
    }

    private static EditText addText(final LinearLayout layout, final int labelRes, final String text) {
        final EditText box = new EditText(layout.getContext());
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setText(text);
        addLabelled(layout, labelRes, box);
        return box;
    }

    private static String toText(final ProfileVariables vars) {
        final StringBuilder sb = new StringBuilder();
        if (vars != null) {
            for (final ProfileVariable pv : vars) {
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(pv.getName()).append('=').append(pv.getValue() == null ? "" : pv.getValue());
            }
        }
        return sb.toString();
    }

    private String toJson(final String text) {
        final List<ProfileVariable> list = new ArrayList<>();
        for (final String line : text.split("\n")) {
            final int eq = line.indexOf('=');
            final String name = (eq < 0 ? line : line.substring(0, eq)).trim();
            if (name.isEmpty())
                continue;
            final String value = eq < 0 ? null : line.substring(eq + 1);
            ProfileVariable known = null;
            if (variables != null) {
                for (final ProfileVariable pv : variables) {
                    if (pv.getName().equals(name))
                        known = pv;
                }
            }
            list.add(known == null ? new ProfileVariable(name, value, null, ProfileVariableType.Text) :
                    new ProfileVariable(name, value, known.getDescription(), known.getType()));
        }
        return JsonHelper.get().toJson(Collections.singletonMap("variables", list));
    }
}
