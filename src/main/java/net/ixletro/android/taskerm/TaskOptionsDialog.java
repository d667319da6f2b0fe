/*
 * Builds a task-properties dialog from an argument bundle filled by create and, on OK, posts the
 * edited values to the handler as one message. create stores the variables through toJson, and
 * onCreateDialog parses that string back into one Row per variable, kept in rows. Each Row owns
 * its widgets; its pick button either hands the value to the type's edit handler and records the
 * row in editing, so onActivityResult can write the answer back, or subscribes to the type's
 * wrapped picker. OK rebuilds the JSON the same way and compares it with the stored string to tell
 * whether the variables changed.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.fenvolia.taskerm.profile.VariableSettings;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * The task's properties. OK sends what 0 with "s" (stay awake), "sn" (show in notification), "c"
 * (repeat type), "p" (priority; the control is left out for -1), "v" (the variables as the JSON of
 * a VariableSettings, null when they are unchanged) and "comm" (the comment); cancelling
 * sends 99. Each variable is a row of name, type, value and a pick button that runs the type's
 * picker; a known variable keeps its description.
 */
public class TaskOptionsDialog extends HandlerDialogFragment {
    /**
     * Spinner positions index this list, so a row's type is types.get(selection), and a newly
     * added row takes its first entry.
     */
    private final List<ProfileVariableType> types = ProfileVariableType.Companion.getSupported();
    /**
     * Holds every row shown, including added ones left unnamed; those are dropped only when OK
     * builds the reply.
     */
    private final List<Row> rows = new ArrayList<>();
    // the row whose type's editor is open; its result comes through Main
    private Row editing;

    public TaskOptionsDialog() {}

    @SuppressLint("ValidFragment")
    public TaskOptionsDialog(final Handler handler) {
        super(handler);
    }

    /**
     * A priority of -1 makes onCreateDialog leave the priority picker out and OK send -1 back. The
     * variables go in as toJson's string so that OK can compare its own output with it text for
     * text.
     */
    public static TaskOptionsDialog create(final Activity activity, final Handler handler, final int priority, final int repeatType, final boolean stayAwake, final boolean showInNotification, final Task task) {
        final TaskOptionsDialog frag = new TaskOptionsDialog(handler);

        final Bundle b = new Bundle();
        b.putInt("p", priority);
        b.putInt("c", repeatType);
        b.putBoolean("s", stayAwake);
        b.putBoolean("sn", showInNotification);
        b.putString("v", toJson(task.getTaskVariables()));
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
        // 16dp left and right, 8dp on top and none below, converted to pixels.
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
        // The stored repeat type is used directly as the spinner position, so its values must
        // follow the order of the array resource.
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

        final LinearLayout vars = new LinearLayout(activity);
        vars.setOrientation(LinearLayout.VERTICAL);
        addLabelled(layout, R.string.pl_variables, vars);
        // Parses the stored JSON back through VariableSettings, which reads the single variables
        // key that toJson writes; each variable becomes a Row appended to vars.
        for (final ProfileVariable pv : JsonHelper.get().fromJson(args.getString("v"), VariableSettings.class).getTaskVariables())
            rows.add(new Row(vars, pv));
        final Button add = new Button(activity);
        add.setText(R.string.pl_add);
        // A new row starts with an empty name, no value or description, and the first supported
        // type.
        add.setOnClickListener(v -> rows.add(new Row(vars, new ProfileVariable("", null, null, types.get(0)))));
        layout.addView(add);
        final EditText comment = addText(layout, R.string.pl_comment, args.getString("comm"));

        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dt_task_properties)
                .setView(scroll)
                .setPositiveButton(R.string.button_label_ok, (dialog, which) -> {
                    // With no handler, OK just closes the dialog and nothing is sent.
                    if (handler == null)
                        return;
                    // Fills the bundle that the message itself carries, so sendMessage delivers
                    // these keys under what 0.
                    final Message msg = handler.obtainMessage(0);
                    final Bundle data = msg.getData();
                    data.putBoolean("s", stayAwake.isChecked());
                    data.putBoolean("sn", notification.isChecked());
                    data.putInt("c", repeat.getSelectedItemPosition());
                    // -1 keeps create's convention that the priority control was absent.
                    data.putInt("p", priority == null ? -1 : priority.getValue());
                    final List<ProfileVariable> list = new ArrayList<>();
                    for (final Row row : rows) {
                        // Rows whose name is blank after trimming are skipped, e.g. a row added
                        // with Add but never named produces no variable.
                        if (!CollectionUtil.getText(row.name).trim().isEmpty())
                            list.add(row.toVariable());
                    }
                    final String json = toJson(list);
                    // Both strings come from toJson, so opening the dialog and pressing OK with no
                    // edit gives equal text and no v key; any change in name, value, description,
                    // type or row order adds it.
                    if (!json.equals(args.getString("v")))
                        data.putString("v", json);
                    data.putString("comm", CollectionUtil.getText(comment));
                    handler.sendMessage(msg);
                })
                .setNegativeButton(R.string.button_label_cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    /**
     * Puts a label with 8dp of top padding directly above the view in the same vertical layout.
     */
    private static void addLabelled(final LinearLayout layout, final int labelRes, final View view) {
        final TextView label = new TextView(layout.getContext());
        label.setText(labelRes);
        label.setPadding(0, CollectionUtil.dpToPx(8), 0, 0);
        layout.addView(label);
        layout.addView(view);
    }

    private static EditText addText(final LinearLayout layout, final int labelRes, final String text) {
        final EditText box = new EditText(layout.getContext());
        // Plain text that may span several lines.
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setText(text);
        addLabelled(layout, labelRes, box);
        return box;
    }

    // the variables without their owners, as a VariableSettings reads them
    private static String toJson(final Iterable<ProfileVariable> vars) {
        // Copies each variable through the four-field constructor, so only name, value,
        // description and type reach the JSON; a null input is read as an empty list, giving an
        // empty variables array.
        final List<ProfileVariable> list = new ArrayList<>();
        for (final ProfileVariable pv : vars != null ? vars : Collections.<ProfileVariable>emptyList())
            list.add(new ProfileVariable(pv.getName(), pv.getValue(), pv.getDescription(), pv.getType()));
        return JsonHelper.get().toJson(Collections.singletonMap("variables", list));
    }

    // what Main gets back from the editor that a type opens (Widget v2)
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a pick through an edit handler sets editing; the row's currently selected type
        // parses the result, and a null parse, or no row, leaves the value as it was.
        final String value = editing == null ? null : editing.getType().getActivityResultParser().invoke(requestCode, resultCode, data);
        if (value != null)
            editing.value.setText(value);
    }

    /**
     * One variable's widgets; the description is not shown and is carried unchanged from the
     * variable the row was built from into toVariable.
     */
    private final class Row {
        final EditText name;
        final Spinner type;
        final EditText value;
        final String description;

        Row(final LinearLayout list, final ProfileVariable pv) {
            final Activity activity = getActivity();
            description = pv.getDescription();
            name = new EditText(activity);
            name.setHint(R.string.pl_name);
            name.setText(pv.getName());
            final String[] titles = new String[types.size()];
            for (int i = 0; i < titles.length; i++)
                titles[i] = types.get(i).getTitle(activity);
            type = new Spinner(activity);
            type.setAdapter(CollectionUtil.createSpinnerAdapter(activity, titles));
            // Selects the variable's type by its place in types.
            type.setSelection(types.indexOf(pv.getType()));
            value = new EditText(activity);
            value.setHint(R.string.pl_value);
            value.setText(pv.getValue());
            final Button pick = new Button(activity);
            pick.setText(R.string.bl_choose);
            pick.setOnClickListener(v -> pick());
            // name and type above, value and pick button below
            final LinearLayout top = new LinearLayout(activity);
            // Zero width with equal weight 1 splits the line evenly between name and type.
            top.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            top.addView(type, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            list.addView(top);
            final LinearLayout bottom = new LinearLayout(activity);
            bottom.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The pick button keeps its natural width and the value box takes the rest.
            bottom.addView(pick);
            list.addView(bottom);
        }

        ProfileVariableType getType() {
            return types.get(type.getSelectedItemPosition());
        }

        ProfileVariable toVariable() {
            // The name is trimmed as in the OK filter; the value is kept exactly as typed.
            return new ProfileVariable(CollectionUtil.getText(name).trim(), CollectionUtil.getText(value), description, getType());
        }

        // the picked text goes into the value; a cancelled pick leaves it. Text and Number have no picker.
        private void pick() {
            final Activity activity = getActivity();
            final ProfileVariableType t = getType();
            // The edit handler returns nothing here: it gets the current value text, and the
            // answer comes later through onActivityResult, matched by editing.
            if (t.getEditHandler() != null) {
                editing = this;
                t.getEditHandler().invoke(activity, CollectionUtil.getText(value));
            } else if (t.hasWrappedPicker()) {
                final ProfileVariable pv = toVariable();
                // the fallback where no app takes the picker's intent (a system picker)
                t.getWrappedPicker().invoke(activity, pv, false, null)
                        .onErrorResumeNext(e -> e instanceof ActivityNotFoundException && t.getWrappedFallbackPicker() != null
                                ? t.getWrappedFallbackPicker().invoke(activity, pv, false, null) : Single.error(e))
                        .subscribe(value::setText, e -> {
                            // A CancellationException counts as the user backing out and is
                            // silent; other errors show their message.
                            if (!(e instanceof CancellationException))
                                CollectionUtil.flash(activity, e.getMessage());
                        });
            }
        }
    }
}
