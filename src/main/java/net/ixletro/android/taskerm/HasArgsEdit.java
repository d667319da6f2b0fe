/*
 * Provides a base activity for editing the arguments of an item and an optional list of
 * conditions. Each argument occupies one inflated row, and the widgets of that row sit in parallel
 * arrays indexed by argument position. Pickers and file or crop requests record the target row in
 * selectedIndex, and their results later write into editTexts[selectedIndex]. Condition rows live
 * in conditionAnchor, where even children are condition rows and odd children are boolean joiner
 * rows. onDestroy nulls the view arrays, so methods that null-check them tolerate late calls and
 * those that index directly must not run after destruction.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.helper.ArgsEditHost;
import com.fenvolia.taskerm.helper.actions.ActionArgsHelper;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.Callback;
import com.fenvolia.taskerm.util.StringUtils;
import com.fenvolia.taskerm.util.SystemServices;
import com.fenvolia.taskerm.util.OverlayWindowUtil;

import net.ixletro.android.taskerm.ConditionList.BoolType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class HasArgsEdit extends MyActivity
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ArgsEditHost {

	/**
	 * Loaded in initActivity and cleared in onDestroy.
	 */
	protected SharedPreferences prefs;
	protected Resources resources;
	/**
	 * One slot per argument row, filled by buildArgLayouts only when bit 2 of its flags is set, so
	 * a slot stays null for rows built without a text field.
	 */
	public EditText[] editTexts = new EditText[17];
	/**
	 * Per-row switch between the normal widget and free text entry, flipped by toggleDirectInput
	 * and forced on by setupDirectInput; it is not saved with instance state.
	 */
	protected boolean[] directInput = new boolean[17];
	/**
	 * Cancelled and dropped in onSaveInstanceState so an open dialog is not carried across a state
	 * save.
	 */
	protected Dialog dialog = null;

    /**
     * Delegates with a null anchor, so no anchor text is appended.
     */
    public static String helpFileName(String prefix, String labelString) {
        return helpFileName(prefix, labelString, null);
    }

    public static String helpFileName(String prefix, String labelString, String anchor) {
        // Spaces become underscores and the label is lower-cased; for example prefix "aa" and
        // label "Set Value" give "help/aa_set_value.html" with the platform separator.
        String s = "help" + File.separator + prefix + "_" + labelString.replace(' ', '_').toLowerCase() + ".html";
		// The anchor is appended after ".html" without adding any separator, so it must carry its
		// own "#" if one is wanted.
		if (!TextUtils.isEmpty(anchor))
			s += anchor;
		return s;
	}

    /**
     * Returns null for every failure case instead of throwing: destroyed arrays, an empty slot, a
     * null Editable, or an out-of-range index caught below.
     */
    public String getEditTextText(int index) {
        if (editTexts == null)
            return null;
        // The catch covers an index outside the 17 slots, which is logged and reported as null.
        try {
            EditText editText = editTexts[index];
            if (editText == null)
                return null;
            Editable text = editText.getText();
            if (text == null)
                return null;
            return text.toString();
        } catch (Throwable t) {
            Log.error("HasArgsEdit", "Can't getEditTextText", t);
            return null;
        }
    }

    /**
     * Reads the row's value text rather than its edit text; there is no null check on valueTexts
     * or bounds check on position.
     */
    public Integer getValueInteger(int position) {
        TextView textView = valueTexts[position];
        if (textView == null)
            return null;
        CharSequence contents = textView.getText();
        if (contents == null)
            return null;
        // Only plain integers parse; "42" yields 42 while "4.2", "" or "%x" yield null.
        try {
            return Integer.parseInt(contents.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole text, with no append and no leading newline.
     */
    public void setEditText(int index, String text) {
        setEditTextValue(index, text, false, false);
    }

    /**
     * Can be called from any thread because the widget work is posted to the main thread.
     */
    public void setEditTextValue(int index, String value, boolean append, boolean preNewline) {
        // Captured locally so the posted lambda keeps the array even if onDestroy nulls the field
        // before it runs.
        EditText[] editTexts = this.editTexts;
        if (editTexts == null)
            return;
        // Only the upper bound is checked here.
        if (index >= editTexts.length)
            return;

        // All edits run on the main thread as Android views require.
        RxScheduler.runOnMain(() -> {
            EditText editText = editTexts[index];
            Editable current = editText.getText();
            // The old text length drives where the selection lands after the update.
            Integer selection = null;
            if (current != null)
                selection = current.length();

            String newValue = value;
            // In append mode the new value follows the old text, and preNewline adds a newline
            // only when there was old text; "ab" plus "cd" becomes "ab\ncd".
            if (append && current != null)  {
                if (preNewline && current.length() > 0)
                    newValue = "\n" + newValue;
                newValue = current + newValue;
            }

            // setText replaces the content and resets the selection, which is why the selection is
            // set again below.
            editText.setText(newValue);

            // Lets the first strong character decide text direction, so mixed-script values
            // display correctly.
            editText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);

            try {
                // Selection runs from min(old length, new length) to max(value length, new
                // length); appending "cd" with newline to "ab" selects "\ncd" (2 to 5), while
                // replacing "abc" with "xy" puts the cursor at 2.
                if (selection != null) {
                    int equivPos = editText.getText().length();
                    editText.setSelection(Math.min(selection, equivPos), Math.max(newValue.length(), equivPos));
                } else {
                    editText.setSelection(newValue.length());
                }

            } catch (Exception e) {
                Log.warn("HasArgsEdit", "Can't set input selection", e);
            }
        });
    }

    /**
     * Posts the change to the main thread and ignores indexes past the array end.
     */
    public void setSpinnerSelection(int index, int selection) {
        Spinner[] spinners = this.spinners;
        if (spinners == null)
            return;
        if (index >= spinners.length)
            return;

        // The captured local array keeps the lambda working if the field is nulled before it runs.
        RxScheduler.runOnMain(() -> spinners[index].setSelection(selection));
    }

    /**
     * There is no null check on the array here, unlike setSpinnerSelection.
     */
    public void setCheckBoxChecked(int index, boolean checked) {
        MyCheckBox[] checkBoxes = this.checkBoxes;
        if (index >= checkBoxes.length)
            return;

        // Uses MyCheckBox.setCheckedNoSignal on the main thread.
        RxScheduler.runOnMain(() -> checkBoxes[index].setCheckedNoSignal(checked));
    }

    /**
     * Returns Boolean rather than boolean so an out-of-range index can yield null.
     */
    public Boolean getCheckBoxChecked(int index) {
		// After onDestroy the array is null and false is reported instead of null.
		if (checkBoxes == null)
			return false;
		if (index >= checkBoxes.length)
			return null;
		return checkBoxes[index].isChecked();
	}

    /**
     * Re-runs the subclass's onValueSelected for each given row so it redraws from current values.
     */
    public void refreshEditTexts(int... indices) {
        for (int index : indices)
            onValueSelected(index);
    }

	/**
	 * The watcher is added to the live EditText, so the row must have been built with a text
	 * field.
	 */
	public void addTextWatcher(int index, TextWatcher watcher) {
		editTexts[index].addTextChangedListener(watcher);
	}

	public void removeTextWatcher(int index, TextWatcher watcher) {
		editTexts[index].removeTextChangedListener(watcher);
	}

	// each bit of flags enables one widget in every argument row, the others are hidden
	protected void buildArgLayouts(int count, int flags) {
		// The layout must contain arg_container; without it the activity shows a toast and closes.
		LinearLayout container = (LinearLayout) findViewById(R.id.arg_container);
		if (container == null) {
			CollectionUtil.toastText(this, "No container view. Finishing");
			Log.info("HasArgsEdit", "No container view. Finishing");
			finish();
			return;
		}
		// Old rows are removed so rebuilding with a different count or flags starts clean, though
		// array slots from earlier builds are not cleared.
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		// count must not exceed 17, the size of every widget array.
		for (int i = 0; i < count; i++) {
			LinearLayout outer = (LinearLayout) inflater.inflate(R.layout.arglayout, null);
			container.addView(outer);
			LinearLayout inner = (LinearLayout) outer.findViewById(R.id.layout_inner);
			// Bit 1 stores the outer layout; as with bits 2 and 8, an unset bit leaves the widget
			// in place but unreferenced rather than hidden.
			if ((flags & 1) > 0)
				outerLayouts[i] = (ViewGroup) outer.findViewById(R.id.layout);
			LinearLayout secondLayout = (LinearLayout) inner.findViewById(R.id.second_layout);
			LinearLayout sliderLayout = (LinearLayout) inner.findViewById(R.id.slider_layout);
			frames[i] = (ViewGroup) inner.findViewById(R.id.frame);
			// Bit 0x1000 keeps the parameter edit button; otherwise it is hidden in the second
			// layout.
			if ((flags & 0x1000) == 0)
				CollectionUtil.hideChild(secondLayout, R.id.param_edit);
			else
				paramEditButtons[i] = (ImageButton) inner.findViewById(R.id.param_edit);
			// Bit 0x2000 keeps the cell-near layout, and only in the first row; every other row
			// hides it.
			if ((flags & 0x2000) == 0 || i != 0)
				CollectionUtil.hideChild(inner, R.id.cell_near_layout);
			if ((flags & 0x400) > 0) {
				chooseButtons[i] = (ImageButton) inner.findViewById(R.id.choose);
				chooseButtons[i].setOnClickListener(this);
				chooseButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.bl_choose));
			} else
				CollectionUtil.hideChild(secondLayout, R.id.choose);
			if ((flags & 0x800) > 0) {
				varButtons[i] = (ImageButton) inner.findViewById(R.id.button_var);
				varButtons[i].setOnClickListener(this);
				varButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.word_variable));
			} else
				CollectionUtil.hideChild(secondLayout, R.id.button_var);
			// With flags 0x42 a row keeps just its edit text (bit 2) and spinner (bit 0x40), and
			// every hideable widget listed below is hidden.
			if ((flags & 2) > 0)
				editTexts[i] = (EditText) inner.findViewById(R.id.edittext);
			if ((flags & 0x4000) > 0)
				problemIcons[i] = (ImageView) inner.findViewById(R.id.problem_icon);
			else
				CollectionUtil.hideChild(secondLayout, R.id.problem_icon);
			if ((flags & 0x10000) > 0) {
				helpButtons[i] = (ImageButton) inner.findViewById(R.id.help_button);
				helpButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.help));
			} else
				CollectionUtil.hideChild(secondLayout, R.id.help_button);
			if ((flags & 0x20) > 0)
				checkBoxes[i] = (MyCheckBox) inner.findViewById(R.id.checkbox);
			else
				CollectionUtil.hideChild(secondLayout, R.id.checkbox);
			if ((flags & 0x40) > 0)
				spinners[i] = (Spinner) inner.findViewById(R.id.spinner);
			else
				CollectionUtil.hideChild(frames[i], R.id.spinner);
			// Bit 0x200 also makes editTexts[i] focusable, so it needs bit 2 set as well or that
			// slot is null.
			if ((flags & 0x200) > 0) {
				valueTexts[i] = (TextView) inner.findViewById(R.id.text);
				editTexts[i].setFocusable(true);
				editTexts[i].setFocusableInTouchMode(true);
			} else
				CollectionUtil.hideChild(sliderLayout, R.id.text);
			// Bit 8 stores the label view without hiding anything when unset.
			if ((flags & 8) > 0)
				labels[i] = (TextView) inner.findViewById(R.id.label);
			if ((flags & 0x80) > 0) {
				seekBars[i] = (SeekBar) inner.findViewById(R.id.seeker);
				seekBars[i].setOnSeekBarChangeListener(this);
			} else
				CollectionUtil.hideChild(sliderLayout, R.id.seeker);
			// Bit 4 wires the icon click to this activity and keeps the icon frame and crop button
			// together.
			if ((flags & 4) > 0) {
				icons[i] = (ImageView) inner.findViewById(R.id.icon);
				icons[i].setOnClickListener(this);
				iconFrames[i] = (MyRelativeLayout) inner.findViewById(R.id.icon_frame);
				cropButtons[i] = (ImageButton) inner.findViewById(R.id.button_crop);
			} else {
				CollectionUtil.hideChild(secondLayout, R.id.icon_frame);
				CollectionUtil.hideChild(secondLayout, R.id.button_crop);
			}
			if ((flags & 0x100) > 0) {
				plusButtons[i] = (ImageButton) inner.findViewById(R.id.plus);
				plusButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.ml_submenu_more));
				minusButtons[i] = (ImageButton) inner.findViewById(R.id.minus);
				minusButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.word_less));
			} else {
				CollectionUtil.hideChild(sliderLayout, R.id.plus);
				CollectionUtil.hideChild(sliderLayout, R.id.minus);
			}
			if ((flags & 0x10) > 0) {
				swapButtons[i] = (ImageButton) inner.findViewById(R.id.swap);
				swapButtons[i].setContentDescription(ResourceStrings.getString(this, R.string.bl_switch_x, ""));
			} else
				CollectionUtil.hideChild(secondLayout, R.id.swap);
		}
	}

	public void updateFrameVisibility(int index) {
		// A frame is shown when any one of its seek bar, edit text, spinner or value text exists
		// and is visible, and collapsed with GONE when none is.
		boolean visible = seekBars[index] != null && seekBars[index].getVisibility() == View.VISIBLE
				|| editTexts[index] != null && editTexts[index].getVisibility() == View.VISIBLE
				|| spinners[index] != null && spinners[index].getVisibility() == View.VISIBLE
				|| valueTexts[index] != null && valueTexts[index].getVisibility() == View.VISIBLE;
		// GONE rather than INVISIBLE, so an empty frame takes no space in the row.
		frames[index].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * These arrays share the 17-slot indexing of editTexts and are filled by buildArgLayouts
	 * according to its flags.
	 */
	protected ViewGroup[] outerLayouts = new ViewGroup[17];
	protected ViewGroup[] frames = new ViewGroup[17];
	protected SeekBar[] seekBars = new SeekBar[17];
	protected TextView[] labels = new TextView[17];
	protected TextView[] valueTexts = new TextView[17];
	protected MyCheckBox[] checkBoxes = new MyCheckBox[17];
	protected Spinner[] spinners = new Spinner[17];
	protected MyRelativeLayout[] iconFrames = new MyRelativeLayout[17];
	protected ImageView[] icons= new ImageView[17];
	protected ImageButton[] cropButtons = new ImageButton[17];
	protected ImageButton[] helpButtons = new ImageButton[17];
	protected ImageButton[] plusButtons = new ImageButton[17];
	protected ImageButton[] minusButtons = new ImageButton[17];
	protected ImageButton[] paramEditButtons = new ImageButton[17];
	protected ImageButton[] swapButtons = new ImageButton[17];
	protected ImageButton[] chooseButtons = new ImageButton[17];
	protected ImageButton[] varButtons = new ImageButton[17];
	protected ImageView[] problemIcons = new ImageView[17];

	/**
	 * Created with this activity as its host; it supplies extra menu items, action labels and
	 * extra variable labels used below.
	 */
	public ActionArgsHelper actionHelper = new ActionArgsHelper(this);
	protected boolean hasPackageFeature = false;

	/**
	 * Saved under "efl" and restored in initActivity.
	 */
	protected boolean editedFlag = false;
	/**
	 * Target row for pending picker, file, scene or crop results; -1 until a picker sets it, and
	 * saved under "ean".
	 */
	protected int selectedIndex = -1;

	/**
	 * Saved under "dcf" and restored in initActivity.
	 */
	protected boolean discardChangesFlag = false;

	protected ViewGroup conditionLayout, conditionAnchor;
	protected ImageButton conditionAddButton, conditionVarButton, conditionChooseButton;
	protected ImageButton conditionJavaObjectButton;
	protected TextView conditionLabel;
	/**
	 * Visibility applied to conditionLayout by updateConditionVisibility; set through
	 * setConditionVisibility.
	 */
	private int conditionVisibility = View.GONE;
	/**
	 * Resource ids for the left and right hints of each condition row; -1 means no hint.
	 */
	private int lhsHintRes = -1, rhsHintRes = -1;
	/**
	 * When false, updateRemoveButtons leaves remove buttons as they are.
	 */
	private boolean removeButtonsEnabled = false;
	/**
	 * Output location of the last crop request made by startCrop.
	 */
	protected Uri cropUri;

    /**
     * Holds the saved state on re-creation and the launching intent's extras otherwise.
     */
    public Bundle extras = null;

	/**
	 * Finds the EditText a picked value should go into, preferring an argument field that holds
	 * focus.
	 */
	public EditText findFocusedEditText(ArgValues avs) {
		View focus = getWindow().getCurrentFocus();
		// Only the first getArgCount() rows are compared, so focus in a later row is not matched
		// here.
		if (focus != null) {
			for (int i = 0; i < avs.getArgCount(); i++) {
				if (focus.equals(editTexts[i]))
					return editTexts[i];
			}
		}
		// Otherwise a focused view counts only if its class is exactly EditText; subclasses of
		// EditText are not accepted.
		EditText editText;
		if (focus != null) {
			Class clazz = focus.getClass();
			if (clazz.equals(EditText.class))
				editText = (EditText) focus;
			else
				editText = null;
		} else {
			// With no focus the lookup is repeated and the result kept only if its tag marks it as
			// a condition left or right field.
			View anyFocus = getWindow().getCurrentFocus();
			if (isLhsOrRhs(anyFocus))
				editText = (EditText) anyFocus;
			else
				editText = null;
		}
		return editText;
	}
	
	/**
	 * Must run after the content view is set, since it looks up the condition views by id and
	 * wires their clicks to onClick.
	 */
	public void initConditionViews(boolean showJavaObject)  {
		conditionAddButton = findViewById(R.id.condition_add);
		conditionAddButton.setOnClickListener(this);
		CollectionUtil.setContentDescription(conditionAddButton, R.string.pl_add, true);

		conditionAnchor = findViewById(R.id.condition_anchor);
		conditionLayout = findViewById(R.id.condition_layout);

		conditionLabel = findViewById(R.id.condition_label);
		conditionVarButton = findViewById(R.id.condition_var);
		conditionVarButton.setOnClickListener(this);
		conditionChooseButton = findViewById(R.id.condition_choose);
		conditionChooseButton.setOnClickListener(this);

		CollectionUtil.setContentDescription(conditionVarButton, R.string.word_variable, true);
		// When hidden, conditionJavaObjectButton stays null, which updateConditionVisibility and
		// handleConditionClick check for.
		View jobutton = findViewById(R.id.condition_java_object);
		if (showJavaObject) {
			conditionJavaObjectButton = (ImageButton) jobutton;
			conditionJavaObjectButton.setOnClickListener(this);
			CollectionUtil.setContentDescription(conditionJavaObjectButton, R.string.an_java_object, true);
		} else {
			jobutton.setVisibility(View.GONE);
		}
	}

	/**
	 * Subclasses call this from onCreate in place of super.onCreate, passing their layout.
	 */
	public void initActivity(Bundle savedInstanceState, int layoutResId) {
		// Saved fields are read here before super.onCreate, using the keys written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ean"))
				selectedIndex = savedInstanceState.getInt("ean");
			if (savedInstanceState.containsKey("efl"))
				editedFlag = savedInstanceState.getBoolean("efl");
			if (savedInstanceState.containsKey("dcf"))
				discardChangesFlag = savedInstanceState.getBoolean("dcf");
		}

		// Calls the parent onCreate, since the subclass's onCreate routes through here instead.
		super.onCreate(savedInstanceState);
		// Leaving without an explicit result reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED, null); // default

		prefs = CollectionUtil.getPrefs(this);
        hasPackageFeature = DeviceInfoAccess.hasFeature(getPackageManager());
        // On re-creation the saved bundle replaces the intent extras, so subclasses read both
        // through the same field.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }

		resources = getResources();

		setLayout(layoutResId);
		ActivityHelper.init(this, true);
	}

	/**
	 * Overridable so subclasses can change how the layout is applied.
	 */
	protected void setLayout(int layoutId) {
		setContentView(layoutId);
	}

	/**
	 * Menu item ids 5, 4 and 3 are the ones handleOptionsItem matches for tutorial, help and user
	 * guide.
	 */
	public boolean buildOptionsMenu(Menu menu, int helpStringResId, int tutStringResId) {
		super.onCreateOptionsMenu(menu);
		ActivityHelper.addMenuItems(this, 6, menu);

        actionHelper.onCreateOptionsMenu(menu);

		// -1 means no tutorial entry is added.
		if (tutStringResId != -1)
			menu.add(Menu.NONE, 5, 0, ResourceStrings.getString(this, tutStringResId));
		menu.add(Menu.NONE, 4, 0, ResourceStrings.getString(this, helpStringResId));
		menu.add(Menu.NONE, 3, 0, ResourceStrings.getString(this, R.string.ml_userguide));

		return true;
	}

	/**
	 * Only locales with both a language and a country are offered, written as "language-country",
	 * for example "en-GB".
	 */
	public void showLocalePicker(final int selectIndex) {
		selectedIndex = selectIndex;
		List<String> codes = new ArrayList<>();
		List<String> localeLabels = new ArrayList<>();
		// codes and localeLabels are filled in step, and the handler looks up codes by the index
		// the dialog returns.
		for (Locale locale : Locale.getAvailableLocales()) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
				codes.add(language + "-" + country);
				localeLabels.add(locale.getDisplayLanguage() + " / " + locale.getDisplayCountry());
			}
		}
		// A message with what 1 carries the chosen index under "index"; other messages are
		// ignored.
		RadioListDialog.newInstance(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int selection = msg.getData().getInt("index");
					CollectionUtil.setText(editTexts[selectIndex], codes.get(selection));
				}
			}
		}, R.string.pl_version_name).setItemsFromList(localeLabels).sortItems(null, null).show(this);
	}

    /**
     * The result comes back through onActivityResult with request code 7, and selectedIndex
     * records the row it belongs to.
     */
    protected void startFileSelect(int selectIndex, FileSelect.Callback callback, String title) {
        selectedIndex = selectIndex;
        // Starts at the external storage root, or passes null when no directory is returned.
        File sd = Environment.getExternalStorageDirectory();
        String sdPath = sd == null ? null : sd.toString();
        Intent intent = FileSelect.createIntent(this, null, sdPath, callback, title, true, true);
        startActivityForResult(intent, 7);
    }

    /**
     * Fills the row's spinner from the given strings and selects one entry.
     */
    protected void setSpinnerOptions(int position, String[] options, int selection) {
		ArrayAdapter<String> adapter = CollectionUtil.createSpinnerAdapter(this, options);
		spinners[position].setAdapter(adapter);
		// An out-of-range selection falls back to the first entry; with 3 options, selection 5
		// becomes 0.
		if (selection >= options.length)
			selection = 0;
		spinners[position].setSelection(selection, true);
	}

    /**
     * Lists bonded devices, or shows a toast and no dialog when there are none.
     */
    protected void showBluetoothPicker(final int titleResId) {
        String[] bondedDevices = BluetoothUtil.getBondedDevices(this, true, true, true);
        if (bondedDevices.length == 0) {
            CollectionUtil.toast(this, R.string.message_no_bonded_bt_devices);
        } else {
            // The chosen text goes into editTexts[selectedIndex], so the caller must set
            // selectedIndex first.
            RadioListDialog dp = RadioListDialog.newInstance(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        int selection = msg.getData().getInt("index");

                        // The list is fetched again as addresses only or names only, and the same
                        // position is used; the length check skips a position past the end of that
                        // new list, and other titles insert nothing.
                        if (titleResId == R.string.dialog_title_bt_address) {
                            String[] bondedDevices = BluetoothUtil.getBondedDevices(HasArgsEdit.this, false, true, false);
                            if (selection < bondedDevices.length)
                                CollectionUtil.insertText(editTexts[selectedIndex], bondedDevices[selection]);
                        } else if (titleResId == R.string.dialog_title_bt_name) {
                            String[] bondedDevices = BluetoothUtil.getBondedDevices(HasArgsEdit.this, true, false, false);
                            if (selection < bondedDevices.length)
                                CollectionUtil.insertText(editTexts[selectedIndex], bondedDevices[selection]);
                        }
                    }
                }
            }, titleResId);
            dp.setItems(bondedDevices).show(this);
        }
    }

    /**
     * Despite its name, this fills the spinner from a string-array resource, not the edit text.
     */
    protected void setEditTextFromResource(int index, int resId, int selection) {
		setSpinnerOptions(index, ResourceStrings.getStringArray(this, resId), selection);
	}

	/**
	 * A default icon is drawn at half opacity so it reads as a placeholder; a null icon is drawn
	 * fully opaque.
	 */
	protected boolean loadIconArg(ArgValues avs, int index) {
		TaskIcon ti = avs.getIcon(index);
		float alpha = (ti != null && ti.isDefault()) ? 0.5f  : 1.0f;
		return loadIconArgWithAlpha(avs, index, alpha);
	}

	/**
	 * Renders a scene into the row's icon by laying it out in a temporary window and drawing it
	 * onto a bitmap.
	 */
	protected void drawSceneArg(TaskStoreView store, final int index, final Scene scene) {
		scene.prepare();
		scene.setOrientation(CollectionUtil.getOrientation(this));
		MyRelativeLayout sceneView = scene.createView(this);
		sceneView.setFrameColour(LockIconRes.getFrameColour(this));
		sceneView.setFrameWidth(1);
		sceneView.setFrameStyle(MyRelativeLayout.FrameStyle.Line);
		sceneView.setFrame(true);
		((MyRelativeLayout) scene.getView()).setOnLayoutCallback(new MyRelativeLayout.LayoutCallback() {
			@Override
			public void onLayoutDone(int width, int height) {
				int sceneWidth = scene.getWidth();
				int sceneHeight = scene.getHeight();
				// The icon keeps the scene's aspect ratio with its longer side capped at 64dp;
				// with a 128px cap an 800x400 scene gives a 128x64 icon.
				float ratio = (float) sceneWidth / sceneHeight;
				int maxSize = LockIconRes.dpToPx(64);
				int iconHeight;
				int iconWidth;
				if (sceneWidth > sceneHeight) {
					iconWidth = Math.min(sceneWidth, maxSize);
					iconHeight = (int) (iconWidth / ratio);
				} else {
					iconHeight = Math.min(sceneHeight, maxSize);
					iconWidth = (int) (iconHeight * ratio);
				}
				// The bitmap is full scene size and the ImageView's layout params scale it down.
				Bitmap bitmap = BitmapUtil.createBitmap(sceneWidth, sceneHeight);
				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					scene.getView().draw(canvas);
					icons[index].setImageBitmap(bitmap);
				}
				// Layout params and background are applied even if the bitmap could not be
				// created.
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
				iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				icons[index].setLayoutParams(iconParams);
				icons[index].setBackgroundColor(scene.getBackgroundColour(HasArgsEdit.this));
			}
		});
		// Caps size at 2000 in both directions before measuring, then runs the element init, bind,
		// start and setup calls in that order before the view is attached.
		scene.setMaxSize(2000, 2000);
		scene.measure(2000, 2000, false, "drawSceneArg");
		scene.initElements(this, 16);
		scene.bindElements();
		scene.startElements(this, 16);
		scene.setupElements(this, store, 16);
		// the scene is briefly attached to an invisible window so it gets laid out and drawn
		int windowType = OverlayUtil.needsPermissionCheck() && !OverlayUtil.canDrawOverlays(this) ? WindowManager.LayoutParams.TYPE_APPLICATION : OverlayWindowUtil.getOverlayWindowType(false);
		// The window takes the scene's own size, is not focusable and is translucent;
		// TYPE_APPLICATION is used when overlay permission is needed but not granted.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(scene.getWidth(), scene.getHeight(), windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		scene.getView().setVisibility(View.INVISIBLE);
		WindowManager manager = SystemServices.getWindowManager(this);
		// Adding the view starts layout and removing it straight away leaves no window on screen.
		manager.addView(scene.getView(), params);
		manager.removeView(scene.getView());
	}

	/**
	 * Square params sized from the ib_size dimension, scaled by CollectionUtil.scaleSize.
	 */
	protected RelativeLayout.LayoutParams makeIconLayoutParams(Drawable d) {
		int size = getResources().getDimensionPixelSize(R.dimen.ib_size);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CollectionUtil.scaleSize(size),
				CollectionUtil.scaleSize(size));
		// Drawables 64 or more in either dimension get a square of scaleSize(64) instead.
		if (d.getIntrinsicWidth() >= 64 || d.getIntrinsicHeight() >= 64) {
			params.height = CollectionUtil.scaleSize(64);
			params.width = params.height;
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	/**
	 * Draws whatever icon the argument values hold for that row.
	 */
	protected boolean loadIconArgWithAlpha(ArgValues avs, int index, float alpha) {
        return drawIconArg(index, avs.getIcon(index), alpha);
    }

    /**
     * Returns whether a drawable was shown; failures are logged rather than thrown.
     */
    protected boolean drawIconArg(int index, TaskIcon icon, float alpha) {
        boolean loaded = false;
		try {
			Drawable d;
			// A null or default icon uses the theme's generic icon, tinted with the icon colour in
			// tinted themes.
			boolean hasIcon = icon != null && !icon.isDefault();
			if (hasIcon) {
				d = icon.getDrawable(this, 64, 64);
			} else {
				d = LockIconRes.getAttrDrawable(this, R.attr.iconIcon);
				if (LockIconRes.isTintedTheme())
					d.setColorFilter(LockIconRes.getIconColour(this), PorterDuff.Mode.SRC_IN);
			}
			if (d != null) {
				icons[index].setLayoutParams(makeIconLayoutParams(d));
				icons[index].setImageDrawable(d);
				icons[index].setAlpha(alpha);
				// In untinted themes a tintable icon with a dark tint on a light theme gets the
				// header colour behind it; every other case clears the background to 0.
				if (!LockIconRes.isTintedTheme()) {
					if (hasIcon && icon.isTintable() && LockIconRes.isDarkColour(icon.getTintColour()) && LockIconRes.isLightTheme(this))
						icons[index].setBackgroundColor(LockIconRes.getAttrColour(this, R.attr.colourHeader, "HasArgsEdit/dia"));
					else
						icons[index].setBackgroundColor(0);
				}
				loaded = true;
			}
		} catch (Exception e) {
			Log.error("HasArgsEdit", "drawIconArg: failed to load parameter icon", e);
		}

		// When nothing could be drawn, the icon's URI text is shown in the row's value text as a
		// fallback.
		if (!loaded && icon != null) { // try to fall back
			Uri uri = icon.getUri(this);
			if (uri != null)
				valueTexts[index].setText(uri.toString());
		}

		return loaded;
	}

    /**
     * Handles menu ids 4 and 5 and returns true on every path, including items nobody matched.
     */
    public boolean handleOptionsItem(MenuItem item, String tutorialPage, String HTMLPage) {
		switch (item.getItemId()) {
			case 4:
				HTMLView.showHelp(this, HTMLPage, -1, HTMLView.Mode.Inform);
				break;
			case 5:
				HTMLView.showPage(this, tutorialPage);
				break;
			// Items the action helper does not claim open the user guide's index page.
			default:
				if (actionHelper.onOptionsItemSelected(item))
				    return true;
				HTMLView.showPage(this, "index.html");
				break;
		}
		return true;
	}

	/**
	 * Writes a chosen path into editTexts[selectedIndex]; the third flag is not used.
	 */
	protected void onFileSelected(String path, String selectType, boolean unusedFlag, boolean append) {
		EditText editText = editTexts[selectedIndex];
		File file = new File(path);
		String normalised = CollectionUtil.normalisePath(path);
		// The normalised path replaces the original only when it differs.
		if (!normalised.equals(path))
			path = normalised;
		// For select type "f" a directory gets a trailing separator, so "/sdcard/Music" becomes
		// "/sdcard/Music/".
		if (selectType.equals("f") && file.isDirectory())
			path = path + File.separator;
		// Append mode adds the path on a new line only when the field already has text; otherwise
		// the text is replaced.
		if (append && editText.length() > 0)
			CollectionUtil.appendText(editText, path, "\n");
		else
			CollectionUtil.setText(editText, path);
		CollectionUtil.moveCursorToEnd(editText);
	}

	/**
	 * Writes the keys that initActivity reads back, then cancels any open dialog.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ean", selectedIndex);
		outState.putBoolean("efl", editedFlag);
		outState.putBoolean("dcf", discardChangesFlag);
		// The dialog is cancelled so it is not left attached during a state save.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * Request code 8 inserts item names and 9 inserts values; any other code returns false so the
	 * caller can handle it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		if (requestCode == 8)
			handled = insertSelectedItems(resultCode, data, false);
		else if (requestCode == 9)
			handled = insertSelectedItems(resultCode, data, true);
		return handled;
	}

	/**
	 * Returns true even when the result is not OK, so codes 8 and 9 count as handled either way.
	 */
	private boolean insertSelectedItems(int resultCode, Intent data, boolean useValues) {
		if (resultCode == RESULT_OK) {
			SelectedItems items = new SelectedItems(new BundleData(data.getBundleExtra("ssc")));
			for (int i = 0; i < items.getCount(); i++)
				CollectionUtil.appendText(editTexts[selectedIndex], useValues ? items.getValue(i) : items.getName(i), "/");
		}
		// Each selected item is appended to editTexts[selectedIndex] with "/" as separator.
		return true;
	}

	/**
	 * Starts a square crop of the given image, writing the output to a new file in the temp
	 * directory.
	 */
	protected void startCrop(Uri uri) {
		File dir = BitmapUtil.getTempDir();
		if (dir != null && (dir.exists() || dir.mkdirs())) {
			// A random suffix gives each crop request its own file name, kept in cropUri for when
			// the result arrives.
			cropUri = Uri.fromFile(new File(dir, "crop." + Integer.toString(Math.abs(new Random().nextInt()))));
			try {
				// The crop activity is asked for a 1:1 aspect with face detection off; a failed
				// start shows the no-crop error.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("output", cropUri);
				startActivityForResult(intent, 3);
			} catch (Exception e) {
				CollectionUtil.error(this, R.string.f_no_crop);
			}
		} else {
			Log.debug("HasArgsEdit", " failed mkdir");
		}
	}

	/**
	 * Reads the live spinner directly, with no null or bounds check.
	 */
	public int getSpinnerSelection(int index) {
		return spinners[index].getSelectedItemPosition();
	}

	/**
	 * The scene is passed to SceneEdit as XML, and selectedIndex marks the row for the result of
	 * request code 2.
	 */
	protected void editScene(int selectIndex, Scene scene, int flags) {
		selectedIndex = selectIndex;
		Intent intent = new Intent(this, SceneEdit.class);
		intent.putExtra("sc", scene.pack(0).toXml());
		// Bit 2 is set on whatever flags the caller passes.
		intent.putExtra("flags", flags | 2);
		startActivityForResult(intent, 2);
	}

	/**
	 * Reads the flag from the shared preferences loaded in initActivity.
	 */
	protected boolean isSettingEnabled() {
		return Settings.isSettingEnabled(prefs);
	}

	public TaskStoreView getTaskStore() {
		return ProjectLookup.getStore(this);
	}

	/**
	 * Spec index i is matched to editTexts[i], so the specs must follow the row order.
	 */
	public boolean validateMandatoryArgs(Context context, ArgSpecList specs) {
		for (int i = 0; i < specs.getCount(); i++) {
			String name = specs.getName(i);
			// Only arg types 0 and 1 with mandatory names are checked; the first empty one shows
			// an error naming its label and returns false.
			if ((specs.getType(i) == 1 || specs.getType(i) == 0) && ArgNames.isMandatory(name)
					&& CollectionUtil.getText(editTexts[i]).length() == 0) {
				CollectionUtil.error(this, R.string.f_zero_length_string, ResourceStrings.getString(context, specs.getLabel(i)));
				return false;
			}
		}
		return true;
	}

	/**
	 * A help id of -1 hides the row's help button; any other value shows it and opens that help
	 * text on click.
	 */
	public void setupHelpButtons(Context context, ArgSpecList specs) {
		for (int i = 0; i < specs.getCount(); i++) {
			// Every spec row must have been built with bit 0x10000, or its help button slot is
			// null.
			if (specs.getHelp(i) != -1) {
				int label = specs.getLabel(i);
				int help = specs.getHelp(i);
				helpButtons[i].setVisibility(View.VISIBLE);
				helpButtons[i].setOnClickListener(v -> DialogUtil.showResDialog((Activity) context, label, help));
			} else {
				helpButtons[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * count is the number of rows whose spinners should get the listener.
	 */
	public void setSpinnerListeners(AdapterView.OnItemSelectedListener listener, int count) {
		int sdk = CollectionUtil.getSdkVersion();
		// On SDK 16 and later the listener is attached from a runnable posted to the first
		// spinner.
		if (sdk >= 16) {
			// attached once the pending layout pass has run
			spinners[0].post(new Runnable() {
				@Override
				public void run() {
					// The null check covers the activity being destroyed before the posted
					// runnable runs.
					if (spinners != null) {
						for (int i = 0; i < count; i++) {
							if (spinners[i] != null)
								spinners[i].setOnItemSelectedListener(listener);
						}
					}
				}
			});
		} else {
			for (int i = 0; i < count; i++)
				spinners[i].setOnItemSelectedListener(listener);
		}
	}

	/**
	 * Null slots are skipped, so rows without spinners are safe to include in count.
	 */
	public void clearSpinnerListeners(int count) {
		for (int i = 0; i < count; i++) {
			Spinner spinner = spinners[i];
			if (spinner != null)
				spinner.setOnItemSelectedListener(null);
		}
	}

	/**
	 * The chosen position indexes the version code table and its number is written as text.
	 */
	protected void showVersionPicker(final int selectIndex) {

		Handler dmh =  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int selection = msg.getData().getInt("index");
					CollectionUtil.setText(editTexts[selectIndex], String.valueOf(ListOptions.Versions.Choice.codes[selection]));
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.pl_version_name);
		dp.setItems(ListOptions.Versions.Choice.names);
		dp.show(this);
	}

	/**
	 * Shows a toast and no dialog when no profiles have names.
	 */
	protected void showProfilePicker(final int selectIndex, final boolean tokenize) {

		if (getTaskStore().getProfileNames().size() == 0) {
			CollectionUtil.toast(this, R.string.f_no_named_profiles);
		} else {

			Handler dmh = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						Bundle b = msg.getData();
						// tokenize inserts the name into the existing text; otherwise it replaces
						// the whole field.
						String project = b.getString("text");

						if (tokenize)
							CollectionUtil.insertText(editTexts[selectIndex], project);
						else
							editTexts[selectIndex].setText(project);
					}
				}
			};

			RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.dialog_title_profile_select);
			dp.setItemsFromList(getTaskStore().getProfileNames());
			dp.show(this);
		}
	}

	/**
	 * Appends the chosen library URL on its own line.
	 */
	protected void showLibraryPicker(final int selectIndex) {

		Handler dmh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int item = msg.getData().getInt("index");
					String libUrl = FunctionRegistry.getLibraryURL(item);

					// A newline is added unless the text already ends with one, so an empty field
					// also starts with a newline.
					if (!editTexts[selectIndex].getText().toString().endsWith("\n"))
						editTexts[selectIndex].append("\n");
					editTexts[selectIndex].append(libUrl);
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.pl_libraries);

		dp.setItems(FunctionRegistry.getLibraryLabels());
		dp.show(this);
	}

	/**
	 * Inserts a function template at the cursor and places the cursor inside its parentheses.
	 */
	protected void showFunctionPicker(final int selectIndex) {

		Handler dmh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int item = msg.getData().getInt("index");
					// The cursor position is read before insertion so the new offset can be
					// computed from it.
					int cursorPos = editTexts[selectIndex].getSelectionStart();
					CollectionUtil.insertTemplate(HasArgsEdit.this, editTexts[selectIndex],
							FunctionRegistry.getFunctionTemplate(item));
					boolean noArgs = FunctionRegistry.getFunctionNoArgs(item) == 0;
					// Offset is the label length plus 2, plus one more when the argument count is
					// 0; label "abs" at cursor 5 gives 10, or 11 with no arguments.
					int afterParenPos = cursorPos + FunctionRegistry.getFunctionLabel(item).length() + 2;
					if (noArgs)
						afterParenPos++;
					editTexts[selectIndex].setSelection(afterParenPos, afterParenPos);
					CollectionUtil.showKeyboard(HasArgsEdit.this,
							editTexts[selectIndex], true, -1, -1L);
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.pl_function);

		dp.setItems(FunctionRegistry
				.getFunctionLabels());
		dp.show(this);
	}

	/**
	 * Tasks come from ptv in alphabetical order; an empty list shows a toast instead of a dialog.
	 */
	protected void showTaskPicker(Handler dmh, TaskStoreView ptv) {
		ArrayList<Task> tasks = ptv.getTasks(-2, Task.SortOrder.Alpha);
		if (tasks.size() == 0) {
			CollectionUtil.toast(this, R.string.actionedit_no_tasks_defined);
		} else {
			RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.taskselect_title);

			dp.setItemsWithIconList(getTaskStore().getTaskItems(tasks), getTaskStore().getTaskIcons(tasks));
			dp.show(this);
		}
	}

	protected void showCategoryPicker(Handler dmh) {
		RadioListDialog dp = RadioListDialog.newInstance(this, dmh, R.string.pl_cat);
		dp.setItems(ResourceStrings.getStrings(getResources(), NotificationRouter.categoryLabels));
        dp.show(this);
	}

	/**
	 * The chosen state name is turned into its numeric id and written as text.
	 */
	protected void showStatePicker(final int selectIndex) {

		Handler dmh = new Handler() {
			@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						Bundle b = msg.getData();
						String stateName = b.getString("text");
						// Replaces the field's text with the id.
						editTexts[selectIndex].setText(String.valueOf(StateSpecRegistry.getStateIdByName(stateName)));
					}
				}
		};

		RadioListDialog dp = RadioListDialog.newInstanceWithTitle(
			dmh,
			ResourceStrings.getString(this, R.string.dt_state_select, "")
		);
		dp.setItemsFromList(StateSpecRegistry.getSortedStateNames());

		dp.show(this);
	}

	/**
	 * The chosen label is turned into its action code and written as text into the given row.
	 */
	protected void showActionPicker(final int selectIndex) {
		Handler dmh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Bundle b = msg.getData();
					String actionLabel = b.getString("text");
					editTexts[selectIndex].setText(String.valueOf(ActionSpecs.getCode(actionLabel)));
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstanceWithTitle(
			dmh,
			ResourceStrings.getString(this, R.string.dt_action_select, "")
		);
		dp.setItems(ActionSpecs.getLabels());

		dp.show(this);
	}
	/**
	 * The chosen label is turned into its code through XmlWriter and written as text into the
	 * given row.
	 */
	protected void showEventPicker(final int selectIndex) {
		Handler dmh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Bundle b = msg.getData();
					String eventLabel = b.getString("text");
					editTexts[selectIndex].setText(String.valueOf(XmlWriter.getCode(eventLabel)));
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstanceWithTitle(
				dmh,
				ResourceStrings.getString(this, R.string.dt_event_select, "")
		);
		dp.setItems(XmlWriter.getLabels());

		dp.show(this);
	}

	/**
	 * Every overload passes through to the six-argument form, with null for the parts it lacks.
	 */
	public void showVariablePicker(final int titleResId, final boolean backgroundVariables,
								   final ArgValues argValues, final Handler callback,
								   final Callback<RadioListDialog> dialogCallback) {
		showVariablePicker(titleResId, backgroundVariables, argValues, callback, null, dialogCallback);
	}

	protected void showVariablePicker(final int titleResId, final boolean backgroundVariables,
									  final ArgValues argValues, final Handler callback) {
		showVariablePicker(titleResId, backgroundVariables, argValues, callback, null, null);
	}

	protected void showVariablePicker(final int titleResId, final boolean backgroundVariables,
									  final ArgValues argValues, final Handler callback,
									  final List<String> extraVars) {
		showVariablePicker(titleResId, backgroundVariables, argValues, callback, extraVars, null);
	}

	/**
	 * Action labels load first, and only once they arrive is the picker built.
	 */
	protected void showVariablePicker(final int titleResId, final boolean backgroundVariables,
									  final ArgValues argValues, final Handler callback,
									  final List<String> extraVars, final Callback<RadioListDialog> dialogCallback) {
		// Building happens inside the load callback, which is why the dialog is later shown
		// through runOnMain.
		actionHelper.loadActionLabels(actionLabels -> buildVariablePicker(titleResId, callback, argValues, backgroundVariables, extraVars, dialogCallback, actionLabels));
	}

	/**
	 * Builds and shows the variable list; a null callback gets a handler that inserts the choice
	 * into the focused field.
	 */
	private void buildVariablePicker(int titleResId, Handler callback, ArgValues argValues, boolean backgroundVariables, List extraVars, Callback dialogCallback, ArrayList actionLabels) {
		// The picker mode is chosen by comparing the dialog title resource with title ids.
		final boolean showBackgroundVariables = titleResId == R.string.dialog_title_variable_select_dynamic;

		// The built-in handler decodes "text", "index" and the "boo" offset stored in the dialog
		// arguments below.
		Handler dmh;
		// A caller-supplied handler is used as is and receives the raw dialog messages.
		if (callback == null) {
			dmh = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String variableName = msg.getData().getString("text");
					final int index = msg.getData().getInt("index");
					final int builtInOffset = msg.getData().getInt("boo");

					// Entries before the offset are extra or built-in labels and are turned into
					// variable form when they lack a leading "%".
					if (index < builtInOffset) { // built-in variable
						if (!variableName.startsWith("%"))
							variableName = DialogUtil.toVariable(variableName);
					}

					// For built-ins this difference is negative; for user variables it is the
					// position in the user list.
					int taskerIndex = index - builtInOffset;
					// The user list is fetched again with the same flag used to build the dialog,
					// so positions line up; with offset 40, index 42 reads userIndices.get(2).
					if (index >= builtInOffset) { // user variable, tasker/device index differs
						List<Integer> userIndices = new ArrayList<Integer>();
						VarUtil.getUserVariables(HasArgsEdit.this, null, userIndices, showBackgroundVariables);
						taskerIndex = userIndices.get(taskerIndex);
					}

					// what 1 inserts the name itself.
					if (msg.what == 1)
						insert(variableName, index, taskerIndex);

					// what 2 resolves the variable's value in the background and inserts that
					// value instead.
					if (msg.what == 2) {
						final int chosenTaskerIndex = taskerIndex;
						resolveVariableValue(taskerIndex, variableName, actionLabels, s -> insert(s, index, chosenTaskerIndex));
					}
				}

				// Inserts into the focused field, or logs and stops when none is found.
				private void insert(String chosenVariable, int index, int taskerIndex) {
					EditText editText = findFocusedEditText(argValues);
					if (editText == null) {
						Log.info("HasArgsEdit", "no text focus on return from variable select");
						return;
					}

					if (!VarUtil.isAvailable(HasArgsEdit.this, taskerIndex)) {
						CollectionUtil.error(HasArgsEdit.this, R.string.variable_unavailable);
						return;
					}

					// The input type is switched to plain text without suggestions during the
					// insert and restored afterwards.
					int previousInputType = CollectionUtil.setInputType(HasArgsEdit.this,
							editText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// The dynamic-variable title without background variables replaces the whole
					// text, using the stored name for a choice lacking "%".
					if (showBackgroundVariables && !backgroundVariables) {
						if (!chosenVariable.startsWith("%"))
							chosenVariable = VarUtil.getName(taskerIndex);
						CollectionUtil.setText(editText, chosenVariable);
					} else {
						// The user-variable title also replaces the text; other titles insert at
						// the cursor through VarUtil.
						if (titleResId == R.string.dt_variable_select_user)
							CollectionUtil.setText(editText, chosenVariable);
						else
							VarUtil.insertVariable(HasArgsEdit.this, chosenVariable, editText);
					}
					CollectionUtil.setInputType(HasArgsEdit.this, editText, previousInputType);
					VarUtil.onVariableChosen(HasArgsEdit.this, index);
				}
			};
		} else {
			dmh = callback;
		}

		// The dialog posts its results to dmh.
		RadioListDialog dp = RadioListDialog.newInstance(this, dmh, titleResId);

		List<String> labels = new ArrayList<> ();
		if (extraVars   != null)
			labels.addAll(extraVars);
		labels.addAll(VarUtil.getBuiltInLabels(this, actionLabels, actionHelper.getExtraLabels()));
		// "boo" is the number of extra plus built-in labels, the boundary the handler uses between
		// built-in and user entries.
		dp.getArguments().putInt("boo", labels.size());

		List<String> variables = new ArrayList<> ();
		variables.addAll(labels);

		List<String> variablesTaskerNames = new ArrayList<String>();
		List<Integer> customOrBuiltIn  = new ArrayList<Integer>();
		// The standard title appends user variables and colours them, red for unavailable ones and
		// the icon colour for all others.
		if (titleResId == R.string.dialog_title_variable_select) {
			VarUtil.getUserVariables(this, variablesTaskerNames, customOrBuiltIn, false);
			int offset = variables.size();
			int iconColour = LockIconRes.getIconColour(this);
			int sysVarColour = LockIconRes.getAttrColour(this, R.attr.colourRed, "HasArgsEdit/svc12");

			// colours covers both parts of the list, so its indexes match the items shown.
			int[] colours = new int[offset + customOrBuiltIn.size()];
			for (int j = 0; j < offset; j++)
				colours[j] = iconColour;
			for (int j = 0; j < customOrBuiltIn.size(); j++) {
				colours[offset + j] = VarUtil.isAvailable(this, customOrBuiltIn.get(j)) ? iconColour : sysVarColour;
			}
			variables.addAll(variablesTaskerNames);
			dp.setColors(colours);
		} else if (showBackgroundVariables) {
			// The dynamic title appends user variables fetched with the background flag and sets
			// no colours.
			VarUtil
				.getUserVariables(this, variablesTaskerNames, customOrBuiltIn, true);
			variables.addAll(variablesTaskerNames);
		}

		// Items are the labels plus any user variables; long clicks and filtering are turned on.
		dp.setItemsFromList(variables);
		dp.setLongClicks(
				R.string.tip_long_click_variable_to_show_value_or_to_select_how_use_it,
				false);
		dp.setFilter(true);

		// Shown on the main thread since this may run from the label-loading callback.
		RxScheduler.runOnMain(() -> showPickerDialog(dp, dialogCallback));
	}

	/**
	 * The callback receives the dialog after show, letting callers adjust the shown dialog.
	 */
	private void showPickerDialog(RadioListDialog dp, Callback<RadioListDialog> dialogCallback) {
		dp.show(this);
		if (dialogCallback != null) {
			dialogCallback.call(dp);
		}
	}

	/**
	 * A null name does nothing; otherwise the lookup runs in the background and the handler gets
	 * the result on the main thread.
	 */
	protected final void resolveVariableValue (final int taskerIndex, final String variableName, final List<String> extraVars, final Callback<String> handler) {
		if (variableName == null)
			return;
		// processVariableValue blocks on its Single, so it is kept off the main thread.
		RxScheduler.runInBackground(() -> processVariableValue(variableName, taskerIndex, extraVars, handler));
	}

	/**
	 * Works out the stored name and a label, then fetches the value.
	 */
	private void processVariableValue(String variableName, int taskerIndex, List<String> extraVars, Callback handler) {
		String taskerVariableName = variableName;
		// A name without "%" and a non-negative index is replaced by the stored name for that
		// index.
		if (!taskerVariableName.startsWith("%") && taskerIndex >= 0)
			taskerVariableName = VarUtil.getName(taskerIndex);

		String actionLabel = actionHelper.getLabel(taskerVariableName);
		if (TextUtils.isEmpty(actionLabel))
			actionLabel = taskerVariableName;

		// Blocks this background thread until the Single yields.
		final String value = resolveVariableLabel(taskerVariableName, actionLabel, extraVars).blockingGet();

		// Empty results are dropped, so the handler runs only for non-empty values.
		if (!TextUtils.isEmpty(value) && handler != null) {
			RxScheduler.runOnMain(() -> handler.call(value));
		}
	}

	/**
	 * This version yields an empty string in both branches, so the handler above is skipped unless
	 * a subclass overrides it.
	 */
	protected Single<String> resolveVariableLabel(String taskerVariableName, String actionLabel, List<String> extraVars) {
		if (StringUtils.isVariableName(taskerVariableName) && actionLabel != null && actionLabel.startsWith("%")) {
		    return Single.just("");
        }
		// Shows the value through StringUtils unless the name is a variable whose label also
		// starts with "%".
		StringUtils.showValue(actionLabel, this);
		return Single.just("");
	}


	protected void showContent() {
		findViewById(R.id.content).setVisibility(View.VISIBLE);
	}
	protected void hideContent() {
		findViewById(R.id.content).setVisibility(View.INVISIBLE);
	}

	/**
	 * More than 2 lines becomes 999, effectively no limit; 1 or 2 are kept as given.
	 */
	protected void setMaxLinesFor(int index, int lines) {
		editTexts[index].setMaxLines((lines > 2) ? 999 : lines);
	}

	/**
	 * Only added when there is no physical keyboard.
	 */
	protected void setFocusClearListener(View view) {
		if (!CollectionUtil.hasPhysicalKeyboard()) {
			view.setOnTouchListener((v, event) -> clearEditFocus(v, event));
		}
	}

	/**
	 * Clears focus from every argument field on touch.
	 */
	private boolean clearEditFocus(View view, MotionEvent event) {
		if (editTexts != null) {
			for (EditText editText : editTexts) {
				if (editText != null && editText.hasFocus())
					editText.clearFocus();
			}
		}
		// Returning false leaves the touch unconsumed so the view's normal handling continues.
		return false;
	}

	/**
	 * Views are released after the parent's destroy; methods that index these arrays without a
	 * null check must not run afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		conditionLabel = null;
		conditionLayout = null;
		conditionVarButton = null;
		conditionChooseButton = null;
		conditionJavaObjectButton = null;
		conditionAnchor = null;
		conditionAddButton = null;

		prefs = null;
		resources = null;
		dialog = null;

		outerLayouts = null;
		frames = null;
		seekBars = null;
		labels = null;
		editTexts = null;
		valueTexts = null;
		checkBoxes = null;
		spinners = null;
		iconFrames = null;
		icons= null;
		cropButtons = null;
		helpButtons = null;
		plusButtons = null;
		minusButtons = null;
		swapButtons = null;
		chooseButtons = null;
		varButtons = null;
		problemIcons = null;
	}

	/**
	 * Flips the flag only; callers redraw the row.
	 */
	protected void toggleDirectInput(int position) {
		directInput[position] = !directInput[position];
	}

	/**
	 * Returns the icon URI text to show when switching a type-4 argument with a non-default icon
	 * into direct mode, and null in every other case.
	 */
	protected String toggleIconDirectInput(ArgValues avs, int position) {
		String iconText = null;

		toggleDirectInput(position);
		// Switching off direct mode for a type-4 argument clears both the field and the stored
		// icon.
		if (directInput[position]) {
			if (avs.getArgType(position) == 4 && !avs.getIcon(position).isDefault()) {
				Uri uri = avs.getIcon(position).getUri(this);
				if (uri != null)
					iconText = uri.toString();
			}
		} else {
			// A type-4 argument here is an icon argument, per updateDirectInput.
			if (avs.getArgType(position) == 4) {
				editTexts[position].setText("");
				avs.getIcon(position).clear();
			}
		}
		return iconText;
	}

	/**
	 * Does nothing unless the row is in direct mode.
	 */
	protected void updateDirectInput(ArgValues argValues, int position, String inputText, boolean gotIcon) {
		if (directInput[position]) {
			int argType = argValues.getArgType(position);
			// Icons take the given text and a one-time tip, apps show an info dialog, and every
			// other type shows the slider tip.
			if (argType == 4) { // icon
				if (inputText != null)
					CollectionUtil.setText(editTexts[position], inputText);

				TipDialogHelper.showTipOnce(this, R.string.tip_icon_direct_input);
			} else if (argType == 2) { // app
				Dialogs.info(this, R.string.test_app_name, R.string.tip_app_package_or_name).subscribe();
			} else
				TipDialogHelper.showTipOnce(this, R.string.tip_slider_direct_input);

			editTexts[position].requestFocus();
		}
	}

	/**
	 * The icon's own direct flag forces direct mode on; this never turns it off.
	 */
	protected boolean setupDirectInput(TaskIcon ti, int position) {
		boolean direct = ti.isDirect();
		// A direct icon marks the row as direct so later toggles start from that state.
		if (direct)
			directInput[position] = true;
		if (directInput[position]) {
			editTexts[position].setLines(1);
			DialogUtil.setupEditText(editTexts[position], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			String iconText = ti.getDirectValue();
			// An empty direct value starts as "%" with the cursor after it.
			if (TextUtils.isEmpty(iconText))
				editTexts[position].setText("%");
			else
				editTexts[position].setText(iconText);

			CollectionUtil.moveCursorToEnd(editTexts[position]);
		}
		return directInput[position];
	}

	/**
	 * Only direct rows copy their text into the icon's direct value.
	 */
	protected void saveArgValue(ArgValues argValues, int position) {

		if (directInput[position]) {
			String icon_slider_or_app = CollectionUtil.getText(editTexts[position]);
			argValues.getIcon(position).setDirectValue(icon_slider_or_app);
		}
	}

	/**
	 * Copies the field text into the argument unconditionally.
	 */
	protected void applyArgValue(ArgValues argValues, int position) {

		String value = CollectionUtil.getText(editTexts[position]);
		argValues.getArg(position).setValue(value);
	}

	/**
	 * Only direct rows are checked; other rows pass.
	 */
	protected boolean validateArgText(int position, String missingText) {
		String text = CollectionUtil.getText(editTexts[position]);

		// An empty field or an array reference without a single element fails, returning the
		// result of CollectionUtil.error.
		if (directInput[position]) {
			if (text.length() == 0)
				return CollectionUtil.error(this, R.string.f_zero_length_string, missingText);
			else if (VarUtil.isArray(text) && !VarUtil.isArrayElement(text))
				return CollectionUtil.error(this, R.string.f_bad_array_single_reference, missingText);
		}
		return true;
	}

	/**
	 * Sets up a single-line text field showing the arg's value, or "%" when it is unset, with the
	 * cursor at the end.
	 */
	protected void setupTextArg(TextArg ta, int position) {
		editTexts[position].setLines(1);
		DialogUtil.setupEditText(editTexts[position], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The field shows the arg's value only if one is set.
		if (ta.isSet())
			editTexts[position].setText(ta.getValue());
		else
			editTexts[position].setText("%");
		CollectionUtil.moveCursorToEnd(editTexts[position]);
	}

	/**
	 * True only for views tagged as a condition right side.
	 */
	protected boolean isRhsView(View view) {
		return view != null &&
				   isLhsOrRhs(view) &&
				   getViewTag(view).startsWith("rhs");
	}

	/**
	 * Condition fields are recognised by the "lhs" and "rhs" tags set in bindConditionRow.
	 */
	protected boolean isLhsOrRhs(View view) {
		if (view != null) {
			String tag = getViewTag(view);
			return tag.startsWith("lhs") || tag.startsWith("rhs");
		} else
			return false;
	}

	/**
	 * Tags are cast to String, so any view passed here must have a string tag or none.
	 */
	protected String getViewTag(View view) {
		Object tag = view.getTag();
		return tag == null ? "" : (String) tag;
	}

	/**
	 * Checks each condition row in order and stops at the first problem, focusing the bad field
	 * and returning the error result.
	 */
	protected boolean validateConditions(
			boolean requireLocalVars,
			boolean lhsAsStringOk,
			boolean localVarsAllowed) {

		int i = 0;
		while (i < conditionAnchor.getChildCount()) {
			// Only even children are condition rows; odd children are boolean joiners and are
			// skipped.
			if (i % 2 == 0) {
				View cond = conditionAnchor.getChildAt(i);
				TextView leftView = cond.findViewById(R.id.lhs);
				TextView rightView = cond.findViewById(R.id.rhs);
				Button opButton = cond.findViewById(R.id.op);

				String varName = CollectionUtil.getText(leftView);

				if (varName.length() == 0) {
					leftView.requestFocus();
					return CollectionUtil.error(this, R.string.f_condition_variable_name);
				}

				// A left side without "%" passes only when lhsAsStringOk; "%" alone and invalid
				// variable names fail.
				if (!varName.startsWith("%")) {
					if (!lhsAsStringOk) {
						leftView.requestFocus();
						return CollectionUtil.error(this, R.string.f_condition_variable_name);
					}
				} else { // starts with %
					if (varName.length() == 1) { // but thats all
						leftView.requestFocus();
						return CollectionUtil.error(this, R.string.f_condition_variable_name);
					} else {
						if (!VarUtil.isVariable(varName)) {
							leftView.requestFocus();
							return CollectionUtil.error(this, R.string.err_bad_variable_name, varName);
						}
					}
				}

				// A right side is required unless the operator is unary.
				if (
					!Expr.isUnary(getOperator(opButton)) &&
					CollectionUtil.getText(rightView).length() == 0
				) {
					rightView.requestFocus();
					return CollectionUtil.error(this, R.string.f_condition_rhs);
				}

				// When local variables are required, the name must be a valid reference and
				// built-ins must be dynamic.
				if (requireLocalVars)
				{
					if (!VarUtil.isValidReference(varName)) {
						leftView.requestFocus();
						return CollectionUtil.error(this, R.string.f_bad_variable_reference, varName);
					}
					if (VarUtil.isBuiltIn(varName) && !VarUtil.isDynamic(varName)) {
						leftView.requestFocus();
						return CollectionUtil.error(this, R.string.seedit_err_builtin_var_not_dynamic);
					}
				}
				// The error text names the condition label when local names are not allowed.
				if (!localVarsAllowed && VarUtil.isLocalName(varName)) {
					leftView.requestFocus();
					return CollectionUtil.error(this, R.string.f_no_local_vars, CollectionUtil.getText(conditionLabel));
				}
			}
			i++;
		}

		return true;
	}

	protected void setConditionLabel(int resId) {
		conditionLabel.setText(ResourceStrings.getString(this, resId));
	}

	/**
	 * Adds one condition row, first adding a boolean joiner row when rows already exist, so
	 * children keep alternating.
	 */
	protected void addConditionRow(Condition condition, BoolType boolType, boolean animate) {
		LayoutInflater inflater = LayoutInflater.from(this);

		// The joiner goes before the new row, giving [cond, bool, cond].
		if (conditionAnchor.getChildCount() > 0) {
			final Button boolButton;
			ViewGroup b = (ViewGroup) inflater.inflate(R.layout.condition_bool, null);
			conditionAnchor.addView(b);
			boolButton = b.findViewById(R.id.bool);
			// A missing bool type uses the list's default.
			if (boolType == null)
				boolType = ConditionList.defaultBoolType();
			setBoolText(boolButton, boolType.ordinal());
			boolButton.setOnClickListener(v -> getBoolTypeAndPick(boolButton));
			b.setVisibility(View.VISIBLE);
		}

		// A null condition gives an empty row.
		if (condition == null)
			condition = new Condition();

		final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.condition, null);
		conditionAnchor.addView(row);

		bindConditionRow(row, condition);

		// Animation needs the caller's request, the animation setting and SDK 16 or later; if the
		// fade cannot start the row is shown at once and the animation is marked done.
		boolean useAnimation = animate && Settings.useAnimations(this) && CollectionUtil.getSdkVersion() >= 16;
		if (useAnimation && !FadeAnimation.start(this, row, R.anim.fadein, 0L, 400L, new FadeAnimation() {
			@Override
			public void onEnd() {
				row.setVisibility(View.VISIBLE);
				done();
			}
		})) {
			Log.info("HasArgsEdit", "addConditionLayout: fadeIn animation error");
			row.setVisibility(View.VISIBLE);
			FadeAnimation.done();
		}

		((TextView)row.findViewById(R.id.lhs)).requestFocus();
	}

    /**
     * Fills a condition row and wires its buttons.
     */
    protected void bindConditionRow(ViewGroup conditionRow, Condition condition) {
		TextView leftView = conditionRow.findViewById(R.id.lhs);
		TextView rightView = conditionRow.findViewById(R.id.rhs);
		Button opButton = conditionRow.findViewById(R.id.op);
		ImageButton remButton = conditionRow.findViewById(R.id.remove);
		CollectionUtil.setContentDescription(remButton, R.string.ml_delete, true);

		leftView.setText(condition.getLeft());
		rightView.setText(condition.getRight());
		// These tags let isLhsOrRhs and isRhsView recognise the fields.
		leftView.setTag("lhs");
		rightView.setTag("rhs");

		// Hints are applied only when setConditionOptions gave an id other than -1.
		if (lhsHintRes != -1)
			leftView.setHint(ResourceStrings.getString(this, lhsHintRes));
		if (rhsHintRes != -1)
		    rightView.setHint(ResourceStrings.getString(this, rhsHintRes));

		setOperatorText(opButton, condition.getOperator());
		rightView.setVisibility(Expr.isUnary(condition.getOperator()) ? View.INVISIBLE : View.VISIBLE);

		// Removal is ignored while a fade is running, so rows are not removed mid-animation.
		remButton.setOnClickListener(v -> {
			invalidateOptionsMenu();
			if (!FadeAnimation.isRunning())
				removeConditionRow(conditionRow);
		});

		opButton.setOnClickListener(v -> {
			showOpPicker(conditionRow, opButton, rightView);
		});
	}

	/**
	 * The operator's ordinal indexes the condition_operators array, so that array must follow the
	 * order of Expr.Op.
	 */
	protected void setOperatorText(Button opButton, Expr.Op operator) {
		opButton.setText(ResourceStrings.getStringArray(this, R.array.condition_operators)[operator.ordinal()]);
	}

	/**
	 * Joiner buttons sit in the odd children.
	 */
	protected List<Button> getBoolButtons() {
		List<Button> list = new ArrayList<>();
		int count = conditionAnchor.getChildCount();
		for (int i = 0; i < count; i++) {
			if (i % 2 == 1)
				list.add((Button) conditionAnchor.getChildAt(i).findViewById(R.id.bool));
		}
		return list;
	}

	/**
	 * Remove buttons sit in the even children, the condition rows.
	 */
	protected List<ImageButton> getRemoveButtons() {
		List<ImageButton> list = new ArrayList<>();
		for (int i = 0; i < conditionAnchor.getChildCount(); i++) {
			if (i % 2 == 0)
				list.add((ImageButton)conditionAnchor.getChildAt(i).findViewById(R.id.remove));
		}
		return list;
	}

	/**
	 * With one row the remove button is hidden unless allowSingleRemove; with more rows all are
	 * shown.
	 */
	protected void updateRemoveButtons() {
		if (!removeButtonsEnabled) // leave visible
			return;

		List<ImageButton> rbs = getRemoveButtons();
		// A single row where allowSingleRemove is true is left unchanged.
		if (rbs.size() == 1) {
			if (!allowSingleRemove())
				rbs.get(0).setVisibility(View.GONE);
		} else {
			for (ImageButton rb : rbs)
				rb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts how many joiners use each bool type, then offsets each joiner horizontally from those
	 * counts.
	 */
	protected void refreshBoolButtons() {
		List<Button> boolButtons = getBoolButtons();
		int[] bottomRowUsed = new int[BoolType.values().length];

		for (Button b : boolButtons) {
			BoolType boolType = getBoolType(b);
			bottomRowUsed[ConditionList.boolIndex(boolType)]++;
		}
		for (Button b : boolButtons)
			positionBoolButton(b, bottomRowUsed);
	}

	protected void setBoolText(Button button, int buttonIndex) {
		button.setText(ConditionList.getBoolLabels(getResources())[buttonIndex]);
	}

	/**
	 * Unused lower types are skipped so used types sit next to each other.
	 */
	protected void positionBoolButton(Button button, int[] bottomRowUsed) {
		int buttonIndex = ConditionList.boolIndex(getBoolType(button));
		int shift = 0;
		// shift counts lower bool types that no joiner uses.
		for (int i = 0; i < buttonIndex; i++)
			if (bottomRowUsed[i] == 0)
				shift++;

		int width = button.getLayoutParams().width;
		// x is (width - width/3) times the packed position; with counts {2,0,1}, a type-2 button
		// of width 90 moves to 60.
		button.setX((width - width/3) * (buttonIndex - shift));
	}

	/**
	 * Unrecognised text falls back to EqualsString.
	 */
	protected Expr.Op getOperator(Button button) {
		int position = CollectionUtil.indexOf(button.getText().toString(), ResourceStrings.getStringArray(this, R.array.condition_operators));
		if (position == -1)
			return Expr.Op.EqualsString;
		return Expr.Op.values()[position];
	}

	/**
	 * Unrecognised text falls back to the first bool type.
	 */
	protected BoolType getBoolType(Button button) {
		int position = CollectionUtil.indexOf(button.getText().toString(), ConditionList.getBoolLabels(getResources()));
		if (position == -1)
			position = 0;
		return BoolType.values()[position];
	}

	public boolean hasConditions() {
		return conditionAnchor != null &&
				   conditionAnchor.getChildCount() > 0;
	}

	/**
	 * Sets the chosen operator and shows or hides the right side to match.
	 */
	protected void showOpPicker(final ViewGroup row, final Button opButton, final TextView rightView) {

		Handler onSelect = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int item = msg.getData().getInt("index");
					setOperatorText(opButton, Expr.Op.values()[item]);
					int oldRightVis = rightView.getVisibility();
					int newRightVis = Expr.isUnary(getOperator(opButton)) ? View.INVISIBLE : View.VISIBLE;
					rightView.setVisibility(newRightVis);
					// A right side that becomes visible again is cleared and focused so no old
					// value is kept.
					if (oldRightVis != View.VISIBLE && newRightVis == View.VISIBLE) {
						rightView.setText("");
						rightView.requestFocus();
					}
					updateConditionVisibility();
				}
			}
		};
		RadioListDialog dp = RadioListDialog.newInstance(this, onSelect, R.string.dialog_title_op_select);
        dp.setItems(ResourceStrings.getStringArray(this, R.array.condition_operators_long));
        dp.show(this);
	}

	/**
	 * Finds the row's index; the joiner removed with it is the one before a last row, or the one
	 * after any other row.
	 */
	private void removeConditionRow(ViewGroup cond) {
		int condIndex = 0;
		boolean lastRepositioned = false;
		while (condIndex < conditionAnchor.getChildCount() && !conditionAnchor.getChildAt(condIndex).equals(cond))
			condIndex++;
		// A row not found gives -1, which removeRowViews skips.
		if (condIndex == conditionAnchor.getChildCount())
			condIndex = -1;

		// Only the last row takes the joiner before it.
		if (condIndex == conditionAnchor.getChildCount()-1) // last
			lastRepositioned = true;

		int boolIndex;
		// After the row is removed the following joiner shifts into condIndex; with
		// [c0,b0,c1,b1,c2], removing c1 clears index 2 twice and leaves [c0,b0,c2], while removing
		// c2 clears 4 then 3.
		if (conditionAnchor.getChildCount() > 1) {
			boolIndex = lastRepositioned
							? condIndex - 1
							: condIndex;
		} else // only condition, no bools
			boolIndex = -1;

		// With animations the row fades out before its views are removed; if the fade cannot start
		// they are removed at once.
		if (Settings.useAnimations(this) && CollectionUtil.getSdkVersion() >= 16) {
			final int _removeCondition = condIndex;
			final int _removeBool = boolIndex;
			if (!FadeAnimation.start(this, conditionAnchor.getChildAt(condIndex), R.anim.fadeout, 0L, 300L, new FadeAnimation() {
				@Override
				public void onEnd() {
					removeRowViews(_removeCondition, _removeBool);
					done();
				}
			})) {
				Log.info("HasArgsEdit", "removeConditionLayout: condIndex: " + condIndex + " boolIndex " + boolIndex + ": fadeOut animation error");
				removeRowViews(condIndex, boolIndex);
				FadeAnimation.done();
			}
		} else
			removeRowViews(condIndex, boolIndex);
	}

	/**
	 * Bounds checks allow for the child list changing while a fade ran.
	 */
	private void removeRowViews(int condIndex, int boolIndex) {
		if (conditionAnchor != null) {
			// The row is removed before the joiner, which is what the indexes from
			// removeConditionRow expect.
			if (condIndex >= 0 && condIndex < conditionAnchor.getChildCount())
				conditionAnchor.removeViewAt(condIndex);
			if (boolIndex >= 0 && boolIndex < conditionAnchor.getChildCount())
				conditionAnchor.removeViewAt(boolIndex);
			refreshBoolButtons();
			updateRemoveButtons();
			updateConditionVisibility();
		}
	}

	/**
	 * Sets the chosen bool type on the joiner and repositions all joiners.
	 */
	private void getBoolTypeAndPick (final Button b) {

		Handler onSelect = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					int item = msg.getData().getInt("index");
					setBoolText(b, item);
					refreshBoolButtons();
				}
			}
		};

		RadioListDialog dp = RadioListDialog.newInstance(this, onSelect, R.string.dialog_title_op_select);
        dp.setItems(ConditionList.getBoolLabelsLong(getResources()));
        dp.show(this);
	}

	/**
	 * conditionLayout takes the configured visibility, while the anchor and its buttons are GONE
	 * when there are no rows.
	 */
	public void updateConditionVisibility() {
		int visibility = conditionVisibility;
		if (conditionAnchor.getChildCount() == 0) // anchor empty, no controls
			visibility = View.GONE;
		// The layout itself uses the configured value even when there are no rows.
		conditionLayout.setVisibility(conditionVisibility);
		conditionAnchor.setVisibility(visibility);
		conditionVarButton.setVisibility(visibility);
		conditionChooseButton.setVisibility(visibility);
		if (conditionJavaObjectButton != null)
			conditionJavaObjectButton.setVisibility(visibility);
	}

	/**
	 * Stored for rows bound later; existing rows keep their hints.
	 */
	protected void setConditionOptions(boolean allowRemoveButtons, int labelResLeft, int labelResRight) {
		lhsHintRes = labelResLeft;
		rhsHintRes = labelResRight;
		removeButtonsEnabled = allowRemoveButtons;
	}

	protected void setConditionVisibility(int visibility) {
		conditionVisibility = visibility;
	}

	/**
	 * Returns null when there are no rows.
	 */
	public ConditionList getConditions() {
		ConditionList cl = null;
		int children = conditionAnchor.getChildCount();
		if (children > 0) {
			cl = new ConditionList();
			int conditionIndex = 0;
			// A joiner at odd i links the previous two conditions: i=1 sets (0,1) and i=3 sets
			// (1,2).
			for (int i = 0; i < children; i++) {
				ViewGroup child = (ViewGroup) conditionAnchor.getChildAt(i);
				if (i % 2 == 0) {
					TextView leftView = child.findViewById(R.id.lhs);
					TextView rightView = child.findViewById(R.id.rhs);
					Button opButton = child.findViewById(R.id.op);
					cl.addCondition(new Condition(getOperator(opButton), CollectionUtil.getText(leftView), CollectionUtil.getText(rightView)));
					conditionIndex++;
				} else {
					Button boolButton = child.findViewById(R.id.bool);
					BoolType boolType = getBoolType(boolButton);
					// conditionIndex already counts the condition just before this joiner.
					cl.setBool(conditionIndex-1, conditionIndex, boolType);
				}
			}
		}
		return cl;
	}



	public void loadConditions(ArgValues avs) {
		setConditions(avs.getConditions());
	}

	/**
	 * Rebuilds the rows from the list; a null list leaves the anchor empty.
	 */
	public void setConditions(ConditionList conditions) {
		if (conditionAnchor == null)
			return;

		conditionAnchor.removeAllViews();
		if (conditions == null)
			return;

		// The first condition has no joiner; each later one takes the bool linking it to the one
		// before.
		for (int i = 0; i < conditions.size(); i++) {
			Condition c = conditions.get(i);
			BoolType b = null;
			if (i > 0)
				b = conditions.getBool(i-1, i);
			addConditionRow(c, b, false);
		}
		refreshBoolButtons();
		updateRemoveButtons();
		updateConditionVisibility();
	}

	/**
	 * Returns false for views that are not condition controls so the caller can handle them.
	 */
	public boolean handleConditionClick(View view, ArgValues avs) {
		if (conditionAddButton.equals(view)) {
			if (!FadeAnimation.isRunning()) {
				addConditionRow(null, null, true);
				refreshBoolButtons();
				updateRemoveButtons();
				updateConditionVisibility();
				invalidateOptionsMenu();
			}
		} else if (
				conditionVarButton.equals(view) ||
						conditionChooseButton.equals(view)
				) {
			// The variable and choose buttons refocus the focused field unless it is a right side.
			EditText varEdit = findFocusedEditText(avs);
			if (varEdit != null && !isRhsView(varEdit))
				varEdit.requestFocus();
		} else if (
				conditionJavaObjectButton != null &&
						conditionJavaObjectButton.equals(view)
				) {
			EditText varEdit = findFocusedEditText(avs);
			if (varEdit != null && !isRhsView(varEdit)) {
				varEdit.requestFocus();
			}
		} else
			return false;
		return true;
	}

	/**
	 * Hook for subclasses, empty here.
	 */
	protected void onArgBound(int position, ArgValues avs) { }
	protected boolean allowSingleRemove() {
		return false;
	}

	/**
	 * Called by refreshEditTexts for each given row.
	 */
	public abstract void onValueSelected(int index);
	@Override
	public abstract void onClick(View v);
	/**
	 * Base answer is false; subclasses override it.
	 */
	public boolean isCustomArg () { return false; }

	/**
	 * Empty because initActivity reads the saved state before super.onCreate.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// saved state is read in initActivity
	}

}
