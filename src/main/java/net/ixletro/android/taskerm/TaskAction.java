/*
 * Models one configured step of a task: a numeric code that selects an ActionSpec, a list of typed
 * args, and per-step settings such as label, condition, remote device, timeout, enabled and
 * continue-on-error. An action is built either fresh from a code, where the spec fills in default
 * args, or from an ActionBundle, where the constructor reads the stored version and remaps older
 * arg layouts before handing each arg to the spec. serialize writes a version 7 bundle back, and
 * copy round-trips through it. Typed getters and setters check each index against the spec's arg
 * type and log on a mismatch instead of throwing. The rest builds display text and gathers
 * variables, dependencies and permissions, while runtime fields (done, loop counter, elapsed, exit
 * status) are reset or copied between runs.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvolia.taskerm.action.ArgDisplay;
import com.fenvolia.taskerm.util.App;
import com.fenvolia.taskerm.util.Clipboard;
import com.fenvolia.taskerm.util.DeviceInfo;
import com.fenvolia.taskerm.util.Permissions;
import com.fenvolia.taskerm.util.ResourceHandle;
import com.fenvolia.taskerm.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskAction implements TaskerItem, ParamOwner {
    /**
     * One entry per arg position. The spec's arg type for that position decides which subclass is
     * stored there, and the typed accessors cast on that basis. Upgrade helpers first fill it with
     * nulls and then set each slot by index.
     */
    private List<ActionArg> args;
    /**
     * Stays -1 until a constructor sets it; getCode logs when it is read while still -1. Loading
     * can rewrite it (upgrade helpers, splitOldTestType, flow-control resolution), so it can
     * differ from the "code" entry the bundle held.
     */
    private int code;
    private boolean flagged;
    private String label;
    /**
     * Null or non-empty: setRemoteDevice stores null for an empty string. A non-empty value
     * prefixes the description with "Remote " and changes how codes 130 and 16 are handled in
     * validation and variable checks.
     */
    private String remoteDevice;
    /**
     * Written to the bundle as "se" only when false, and loading defaults it to true, so true is
     * the value that leaves no trace in storage.
     */
    private boolean continueOnError;
    private boolean enabled;

    /**
     * Boxed so that null means "not stored"; serialize writes "labelC" and "coll" only when they
     * are non-null.
     */
    private Integer labelColor;
    private Boolean collapsed;
    /**
     * Set only by initSubActions; stays null until that runs.
     */
    private SubActionList actionLoader;
    /**
     * Null means the action has no sub-actions. hasSubActions tests for null, not for emptiness,
     * so an empty list still counts and is still saved.
     */
    private List<SubAction> subActions;
    /**
     * level starts at 1; loopCounter, elapsed and done below are run-time state that serialize
     * never writes and reset() clears.
     */
    private int level;
    private int loopCounter;
    private long elapsed;
    private boolean done;
    private ExitStatus exitStatus;
    private String comment;
    /**
     * Null means the action has no condition, and matchesCondition then returns true.
     */
    private ConditionList condition;
    public SpannableStringBuilder getStyledText() {
        return styledText;
    }

    public void setStyledText(SpannableStringBuilder styledText) {
        this.styledText = styledText;
    }

    /**
     * Null until set through setStyledText or createStyledText; clearStyledText returns it to
     * null.
     */
    private SpannableStringBuilder styledText;

    /*
        If -1, use default.
     */
    private int timeout;

    private String tag;

    /**
     * Only releaseResource calls release on it, and it nulls the field afterwards.
     */
    private ResourceHandle resource;

    /**
     * Base state shared by the other two constructors through this(). Code and timeout start at -1
     * to mean unset. enabled and continueOnError are not assigned here, so an action built only by
     * this constructor has both false.
     */
    public TaskAction() {
        this.args = new ArrayList<>();
        this.flagged = false;
        this.actionLoader = null;
        this.subActions = null;
        this.level = 1;
        this.loopCounter = 0;
        this.elapsed = 0;
        this.done = false;
        this.exitStatus = null;
        this.comment = null;
        this.condition = null;
        this.styledText = null;
        this.timeout = -1;
        this.tag = null;
        this.code = -1;
    }

    @Override
    public boolean isFlowControl() {
        // Depends on the current code, so the answer can change after loading rewrites code.
        return ActionSpecs.isFlowControl(getCode());
    }

    public ExitStatus getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(ExitStatus exitStatus) {
        this.exitStatus = exitStatus;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isFlagged() {
        return flagged;
    }


    /**
     * A display fragment built by describeArg: prefix is the separator or arg-name stamp placed
     * before the value, and text is the value itself.
     */
    public static class ArgPair {
        private String prefix;

        public String getPrefix() {
            return prefix;
        }

        public String getText() {
            return text;
        }

        private String text;
        public ArgPair(String prefix, String text) {
            this.prefix = prefix;
            this.text = text;
        }
    }

    /**
     * A second call returns at once, because the field is nulled after release.
     */
    public void releaseResource()
    {
        if (resource == null) return;
        resource.release();
        resource = null;
    }

    public void setResource(ResourceHandle res)
    {
        resource = res;
    }

    /**
     * Reads only the "code" entry, without the version checks and code rewrites that the bundle
     * constructor applies.
     */
    public static int readCode(ActionBundle bundle)
    {
        return bundle.getInt("code");
    }

    /**
     * True when this build has no spec for the code; Task drops such actions on load.
     */
    public boolean isUnsupported() {
        return ActionSpecs.getSpec(code) == null;
    }
    /**
     * Fresh action for a code: it is enabled, continues on error, and has no label, remote device
     * or collapse state.
     */
    public TaskAction(int code) {
        this();


        this.code = code;
        this.label = null;
        this.remoteDevice = null;
        this.continueOnError = true;
        this.enabled = true;
        this.collapsed = null;

        // set up default args
        ActionSpec mt = ActionSpecs.getSpec(code);
        // The code must have a spec in ActionSpecs; the result of getSpec is used without a null
        // check.
        mt.setDefaults(args);

    }

    /**
     * Converts an old single test-type index held in arg i into one of codes 342 to 348 plus an
     * index inside that code's own type list. It replaces both the code and the arg value.
     */
    private void splitOldTestType(int i, int rawVersion) {
        int evt = getIntArg(i).getValue();

        // Stored versions below 2 index one slot lower from 8 upward, so old values 8 and above
        // move up by one: 8 becomes 9 and 7 stays 7.
        if (rawVersion < 2) {
            if (evt >= 8)
                evt++;
        }

        int configType = -1;

        // The code lists are tried in order and the first that knows the old value wins;
        // configType takes the index it returns.
        if ((configType = TestActions.Code342.indexOfOldType(evt)) != -1)
            code = 342;
        else if ((configType = TestActions.Code343.indexOfOldType(evt)) != -1)
            code = 343;
        else if ((configType = TestActions.Code344.indexOfOldType(evt)) != -1)
            code = 344;
        else if ((configType = TestActions.Code345.indexOfOldType(evt)) != -1)
            code = 345;
        else if ((configType = TestActions.Code346.indexOfOldType(evt)) != -1)
            code = 346;
        else if ((configType = TestActions.Code347.indexOfOldType(evt)) != -1)
            code = 347;
        else if ((configType = TestActions.Code348.indexOfOldType(evt)) != -1)
            code = 348;
        else
        {
            // An old value that no list knows is logged and falls back to code 342 with index 0.
            Log.error("Task", "splitOldTestType: bad type: " + evt);
            code = 342;
            configType = 0;
        }

        // code was already changed above, so this type check runs against the new code's spec for
        // arg i.
        setIntArg(i, configType);
    }

    /**
     * Rebuilds an action from a stored bundle and migrates older layouts. Most branches below
     * depend on rawVersion and code, and they must run in this order: settings first, then one of
     * the whole-arg upgrade helpers or the per-arg loop, then sub-actions, and flow-control
     * resolution last.
     */
    public TaskAction(ActionBundle bundle) {
        this();

        // Reads the version stored for this category before anything else, because every migration
        // branch below compares against it.
        int rawVersion = bundle.getVersion(getCategoryName(), getCategoryId());
        this.code = bundle.getInt("code");

        // Both default to true because serialize writes "se" and "on" only when they are false.
        continueOnError = bundle.getBoolean("se", true);
        enabled = bundle.getBoolean("on", true);

        // Before version 5 the condition is rebuilt from legacy keys. From version 5 on it comes
        // from the "if" sub-bundle, and without that key the action has no condition.
        if (rawVersion < 5) {
            condition = ConditionList.fromLegacy(bundle);
        } else {
            if (bundle.containsKey("if"))
                condition = new ConditionList(bundle.getBundle("if"));
        }

        if (bundle.containsKey("label"))
            label = bundle.getString("label");

        if (bundle.containsKey("remoteDevice"))
            remoteDevice = bundle.getString("remoteDevice");

        // When "remoteTimeout" is absent, timeout keeps the -1 set by this().
        if (bundle.containsKey("remoteTimeout"))
            timeout = bundle.getInt("remoteTimeout");

        if (bundle.containsKey("labelC"))
            labelColor = bundle.getInt("labelC");

        if (bundle.containsKey("coll"))
            collapsed = bundle.getBooleanValue("coll");

        // Becomes true once an upgrade helper has built args itself. Each later block runs only
        // while it is false, so at most one helper runs and the generic per-arg loop is skipped
        // after any of them.
        boolean argsLoaded = false;

        // loads args saved before version 3
        if (rawVersion < 3) {
            // Bundles older than version 3 for these codes are rebuilt whole. 560 and 565 share
            // upgradeHttpGetArgs, which also turns the code into 552.
            switch (code) {
                case 15:
                    upgradeSendIntentArgs(bundle);
                    argsLoaded = true;
                    break;
                case 595:
                    upgradeHttpHeadArgs(bundle);
                    argsLoaded = true;
                    break;
                case 550:
                    upgradeHttpPostArgs(bundle);
                    argsLoaded = true;
                    break;
                case 565:
                case 560:
                    upgradeHttpGetArgs(bundle);
                    argsLoaded = true;
                    break;
            }
        }

        // backward compat
        if (!argsLoaded) {
            // Codes 10, 11 and 12 are converted whatever the stored version. upgradeTakePhotoArgs
            // turns each into code 101, so a re-saved action never reaches this switch again.
            switch (code) {
                // All three become code 101; upgradeTakePhotoArgs reads the old code to choose the
                // value of arg 2 before it replaces it.
                case 12:
                case 11:
                case 10: {
                    upgradeTakePhotoArgs(bundle);
                    argsLoaded = true;
                    break;
                }
            }
        }

        if (!argsLoaded) {
            switch (code) {
                // These two are converted whatever the stored version. The boolean passed is true
                // only for 878 and selects which old key layout is read; both end as code 877.
                case 879:
                case 878: {
                    upgradeWebRequestArgs(bundle, code == 878);
                    argsLoaded = true;
                    break;
                }
            }
        }

        if (!argsLoaded) {
            // Generic path: the code must have a spec here, otherwise loading stops with a
            // RuntimeException naming the code.
            ActionSpec mt = ActionSpecs.getSpec(code);
            if (mt == null)
                throw new RuntimeException("Missing action of type " + code);
            // Set only by code 47's branch without a style key; after the loop it triggers the
            // shift of the overlay index in arg 1.
            boolean imported = false;
            // For each spec index i, arg starts as null. A code-specific branch may pick a bundle
            // from a shifted key or build a default, then the bool default and the stored key i
            // are the fallbacks, and the result goes to mt.loadArg, which places it in args.
            for (int i = 0; i < mt.getArgCount(); i++) {
                String argName = ArgKeys.key(i);
                ActionBundle arg = null;
                // Code 130 below version 6: new arg 5 reads old key 1 and args from 1 upward read
                // key i + 1, so arg 2 comes from key 3. Arg 0 gets nothing here and falls through
                // to key 0.
                if (rawVersion < 6 && (code == 130)) {
                    if (i == 5)
                        arg = bundle.getBundle(ArgKeys.key(1));
                    else if (i >= 1)
                        arg = bundle.getBundle(ArgKeys.key(i + 1));
                } else if (code == 111) {
                    // Code 111 without key 3 is read as the older layout: a blank text arg is
                    // inserted at 1 and later args read key i - 1, so arg 2 comes from key 1. Arg
                    // 0 is left null here and falls back to key 0.
                    if (bundle.getBundle(ArgKeys.key(3)) == null) {
                        if (i == 1)
                            arg = new TextArg("").toBundle(0);
                        else
                            arg = i > 0 ? bundle.getBundle(ArgKeys.key(i - 1)) : null;
                    }
                } else if (code == 877) {
                    // Code 877 without key 9: a blank text arg goes in at 6 and args above 6 read
                    // one key lower, so arg 9 comes from key 8. Args below 6 fall back to their
                    // own keys.
                    if (bundle.getBundle(ArgKeys.key(9)) == null) {
                        if (i == 6)
                            arg = new TextArg("").toBundle(0);
                        else
                            arg = i > 6 ? bundle.getBundle(ArgKeys.key(i - 1)) : null;
                    }
                } else if (code == 566) {
                    // Code 566 without key 5: args 3 and 4 become a blank text and an int 0, and
                    // arg 5 reads old key 3. The other args fall back to their own keys.
                    if (bundle.getBundle(ArgKeys.key(5)) == null) {
                        if (i == 3)
                            arg = new TextArg("").toBundle(0);
                        else if (i == 4)
                            arg = new IntArg(0).toBundle(0);
                        else
                            arg = i == 5 ? bundle.getBundle(ArgKeys.key(i - 2)) : null;
                    }
                } else if (code == 109) {
                    // Code 109 has two older layouts. Without key 1 there was a single arg: it
                    // moves to arg 1 behind a Launcher mode at arg 0, and every later arg becomes
                    // false. With key 1 but without key 3, the mode is inserted at 0 and every
                    // other arg reads the key one lower.
                    if (bundle.getBundle(ArgKeys.key(1)) == null) {
                        if (i == 0)
                            arg = new IntArg(LaunchSettings.Mode.Launcher.ordinal()).toBundle(0);
                        else if (i == 1)
                            arg = bundle.getBundle(ArgKeys.key(i - 1));
                        else
                            arg = new BoolArg(false).toBundle(0);
                    } else if (bundle.getBundle(ArgKeys.key(3)) == null) {
                        if (i == 0)
                            arg = new IntArg(LaunchSettings.Mode.Launcher.ordinal()).toBundle(0);
                        else
                            arg = bundle.getBundle(ArgKeys.key(i - 1));
                    }
                } else if (code == 547) {
                    // Code 547 without key 4: a false bool is inserted at 2 and args above it read
                    // key i - 1, so arg 3 comes from key 2.
                    if (bundle.getBundle(ArgKeys.key(4)) == null) {
                        if (i == 2)
                            arg = new BoolArg(false).toBundle(0);
                        else if (i > 2)
                            arg = bundle.getBundle(ArgKeys.key(i - 1));
                    }
                } else if (code == 559) {
                    // Code 559 has two older layouts. Without keys 6 and 7, bools go in at 5 and 6
                    // and arg 7 reads key 5. With key 6 but not key 7, a single bool goes in at 6
                    // and arg 7 reads key 6.
                    if (bundle.getBundle(ArgKeys.key(7)) == null) {
                        if (bundle.getBundle(ArgKeys.key(6)) == null) {
                            if (i == 5 || i == 6)
                                arg = new BoolArg(false).toBundle(0);
                            else if (i == 7)
                                arg = bundle.getBundle(ArgKeys.key(i - 2));
                        } else {
                            if (i == 6)
                                arg = new BoolArg(false).toBundle(0);
                            else if (i == 7)
                                arg = bundle.getBundle(ArgKeys.key(i - 1));
                        }
                    }
                } else if (code == 699) {
                    // Code 699 without key 7: a false bool goes in at 6 and arg 7 reads old key 6.
                    if (bundle.getBundle(ArgKeys.key(7)) == null) {
                        if (i == 6)
                            arg = new BoolArg(false).toBundle(0);
                        else if (i == 7)
                            arg = bundle.getBundle(ArgKeys.key(i - 1));
                    }
                } else if (code == 412) {
                    // Code 412 without key 4: a bool at 3 and an int 0 at 4 are inserted, and arg
                    // 5 reads key 3. With key 4 but not key 5, only the int goes in at 4 and arg 5
                    // reads key 4.
                    if (bundle.getBundle(ArgKeys.key(4)) == null) {
                        if (i == 3)
                            arg = new BoolArg(false).toBundle(0);
                        else if (i == 4)
                            arg = new IntArg(0).toBundle(0);
                        else if (i == 5)
                            arg = bundle.getBundle(ArgKeys.key(i - 2));
                    } else if (bundle.getBundle(ArgKeys.key(5)) == null) {
                        if (i == 4)
                            arg = new IntArg(0).toBundle(0);
                        else if (i == 5)
                            arg = bundle.getBundle(ArgKeys.key(i - 1));
                    }
                } else if (code == 118 || code == 116) {
                    // Codes 116 and 118 may lack key 6, key 8, or both. A blank text is inserted
                    // at textStart and later args shift down by the number missing. With both
                    // missing, missingArgs is 2 and textStart is 3, so arg 4 reads key 2 and arg 5
                    // reads key 3.
                    boolean hasChange = bundle.getBundle(ArgKeys.key(6)) != null;
                    boolean hasCloudName = bundle.getBundle(ArgKeys.key(8)) != null;

                    int missingArgs = 0;
                    if (!hasChange)
                        missingArgs++;
                    if (!hasCloudName)
                        missingArgs++;

                    int textStart = hasChange ? 4 : 3;
                    if (missingArgs > 0) {
                        if (i == textStart)
                            arg = new TextArg("").toBundle(0);
                        else if (i > textStart)
                            arg = bundle.getBundle(ArgKeys.key(i - missingArgs));
                    }
                } else if (code == 810) {
                    // Code 810 without key 3 gets a true bool there.
                    if ((bundle.getBundle(ArgKeys.key(3)) == null) && i == 3) {
                        arg = new BoolArg(1).toBundle(0);
                    }
                } else if (code == 20 &&
                        i == 3 &&
                        !bundle.containsKey(ArgKeys.key(i))) {
                    // Code 20 without key 3 gets a true bool there instead of the spec default.
                    arg = new BoolArg(1).toBundle(0);
                } else if (code == 47) {
                    try {
                        // hasStyle is true when key 6 is present. If key 5 is then absent, arg 4
                        // becomes true and old key 4 moves to arg 5. With key 6 absent, a None
                        // style is inserted at arg 4 and later args read key i - 1.
                        boolean hasStyle = bundle.getBundle(ArgKeys.key(6)) != null;
                        if (hasStyle) {
                            if (bundle.getBundle(ArgKeys.key(5)) == null) {
                                if (i == 5)
                                    arg = bundle.getBundle(ArgKeys.key(i - 1));
                                else if (i == 4)
                                    arg = new BoolArg(1).toBundle(0);
                            }
                        } else {
                            // overlay type index needs shifting once all args are loaded
                            imported = true;
                            if (i == 4)
                                arg = new IntArg(Scene.Style.None.ordinal()).toBundle(0);
                            else if (i > 4)
                                arg = bundle.getBundle(ArgKeys.key(i - 1));
                        }

                        // Checked regardless of hasStyle: without key 7, arg 6 becomes true and
                        // arg 7 reads key 6. This replaces whatever the style branch above picked
                        // for those two indexes.
                        if (bundle.getBundle(ArgKeys.key(7)) == null) {
                            if (i == 6)
                                arg = new BoolArg(1).toBundle(0);
                            else if (i == 7)
                                arg = bundle.getBundle(ArgKeys.key(i - 1));
                        }
                    } catch (Exception e) {
                        // Any exception only logs a warning. arg keeps what was chosen so far, and
                        // loading goes on with the fallbacks below.
                        Log.warn("Task", "failed to adapt to pre 1.2u1 show scene action");
                    }
                } else if (code == 455 && i == 4 && !bundle.containsKey(ArgKeys.key(i))) {
                    // Code 455 without key 4 defaults to the position of value 1 in
                    // ActionSpecs.displayTypes. If 1 is not listed, arg stays null and the generic
                    // fallback runs.
                    int displayType = CollectionUtil.indexOf(1, ActionSpecs.displayTypes);
                    if (displayType != -1) {
                        arg = new IntArg(displayType).toBundle(0);
                    }
                } else if (code == 135 && !bundle.containsKey(ArgKeys.key(2))) {
                    // Code 135 without key 2: an empty int goes in at 0, the old key 0 moves to
                    // arg 1, and arg 2 is an empty text.
                    if (i == 0) {
                        arg = new IntArg().toBundle(0);
                    } else if (i == 1) {
                        arg = bundle.getBundle(ArgKeys.key(0));
                    } else if (i == 2) {
                        arg = new TextArg().toBundle(0);
                    }
                } else if (code == 903 && !bundle.containsKey(ArgKeys.key(4))) {
                    // Code 903 without key 4: a blank text is inserted at 2 and args above it read
                    // key i - 1, so arg 3 comes from key 2. Args 0 and 1 keep their own keys.
                    int offsetArgForIndex = 1;
                    if (i == 2) {
                        arg = new TextArg("").toBundle(0);
                    } else if (i > offsetArgForIndex) {
                        arg = bundle.getBundle(ArgKeys.key(i - offsetArgForIndex));
                    }
                } else if (rawVersion >= 3 &&
                        !bundle.containsKey(argName) &&
                        ((code == 550 && i == 5) ||
                                (code == 552 && i == 8) ||
                                (code == 551 && i == 4) ||
                                (code == 595 && i == 7) ||
                                ((code == 436) && i == 6)
                        )
                        ) {
                    // From version 3 on, these code and index pairs default to true when their key
                    // is absent, rather than to the spec's bool default.
                    arg = new BoolArg(1).toBundle(0);
                }

                if (arg == null) {
                    // only where the bundle has no value for the arg
                    if (!bundle.containsKey(argName)) {
                        // Type 3 is the bool type, as the BoolArg casts in the typed accessors
                        // show. Only bool args get a spec default here; other types absent from
                        // the bundle reach the next step with null.
                        if (mt.getArgType(i) == 3) {
                            arg = new BoolArg(ActionSpecs.getDefaultBool(code, i)).toBundle(0);
                        }
                    }
                }

                // The stored bundle under key i, which may be null when the key is absent; loadArg
                // receives it as it is.
                if (arg == null)
                    arg = bundle.getBundle(argName);
                mt.loadArg(i, arg, args);

                // The fix-ups below run right after loadArg, so arg i is already in args. For
                // container codes, when Kid.isKidApp() is false, a built-in icon that is not
                // custom at arg 2 is renamed through IconMapper.
                if (!Kid.isKidApp() && ActionSpecs.isActionContainer(code) && i == 2) {
                    TaskIcon icon = getIconArg(i);
                    if (icon != null && !icon.isCustom() && icon.isBuiltIn()) {
                        icon.setIcon(IconMapper.map(icon.getName()), false);
                    }
                } else if (rawVersion < 7 && code == 64 && i == 2) {
                    // Before version 7, code 64's arg 2 held an old index, which
                    // WebTargets.fromOldIndex turns into the current ordinal.
                    setIntArg(i, WebTargets.fromOldIndex(getIntArg(i).getValue()).ordinal());
                } else if (rawVersion < 6 && code == 42 && i == 2) {
                    try {
                        // Before version 6, code 42's arg 2 is re-encoded: its text as ISO-8859-1
                        // bytes, then Base64 with the DEFAULT flags. Any exception is ignored and
                        // the text stays as loaded.
                        String encoded = Base64.encodeToString(getTextArg(2).getValue().getBytes("8859_1"), Base64.DEFAULT);
                        if (encoded != null)
                            setTextArg(2, encoded);
                    } catch (Exception e) {
                    }
                } else if (rawVersion < 4 && code == 133 && i == 0) {
                    // calc how many steps to increase option
                    int opt = getIntArg(i).getValue();

                    // Before version 4, code 133's option list had two fewer entries, one below 1
                    // and one below 8. Value 0 stays, 1 to 7 move up by one, and 8 and above move
                    // up by two, so 8 becomes 10.
                    int delta = 0;
                    if (opt >= 8)
                        delta++;
                    if (opt >= 1)
                        delta++;
                    if (delta > 0)
                        setIntArg(i, opt + delta);
                } else if ((i == 0) && (code == 115))
                {
                    // Runs only at i == 0, while code is still 115; afterwards code is one of 342
                    // to 348, and the remaining iterations still use mt, the spec read for 115.
                    splitOldTestType(i,rawVersion);
                }
            }

            // Sub-actions are read only on this generic path; the whole-arg upgrade helpers never
            // load them.
            if (SubActionList.hasSubActions(bundle)) {
                subActions = new ArrayList<>();
                SubActionList.load(bundle, subActions);
            }

            // Arg 1 is in place once the loop ends. Overlay indexes at ActivityFullWindowNoTitle
            // and above move up by one to make room.
            if (imported) {
                int which = getIntArg(1).getValue();
                if (which >= Scene.OverlayType.ActivityFullWindowNoTitle.ordinal())
                    setIntArg(1, which + 1);
            }
        }

        // name check on flow ctrl AFTER args processed
        if (ActionSpecs.isFlowControl(code))
            code = ConditionRegistry.resolveCode(this, code, ConditionRegistry.ConditionKind.Action);
    }


    /**
     * Fails in two cases: the index is at or past args.size(), or the spec's type for that index
     * differs from requestedType. Both log, except that a type mismatch on code 903 is not logged.
     * The casts below pair the types as 0 IntArg, 1 TextArg, 2 AppArg, 3 BoolArg, 4 TaskIcon, 5
     * BundleArg, 6 ResourceArg.
     */
    private boolean checkArgType(int value, int requestedType) {
        if (value >= args.size()) {
            Log.error("Task", "action: " + code + " arg: " + value + " requested type: " + ParamValues.describeType(requestedType) + ": not that many args");
            return false;
        }

        int at = getArgType(value);
        if (requestedType != at) {
            if (code != 903)
                Log.error("Task", "action: " + code + " arg: " + value +
                            " type: " + ParamValues.describeType(at) + " requested type: " + ParamValues.describeType(requestedType));
            return false;
        }
        return true;
    }

    /**
     * encodedNames is a comma-separated list. null is treated as "", which splits into one empty
     * name, so a single entry is still looked up and added.
     */
    public void setAppArgs(Context context, int arg, String encodedNames) {
        if (encodedNames == null) // set blank otherwise
            encodedNames = "";

        String names[] = encodedNames.split(",");

        // Cleared first, so the list built below replaces the previous apps instead of adding to
        // them.
        clearArg(arg);
        for (String name : names) {
            try {
                String appName = Clipboard.getAppName(context, name);
				String label = Clipboard.getLabel(context,name,"App");
                setAppArgValue(arg, name, appName, label);
            } catch (Exception e) {
				// A failed lookup still adds the entry, with a blank app name and the raw name as
				// label, so the arg keeps one entry per name given.
				Log.exception("Task","Can't set app arg",e);
                setAppArgValue(arg, name, "", name);
            }
        }
    }

    /**
     * Does nothing when the arg at this index is not an app arg.
     */
    public void clearArg(int value)
    {
        if (!checkArgType(value, 2))
            return;

        AppArg appArg = (AppArg) args.get(value);
        appArg.clear();
    }

    /**
     * Appends to the app list; setAppArgParts below calls setApp instead.
     */
    public void setAppArgValue(int value, String packageName, String appName, String label) {

        if (!checkArgType(value, 2))
            return;

        AppArg appArg = (AppArg) args.get(value);
        appArg.addApp(packageName,appName, label);
    }

    public void setAppArgParts(int value, String pkg, String activity, String label) {
        if (!checkArgType(value, 2))
            return;

        ((AppArg) args.get(value)).setApp(pkg, activity, label);
    }

    public void setIntArg(int value, int intVal) {
        if (!checkArgType(value, 0))
            return;

        ((IntArg) args.get(value)).setValue(intVal);
    }
    /**
     * Has no type check of its own. On a mismatch getIntArg returns a detached IntArg, so the
     * variable is written to that object and not to args.
     */
    public void setStringArg(int value, String stringVal) {
        IntArg arg = getIntArg(value);

        arg.setVariable(stringVal);
    }

    /**
     * Type 3, so the target is a BoolArg, given an integer value through setIntValue.
     */
    public void setNumberArg(int value, int intVal) {
        if (!checkArgType(value, 3))
            return;

        ((BoolArg) args.get(value)).setIntValue(intVal);
    }

    public void setBundleArg(int value, Bundle inVal) {
        if (!checkArgType(value, 5))
            return;

        ((BundleArg) args.get(value)).setBundle(inVal);
    }


    public void setBoolArg(int value, boolean boolVal) {
        if (!checkArgType(value, 3))
            return;

        ((BoolArg) args.get(value)).setValue(boolVal);
    }

    @Override
    public void setTextArg(int value, String textVal) {
        if (!checkArgType(value, 1))
            return;

        ((TextArg) args.get(value)).setValue(textVal);
    }

    /**
     * No type check: an index outside args throws from List.get, and the returned arg may be any
     * subclass.
     */
    @Override
    public ActionArg getArg(int value) {
        return args.get(value);
    }

    /**
     * Replaces the slot without checking the spec type, so later typed getters may fail their
     * check or cast.
     */
    public void setArg(int value, ActionArg arg) {
        args.set(value, arg);
    }

    /**
     * This getter and the typed getters below return a new fallback object on a mismatch, and it
     * is not stored in args, so changes made to it are lost. The fallbacks are IntArg(1),
     * BoolArg(0), the text "error, see logs", and empty icon, resource and bundle args.
     */
    @Override
    public TaskIcon getIconArg(int value) {
        if (checkArgType(value, 4))
            return (TaskIcon) args.get(value);
        else return new TaskIcon();
    }

    public ResourceArg getResourceArg(int value) {
        if (checkArgType(value, 6))
            return (ResourceArg) args.get(value);
        else
            return new ResourceArg();
    }


    @Override
    public IntArg getIntArg(int value) {
        if (checkArgType(value, 0))
            return (IntArg) args.get(value);
        else
            return new IntArg(1);
    }

    @Override
    public BoolArg getBoolArg(int value) {
        if (checkArgType(value, 3))
            return (BoolArg) args.get(value);
        else
            return new BoolArg(0);
    }

    @Override
    public BundleArg getBundleArg(int value) {
        if (checkArgType(value, 5))
            return (BundleArg) args.get(value);
        else
            return new BundleArg();
    }

    @Override
    public TextArg getTextArg(int value) {
        if (checkArgType(value, 1))
            return (TextArg) args.get(value);
        else
            return new TextArg("error, see logs");
    }

    /**
     * Returns a new AppArg with package and app names filled in. Entries of the form
     * "pkg/activity" are split on the slash, so "a.b/a.b.Main" gives package "a.b" and app name
     * "a.b.Main". Entries whose lookups throw are logged and left out, so the result can hold
     * fewer entries than the source.
     */
    public AppArg resolveAppArgs(Context context,int index,Bundle extras)
    {
        AppArg arg = getAppArg(index);
        int length = arg.getCount();

        // An empty list or an empty package string returns the stored arg itself, not a copy.
        if(length==0)
            return arg;
        String original = arg.getPackageString();
        if(TextUtils.isEmpty(original))
            return arg;
        if(!VarUtil.containsVariables(original)){
            AppArg newArg = new AppArg();
            for(int i =0;i<length;i++){
                String packageName = arg.getPackageName(i);
                String appName = null;
                try {
                    appName = arg.getAppName(i);
                } catch (Exception e) {}
                if (packageName.contains("/")){
                    String[] split = packageName.split("/");
                    packageName = split[0];
                    appName = split[1];
                }

                // App.get may return a different package name, and that value is used from here on
                // for the lookups.
                App app = App.get(context, packageName);
                packageName = app.getPackageName();
                try {
                    if (TextUtils.isEmpty(appName) && !TextUtils.isEmpty(packageName)) {
                        appName = Clipboard.getAppName(context, packageName);
                    }
                    newArg.addApp(packageName, appName, Clipboard.getLabel(context, packageName, "App"));
                } catch(Exception e){
                    Log.exception("Task", "Invalid app name/package name " + packageName,e);
                }
            }
            return newArg;
        }
        // With more than one entry, getPackagesString(context) is the text substituted; with one
        // entry the raw package string is. The substituted text is split on commas again, so one
        // variable can expand to several apps.
        String resolvedPackagesString = VarUtil.replaceVariables(context, length>1?arg.getPackagesString(context):original, extras);
        String[] packages = resolvedPackagesString.split(",");
        AppArg newArg = new AppArg();
        for(String pack :packages){
            String appName = null;
            if (pack.contains("/")){
                String[] split = pack.split("/");
                pack = split[0];
                appName = split[1];
            }
            try {
                // If the first lookup throws, the package is passed through App.get and looked up
                // once more; if that also throws, the entry is logged and left out.
                newArg.addApp(pack, appName == null ? Clipboard.getAppName(context, pack) : appName, Clipboard.getLabel(context, pack, "App"));
            } catch (Exception e){
                App app = App.get(context, pack);
                pack = app.getPackageName();
                try {
					if (appName == null)
						appName = Clipboard.getAppName(context, pack);
                    newArg.addApp(pack, appName, Clipboard.getLabel(context, pack, "App"));
                } catch(Exception ee){
                    Log.exception("Task", "Invalid app name/package name " + pack,ee);
                }
            }
        }

        return newArg;

    }

    public AppArg getAppArg(int value) {
        return getAppArgResolved(value,false, null, null);
    }

    /**
     * Substitutes only when resolveVars is set, context is non-null and the arg has entries. The
     * substituted text becomes a single entry with null names; unlike resolveAppArgs, it is not
     * split on commas. On a type mismatch a launcher entry is returned.
     */
    public AppArg getAppArgResolved(int value,boolean resolveVars, Bundle extras,Context context) {
        if (checkArgType(value, 2)) {
            AppArg arg = ((AppArg) args.get(value));
            if(resolveVars && context!=null && arg.getCount()!=0) {
                String original = arg.getPackageString();
                if(!VarUtil.containsVariables(original))
                    return arg;
                String newArg =  VarUtil.replaceVariables(context, original, extras);
                AppArg newAppArg = new AppArg();
                newAppArg.addApp(newArg, null, null);
                return newAppArg;
            }else
                return arg;
        }else
            return new AppArg("com.android.launcher", "com.android.launcher.Launcher", "Launcher");
    }

    @Override
    public int getArgCount() {
        return args.size();
    }

    /**
     * Logs when the code is unset but still returns -1.
     */
    @Override
    public int getCode() {
        if (code == -1)
            Log.error("Task", "getCode: request for unset code");

        return code;
    }

    public String getArgLabel(Resources res, int arg) {
        return getArgValue(res, arg, false);
    }

    /**
     * Active means ActionSpecs reports state 1 for this code and index.
     */
    public boolean isArgActive(int a) {
        return ActionSpecs.getArgState(code, a) == 1;
    }

    /**
     * Code 643 with a positive arg 0 hides every later arg by returning null, while code 135
     * returns an empty pair for args its mode does not use. The short form stamps the arg name,
     * with a leading space after the first arg, so arg 1 named "Path" gives " Path ". The long
     * form uses ", " between values. An empty value gets no stamp.
     */
    public ArgPair describeArg(Resources res, int arg, boolean shortForm) {
        if (code == 643 &&
                arg > 0 &&
                getIntArg(0).getValue() > 0)
            return null;

        if (code == 135 &&
                !ActionSpecs.isArgUsedForMode(getIntArg(0).getValue(), arg))
            return new ArgPair("", "");

        String argString = getArgLabel(res, arg);

        String stamp = "";
        if (!TextUtils.isEmpty(argString)) {
            if (shortForm) {
                stamp = ActionSpecs.getArgName(res, code, arg) + " ";
                if (arg > 0) {
                    stamp = " " + stamp;
                }
            } else {
                if (arg == 0)
                    stamp = "";
                else
                    stamp = ", ";
            }
        }

        return new ArgPair(stamp, argString);
    }


    public String getArgValue(Resources res, int arg, boolean forceVisible) {
        return buildArgText(res, arg, forceVisible, false);
    }



	/**
	 * Reads args 4 down to 0 in step with the units days, hours, minutes, seconds and
	 * milliseconds, so arg 4 is days and arg 0 is milliseconds. Literal zeros are skipped,
	 * variables are always shown, and the singular unit is used only for the value 1. With arg 3 =
	 * 2 and arg 1 = 1 the text is "2" plus the plural hours word, then ", 1" plus the singular
	 * seconds word.
	 */
	public String getDurationText(Resources res) {
		StringBuilder stringBuilder = new StringBuilder();

		int durationUnits[] = new int[]{
				R.string.word_days,
				R.string.word_hour,
				R.string.word_minute,
				R.string.word_second,
				R.string.pl_ms};

        int durationUnitPlurals[] = new int[]{
                R.string.pl_days,
                R.string.pl_hours,
                R.string.pl_mins,
                R.string.pl_seconds,
                R.string.pl_ms};

        for (int i = 4, d = 0; d < durationUnits.length; d++, i--) {

			IntArg intArg = getIntArg(i);
			String argText = null;
			boolean plural = true;

			boolean isVariable = intArg.isVariable();
			if (isVariable) {
				argText = intArg.getVariable();
				Integer number = CollectionUtil.parseInt(argText);
				if (number!=null && number == 1)
					plural = false;
			} else {
				int intValue = intArg.getValue();
				if (intValue != 0)
					argText = String.valueOf(intValue);
				if (intValue == 1)
					plural = false;
			}

			if (argText != null) {
				if (stringBuilder.length() > 0)
					stringBuilder.append(", ");

                String unit = ResourceStrings.getString(res, plural?durationUnitPlurals[d]:durationUnits[d]);

                stringBuilder.append(argText).append(' ').append(unit);
			}
		}
		return stringBuilder.toString();
	}

    /**
     * Returns "" for an inactive arg unless forceVisible is set. emptyStringIfUnset turns unset
     * ints and false bools into "", which buildDescription uses to drop them.
     */
    public String buildArgText(Resources res, int i, boolean forceVisible, boolean emptyStringIfUnset) {
        if (!(forceVisible || isArgActive(i)))
            return "";

        if (code == 812 && ActionSpecs.isMatchAll(this))
            return "*";


        if (code == 135) { // Array
            // For code 135, arg 1 is hidden whenever arg 0 is non-zero.
            if (i == 1 && (getIntArg(0).value != 0))
                return ""; // show count
        }

        // For codes with a test type in arg 0, arg 1 is hidden when that type does not use it.
        if (i == 1 && TestActions.hasTypeArg(code)) {
            if (!TestActions.isArgUsed(code, getIntArg(0).getValue())) {
                return "";
            }
        }

        int at = getArgType(i);
        switch (at) {
            case 0:
                if (code == 133 && i == 1) {
                    if (ActionSpecs.isConnectedMode(getIntArg(0).getValue()))
                        return "";
                }

                // Some args show their int as is; the others map it through a list of choices.
                if (ActionSpecs.showsRawInt(code, i)) {
                    return getIntArg(i).getDisplayText();
                } else {
                    if (getIntArg(i).isSet() || getIntArg(i).isVariable()) {
                        String sa[] = ActionSpecs.getArgChoices(res, code, i, this);
                        IntArg intArg = getIntArg(i);

                        if (sa == null)
                            return intArg.getDisplayText();
                        else {
                            // A variable name takes priority over the stored index.
                            String valueString = intArg.getVariable();
                            if (!TextUtils.isEmpty(valueString))
                                return valueString;
                            else {
                                int index = intArg.getValue();
                                // An index outside the choices is shown as its number, so 5 with
                                // three choices gives "5".
                                if (index < sa.length && index >= 0)
                                    return sa[index];
                                else
                                    return String.valueOf(index);
                            }
                        }
                    } else
                        return emptyStringIfUnset ? "" : ResourceStrings.getString(res, R.string.word_unset);
                }

            case 1:
                return getTextArg(i).getValue();

            case 2:
                return getAppArg(i).getDescription();

            case 3: {
                // For code 133, bool args show only in connected mode, while its int arg 1 shows
                // only outside it.
                if (code == 133) {
                    if (!ActionSpecs.isConnectedMode(getIntArg(0).getValue()))
                        return "";
                }

                BoolArg arg = getBoolArg(i);
                String argString = arg.getVariable();
                if (!TextUtils.isEmpty(argString))
                    return argString;

                // In compact mode a false bool is dropped unless ArgDisplay.alwaysShowBool keeps
                // it for this code and index.
                if (!ArgDisplay.alwaysShowBool(code, i))
                    if (emptyStringIfUnset && !arg.isTrue())
                        return "";
                return arg.getDisplayText(res, code, i);
            }

            case 4:
                return getIconArg(i).getDescription();

            case 5:
                return getBundleArg(i).getDescription(isFlowControl());

            case 6:
                return getResourceArg(i).getDescription(res);

            default:
                Log.error("Task", "getArgString: unknown arg type: " + Integer.toString(at));
                return "???";
        }
    }

    public String getDescription(Resources res) {
        return getDescription(res, false);
    }

    public TaskAction copy()
    {
        // Goes through serialize(0) and the bundle constructor, so only what serialize writes is
        // carried over. Run-time counters, exit status, comment, styled text, resource and the
        // sub-action loader start fresh in the copy.
        return new TaskAction(serialize(0));
    }


    public String getDescription(Resources res, boolean showAll) {
        return buildDescription(res, showAll, 0, 0);
    }

    /**
     * Only code 664 has split args; they come from its text arg 2, and any other code gives null.
     */
    public String[] getSplitArgs()
    {
        if (code != 664)
            return null;
        String arg = getTextArg(2).getValue();
        if (arg == null)
            return null;
        return JavaSignatures.splitArgs(arg);
    }

    /**
     * innerPad holds innerIndent single spaces and outerPad holds outerIndent groups of four spaces. With no
     * args only the prefixes and type name are returned, so sub-actions and the continue-on-error
     * note are left out.
     */
    public String buildDescription(Resources res, boolean showAll, int outerIndent, int innerIndent) {
        StringBuilder innerPad = StringUtils.repeat(" ", innerIndent);
        StringBuilder outerPad = StringUtils.repeat("    ", outerIndent);
        StringBuilder sb = new StringBuilder();


        String splitArgs[] = getSplitArgs();

        if (!enabled)
            sb.append("[X] ");

        if (!TextUtils.isEmpty(remoteDevice))
           sb.append("Remote ");

        sb.append(getTypeName());

        if (args.isEmpty())
            return sb.toString();

        sb.append(" [");
        for (int i = 0; i < args.size(); i++) {
            // Args 1 and 2 of flow-control actions are never listed.
            if (ActionSpecs.isFlowControl(code) && (i == 1 || i == 2))
                continue;

            int at = getArgType(i);
            // Bundle args whose visibility resolves to Private are left out.
            if ((at == 5) && (getArgVisibility(i) == AccessBase.ParamSourceType.Private))
                continue;

            // Code 547's arg 5 shows only when bool 3 is true, and code 389's arg 6 only when bool
            // 5 is true.
            if (code == 547 && i == 5 && !getBoolArg(3).isTrue())
                continue;

            if (code == 389 && i == 6 && !getBoolArg(5).isTrue())
                continue;

            // Compact mode is always on here, so unset ints and false bools vanish; showAll also
            // lists inactive args.
            String argDesc = buildArgText(res, i, showAll, true);

            if (TextUtils.isEmpty(argDesc))
                continue;

            sb.append("\n").append(outerPad);
            // Continuation lines of multi-line values are indented by outerPad plus one space.
            String indentedDesc = argDesc.replaceAll("\n", "\n" + outerPad + " ");

            String argName = getArgName(res, i);
            // Code 664's args from 3 on are labelled with their 1-based position and the simple
            // type name from splitArgs, so arg 3 gets " 1 " plus the name for splitArgs[0]. If
            // that lookup throws, for example when splitArgs is null or too short, the plain arg
            // name is used.
            boolean isJavaParameter = (code == 664) && (i >= 3);
            if (isJavaParameter) {
                int index = i - 3;
                try {
                    argName += " " + (index + 1) + " " + JavaSignatures.getSimpleName(splitArgs[index]);
                } catch (Throwable t) {
                }
            }


            sb.append(innerPad).append(argName).append(": ").append(indentedDesc);
        }

        // Appends the sub-action count, with the "actions" word for containers and the "items"
        // word otherwise.
        if (hasSubActions()) {
            if (args.size() > 0)
                sb.append(' ');
            sb.append(ResourceStrings.getString(res, ActionSpecs.isActionContainer(getCode())?R.string.word_actions:R.string.pl_items)).append(":(").append(getSubActions().size()).append(')');
        }

        // indication that action is not set to continue on error
        if (!isContinueOnError()) {
            // Uses entry 1 of the bool choices array as the value shown for this setting.
            sb.append("\n").append(innerPad).append(outerPad)
                    .append(ResourceStrings.getString(res, R.string.pl_continue_task_after_action_error)).append(':').
                    append(ResourceStrings.getStringArray(res, R.array.choices_bool_value)[1]);
        }

        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public boolean hasCondition() {
        return condition != null;
    }

    public String getArgName(Resources res, int i)
    {
        return ActionSpecs.getArgName(res, code, i);
    }


    @Override
    public int getArgType(int i)
    {
        return ActionSpecs.getArgType(code, i);
    }

    @Override
    public String getTypeName()
    {
        // Flow-control actions take their display name from ConditionRegistry, while getActionName
        // always uses the ActionSpecs name.
        if (ActionSpecs.isFlowControl(code)) {
            return ConditionRegistry.getName(ConditionRegistry.ConditionKind.Action, code);
        }
        return ActionSpecs.getName(code);
    }
    @Override
    public String getActionName() {    return ActionSpecs.getName(code); }

    @Override
    public int getKind() {return 1;}

    /**
     * The category name and id are passed to bundle.getVersion, and the name also labels the
     * bundles that serialize creates, so they must match what stored data was written with.
     */
    public static int getCategoryId() { return 7; }
    public static String getCategoryName() { return "Action"; }
    @Override
    public String getDisplayName(Context context) {
        return getTypeName();
    }

    @Override
    public ConditionList getCondition() {
        return condition;
    }

    @Override
    public void setCondition(ConditionList condition) {
        this.condition = condition;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public String getLabel() {
        if (label == null) {
            Log.warn("Task", "getLabel: is not set");
        }
        return label;
    }

    public void setLabel(String label) {
        // An empty label is stored as null, so hasLabel is false for "".
        if(TextUtils.isEmpty(label))
            this.label = null;
        else
            this.label = label;
    }

    /**
     * Never returns null: an empty label gives "", and a null substitution result also becomes "".
     */
    public String getLabelText(Context context,Bundle v) {
        String label = TextUtils.isEmpty(this.label)?"":VarUtil.replaceVariables(context, this.label, v);
        return label==null?"":label;
    }

    public boolean hasRemoteDevice() {
        return this.remoteDevice != null;
    }

    /**
     * The first read replaces -1 with 60 and stores it, so after that serialize writes
     * "remoteTimeout" as 60.
     */
    public int getTimeout(){
        if(timeout==-1)
            timeout = 60;
        return timeout;
    }

    public void setTimeout(Integer newTimeout){
        // null maps back to -1, which serialize then leaves out of the bundle.
        timeout = (newTimeout==null)?-1:newTimeout;
    }

    /**
     * An empty or null device gives null before any substitution. With resolveVars false the raw
     * text is returned.
     */
    public String getRemoteDevice(Context context, Bundle extras, boolean resolveVars) {

        String remote = remoteDevice;
        if (TextUtils.isEmpty(remote))
            return null;


        if (!resolveVars)
            return remote;

        return VarUtil.replaceVariables(context, remote, extras);
    }

    public void setRemoteDevice(String remoteDevice) {
        if(TextUtils.isEmpty(remoteDevice))
            this.remoteDevice = null;
        else
            this.remoteDevice = remoteDevice;
    }

    public Boolean getCollapsed() {
        return collapsed;
    }

    public void setCollapsed(Boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * The bundle is always tagged version 7, the same number the loader's checks compare against;
     * the version argument is only passed on to the condition, the sub-actions and the spec's arg
     * saving. Optional settings are written only when they differ from what loading assumes when a
     * key is absent.
     */
    @Override
    public ActionBundle serialize(int version) {

        int saveVersion = 7;
        ActionBundle bundle = new ActionBundle(getCategoryName(), saveVersion);
        bundle.putInt("code", code);

        if (hasCondition())
            bundle.putBundle("if", condition.toBundle(version));
        if (label != null)
            bundle.putString("label", label);
        if (remoteDevice != null)
            bundle.putString("remoteDevice", remoteDevice);
        if (timeout != -1)
            bundle.putInt("remoteTimeout", timeout);

        if (labelColor != null)
            bundle.putInt("labelC", labelColor);

        if (collapsed != null)
            bundle.putBoolean("coll", collapsed);

        if (!continueOnError)
            bundle.putBoolean("se", continueOnError);

        if (!enabled)
            bundle.putBoolean("on", enabled);

        if (hasSubActions()) {
            SubActionList.save(subActions, bundle, version);
        }

        // As in the code constructor, the code must have a spec; the result is used without a null
        // check.
        ActionSpec mt = ActionSpecs.getSpec(code);
        mt.saveArgs(bundle, args, version, isFlowControl());

        return bundle;
    }



    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean e) {
        this.enabled = e;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public String getHelpText() {
        return ActionSpecs.getHelp(getCode());
    }

    /**
     * Checks only args from index 1 upward and returns true at the first that ActionSpecs reports
     * as active.
     */
    public boolean hasActiveArgs(int arg) {

        for (int i = 1; i < getArgCount(); i++)
            if (isArgActive(i))
                return true;

        return false;
    }

    public boolean matchesCondition(Context context, boolean varReplace, VariableStore vls, Bundle extras,String errorLocation)
    {
        if (condition == null) {
            return true;
        }

        // errorLocation is passed on with the prefix "condMatches: ".
        return condition.matches(context, varReplace, vls, extras, "condMatches: " + errorLocation);

    }

    // renames text args that refer to a scene by name
    public void renameTarget(String oldName, String newName) {
        // Only args whose class is exactly TextArg are looked at, so subclasses are skipped. A
        // value is changed only when the spec hint is "sname", the arg is set and it equals
        // oldName exactly. argIndex moves for every arg so it stays in step with the spec index.
        int argIndex = 0;
        for (ActionArg arg : args)
        {
            if (arg.getClass() == TextArg.class)
            {
                TextArg textArg = (TextArg) arg;
                String hint = ActionSpecs.getArgHint(code, argIndex);

                if (hint.equals("sname") && textArg.isSet() && textArg.getValue().equals(oldName)) {
                    textArg.setValue(newName);
                }
            }
            argIndex++;
        }

        if (subActions != null)
        {
            for(SubAction item : subActions)
                item.renameTarget(oldName, newName);
        }
    }

    /**
     * Only arg 0 is read, and only when it is a text arg hinted "sname"; otherwise the result is
     * null.
     */
    private String getSceneNameArg() {
        String sceneName = null;
        if (getArgCount() > 0) {
            if (getArgType(0) == 1) {
                if (ActionSpecs.getArgHint(code, 0).equals("sname")) {
                    sceneName = getTextArg(0).getValue();
                }
            }
        }
        return sceneName;
    }

    /**
     * Adds to the given set, or to a new one when it is null, and returns that same set. Each arg
     * gets the code, its index and the scene name from arg 0, then the sub-actions add theirs.
     */
    public Set<ElementRef> collectDependencies(PackageManager pm,Set<ElementRef> elements) {
        if (elements == null)
            elements = new HashSet<>();
        String sceneName = getSceneNameArg();
        for (int a=0; a<args.size(); a++)
            args.get(a).collectDependencies(pm, elements, code, a, sceneName);

        if (hasSubActions())
        {
            for(SubAction item : subActions)
                item.collectDependencies(pm, elements);
        }
        return elements;
    }

    /**
     * False for a disabled action, for an index past the end, and for a null slot.
     */
    public boolean isArgVariable(int index)
    {
        if (!isEnabled())
            return false;

        if (args == null)
            return false;

        if (args.size() <= index)
            return false;

        ActionArg arg = args.get(index);

        if (arg == null)
            return false;

        return arg.hasVariables();
    }

    public boolean hasSubActions()
    {
        return subActions != null;
    }

    /**
     * The checks run in order and the first that applies decides. Code 16 needs resolution when
     * device admin is inactive, whatever its args. Remote code 130 and code 461 never do.
     * Otherwise any arg or sub-action with variables makes the result true.
     */
    public boolean needsVariableResolution(Context context) {

        if (!isEnabled())
            return false;

        if (context!=null && code == 16 && !MyDeviceAdminReceiver.isDeviceAdminActive(context))
            return true;

        if (context!=null && code == 130 && hasRemoteDevice())
            return false;

        if (code == 461)
            return false;

        for(ActionArg arg : args) {
            if (arg.hasVariables())
                return true;
        }

        if (hasSubActions())
        {
            for(SubAction item: subActions)
                if (item.needsVariableResolution())
                    return true;
        }

        return false;
    }

    public void validateArgs(PackageManager pm,TaskStoreView loader, String taskName, Task task) {
        String sceneName = getSceneNameArg();
        int i = 0;
        for (ActionArg arg : args) {
            // Skips null slots, code 523's arg 2, and every arg of a remote code 130. i moves on
            // both paths, so it keeps matching the spec index.
            if (arg == null || ((code == 523) && (i == 2)) || (code == 130 && hasRemoteDevice())) {
                i++;
                continue;
            }

            arg.validate(pm,loader, code, i, sceneName, taskName, task);
            i++;
        }

        if (hasSubActions()) {
            for (SubAction item : subActions)
                item.validate(pm,loader);
        }
    }
    /**
     * Keeps code 550. Old keys 0, 1, 5 and 2 go to args 0, 1, 2 and 4; arg 3 takes the default
     * mime type and arg 5 is true. Old keys 3 and 4 are not read.
     */
    private void upgradeHttpPostArgs(ActionBundle bundle) {
        addNullArgs(6);

        args.set(0, new TextArg(bundle.getBundle(ArgKeys.key(0)), false));
        args.set(1, new TextArg(bundle.getBundle(ArgKeys.key(1)), false));

        args.set(2, new TextArg(bundle.getBundle(ArgKeys.key(5)), false));

        args.set(3, new TextArg(ArgDefaults.httpPostMimeType()));

        args.set(4, new IntArg(bundle.getBundle(ArgKeys.key(2))));

        BoolArg showUI = new BoolArg(1);
        args.set(5, showUI);
    }

    /**
     * Appends slots, so it expects args to be empty, as this() leaves it, for the following set
     * calls to hit the intended indexes.
     */
    private void addNullArgs(int i) {
        for (int n = 0; n < i; n++)
            args.add(null);
    }

    /**
     * Keeps code 595 and swaps old keys 0 and 1 into args 1 and 0; keys 2 to 4 keep their
     * positions, and args 5 to 7 get defaults.
     */
    private void upgradeHttpHeadArgs(ActionBundle bundle) {

        addNullArgs(8);

        args.set(1, new TextArg(bundle.getBundle(ArgKeys.key(0)), false));
        args.set(0, new TextArg(bundle.getBundle(ArgKeys.key(1)), false));

        args.set(2, new IntArg(bundle.getBundle(ArgKeys.key(2))));

        args.set(3, new TextArg(bundle.getBundle(ArgKeys.key(3)), false));

        args.set(4, new TextArg(bundle.getBundle(ArgKeys.key(4)), false));

        TextArg defaultText = new TextArg(ArgDefaults.httpHeadMimeType());
        args.set(5, defaultText);

        args.set(6, new IntArg(ActionSpecs.getDefaultInt(code, 6)));

        BoolArg showUi = new BoolArg(1);
        args.set(7, showUi);
    }

    private void upgradeHttpGetArgs(ActionBundle bundle) {
        // Must be read before code is replaced: 560 stores 0 in arg 1 and 565 stores 1.
        boolean from560 = code == 560;

        // convert old action code:
        code = 552;

        addNullArgs(9);

        args.set(0, new TextArg(bundle.getBundle(ArgKeys.key(0)), false));

        args.set(1, new IntArg(from560 ? 0 : 1));

        args.set(2, new TextArg(bundle.getBundle(ArgKeys.key(1)), false));

        args.set(3, new TextArg(bundle.getBundle(ArgKeys.key(2)), false));

        args.set(4, new TextArg(""));

        args.set(5, new TextArg(bundle.getBundle(ArgKeys.key(5)), false));

        args.set(6, new TextArg(ArgDefaults.httpGetMimeType()));

        // code is already 552 here, so this default comes from 552's spec.
        args.set(7, new IntArg(ActionSpecs.getDefaultInt(code, 7)));

        BoolArg autoExit = new BoolArg(1);
        args.set(8, autoExit);
    }

    /**
     * Key 3 marks the newer old layout, with an option arg at key 0 that moves every other key up
     * by one. Old keys swap into args 3 and 4: with the option present, key 3 goes to arg 3 and
     * key 2 to arg 4; without it, key 2 goes to arg 3 and key 1 to arg 4.
     */
    private void upgradeTakePhotoArgs(ActionBundle bundle) {
        boolean hasMode = bundle.containsKey(ArgKeys.key(3));

        // source keys of the old args, -1 where the old format has none
        int optionSource;
        int nameSource;
        int arg4Source;
        int arg3Source;
        if (!hasMode) {
            optionSource = -1;
            nameSource = 0;
            arg4Source = 1;
            arg3Source = 2;
        } else {
            optionSource = 0;
            nameSource = 1;
            arg4Source = 2;
            arg3Source = 3;
        }

        // Sized from 101's spec, and indexes 0 to 9 are set below, so that spec needs at least ten
        // args.
        addNullArgs(ActionSpecs.getArgCount(101));

        if (optionSource == -1) {
            args.set(0, new IntArg(0));
        } else {
            args.set(0, new IntArg(bundle.getBundle(ArgKeys.key(optionSource))));
        }

        args.set(1, new TextArg(bundle.getBundle(ArgKeys.key(nameSource)), false));

        int loopType = 0;
        // Reads the old code, which is still 10, 11 or 12, before it becomes 101: 12 gives 2, 11
        // gives 1, and 10 gives 0.
        if (code == 12)
            loopType = 2;
        else if (code == 11)
            loopType = 1;

        args.set(2, new IntArg(loopType));
        args.set(3, new BoolArg(bundle.getBundle(ArgKeys.key(arg3Source))));
        args.set(4, new BoolArg(bundle.getBundle(ArgKeys.key(arg4Source))));
        args.set(5, new TextArg());
        args.set(6, new IntArg(0));
        args.set(7, new IntArg(0));
        args.set(8, new IntArg(0));
        args.set(9, new IntArg(0));

        code = 101;
    }

    /**
     * Maps two old ten-slot layouts onto code 877. In the scene layout keys 0 to 4 go to args 0,
     * 1, 3, 4 and 5; otherwise keys 0 to 4 go to args 8, 7, 1, 3 and 4. Both take key 5 into arg
     * 9, and unmapped text args start empty.
     */
    private void upgradeWebRequestArgs(ActionBundle bundle, boolean scene) {
        addNullArgs(10);

        // source keys of the old args, -1 where the old format has none
        int arg0From, arg1From, arg3From, arg4From, arg5From, arg7From, arg8From;

        if (scene) {
            arg0From = 0;
            arg1From = 1;
            arg3From = 2;
            arg4From = 3;
            arg5From = 4;
            arg7From = -1;
            arg8From = -1;
        } else {
            arg0From = -1;
            arg1From = 2;
            arg3From = 3;
            arg4From = 4;
            arg5From = -1;
            arg7From = 1;
            arg8From = 0;
        }

        args.set(0, arg0From == -1 ? new TextArg() : new TextArg(bundle.getBundle(ArgKeys.key(arg0From)), false));

        args.set(1, new IntArg(bundle.getBundle(ArgKeys.key(arg1From))));

        args.set(2, new TextArg());

        args.set(3, new TextArg(bundle.getBundle(ArgKeys.key(arg3From)), false));

        args.set(4, new TextArg(bundle.getBundle(ArgKeys.key(arg4From)), false));

        args.set(5, arg5From == -1 ? new TextArg() : new TextArg(bundle.getBundle(ArgKeys.key(arg5From)), false));

        args.set(6, new TextArg(""));

        args.set(7, arg7From == -1 ? new TextArg() : new TextArg(bundle.getBundle(ArgKeys.key(arg7From)), false));

        args.set(8, arg8From == -1 ? new TextArg() : new TextArg(bundle.getBundle(ArgKeys.key(arg8From)), false));

        args.set(9, new IntArg(bundle.getBundle(ArgKeys.key(5))));


        code = 877;
    }

    /**
     * Keeps code 15. Arg 0 starts empty, keys 0 to 4 fill args 1 to 5 with keys 2 and 3 swapped
     * into args 4 and 3, and arg 6 takes the default mime type.
     */
    private void upgradeSendIntentArgs(ActionBundle bundle) {
        addNullArgs(7);

        args.set(0, new TextArg());

        args.set(1, new TextArg(bundle.getBundle(ArgKeys.key(0)), true));

        args.set(2, new BoolArg(bundle.getBundle(ArgKeys.key(1))));

        args.set(3, new BoolArg(bundle.getBundle(ArgKeys.key(3))));

        args.set(4, new BoolArg(bundle.getBundle(ArgKeys.key(2))));

        args.set(5, new TextArg(bundle.getBundle(ArgKeys.key(4)), false));

        args.set(6, new TextArg(ArgDefaults.sendIntentMimeType()));
    }


    public List<SubAction> getSubActions() {
        return subActions;
    }


    public void setSubActions(List<SubAction> subActions) {
        this.subActions = subActions;
    }

    /**
     * The menu action's (551) entries, kept as its sub-actions.
     */
    public void setMenuItems(List<MenuEntry> items) {
        // The entries are copied into a new list, so later changes to the caller's list do not
        // reach the action.
        setSubActions(new ArrayList<SubAction>(items));
    }


    /**
     * When sub-actions already exist, the new loader takes them; otherwise the field adopts the
     * loader's list. Either way the field and the loader then refer to the same list.
     */
    public void initSubActions(Context context, SubActionList.Source actions) {
        actionLoader = new SubActionList(context, actions);
        if (hasSubActions())
            actionLoader.setItems(subActions);
        else
            subActions = actionLoader.getItems();
    }

    public SubActionList getActionLoader() {
        return actionLoader;
    }


    public void collectVariables(boolean indexVarsOnly, Set<String> varNames, boolean runtime, boolean remoteExec, boolean bypass) {
        collectVariables(indexVarsOnly,varNames,runtime,remoteExec,bypass,true);
    }

    /**
     * Code 370 contributes nothing, sub-actions included. Flow-control actions are passed false in
     * the runtime-only position, and code 129 also has the script in arg 0 scanned. Sub-actions
     * are not given collectLiteralNames.
     */
    public void collectVariables(boolean indexVarsOnly, Set<String> varNames, boolean runtime, boolean remoteExec, boolean bypass,boolean collectLiteralNames) {
        int code = getCode();

        if (code == 370)
            return;

        boolean flowCtrl = ActionSpecs.isFlowControl(code);

        VarUtil.collectVariables(this, indexVarsOnly, varNames, runtime, remoteExec, runtime && !flowCtrl,collectLiteralNames);

        //collect var in js flow
        if (this.code == 129)
            JsFunctions.scanCodeForVariables(
                    getTextArg(0).getValue(),varNames, indexVarsOnly,runtime,remoteExec);


        // this Action's subActions
        if (hasSubActions()) {
            for (SubAction item : subActions)
                item.collectVariables(indexVarsOnly, varNames,runtime,remoteExec);
        }

        if (runtime && bypass && flowCtrl) {
            // get the vars defined by the action
            String ids[] = (String []) ArrayUtil.asArray(getBundleArg(0).getValue());
            for (String s : ids) {
                s = ConditionRegistry.getVariableName(ConditionRegistry.ConditionKind.Action, ConditionRegistry.lookup(ConditionRegistry.ConditionKind.Action, getActionName()), s);
                if (s!=null)
                    varNames.add(s);
            }
        }
    }

    public boolean hasComment() {
        return comment != null;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * An arg whose own visibility is Unset takes the spec default for this code and index.
     */
    public AccessBase.ParamSourceType getArgVisibility(int argIndex) {
        AccessBase.ParamSourceType arg = args.get(argIndex).getVisibility();
        if (arg == AccessBase.ParamSourceType.Unset) {
            return ActionSpecs.getDefaultVisibility(code,argIndex);
        }
        return arg;
    }

    /**
     * Returns null when nothing matches. When kindMatches holds, userAction was created
     * at the top, so committed is never set on null. Args match on name or on their forced-visible
     * value.
     */
    public FeatureType buildUserActions(Resources res,FeatureSource filter)
    {
        FeatureType userAction = null;

        String actionName = getActionName();
        boolean kindMatches = filter.matches(FeatureType.getLabel(res, FeatureType.FeatureKind.UserAction));
        boolean actionNameMatches = filter.matches(actionName);
        if (actionNameMatches||kindMatches)
            userAction = new FeatureType(FeatureType.FeatureKind.UserAction, actionName, actionNameMatches, this);
        for (int a=0; a<getArgCount(); a++) {
            String argName = getArgName(res, a);
            String argValue = getArgValue(res, a, true);
            if (filter.matches(argName) || filter.matches(argValue)) {
                if (userAction == null)
                    userAction = newUserActionItem();
                userAction.addChild(new FeatureType(FeatureType.FeatureKind.UserActionParam, argName + ": " + argValue, true, getArg(a)));
            }
        }
        if (hasSubActions()) {
            List<FeatureType> subFilteredActions = SubActionList.search(res,filter,getSubActions());
            if (subFilteredActions != null) {
                if (userAction == null)
                    userAction = newUserActionItem();
                userAction.addChildren(subFilteredActions);
            }
        }
        if (hasCondition()) {
            if (getCondition().matchesFilter(filter)) {
                if (userAction == null)
                    userAction = newUserActionItem();
                ConditionList condition = getCondition();
                userAction.addChild(new FeatureType(FeatureType.FeatureKind.UserActionParam, condition.getDescription(res), true, condition));
            }
        }
        if (kindMatches)
            userAction.committed = true;
        return userAction;
    }

    /**
     * Used when only args, sub-actions or the condition matched, so the name itself is marked as
     * not matching.
     */
    private FeatureType newUserActionItem() {
        return new FeatureType(FeatureType.FeatureKind.UserAction, getActionName(), false, this);
    }

    public void addElapsed(long elapsed)
    {
        this.elapsed += elapsed;
    }

    public long getElapsed()
    {
        return elapsed;
    }

    public void resetElapsed()
    {
        this.elapsed = 0;
    }

    public int getLoopCounter()
    {
        return loopCounter;
    }

    public void incrementLoopCounter()
    {
        loopCounter++;
    }

    public void setLoopCounter(int count)
    {
        loopCounter = count;
    }

    public void resetLoopCounter()
    {
        loopCounter = 0;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public boolean isDone()
    {
        return done;
    }

    /**
     * Copies only done, loop counter and elapsed time; the exit status is not copied.
     */
    public void copyStateFrom(TaskAction member) {
        this.done = member.isDone();
        loopCounter = member.getLoopCounter();
        elapsed = member.getElapsed();
    }

    /**
     * Clears the same three fields that copyStateFrom copies, leaving the exit status as it was.
     */
    public void reset() {
        setDone(false);
        resetLoopCounter();
        resetElapsed();
    }

    /**
     * Returns null unless parseCall splits arg 2 into exactly two parts: a kind ("assign", "new"
     * or a method name) and a signature. With arg 0 "%r", arg 1 "obj", method "foo" returning a
     * value, and two params "a" and "", the result is "%r = obj.foo( a, null );". "assign" gives
     * just the target from arg 1.
     */
    public String toJavaStatement() {
        String statement = null;
        String arg2 = getTextArg(2).getValue();                    // type: assign, method or constructor, with the signature
        String[] serializedArgs = JavaSignatures.parseCall(arg2);
        if (serializedArgs != null && serializedArgs.length==2) {
            boolean isAssign = serializedArgs[0].equals("assign");
            boolean isNew = serializedArgs[0].equals("new");

            StringBuilder builder = new StringBuilder();
            String[] argumentTypes = JavaSignatures.getArgTypes(serializedArgs[1], false);
            String returnType = JavaSignatures.getReturnType(serializedArgs[1], false);
            // a non-void return value is assigned to the variable in arg 0
            if (!TextUtils.isEmpty(returnType) && !returnType.equals(Void.class.getCanonicalName())) {
                String valueArg = getTextArg(0).getValue();
                if (!TextUtils.isEmpty(valueArg)) {
                    builder.append(valueArg).append(' ').append("=").append(' ');
                }
            }
            String arg1 = getTextArg(1).getValue();            // the object or class
            if (isAssign) builder.append(arg1);
            else {
                if (isNew)
                    builder.append(serializedArgs[0]).append(' ').append(arg1);
                else
                    builder.append(arg1).append('.').append(serializedArgs[0]);
                builder.append('(');
                if (argumentTypes.length > 0) {
                    builder.append(' ');
                    for (int i = 0; i < argumentTypes.length; i++) {
                        String val = getTextArg(i + 3).getValue();           // parameter values start at arg 3
                        if (i > 0) {
                            builder.append(',').append(' ');
                        }
                        // An empty parameter value is written as the literal null.
                        if (val.length() == 0) {
                            builder.append("null");
                        } else {
                            builder.append(val);
                        }
                    }
                    builder.append(' ');
                }
                builder.append(')');
            }
            statement = builder.append(';').toString();
        }
        return statement;
    }

    public boolean hasStyledText() {
        return styledText != null;
    }

    public void clearStyledText() {
        styledText = null;
    }

    public SpannableStringBuilder createStyledText() {
        styledText = new SpannableStringBuilder();
        return styledText;
    }

    /**
     * True only when the int arg at this index holds a variable. A type mismatch yields the
     * fallback IntArg, which gives false, and anything thrown also gives false.
     */
    public boolean isArgValid(int index) {
        try {
            return getIntArg(index).isVariable();
        } catch (Throwable ignored) {
            return false;
        }

    }

    public HashMap<String, List<String>> getRequiredPermissions(Context context, HashMap<String, List<String>> appendTo)
    {
        return getRequiredPermissions(context,appendTo,true);
    }
    /**
     * Maps each permission to a list of notes naming this action. A disabled action adds nothing.
     * Codes that need write settings get only that permission and skip the switch below.
     */
    public HashMap<String, List<String>> getRequiredPermissions(Context context, HashMap<String, List<String>> appendTo,boolean alwaysInitializeList)
    {
        if (appendTo==null)
            appendTo = new HashMap<>();

        if (!isEnabled()) return appendTo;
        if (alwaysInitializeList)
            addPermissionNote(context, appendTo, Permissions.forAction(context,code,231,false).getPermissions());
        if (ActionSpecs.needsWriteSettings(getCode()))
            addPermissionNote(context, appendTo, "android.permission.WRITE_SETTINGS");
        else
        switch (getCode()) {
            case 41:
            case 42: {
                addPermissionNote(context, appendTo, "android.permission.SEND_SMS");
                break;
            }
            case 47: {
                // Arg 1 is used directly as an index into OverlayType.values(), so it must be a
                // valid ordinal.
                int ovl = getIntArg(1).getValue();

                if (Scene.needsOverlayPermission(Scene.OverlayType.values()[ovl]))
                    addPermissionNote(context, appendTo, "android.permission.SYSTEM_ALERT_WINDOW");
                break;
            }
            case 90: {
                if (getBoolArg(1).isTrue()) {
                    addPermissionNote(context, appendTo, "android.permission.CALL_PHONE");
                }
                if (DeviceInfo.needsPhoneNumbersPermission())
                    addPermissionNote(context,appendTo,"android.permission.READ_PHONE_NUMBERS");
                break;
            }
            case 101: {
                addPermissionNote(context, appendTo, "android.permission.CAMERA",PermissionNames.STORAGE_READ,PermissionNames.STORAGE_WRITE);
                break;
            }
            case 112:
            case 116:
            case 118:
            case 187:
            case 400:
            case 404:
            case 405:
            case 406:
            case 408:
            case 409:
            case 410:
            case 420:
            case 422:
            case 428:
            case 429:
            case 434:
            case 435:
            case 699:
            case 775: {
                addPermissionNote(context, appendTo, PermissionNames.STORAGE_READ,PermissionNames.STORAGE_WRITE);
                break;
            }
            case 129: {
                if (ActionSpecs.usesFunction(this, "takePhoto"))
                    addPermissionNote(context, appendTo, "android.permission.CAMERA", PermissionNames.STORAGE_READ, PermissionNames.STORAGE_WRITE);
                if (ActionSpecs.usesFunction(this, "audioRecord"))
                    addPermissionNote(context, appendTo, "android.permission.RECORD_AUDIO", PermissionNames.STORAGE_READ, PermissionNames.STORAGE_WRITE);
                if (ActionSpecs.usesFunction(this, "sendSMS"))
                    addPermissionNote(context, appendTo, "android.permission.SEND_SMS");
                if (ActionSpecs.usesFunction(this, "writeFile") || ActionSpecs.usesFunction(this, "sl4a") || ActionSpecs.usesFunction(this, "zip") || ActionSpecs.usesFunction(this, "saveImage"))
                    addPermissionNote(context, appendTo, PermissionNames.STORAGE_READ, PermissionNames.STORAGE_WRITE);
                if (ActionSpecs.usesFunction(this, "call") || ActionSpecs.usesFunction(this, "endCall"))
                    addPermissionNote(context, appendTo, "android.permission.CALL_PHONE");
                // Both location checks match getLocation calls whose first arg fits the pattern,
                // with the default arg from JsFunctions used when none is given; either match adds
                // the same fine and background location permissions.
                if (ActionSpecs.usesFunctionMatching(this, "getLocation", JsFunctions.getDefaultArg(JsFunctions.GET_LOCATION), 0, ".*(gps|any).*")) {
                    addPermissionNote(context, appendTo, "android.permission.ACCESS_FINE_LOCATION");
                    addPermissionNote(context, appendTo, PermissionNames.BACKGROUND_LOCATION);
                }
                if (ActionSpecs.usesFunctionMatching(this, "getLocation", JsFunctions.getDefaultArg(JsFunctions.GET_LOCATION), 0, ".*(net|any).*")) {
                    addPermissionNote(context, appendTo, "android.permission.ACCESS_FINE_LOCATION");
                    addPermissionNote(context, appendTo, PermissionNames.BACKGROUND_LOCATION);
                }
                break;
            }
            case 176: {
                addPermissionNote(context, appendTo, PermissionNames.STORAGE_READ);
                addPermissionNote(context,appendTo,PermissionNames.STORAGE_WRITE);
                break;
            }
            case 188:
            case 192:
            case 412:
            case 415:
            case 416:
            case 417:
            case 445:
            case 447:
            case 667:
            case 776:
            case 900: {
                addPermissionNote(context, appendTo, PermissionNames.MEDIA_READ);
                addPermissionNote(context, appendTo, PermissionNames.MEDIA_WRITE);
                break;
            }
            case 332: {
                addPermissionNote(context, appendTo, "android.permission.ACCESS_FINE_LOCATION");
                addPermissionNote(context, appendTo, PermissionNames.BACKGROUND_LOCATION);
                break;
            }
			case 341: {
                // MasterSync alone forms the first range. Wifi permissions are needed for the
                // items from WifiHidden to WifiSSID and for WifiIP.
                if (ActionSpecs.hasIntArgInRange(this, TestActions.Code341.Item.MasterSync.ordinal(), TestActions.Code341.Item.MasterSync.ordinal())) {
					addPermissionNote(context, appendTo, "android.permission.READ_SYNC_SETTINGS");
				}
				if (ActionSpecs.hasIntArgInRange(this, TestActions.Code341.Item.WifiHidden.ordinal(), TestActions.Code341.Item.WifiSSID.ordinal())
                        || ActionSpecs.hasIntArgInRange(this,TestActions.Code341.Item.WifiIP.ordinal(),TestActions.Code341.Item.WifiIP.ordinal())) {
					addPermissionNote(context,appendTo, Permissions.getWifiPermissions());
				}
				break;
			}
            case 344: {
		    	if (ActionSpecs.hasIntArgInRange(this, TestActions.Code344.rangeStart(), TestActions.Code344.rangeEnd())) {
				    addPermissionNote(context, appendTo, "android.permission.READ_CALENDAR");
			    }
                break;
            }
            case 346: {
		    	addPermissionNote(context, appendTo, "android.permission.READ_CONTACTS");
			    break;
            }
            case 455: {
                addPermissionNote(context, appendTo, "android.permission.RECORD_AUDIO",PermissionNames.STORAGE_READ,PermissionNames.STORAGE_WRITE);
                break;
            }
            case 457: {
                addPermissionNote(context, appendTo, "android.permission.WRITE_SETTINGS");
                break;
            }
            case 543:
            case 566: {
                addPermissionNote(context, appendTo, "com.android.alarm.permission.SET_ALARM");
                break;
            }
            case 567: {
                addPermissionNote(context, appendTo, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
                break;
            }
			case 731: {
				addPermissionNote(context, appendTo, "android.permission.ANSWER_PHONE_CALLS");
				break;
			}
            case 902: {
                if (ActionSpecs.isOptionEnabled(this,0)){
                    addPermissionNote(context, appendTo,"android.permission.ACCESS_FINE_LOCATION");
                    addPermissionNote(context,appendTo,PermissionNames.BACKGROUND_LOCATION);
                }
                if (ActionSpecs.isOptionEnabled(this,1)){
                    addPermissionNote(context, appendTo,"android.permission.ACCESS_FINE_LOCATION");
                    addPermissionNote(context,appendTo,PermissionNames.BACKGROUND_LOCATION);
                }
                break;
            }
            case 910: {
                // Code 910 asks for contact and call-log write permissions only when arg 0 is
                // non-zero.
                if (getIntArg(0).getValue() != 0) {
                    addPermissionNote(context, appendTo, "android.permission.WRITE_CONTACTS","android.permission.WRITE_CALL_LOG");
                }
                break;
            }
            default:
                break;
		}
        return appendTo;
    }

    /*
          Util method for getRequiredPermissions
        */
    private void addPermissionNote(Context context,HashMap<String, List<String>> appendTo, String... permissions) {
        // Builds a single note, the localized action word followed by this action's name, and adds
        // it under each permission given.
        String actionWord = ResourceStrings.getContextString(context, R.string.word_action);
        String note = actionWord + ": " + getActionName();
        for (String permission : permissions)
            CollectionUtil.addToListMap(appendTo, permission, note);
    }

    public enum ExitStatus {Disabled, Err, ErrIgnore, Exception, OK, IfFail}
}
