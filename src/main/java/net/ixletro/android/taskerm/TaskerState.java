/*
 * Models one state condition picked by an integer code, holding its args in a list laid out by the
 * code's StateSpec. An instance is built from a code with default args, or from an ActionBundle
 * that is migrated on the way in; toData writes it back, and duplicate round-trips through that
 * pair. checkMatch is the core: the caller passes up to four string arrays of observed values plus
 * a variable bundle, and the method picks a branch by code, sets the inherited active flag,
 * applies the not-inversion and reports whether active changed. Parsed cell lists, collected
 * variable names and a variable bundle are cached on the instance and dropped through
 * onVarChanged, clearVars and reset. Other methods describe args for display, test Bluetooth
 * devices against args, and gather permission notes.
 */
package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenvolia.taskerm.state.StateDef;
import com.fenvolia.taskerm.state.StateDefRegistry;
import com.fenvolia.taskerm.util.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A state condition picked by an integer code. Its args are held in the order the code's StateSpec
 * gives. It can also hold a ConditionList, lazily parsed cell lists, and a cached variable bundle
 * used when resolving arg text.
 */
public class TaskerState extends TaskerCondition implements StateSource, ParamOwner
{
	/**
	 * Selects both the StateSpec used for args and the checkMatch branch; set by setCode and the
	 * bundle constructor, where plugin states get it replaced by ConditionRegistry.resolveCode.
	 */
	private int code;
	/**
	 * Null means no condition, which is what hasCondition tests; for code 165 the bundle
	 * constructor builds it from the older three-arg form.
	 */
	private ConditionList condition = null;
	/**
	 * Cell IDs parsed from arg 0 text after variable replacement; null means checkMatch for code 7
	 * reparses on its next call, and onVarChanged sets it back to null.
	 */
	private List<String> cells = null;
	/**
	 * Recorded when cells is rebuilt: true if arg 0 text holds variables, so onVarChanged knows a
	 * variable change can alter the parsed list.
	 */
	private boolean cellsHaveVars = false;
	/**
	 * Same as cells but parsed from arg 1; a seen cell found here makes checkMatch leave active
	 * untouched.
	 */
	private List<String> ignoreCells = null;
	/**
	 * Recorded when ignoreCells is rebuilt, from arg 1 text, for onVarChanged.
	 */
	private boolean ignoreCellsHaveVars = false;
	/**
	 * Variable names used by this state; resetVarNames stores null rather than an empty set, so
	 * onVarChanged returns false at once when there are none.
	 */
	private Set<String> varNames = null;
	/**
	 * Set together with cacheTime by setCacheTtl and carried over by copyCache; isCacheFresh logs
	 * it.
	 */
	private int cacheTtl = Integer.MAX_VALUE;
	/**
	 * Milliseconds since the epoch of the last setCacheTtl; -1 until then, which makes cacheAge
	 * larger than the current clock value.
	 */
	private long cacheTime = -1;
	/**
	 * Variable values used by getArgText to expand arg text; copyVars assigns the other state's
	 * reference, so two states can share one bundle.
	 */
	private Bundle vars = null;
    /**
     * Args in StateSpec order; the typed getters index into it and check the declared type through
     * matchesArgType first.
     */
    private List<StateArg> args = new ArrayList<>();
    /**
     * Lazily filled by getStateDef; not written by toData.
     */
    private StateDef stateDef = null;

    @Override
    public int compareTo(Object o) {
        return compareName((TaskerCondition)o);
    }

    @Override
    public TaskerCondition copy()
    {
        return duplicate();
    }

	public TaskerState (int code)
	{
		// setCode runs after super(4), and appends the code's default args to the still-empty
		// list.
		super(4);
		setCode (code);
	}

    public TaskerState(ActionBundle data)
	{
        super (4);
        data.checkVersion (getTypeNameStatic(), getTypeId ());
		code = data.getInt ("code");

        // Looked up before args are read because it decides whether a state with a condition reads
        // args at all.
        StateDef stateDef = getStateDef();
		try {

            // with a stored condition, args are only read if the state def asks for them
            if (data.containsKey("if"))
            {
                // When a condition is stored and the StateDef does not ask for args, the
                // constructor returns here with args left empty; the finally block still reads the
                // inherited fields.
                condition = new ConditionList(data.getBundle("if"));
                if (stateDef == null || !stateDef.readsArgsWithCondition())
                    return;
            }

            StateSpec stateSpec;

            // Code 165 takes its spec from variableValueSpec rather than the registry; its args
            // are turned into a condition after the loop.
            if (code == 165)
                stateSpec = StateSpecRegistry.variableValueSpec;
            else
                stateSpec = StateSpecRegistry.getStateSpec(code);

            if (stateSpec == null)
                throw new RuntimeException("Missing state of type "+code);

            // Each arg bundle is looked up under ArgKeys.key(i) first and then under the legacy
            // key "a" followed by the index.
            for (int i=0; i<stateSpec.getParamCount(); i++)
            {
                ActionBundle argData = null;

                // Older call-handling data with no bundle for index 1 held a single arg; index 0
                // gets a fresh IntArg of 0 and the stored arg 0 moves to index 1, so {a0: X}
                // becomes [0, X]; any index above 1 leaves argData null.
                if (code == 40 && // call handling
                    data.getBundle(ArgKeys.key(1)) == null && data.getBundle("a1") == null) {
                    // 2nd arg missing
                    if (i == 0)
                        argData = new IntArg(0).toBundle(0);
                    else if (i == 1)
                        if ((argData = data.getBundle(ArgKeys.key(0))) == null)
                            argData = data.getBundle("a0");
                }
                else
                {
                    argData = data.getBundle(ArgKeys.key(i));
                    if (argData == null)
                        argData = data.getBundle("a" + String.valueOf(i));

                    // USB state arg 0 missing: use the default type
                    if (argData == null && code == 150 && i == 0)
                        argData = new IntArg(USBHandler.indexForType(8)).toBundle(0);
                }

                // readArg receives the possibly null bundle and the shared list, so args grows in
                // spec order.
                stateSpec.readArg (i, argData, args);

                // normalise old CDMA cell id prefix
                if (code == 7 && i == 0 &&
                    argData.getVersion("Str", 2) < 2)
                    getStringArg (i).setValue (getStringArg (i).getValue().replace ("CDMA: ", "CDMA:"));
            }

            if (code == 165 && args.size() > 0)
            {
                // convert old variable value args to a condition

                String testVWhat = ((TextArg)args.get(0)).getValue();
                // The stored operator is one-based: a stored 3 selects Expr.Op.values()[2].
                int testVOp = ((IntArg)args.get(1)).getValue() - 1;
                String testVVal = ((TextArg)args.get(2)).getValue();

                // The three old args become a single Condition, and args is emptied so the state
                // is then driven only by the condition.
                condition = new ConditionList();
                condition.addCondition(new Condition(Expr.Op.values()[testVOp], testVWhat, testVVal));

                args.clear();
            }
            else if (StateSpecRegistry.isPluginState(code))
                code = ConditionRegistry.resolveCode(this, code, ConditionRegistry.ConditionKind.Condition);

		} finally {
            // In finally so the inherited fields are read on the early return and when the loop
            // throws.
            super.readFrom (data);
        }
	}

    /**
     * Splits the text into lines, trims each, takes the part before the first "/" as the cell ID
     * and adds non-empty IDs to neighbours when it is not null. Returns false if a line yields no
     * parts at all, as "//" does since Java's split drops trailing empty strings; "123/a\n 456 "
     * adds "123" and "456" and returns true.
     */
    public static boolean parseCells (String cellsText, List<String> neighbours)
    {
        boolean cellsOK = false;

        String[] cellsArray = cellsText.split("\n");

        if (!CollectionUtil.isEmpty(cellsArray))
        {
            cellsOK = true;

            for (int i = 0; i < cellsArray.length; i++)
            {
                String[] parts = cellsArray[i].trim().split("/");

                if (CollectionUtil.isEmpty(parts))
                    cellsOK = false;
                else {
                    String cellID = parts[0].trim();

                    if (neighbours != null && !TextUtils.isEmpty(cellID))
                        neighbours.add(cellID);
                }
            }
        }

    	return cellsOK;
    }

    @Override
    public String getName()
    {
        return getTypeLabel();
    }

    @Override
    public boolean isCondition()
    {
        return StateSpecRegistry.isPluginState(getCode());
    }

    public void resetVarNames ()
	{
    	HashSet<String> v = new HashSet<>();
    	VarUtil.collectVarNames(this, v, true, true);
    	varNames = v.size() == 0 ? null : v;
	}

    public boolean onVarChanged (String varName)
    {
    	boolean changed = false;

    	if (varNames != null && varNames.contains(varName))
    	{
    		changed = true;

    		if (cellsHaveVars && VarUtil.varChanged(getStringArg(0).getValue(), varName, false))
    		{
        		Log.debug ("TaskerContext", "var "+varName+" changed, reset cell set");
    			cells = null;
    		}

    		if (ignoreCellsHaveVars && VarUtil.varChanged (getStringArg(1).getValue(), varName, false))
    		{
        		Log.debug ("TaskerContext", "var "+varName+" changed, reset ignore cell set");
    			ignoreCells = null;
    		}
    	}
    	return changed;
    }

    private void setCode (int code)
    {
        this.code = code;
        StateSpecRegistry.getStateSpec(this.code).addDefaultArgs (args);
    }

    public void reset(int newCode)
    {
        args.clear();
        setCode (newCode);
        condition = null;
    }

    @Override
    public int getCode()
	{
		return code;
	}

	private boolean containsMatch (String sample, List<String> matches)
	{
        for (String m : matches)
            if (Expr.matches (m, sample))
                return true;

        return false;
	}

	/**
	 * Recomputes active from observed values whose meaning depends on code, and returns true only
	 * when the stored active flag changed.
	 */
	public boolean checkMatch (MonitorService service, String[] matchStrings,
            String[] matchStrings1, String[] matchStrings2,
            String[] matchStrings3, Bundle bundle)
	{
    	final String TAG = "TaskerContext";

		boolean changed;
		boolean wasActive = active;
		// With isNot the stored flag is un-inverted here and re-inverted at the end; branches that
		// leave active untouched (code 7 skips, unknown codes) therefore end with the flag
		// unchanged and return false.
		if (isNot()) active = !active;

		if (code == 150)
		{
				// usb connected
			int wantedIndex = getIntArg (0).getValue();
			String wanted = String.valueOf (USBHandler.typeForIndex(wantedIndex));

			Log.debug(TAG, "usb: wanted: "+wanted+" wantedindex: "+wantedIndex+" seen: "+CollectionUtil.arrayToString(matchStrings));

			active = false;

			if (!CollectionUtil.isEmpty(matchStrings))
			{
				if (wantedIndex == 0)
					// any type
					active = true;
				else if (CollectionUtil.contains(wanted, matchStrings))
					// specific type matches
					active = true;
			}
		}
		else if (code == 50 || code == 100 ||
				code == 12 || code == 5 ||
                code == 170 ||
				code == 4 ||
				code == 125 ||
				code == 175 ||
				code == 14 ||
                code == 16 ||
				code == 135 ||
				code == 148 ||
				code == 149)
			active = matchStrings != null && new Boolean (matchStrings[0]);
		else if (code == 154)
		{
			// The wanted value is resolved through resolveValue, so it can come from a variable;
			// an observed -1 always gives inactive.
			long want = getIntArg(0).resolveValue(service, null);
            long have = Long.parseLong(matchStrings[0]);

            if (have == -1L)
                active = false;
            else
                active = (want == have);
		}
        else if (code == 2 || code == 195)
        {
            // Arg 0 equal to 1 wants on; a null array counts as off, so wanting off with nothing
            // observed is active.
            boolean csOn = getIntArg(0).getValue() == 1;
            boolean seenOn = matchStrings != null && new Boolean(matchStrings[0]);

            active = csOn == seenOn;
        }
		else if (code == 147)
		{
			// matchStrings, matchStrings1 and matchStrings2 are parallel lists of sender, message
			// and type; shorter lists default to an empty message and type 0. A wanted type of 0
			// accepts any type, and an empty number arg accepts any sender.
			active = false;
			int want = getIntArg (0).getValue ();

            if (matchStrings != null)
			for (int i=0; i<matchStrings.length; i++)
			{
				int have = i < matchStrings2.length ? CollectionUtil.toInt(matchStrings2[i]) : 0;

				if (want != 0 && want != have)
					continue;

				String compToNumber = getArgText(service, 1);
				String compToMessage = getArgText(service, 2);

				String haveFromNumber = matchStrings[i];
				String haveToMessage = i < matchStrings1.length ? matchStrings1[i] : "";

				if (Expr.matchesOptional (compToMessage, haveToMessage) &&
                   (TextUtils.isEmpty(compToNumber) || ContactMatcher.match(service, compToNumber, haveFromNumber)))
					active = true;
			}
		}
		else if (code == 3)
		{
			// Each non-empty entry is split by BtDataSpec into name and address; both optional
			// patterns must match, and the first matching entry ends the loop.
			active = false;

			if (matchStrings != null && matchStrings.length > 0)
			{
				String compToAddress = getArgText(service, 1);
				String compToName = getArgText(service, 0);
				boolean match2 = false;

				for (int i=0; i<matchStrings.length; i++)
				{
					String inData = matchStrings[i];

					if (TextUtils.isEmpty(inData))
						Log.debug("TaskerContext", "ignoring empty BTData");
					else {

                        String name = BtDataSpec.nameFromData(inData);
                        String address = BtDataSpec.addressFromData(inData);

                        Log.debug("TaskerContext", "comp: " + compToName + "/" + compToAddress +
                                " - " + name + "/" + address);

                        match2 = Expr.matchesOptional(compToName, name);
                        if (match2 && !Expr.matchesOptional(compToAddress, address))
                            match2 = false;

                        if (match2) {
                            active = true;
                            break;
                        }
					}
				}
			}
		}
		else if (code == 120)
		{
			// The observed value is parsed as an integer and compared with arg 0.
			active = (new Integer (matchStrings[0]) == getIntArg(0).getValue());
		}
		else if (code == 105)
		{
			// Arg 0 picks which observed count to read; a count of exactly 1 matches when arg 1 is
			// false and a count above 1 matches when it is true, so count 2 with arg 1 true is
			// active and count 0 is never active.
			int button = getIntArg(0).getValue();
			int count = CollectionUtil.toInt (matchStrings[button]);
			boolean longState = getBoolArg (1).isTrue();

			Log.debug ("TaskerContext", "button: "+button+" count: "+count+" need held: "+longState);

			active = (count == 1 && !longState) || (count > 1 && longState);
		}
		else if (code == 165)
			active = condition.matches (service, true, null, bundle, "stateVarVal");

		else if (code == 7)
    	{
    		// The ignore list is parsed from arg 1 on demand. With no current cell, a failed
    		// ignore parse, or the seen cell in the ignore list, active is left as it was;
    		// ignoreCellsOK is only computed in the call that rebuilds the list.
    		String seenID;

    		if (CollectionUtil.isEmpty(matchStrings))
    			seenID = null;
    		else
    			seenID = matchStrings[0];

    		boolean ignoreCellsOK = true;

    		if (ignoreCells == null)
    		{
    			Log.debug("TaskerContext", "null ignore cells, reparse");
    			ignoreCells = new ArrayList<>();
    			ignoreCellsHaveVars = VarUtil.containsVariables (getStringArg (1).getValue());
    			if (!parseCells(getArgText(service, 1), ignoreCells))
                    ignoreCellsOK = false;
    		}

    		if (seenID == null)
				Log.debug ("TaskerContext", "no current cell, skip match");
			else if (!ignoreCellsOK)
    			Log.debug ("TaskerContext", "problem parsing ignore cells, skip match");
    		else if (containsMatch(seenID, ignoreCells))
    			Log.debug ("TaskerContext", "cell seen "+seenID+" in ignore set, skip match");
    		else
    		{
				active = false;

    			// The cell list is rebuilt only when null; its parse result is not checked, so a
    			// bad line just adds nothing.
    			if (cells == null)
    			{

    				Log.debug("TaskerContext", "null cells, reparse");
    				cells = new ArrayList<>();
    				cellsHaveVars = VarUtil.containsVariables (getStringArg (0).getValue());
                    parseCells(getArgText(service, 0), cells);
    			}

    			Log.debug (TAG, "cell seen: "+seenID+" wanted: "+CollectionUtil.join(cells));

    			if (containsMatch(seenID, cells))
    			{
    				Log.debug(TAG, "match cell ID: "+seenID);
    				active = true;
    			}
    		}
    	}
		else if (code == 107)
		{
			// An empty contact arg makes any non-empty observation active; otherwise one caller
			// matching the contact is enough.
			active = false;

			if (!CollectionUtil.isEmpty(matchStrings))
			{
				String contact = getArgText(service, 0);

				if (!TextUtils.isEmpty(contact))
				{
					for (String caller : matchStrings)
						if (ContactMatcher.match (service, contact, caller))
						{
							active = true;
							break;
						}
				}
				else
					active = true;
			}
		}
		else if (code == 142 || code == 143)
		{
			// Active when any observed string matches the arg 0 pattern.
			String testName = getArgText(service, 0);

			active = false;

			if (matchStrings != null)
			{
				for (String matchString : matchStrings)
					if (Expr.matches (testName, matchString))
					{
						active = true;
						break;
					}
			}
		}
        else if (code == 123)
        {
            // Arg 0 nonzero wants true; a null array counts as false.
            boolean wantState = (getIntArg (0).getValue() != 0);
            boolean currentState = matchStrings != null ? (new Boolean(matchStrings[0])) : false;

            active = (wantState == currentState);
        }
        else if (code == 161)
        {
            active = false;
            if (matchStrings != null)
            {
                boolean connected = new Boolean(matchStrings[0]);

                Log.debug(TAG, "ethernet: active: " + connected);

                active = matchWay(0, connected);
            }
        }
        else if (code == 136)
        {
            active = false;
            if (matchStrings != null)
            {
                boolean isActive = new Boolean(matchStrings[0]);

                Log.debug(TAG, "vpn: connected: active: " + isActive);

                active = matchWay(0, isActive);
            }
        }
        else if (code == 122)
		{
			// screen orientation

			int wantedOrientation = getIntArg(0).getValue() == 0 ? 1 : 2;
			int currentOrientation;
			
			if (matchStrings == null)
				currentOrientation = 0;
			else
			{
				currentOrientation = CollectionUtil.toInt (matchStrings[0]);
			}
			
			// 0: unknown, derive it from the display size
			if (currentOrientation == 0)
            {
                DisplayMetrics metrics = service.getResources().getDisplayMetrics();
                currentOrientation = metrics.widthPixels > metrics.heightPixels ? 2 : 1;
            }

			Log.debug(TAG, "stc: wanted: "+wantedOrientation+" have "+currentOrientation);
			
			active = (wantedOrientation == currentOrientation);
		}
		else if (code == 40)
		{
            // First elements of matchStrings and matchStrings1 carry the incoming and outgoing
            // number; arg 0 of 0 wants incoming, 1 outgoing, 2 either.
            final String msgIn = matchStrings == null ? null : matchStrings[0];
            final String msgOut = matchStrings1 == null ? null : matchStrings1[0];

			int typeWanted = getIntArg(0).getValue();
			String toFromWanted = getArgText(service, 1);

			boolean wantIn = typeWanted == 0 || typeWanted == 2;
			boolean wantOut = typeWanted == 1 || typeWanted == 2;

			boolean haveIn = !TextUtils.isEmpty(msgIn);
			boolean haveOut = !TextUtils.isEmpty(msgOut);

			Log.debug(TAG, "call: wantednum: "+toFromWanted+" wantin: "+wantIn+" wantout: "+wantOut+" havein: "+msgIn+" haveout: "+msgOut);

            active = false;

			// The incoming test may set active false, but the outgoing test can only set it true,
			// so either direction can activate: type 2, outgoing "555" and an empty number arg
			// give active.
			if (wantIn && haveIn)
                active = (TextUtils.isEmpty(toFromWanted) || ContactMatcher.match(service, toFromWanted, msgIn));

			if (wantOut && haveOut &&
				(TextUtils.isEmpty(toFromWanted) || ContactMatcher.match (service, toFromWanted, msgOut)))
				active = true;
		}
        else if (code == 160)
        {
            active = false;
            if (matchStrings != null)
            {
                boolean connected = new Boolean(matchStrings[0]);

                Log.debug(TAG, "wifi: active: "+connected);

                // The assignment inside the if both stores the matchWay result for arg 3 and gates
                // the field checks.
                if (active = matchWay(3, connected))
                {
                    // Args 0 to 2 are compared with matchStrings[1] to [3]; an empty arg accepts
                    // any value, arg 0 uses Expr.matchesSsid and the others Expr.matches, and the
                    // first failure ends the loop inactive.
                    for (int i=0; i<3; i++)
                    {
                        String wifiArg = getArgText(service, i);
                        String value = matchStrings[i+1];

                        Log.debug(TAG, "wificon: arg: "+i+" val: "+value+" match "+wifiArg);

                        if (wifiArg.length() > 0)
                            if ((i == 0 && (value == null || !Expr.matchesSsid (wifiArg, value)))	||
                                    (i > 0 && (value == null || !Expr.matches (wifiArg, value))))
                            {
                                active = false;
                                break;
                            }
                    }
                }
            }

        }
		else if (code == 106)
		{
			if (matchStrings == null)
				active = false;
			else
			{
				// The three readings are summed as floats and then truncated once: 1.6 + 1.6 + 1.6
				// = 4.8 gives 4.
				int sum = (int)((Float.parseFloat (matchStrings[0]) + 
						Float.parseFloat (matchStrings[1]) + 
						Float.parseFloat (matchStrings[2])));

                int maxValue = StateSpecRegistry.getParamMax (106, 2);
                int highVal = getIntArg(2).getValue();
                // An upper arg equal to the registry's maximum for param 2 means no upper limit;
                // both bounds are inclusive.
                if (highVal == maxValue)
                    highVal = Integer.MAX_VALUE;

                active = (sum >= getIntArg (1).getValue() && sum <= highVal);
			}
        }
		else if (code == 140 || code == 141 ||
				code == 145 ||
				code == 103 || code == 104 ||
                code == 180 ||
				code == 185 ||
				code == 182)
			if (matchStrings == null)
				active = false;
			else
			{
				// Active when the parsed value lies in the inclusive range arg 0 to arg 1.
				int value = new Integer (matchStrings[0]);

				int lo = getIntArg(0).getValue();
				int hi = getIntArg(1).getValue();

				active = (value >= lo && value <= hi);
			}
		else if (code == 186)
		{
			if (matchStrings == null)
				active = false;
			else
			{
				// Arg 2 text after variable replacement must equal the observed string exactly.
				String wanted = getArgText(service, 2);
				String seen = matchStrings[0];

				active = seen != null && seen.equals (wanted);
			}
		}
        else if (code == 110)
        {
            active = false;

            if (matchStrings != null)
            {
                boolean on = new Boolean(matchStrings[0]);

                Log.debug(TAG, "mobile data: active: "+on);

                // After matchWay on arg 5, matchStrings[1] is a one-based index into the bool
                // args: 3 reads bool arg 2, and 0 gives inactive.
                if (active = matchWay(5, on))
                {
                    int sub = new Integer(matchStrings[1]);

                    if (sub == 0)
                        active = false;
                    else
                        active = getBoolArg(sub - 1).isTrue();
                }

            }
        }
		else if (code == 10)
			active = fiveWayMatch (getIntArg(0).getValue(), matchStrings, matchStrings1, matchStrings2, matchStrings3);
		else if (code == 30 || code == 80)
            active = fourWayMatch (getIntArg(0).getValue(), matchStrings, matchStrings1, matchStrings2);
        else
		{
            // Codes with no branch here are delegated to their StateDef; with none, active is left
            // as it was.
            StateDef stateDef = getStateDef();

            if (stateDef != null)
                active = stateDef.isActive(service, this);
            else
                Log.warn(TAG, "checkMatch: unhandled state code: "+code);

		}

        // noteActive sees the raw match, before the not-inversion is re-applied.
        if (active) noteActive ();
        if (isNot()) active = !active;

		// Compares the stored flag before and after, both in inverted form when isNot.
		changed = (wasActive != active);

        if (changed)
            Log.debug ("State", "checkMatch: code "+getCode()+": "+wasActive+" -> "+active);
		
		return changed;
	}

    public StateDef getStateDef()
    {
        StateDef stateDef = this.stateDef;
        if (stateDef == null)
            stateDef = StateDefRegistry.forCode(code);
        this.stateDef = stateDef;
        return stateDef;
    }

    public boolean isArgEnabled (int argIndex)
    {
        StateDef stateDef = getStateDef();
        boolean enabledDefault = stateDef != null ? stateDef.isArgEnabledByDefault(argIndex) : false;
        return StateSpecRegistry.canSkipParam (code, argIndex, enabledDefault);
    }

    private boolean matchWay (int argIndex, boolean connected)
    {
        int wayWanted = getIntArg(argIndex).getValue();

        return
                (wayWanted == 2) ||
                (wayWanted == 0 && connected) ||
                (wayWanted == 1 && !connected);
    }
	
	/**
	 * Each array's first element is parsed as a boolean, a null array as false; way 0 is true if
	 * any flag is set, ways 1 to 3 pick one flag, and other values warn and give false.
	 */
	private boolean fourWayMatch (int way, String[] matchStrings1, String[] matchStrings2, String[] matchStrings3)
	{
    	final String TAG = "TaskerContext";
    	
        boolean val1 = matchStrings1 == null ? false : (new Boolean (matchStrings1[0]));
        boolean val2 = matchStrings2 == null ? false : (new Boolean (matchStrings2[0]));
        boolean val3 = matchStrings3 == null ? false : (new Boolean (matchStrings3[0]));

        Log.debug(TAG, "4way val "+way+"1: "+val1+" 2: "+val2+" 3: "+val3);
        
        if (way == 0)
            return (val1 || val2 || val3);
        else if (way == 1)
            return (val1);
        else if (way == 2)
        	return (val2);
        else if (way == 3)
        	return (val3);
        else
        {
            Log.warn(TAG, "fourWayCheck: bad sel value: "+way);
            return false;
        }
	}

	/**
	 * Same scheme as fourWayMatch with a fourth flag: way 0 is true when any flag is set and ways
	 * 1 to 4 pick one.
	 */
	private boolean fiveWayMatch (int way, String[] matchStrings1, String[] matchStrings2,
                                     String[] matchStrings3, String[] matchStrings4)
	{
    	final String TAG = "TaskerContext";
    	
        boolean val1 = matchStrings1 == null ? false : (new Boolean (matchStrings1[0]));
        boolean val2 = matchStrings2 == null ? false : (new Boolean (matchStrings2[0]));
        boolean val3 = matchStrings3 == null ? false : (new Boolean (matchStrings3[0]));
        boolean val4 = matchStrings4 == null ? false : (new Boolean (matchStrings4[0]));

        Log.debug(TAG, "5way val "+way+"1: "+val1+" 2: "+val2+" 3: "+val3+" 4: "+val4);

        boolean noneActive = !(val1 || val2 || val3 || val4);

        if (way == 0)
            return !noneActive;
        else if (way == 1)
            return (val1);
        else if (way == 2)
        	return (val2);
        else if (way == 3)
        	return (val3);
        else if (way == 4)
            return (val4);
        else
        {
            Log.warn(TAG, "fourWayCheck: bad sel value: "+way);
            return false;
        }
	}

    @Override
    public ActionBundle toData(int flags) {
        ActionBundle data = new ActionBundle (getTypeNameStatic(), 2);
        data.putInt ("code", code);

        StateSpecRegistry.getStateSpec(code).writeArgs (data, args, flags);

 		if (hasCondition())
			data.putBundle ("if", condition.toBundle(flags));

        super.writeTo(data, flags);

		return data;
	}

    @Override
    public TaskIcon getArgInfo(int which) {
        // Returns the stored icon only when arg which is declared type 4, otherwise a fresh
        // TaskIcon that is not stored.
        return matchesArgType(which, 4) ? (TaskIcon)args.get(which) : new TaskIcon();
    }

    public String getArgString (Resources resources, int argIndex)
	{
		int type = StateSpecRegistry.getParamType (code, argIndex);

		switch (type)
		{
		case 0:
            // Enabled int args show formatted values for code 141 and for arg 2 of code 106 unless
            // they hold a variable; disabled ones show the option label at their value, or "index
            // 5" when value 5 is past three options.
            if (isArgEnabled(argIndex))
            {
                IntArg intArg = getIntArg(argIndex);

                if ((code == 141 || (code == 106 && argIndex == 2)) && !intArg.isVariable())
                    return StateSpecRegistry.formatParamValue(resources, code, argIndex, intArg.getValue());
                else
                    return intArg.getDisplayText();
            }
            else {
                String[] options = StateSpecRegistry.getParamOptions(resources, code, argIndex, null);
                if (options == null)
                    return getIntArg(argIndex).getDisplayText();
                else
                {
                    int value = getIntArg(argIndex).getValue();
                    if (value >= options.length)
                        return "index " + value;
                    else
                        return options[value];
                }
            }
		case 1:
			return getStringArg (argIndex).getValue();
		case 3:
			return getBoolArg (argIndex).getDisplayText(resources, code, argIndex);
		case 4:
			return getArgInfo(argIndex).getDescription();
            case 5:
                return getFieldArg(argIndex).getDescription(isCondition());
		default:
			Log.warn("TaskerContext", "getArgString: unknown arg type: "+Integer.toString(type));
			return "???";
		}
	}

    public String getTypeLabel()
    {
        String name = StateSpecRegistry.getStateNameById(code);

        if (StateSpecRegistry.isPluginState(code))
            name = ConditionRegistry.describe(ConditionRegistry.ConditionKind.Condition, name);

        return name;
    }

    @Override
    public String getDisplayText(Context context) {
        // Shows summary plus args without the extra detail.
        return describeWith (context.getResources(), false);
    }

    public String getSummary (Resources resources)
    {
        String name = null;

        if (StateSpecRegistry.isPluginState(code))
            name = ConditionRegistry.buildName(ConditionRegistry.ConditionKind.Condition,
                    getStringArg(1).getValue(), getStringArg(2).getValue(), getStringArg(2).getValue());

        if (TextUtils.isEmpty(name))
            name = StateSpecRegistry.getStateNameById(code);

        if (isNot())
            name = ResourceStrings.forResources(resources, R.string.word_not) + " " + name;

        return name;
    }

    public String describeWith(Resources resources, boolean extra)
    {
        String description = getSummary(resources);
        String args = describeArgs(resources, extra);
        if (!TextUtils.isEmpty(args))
            description += " "+args;

        return description;
    }

    public String describeArgs(Resources resources, boolean extra)
    {
        String description = "";

        if (getArgCount() > 0)
        {
            String separator;

            boolean isPlugin = StateSpecRegistry.isPluginState(code);
            boolean haveArgs = false;

            if (extra) description += "[ ";

            for (int i=0; i<getArgCount(); i++)
            {
                boolean doArg = isParamSet(i) || extra;

                if (isPlugin && i != 0)
                    doArg = false;

                String argStr = null;
                if (doArg)
                {
                    if (!extra && getArgType(i) == 3)
                    {
                        if (getBoolArg(i).isTrue())
                            argStr = getArgLabel(resources, i);
                        else
                            argStr = "";
                    }
                    else
                        argStr = getArgString(resources, i);


                    if (TextUtils.isEmpty(argStr))
                    {
                        if (extra)
                            argStr = "*";
                        else
                            doArg = false;
                    }
                }

                if (doArg)
                {
                    if (haveArgs)
                    {
                        separator = extra ? " " : ", ";

                        description += separator;
                    }

                    // state arg label
                    if (extra)
                        description += getArgLabel(resources,  i)+":";

                    // state arg value
                    description += argStr;

                    haveArgs = true;
                }
            }

            if (extra) description += " ]";
        }

        // A condition's description is appended after the args, bracketed in extra mode.
        if (hasCondition())
        {
            if (extra)
                description += " [";
            description += " "+getCondition().getDescription(resources);
            if (extra)
                description += " ]";
        }

        return description;
    }

    public int compareName(TaskerCondition cond)
    {
        int compare = 0;

        Class<?> theirClass = cond.getClass();

        if (theirClass == TaskerState.class)
        {
            TaskerState cn = (TaskerState)cond;

            String theirSummary = cn.isNamed() ? cn.getCustomName() : cn.toString();
            String mySummary = isNamed() ? getCustomName() : toString ();

            compare = theirSummary.compareToIgnoreCase(mySummary);
        }

        return compare;

    }

    public String getSummary(Context context, DisplayOptions showOptions)
    {
        // The custom name wins over the generated display text.
        return showOptions.getPrefix() + (isNamed() ? getCustomName() : getDisplayText(context));
    }

    public String getArgLabel(Resources resources, int argIndex)
    {
        return StateSpecRegistry.getParamName(resources, code, argIndex);
    }

    @Override
    public int getArgType(int argIndex)
    {
        return StateSpecRegistry.getParamType(code, argIndex);
    }

    @Override
    public BundleArg getFieldArg (int argIndex)
    {
        if (matchesArgType(argIndex, 5))
            return (BundleArg)args.get(argIndex);
        else
            return new BundleArg();
    }

    @Override
    public IntArg getIntArg (int argIndex)
    {
        if (matchesArgType(argIndex, 0))
            return (IntArg)args.get(argIndex);
        else
            return new IntArg(1);
    }

    @Override
    public StateArg getArg (int argIndex)
    {
        return args.get (argIndex);
    }

    @Override
    public BoolArg getBoolArg (int argIndex)
    {
        if (matchesArgType(argIndex, 3))
            return (BoolArg)args.get(argIndex);
        else
            return new BoolArg(0);
    }

    @Override
    public TextArg getStringArg (int argIndex)
    {
        if (matchesArgType(argIndex, 1))
            return (TextArg)args.get(argIndex);
        else
            return new TextArg("error, see logs");
    }

    private boolean matchesArgType (int argIndex, int argType)
    {
        if (argIndex >= args.size())
            Log.warn("TaskerContext", "state: "+ code +" arg: "+argIndex+" type: "+argType+": not that many args");
        else if (argType == StateSpecRegistry.getParamType(code, argIndex))
            return true;
        else
            Log.warn("TaskerContext", "state: "+ code +" arg: "+argIndex+" type: "+argType+": not that arg type");

        return false;
    }

    public void setVarsArg (int argIndex, Bundle vars)
    {
        if (matchesArgType(argIndex, 5))
            ((BundleArg)args.get(argIndex)).setBundle (vars);
    }

    @Override
    public int getArgCount ()
    {
        return args.size();
    }

    public void setIntArg (int argIndex, int value)
    {
        if (matchesArgType(argIndex, 0))
            ((IntArg)args.get(argIndex)).setValue(value);
    }

    public void setBoolArg (int argIndex, boolean value)
    {
        if (matchesArgType(argIndex, 3))
            ((BoolArg)args.get(argIndex)).setValue(value);
    }

    @Override
    public void setStringArg(int argIndex, String value)
    {
        if (matchesArgType(argIndex, 1))
            ((TextArg)args.get(argIndex)).setValue(value);
    }

    public TaskerState duplicate() {
        // Fields of this class beyond args and condition, such as cells, vars and cache times, are
        // not written by toData, so the copy starts with them reset.
        return new TaskerState(toData(0));
    }
    
    public String getArgText (Context context, int index)
    {
        return VarUtil.replaceVariables(context, getStringArg(index).getValue(), getVars());
    }

    public String getTypeName()
    {
        return StateSpecRegistry.getStateKey(getCode());
    }

    
    static public String getTypeNameStatic() {
		// This name and getTypeId are checked against stored data by the bundle constructor.
		return "State";
    }

    static public int getTypeId()
    {
        return 2;
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    @Override
    public void resolvePackages(PackageManager pm, TaskStoreView taskStoreView)
    {
        int i = 0;
        for (StateArg arg : args)
        {
            arg.resolvePackages(pm, taskStoreView, code, i++);
            if (arg.hasMissingPackage())
                missingPackage = true;
        }
    }

    private boolean matchFields(Context context, String name, String address, String classDesc)
    {
        String[] vals = {name, address};

        for (int i=0; i<vals.length; i++)
        {
            String compVal = getArgText(context, i);

            if (compVal.length() > 0)
                if (!Expr.matches(compVal, vals[i]))
                {
                    Log.debug("TaskerContext", "reject " + name + ": failed on field " + i + " match " + compVal);
                    return false;
                }
        }

        return true;
    }

    private boolean matchesMode(boolean isCar, boolean isDesk)
    {
        return (isCar && getBoolArg(3).isTrue()) ||
                (isDesk && getBoolArg(4).isTrue());
    }

    public boolean matchBtData (Context context, BtDataSpec btData)
    {
        boolean match;

        match = matchFields(context,
                btData.getName(), btData.getAddress(),
                btData.getClassDescription(context.getResources()));

        if (match)
        {
            int btClass = btData.getMajorClass();
            if (!matchesBtClass(btClass)) {
                Log.debug("TaskerContext", "btDataMatch: reject " + btData.getName() +
                        ": non-matching class " + btClass);
                match = false;
            }
        }

        if (match && !matchesMode(btData.isCar(), btData.isDesk()))
        {
            Log.debug("TaskerContext",
                    "btDataMatch: reject: " + btData.getName() + ": device type " + btData.getType() +
                            " doesn't match");
            match = false;
        }

        return match;
    }

    private boolean matchesBtClass(int btClass)
    {
        // A class code of 9999 from BluetoothUtil.toClassCode accepts any device class.
        int wantedClass = BluetoothUtil.toClassCode(getIntArg(2).getValue());

        if (wantedClass == 9999) return true; // any
        return wantedClass == btClass;
    }

    public boolean matchBtDevice(Context context, BluetoothDevice device)
    {
        boolean match;

        BluetoothClass bc = device.getBluetoothClass();

        int deviceClass = bc != null ? bc.getMajorDeviceClass() : 9999;

        match = matchFields(context,
                device.getName(), device.getAddress(),
                BluetoothUtil.describeClass(context.getResources(), deviceClass));

        if (match)
        {
            if (!matchesBtClass(deviceClass)) {
                Log.debug("TaskerContext", "btDeviceMatch: reject " + device.getName() +
                        ": non-matching class " + deviceClass);
                match = false;
            }
        }

        if (match)
            if (ApiCompat.Bluetooth.canGetType())
            {
                int deviceType = ApiCompat.Bluetooth.getType(device);
                if (!matchesMode(BtDataSpec.isCarType(deviceType), BtDataSpec.isDeskType(deviceType)))
                {
                    Log.debug("TaskerContext",
                            "btDeviceMatch: reject: " + device.getName() +
                                    " device: type " + deviceType +
                                    " doesn't match");
                    match = false;
                }
            }
            else
                Log.debug("TaskerContext", "btDeviceMatch: no get type");

        return match;
    }

    @Override
    public boolean hasCondition()
	{
		return (condition != null);
	}

	@Override
	public ConditionList getCondition ()
	{
		return condition;
	}
	
	@Override
	public void setCondition (ConditionList condition)
	{
		this.condition = condition;
	}
	
	public void copyVars (TaskerState copyFrom)
	{
		vars = copyFrom.getVars();
		
		Log.dump ("COPY VARS", vars);
	}
	
	public void copyCache (TaskerState copyFrom)
	{
		cacheTtl = copyFrom.getCacheTtl();
		cacheTime = copyFrom.getCacheTime();
	}
	
	public Bundle getVars()
	{
		return vars;
	}
	
	public void cacheVars (String objectName, Bundle vars)
	{
		Log.debug("TaskerContext", objectName+": cache vars, keys: "+
                (vars == null ? "null" : vars.size()));
		this.vars = vars;
	}

	public void clearVars (String objectName)
	{
		Log.debug("TaskerContext", objectName+": clear vars");
		this.vars = null;
	}
	
	private long cacheAge ()
	{
		return System.currentTimeMillis() - cacheTime;
	}
	
	public long getCacheTime ()
	{
		return cacheTime;
	}

	public boolean isCacheFresh ()
	{
		final long ageLimit = 60 * 60 * 1000;
		long age = cacheAge();

		Log.debug("TaskerContext", "cache age: "+age+
				" value "+cacheTtl);

		return age <= ageLimit;
	}

	public int getCacheTtl() { return cacheTtl; }

	public void setCacheTtl(int ttl)
	{
		cacheTtl = ttl;
		cacheTime = System.currentTimeMillis();
	}

    private void addPermissionNote (Context context, HashMap<String, List<String>> perms, String... newPerms)
    {
        String n = getCustomName();
        if (TextUtils.isEmpty(n))
            n = StateSpecRegistry.getStateNameById(getCode());
        n = ResourceStrings.forContext(context, R.string.word_state) + ": " + n;

        for (String newPerm : newPerms)
            CollectionUtil.addToMap(perms, newPerm, n);
    }

    @Override
    public HashMap<String, List<String>> getPermissions(Context context, HashMap<String, List<String>> perms)
	{
		// A null map is replaced by a new one, and the same map is returned so callers can pass it
		// through several objects.
		if (perms == null)
			perms = new HashMap<>();

		int code = getCode();
        // Registry-listed permissions are noted first; the switch then adds code-specific ones.
        addPermissionNote(context, perms, Permissions.forState(context, code, 231, true).getPermissions());

		switch (code)
	        {
	        case 182: // body sensors
                addPermissionNote(context, perms, "android.permission.BODY_SENSORS");
	        	break;
	        case 5:
                addPermissionNote(context, perms, "android.permission.READ_CALENDAR");
	        	break;
	        case 40:
                addPermissionNote(context, perms, "android.permission.READ_CONTACTS");
	        	break;
	        case 147:
                addPermissionNote(context, perms, "android.permission.READ_SMS");
	        	break;
	        case 107:
                addPermissionNote(context, perms, "android.permission.READ_CALL_LOG");
                addPermissionNote(context, perms, "android.permission.READ_CONTACTS");
	        	break;
	        case 7:
                addPermissionNote(context, perms, "android.permission.ACCESS_FINE_LOCATION");
	        	
                addPermissionNote(context, perms, "android.permission.ACCESS_FINE_LOCATION");
                addPermissionNote(context, perms, PermissionNames.locationPermissions);
	        	break;
	        }
		
		return perms;
	}

    public boolean isParamSet (int index)
    {
        return StateSpecRegistry.getParamRange(code, index) == 1;
    }

}
