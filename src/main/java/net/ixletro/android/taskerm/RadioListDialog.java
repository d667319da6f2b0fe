/*
 * Shows a pick list in a dialog fragment, as a list or a grid, with optional icons, detail lines,
 * text colours, a live filter and up to three buttons, and reports each pick to a Handler. Setup
 * goes into the arguments Bundle made by newInstanceWithTitle, so a factory must run before any
 * fluent setter; items, icons, details and colours live in fields saved by onSaveInstanceState and
 * read back in onCreate. onCreateDialog builds the views, RadioAdapter maps filtered rows to item
 * indices, and sendResult sends what 1 for a pick, 2 for a long press, 3 to 5 for the buttons.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.dialog.TaskDialogResult;
import com.fenvolia.taskerm.helper.DialogHelper;
import com.fenvolia.taskerm.helper.FragmentHost;
import com.fenvolia.taskerm.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class RadioListDialog extends HandlerDialogFragment {
    private TaskIcon[] icons = null;  // null when there are no icons
    private EditText filterEdit = null;
    /**
     * Copy of items taken before sortItems reorders them; while set, results report an item's
     * index in this unsorted order. setItemsAndIcons clears it.
     */
    private CharSequence[] originalItems = null;
    /**
     * Rows to show, already turned into styled text when html is on; icons, details and colors are
     * indexed in step with it.
     */
    private CharSequence[] items = null;
    private String[] details = null;
    private int[] colors= null;
    private boolean html = false;
    private DialogHelper dialogHelper =
      new DialogHelper(new FragmentHost(this));

    /**
     * Set by onCreateDialog; item clicks and the filter's Done key dismiss through it.
     */
    private Dialog dialog = null;

    public boolean getHtml() { return html; }
    public void setHtml(boolean html) { this.html = html; }

    public static RadioListDialog newInstance(Context context, Handler handler, int titleResourceId) {
        return newInstanceWithTitle(handler, ResourceStrings.get(context, titleResourceId));
    }

    /**
     * The only place here that creates the arguments Bundle, which every setter below writes into,
     * so setters called on an instance from the no-argument constructor have no Bundle.
     */
    public static RadioListDialog newInstanceWithTitle(Handler handler, String initialTitle) {
        RadioListDialog rdf = new RadioListDialog(handler);

        Bundle b = new Bundle();
        b.putString("title", initialTitle);
        rdf.setArguments(b);

        return rdf;
    }

    public RadioListDialog() {
    }

    @SuppressLint("ValidFragment")
    public RadioListDialog(Handler dialogHandler) { super(dialogHandler); }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Icons are stored as XML strings of their bundles; a null icon stays null so positions
        // still match the items.
        if (icons != null) {
            String[] iconBundleStrings = new String[icons.length];
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] == null) {
                    iconBundleStrings[i] = null;
                } else {
                    iconBundleStrings[i] = icons[i].toBundle(0).toXml();
                }
            }
            b.putStringArray("itr", iconBundleStrings);
        }

        b.putStringArray("icn", StringUtils.toStringArray(items));
        if (originalItems != null) {
            b.putStringArray("ico", StringUtils.toStringArray(originalItems));
        }

        if (details != null)
            b.putStringArray("de", details);

        if (colors != null)
            b.putIntArray("col", colors);
    }
    
    public RadioListDialog setLongClicks(int id) {
      return setLongClicks(id, true);
    }

    /**
     * Stores the info resource id shown when the dialog is built, where -1 shows none, and whether
     * a long press closes the dialog; long presses are listened for only once this has been
     * called.
     */
    public RadioListDialog setLongClicks(int id, boolean dismissOnLong) {
      Bundle b = getArguments();

      b.putInt("wantLongClicks", id);
      b.putBoolean("longClicksDismiss", dismissOnLong);
      return this;
    }

    public RadioListDialog setPositiveText(String text) {
      getArguments().putString("button_positive", text);
      return this;
    }

    public RadioListDialog setNegativeText(String text) {
      getArguments().putString("button_negative", text);
      return this;
    }

    public RadioListDialog setNeutralText(String text) {
      getArguments().putString("button_neutral", text);
      return this;
    }

    public RadioListDialog setFilter(boolean wantFilter) {
      if (wantFilter) {
        getArguments().putBoolean("wantFilter", true);
      } else {
        getArguments().remove("wantFilter");
      }
      return this;
    }

    /**
     * Only has an effect together with the filter, since the focus is requested on the filter box.
     */
    public RadioListDialog setFilterFocus(boolean wantFilterFocus) {
      if (wantFilterFocus) {
        getArguments().putBoolean("wantFilterFocus", true);
      } else {
        getArguments().remove("wantFilterFocus");
      }
      return this;
    }

    public RadioListDialog setDialogText(String text) {
      getArguments().putString("dialogText", text);
      return this;
    }

    public RadioListDialog setTheme(Integer themeResId) {
      // A null theme is stored as 0.
      if (themeResId == null) themeResId = 0;
      getArguments().putInt("theme", themeResId);
      return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // restored without its handler (the host was recreated): no one would get the result
        if (savedInstanceState != null && handler == null)
            dismiss();
        if (savedInstanceState != null) {
            TaskIcon[] iconsFromBundle = null;
            // restore icons from icon bundle strings
            if (savedInstanceState.containsKey("itr")) {
                String[] iconBundleStrings = savedInstanceState.getStringArray("itr");
                iconsFromBundle = new TaskIcon[iconBundleStrings.length];
                for (int i = 0; i < iconBundleStrings.length; i++) {
                    if (iconBundleStrings[i] == null) {
                        iconsFromBundle[i] = null;
                    } else {
                        iconsFromBundle[i] = new TaskIcon(new ActionBundle(iconBundleStrings[i]));
                    }
                }
            }

            // Order matters here: setItemsAndIcons resets originalItems, so that field is read
            // back only after this call.
            setItemsAndIcons(savedInstanceState.getStringArray("icn"), iconsFromBundle) ;
            originalItems =
                    savedInstanceState.containsKey("ico") ? savedInstanceState.getStringArray("ico") : null;

            details = savedInstanceState.containsKey("de") ? savedInstanceState.getStringArray("de") : null;
            colors = savedInstanceState.containsKey("col") ? savedInstanceState.getIntArray("col") : null;
        }
    }

    /**
     * Done on the keyboard picks adapter position 0, which is the first row that passes the
     * current filter, and picks nothing when no row passes. It returns false, so the editor still
     * does its own Done handling.
     */
    private boolean onFilterEditorAction(AbsListView lv, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        
        if (dialog == null || lv.getAdapter().getCount() == 0) return false;
        sendResult(dialog, 1, lv, 0, true);
        
        return false;
    }

    /**
     * Button results carry no data bundle, since the index passed is -1.
     */
    private void onPositiveClick(DialogInterface dialog, int v) { sendResult(dialog, 3, null, -1, true); }
    private void onNegativeClick(DialogInterface dialog, int v) { sendResult(dialog, 4, null, -1, true); }
    private void onNeutralClick(DialogInterface dialog, int v) { sendResult(dialog, 5, null, -1, true); }
    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    private boolean onItemLongClick(Bundle args, Dialog dialog,  AdapterView<?> av, View v, int i, long l) {
        sendResult(dialog, 2, av, i, args.getBoolean("longClicksDismiss", true));
        return true;
    }
    private void onItemClick(AdapterView<?> av, View v, int i, long l) { sendResult(dialog, 1, av, i, true); }

    /**
     * Sends what set to type, adding a copy of the arguments plus the picked text and index when a
     * row was picked, then hides the filter keyboard and dismisses if asked. With no handler
     * nothing is sent, hidden or dismissed.
     */
    private void sendResult(DialogInterface dialog, int type, AdapterView<?> av, int index, boolean wantDismiss) {
        final CharSequence[] itemsSnapshot = items;

        Handler dialogHandler = handler;
        if (dialogHandler == null) return;

        Message m = dialogHandler.obtainMessage();
        m.what = type;

        if ((av != null) && (index >= 0) && (itemsSnapshot != null) && (itemsSnapshot.length > 0)) {
            // the following to handle filtering
            int i = (int) av.getAdapter().getItemId(index);
            Bundle bb = new Bundle();

            bb.putAll(getArguments());
            // Example: items b, a sorted to a, b leave originalItems as b, a, so picking row 0
            // sends text a with index 1.
            bb.putString("text", StringUtils.asString(itemsSnapshot[i]));
            // index in the unsorted item list, if the items were sorted
            bb.putInt("index", (originalItems != null) ? 
                                  CollectionUtil.indexOf(StringUtils.asString(itemsSnapshot[i]),
                                  StringUtils.toStringArray(originalItems))
                            : i);
            m.setData(bb);
        }

        dialogHandler.sendMessage(m);

        if (filterEdit != null) {
          CollectionUtil.setKeyboardVisible(getActivity(), filterEdit, false, InputMethodManager.HIDE_NOT_ALWAYS, -1);
        }

        if (wantDismiss) {
            dialog.dismiss();
        }
    }

    public RadioListDialog setSelected(int position) {
        getArguments().putInt("selected", position);
        return this;
    }

    /**
     * Null entries are logged and skipped, the array is trimmed to the count kept and sorted in
     * natural string order, e.g. b, null, a gives a, b; html conversion follows from setItems.
     */
    public RadioListDialog setItemsFromSet(Set<String> s) {
        String[] a = new String[s.size()];
        int ai = 0;
        for (String si : s) {
            if (si == null) {
                Log.d("RDF", "null list element");
            } else {
                a[ai++] = si;
            }
        }

        a = Arrays.copyOf(a, ai);
        Arrays.sort(a);
        setItems(a);

        return this;
    }

    /**
     * Records the current order as unsorted and sorts with no include or exclude pattern.
     */
    public RadioListDialog clearSort() { return sortItems(null, null); }

    /**
     * Maps visible rows to indices in items through filteredIndices; null means no filter, so a
     * row and its index are the same number.
     */
    public class RadioAdapter extends BaseAdapter {
        private ArrayList<Integer> filteredIndices = null;
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        public void applyFilter(String filter) { filterItems(filter); notifyDataSetChanged(); }

        private void filterItems(String sFilter) { // setup filtered index array
            // Rebuilt from the current items on each change; applyFilter then refreshes the list
            // so getCount and getView see the new mapping.
            filteredIndices = StringUtils.filterIndices(sFilter, items);
        }

        /**
         * Returns the index in items rather than the row, which sendResult relies on; if the
         * lookup throws, the row itself is returned.
         */
        @Override public final long getItemId(int position) {
            try {
                return (filteredIndices == null) ?
                    position 
                    : 
                    filteredIndices.get(position).intValue();
            } catch (Throwable t) {
                return position;
            }
        }
        
        @Override public final Object getItem(int position) {
            return (filteredIndices == null) ?
                    items[position]
                    :
                    items[filteredIndices.get(position).intValue()];
        }

        @Override public final int getCount() {
            return (filteredIndices == null) ?
                        items.length
                        :
                        filteredIndices.size();
        }
        
        class ViewHolder {
          TextView titleView = null, detailView = null;
          ImageView iconView = null;
        }
        
        @Override
        public View getView(int position, View cv, ViewGroup parentView) {
            Context themedContext =
              parentView.getContext();
           
            ContextThemeWrapper themedWrapper = null;
            if ((themedWrapper = dialogHelper.getThemedContext()) != null) {
              themedContext = themedWrapper;
            }
            
            if (filteredIndices != null) {
              // From here position is an index in items, so icons, colors and details line up with
              // the text shown.
              position = filteredIndices.get(position).intValue();
            }
            
            ViewHolder holder = null;
            
            // Views are recycled through a ViewHolder; whether a row has a detail line depends on
            // whether details existed when the view was first inflated.
            if (cv == null) {
                holder = new ViewHolder();
                if (details == null) {
                    cv = inflater.inflate(R.layout.radio_dialog_item, null);
                } else {
                    cv = inflater.inflate(R.layout.radio_dialog_item_details, null);
                    holder.detailView = (TextView) cv.findViewById(android.R.id.text2);
                }
                
                 holder.titleView = (TextView) cv.findViewById(android.R.id.text1);
                 dialogHelper.styleTextView(holder.titleView);
                 holder.iconView = (ImageView) cv.findViewById(R.id.icon);
                
                 cv.setTag(holder);
             } else {
                 holder = (ViewHolder) cv.getTag();
             }

            // Update the ImageView with the correct asset index.
            // Or set it to invisible
            final int selected =
              (getArguments().containsKey("selected")) ?
                getArguments().getInt("selected") : -1;

            // With a selected index, that row gets the previous-item icon from the theme and every
            // other row an invisible one so the text stays aligned; per-item icons show only when
            // nothing is selected.
            if (selected == position) {
              holder.iconView.setImageResource(LockIconRes.resolveAttr(themedContext, R.attr.iconPrevious));
              holder.iconView.setVisibility(View.VISIBLE);
            } else if (selected != -1) {
              holder.iconView.setVisibility(View.INVISIBLE);
            } else {
                // GONE when there are no icons at all; INVISIBLE for a missing icon or a null
                // drawable, so the icon column keeps its width.
                if (icons == null) {
                    holder.iconView.setVisibility(View.GONE);
                } else {
                    if (icons[position] != null) {
                        try {
                            Drawable d = icons[position].getDrawable(themedContext);
                            if (d != null) {
                                int colour = ThemeUtils.getIconColor(themedContext);
                                ThemeUtils.tintIcon(themedContext, icons[position], d, colour);
                                holder.iconView.setImageDrawable(d);
                                CollectionUtil.setVisible(holder.iconView, true);
                            } else {
                                holder.iconView.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            CollectionUtil.setVisible(holder.iconView, false);
                        }
                    } else {
                        holder.iconView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Update the TextView with the correct index
            holder.titleView.setText(items[position]);

            // colors, when set, must have an entry for every item index.
            if (colors != null)
                holder.titleView.setTextColor(colors[position]);

            // Only rows from the details layout have a detail view; an empty detail hides the
            // line.
            if (holder.detailView != null) {
                int vis = View.GONE;
                if (details != null) {
                    String detail = details[position];
                    if (!TextUtils.isEmpty(detail)) {
                        holder.detailView.setText(detail);
                        if (colors != null)
                            holder.detailView.setTextColor(colors[position]);
                        vis = View.VISIBLE;
                    }
                }
                holder.detailView.setVisibility(vis);
            }
            return cv;
        }
    }

    /**
     * Needs items set first. Keeps a copy in originalItems, sorts items with the given patterns,
     * then rebuilds icons, colors and details by looking up each sorted text's old position in
     * originalItems, so they stay with their rows.
     */
    public RadioListDialog sortItems(String includeRegexp, String excludeRegexp) {
        originalItems = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) originalItems[i] = items[i];

        CollectionUtil.sort(items, includeRegexp, excludeRegexp);

        if ((icons != null) || (colors != null) || (details != null)) {
            TaskIcon[] unsortedIcons = null;
            if (icons != null) {
                unsortedIcons = icons;
                icons = new TaskIcon[unsortedIcons.length];
            }
            
            int[] unsortedColors = null;
            if (colors != null) {
                unsortedColors = colors;
                colors = new int[unsortedColors.length];
            }
            String[] unsortedDetails = null;
            if (details != null) {
                unsortedDetails = details;
                details = new String[unsortedDetails.length];
            }
            for (int i = 0; i < items.length; i++) {
                int j = CollectionUtil.indexOf(StringUtils.asString(items[i]), StringUtils.toStringArray(originalItems));
                if (unsortedIcons != null)
                    icons[i] = unsortedIcons[j];
                
                if (unsortedColors != null)
                    colors[i] = unsortedColors[j];

                if (unsortedDetails != null)
                    details[i] = unsortedDetails[j];
                
            }
        }
        return this;
    }

    public RadioListDialog setItems(String[] newItems) {
        return setItemsAndIcons(newItems, null);
    }

    public RadioListDialog setItemsFromList(List<String> slist) {
        setItemsWithResIds(null, slist, null);
        return this;
    }

    /**
     * iconResIdList must have at least as many entries as list; with a null list no icon column is
     * shown.
     */
    public RadioListDialog setItemsWithResIds(Resources appResources, List<String> list, List<Integer> iconResIdList) {
        String[] itemStrings = new String[list.size()];

        if (iconResIdList == null)
            icons = null;
        else
            icons = new TaskIcon[iconResIdList.size()];

        for (int i = 0; i < list.size(); i++) {
            itemStrings[i] = list.get(i);
            if (icons != null)
            icons[i] = new TaskIcon(appResources, iconResIdList.get(i).intValue());
        }

        setItemsAndIcons(itemStrings, icons);

        return this;
    }

    /**
     * Each entry is a theme attribute, resolved through the context before the icon is made; the
     * icon list must be at least as long as the item list.
     */
    public RadioListDialog setItemsWithIcons(Context context, List<String> list, List<Integer> iconResIdList) {
        String[] itemStrings = new String[list.size()];

        icons = new TaskIcon[iconResIdList.size()];

        for (int i = 0; i < list.size(); i++) {
            itemStrings[i] = list.get(i);
            int iconResId =
               LockIconRes.resolveAttr(context, iconResIdList.get(i).intValue());

            icons[i] = new TaskIcon(context.getResources(), iconResId);
        }

        setItemsAndIcons(itemStrings, icons);

        return this;
    }

    public RadioListDialog setItemsWithIconList(List<String> itemList, List<TaskIcon> iconList) {
        String[] itemStrings = new String[itemList.size()];

        if (iconList == null)
            icons = null;
        else
            icons = new TaskIcon[iconList.size()];

        for (int i = 0; i < itemList.size(); i++) {
            itemStrings[i] = itemList.get(i);
            if (icons != null) {
                icons[i] = iconList.get(i);
                // Empty icons become null, so the row leaves an invisible gap instead of drawing
                // them.
                if ((icons[i] == null) || icons[i].isEmpty()) icons[i] = null;
            }
        }

        setItemsAndIcons(itemStrings, icons);

        return this;
    }

    /**
     * Call setHtml before this, since items are turned into styled text here. It clears any
     * earlier sort record, and 30 or more items turn on the filter box.
     */
    public RadioListDialog setItemsAndIcons(String[] newItems, TaskIcon[] newIcons) {
        originalItems = null;

        items = new CharSequence[newItems.length];
        for (int i = 0; i < newItems.length; i++) {
            CharSequence cs = newItems[i];
            if (getHtml())
                cs = Html.fromHtml(cs.toString());
            items[i] = cs;
        }
        icons = newIcons;
        if (items.length >= 30) setFilter(true);

        return this;
    }

    /**
     * Details are kept in list order and must line up with the items by index.
     */
    public RadioListDialog setDetailsFromList(List<String> list) {
        details = new String[list.size()];
        int i = 0;
        for (String detail : list)
            details[i++] = detail;
        return this;
    }

    public RadioListDialog setDetails(String[] newDetails) {
        details = newDetails;
        return this;
    }

    public RadioListDialog setColors(int[] newColors) {
        colors = newColors;
        return this;
    }

    public RadioListDialog setIcon(int iconResourceId) {
        getArguments().putInt("icon", iconResourceId);
        return this;
    }

    public void show(Activity activity) {
        attachWithTag(activity, "radio");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the whole view tree from the arguments and fields, so every setter must be called
        // before the dialog is shown.
        restoreState(savedInstanceState);
        
        final Bundle arguments = getArguments();
        
        final CharSequence title = arguments.getString("title");

        Integer theme = dialogHelper.getTheme();

        final Activity activity = getActivity();

        ListView lv = null;

        // noCols above 1 gives a grid, which skips the dialog text and the initial scroll to the
        // selected row.
        final int noCols = arguments.getInt("noCols");
        boolean multiColumn = noCols > 1;

        AbsListView av = null;

        LinearLayout llv = new LinearLayout(activity);
        llv.setOrientation(LinearLayout.VERTICAL);

        // Zero height with weight 1 lets the list take the leftover height, so the filter box
        // added below it stays on screen.
        LinearLayout.LayoutParams listLayoutParams =
            new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT,
              0);

        listLayoutParams.weight = 1;

        RadioAdapter radioAdapter = new RadioAdapter();

        if (multiColumn) {
          GridView gridView = new GridView(activity);

          av = gridView;
          gridView.setNumColumns(noCols);
          gridView.setAdapter(radioAdapter);
          gridView.setLayoutParams(listLayoutParams);
          llv.addView(gridView);
        } else {
          String dialogText = arguments.getString("dialogText");
          dialogHelper.addDialogText(activity, llv, dialogText, getHtml());
            lv = new ListView(activity);
            lv.setAdapter(radioAdapter);
            lv.setPadding(10, 10, 10, 10);

            dialogHelper.styleListView(lv);

            lv.setLayoutParams(listLayoutParams);
            if (arguments.containsKey("selected"))
                lv.setSelection(arguments.getInt("selected"));
             av = lv;
            llv.addView(lv);
        }
        
        if (arguments.containsKey("wantFilter")) {
          filterEdit = new EditText(activity);

          filterEdit.setHint(ResourceStrings.get(activity, R.string.hint_filter));
          LinearLayout.LayoutParams ilp = 
            new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);

          filterEdit.setLayoutParams(ilp);
          filterEdit.addTextChangedListener(new TextWatcher() {
              public void afterTextChanged(Editable s) {
                // Each edit refilters on the whole current text.
                radioAdapter.applyFilter(s.toString());
              }
              
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }
            
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }
          });

          if (theme != null) {
            dialogHelper.styleEditText(filterEdit);
          }
          
          llv.addView(filterEdit);

          filterEdit.setSingleLine(true);
          // in case of IME
          filterEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

          final AbsListView listView = av; //final for lambda below
          filterEdit.setOnEditorActionListener(
              (TextView v, int i, KeyEvent k) -> 
                  RadioListDialog.this.onFilterEditorAction(listView, v, i, k));
                    
          if (arguments.containsKey("wantFilterFocus")) {
            filterEdit.requestFocus();
            // Shows the keyboard for the focused filter box right away.
            CollectionUtil.setKeyboardVisible(
                activity, 
                filterEdit,
                true, 
                0, 
                200);
          }
        }

        AlertDialog.Builder builder = dialogHelper.createBuilder();

        // The title is parsed as HTML only when html is on and the title is not empty.
        if (getHtml() && !TextUtils.isEmpty(title)) {
          builder.setTitle(Html.fromHtml(title.toString()));
        } else {
          builder.setTitle(title);
        }

        setListView((multiColumn) ?
                av      // could also be gridview
                :
                lv);
        builder.setView(llv);

        if (arguments.containsKey("icon"))
            builder.setIcon(arguments.getInt("icon"));

        String positive = arguments.getString("button_positive"),
               negative = arguments.getString("button_negative"),
               neutral = arguments.getString("button_neutral");

        // Each button is added only when its text was set.
        if (positive != null)
          builder.setPositiveButton(positive, (dialog, v) -> 
            RadioListDialog.this.onPositiveClick(dialog, v));

        if (negative != null)
          builder.setNegativeButton(negative, (dialog, v) -> 
            RadioListDialog.this.onNegativeClick(dialog, v));

        if (neutral != null)
          builder.setNeutralButton(neutral, (dialog, v) -> 
            RadioListDialog.this.onNeutralClick(dialog, v));
        
        dialog = builder.create();
        dialogHelper.styleDialog(dialog);

        if (arguments.containsKey("wantLongClicks")) {
            final Dialog d = dialog;                    //final for onItemLongClick closure

            // Listened for only after setLongClicks; the stored info id is also shown in an info
            // dialog unless it is -1.
            av.setOnItemLongClickListener(
                (AdapterView<?> parent, View v, int i, long l) -> {
                  return RadioListDialog.this.onItemLongClick(arguments, d, parent, v, i, l);
                });
            
            final int infoId = arguments.getInt("wantLongClicks");
            if (infoId != -1) {
              Dialogs.showInfo(getActivity(), infoId).subscribe((dialogResult, ex) -> {
                onLongClickInfoResult(dialogResult, ex);
              });
            }
        }

        // Plain clicks always send a pick and dismiss.
        av.setOnItemClickListener(
            (AdapterView<?> parent, View v, int i, long l) -> 
                RadioListDialog.this.onItemClick(parent, v, i, l));

        return dialog;
    }

    // the result of the dialog is ignored
    private static void onLongClickInfoResult(TaskDialogResult dialogResult, Throwable ex)
        throws Exception
    { }
}
