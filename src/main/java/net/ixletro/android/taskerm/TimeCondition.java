/*
 * Models a time-of-day window condition. Each of its From and To ends is either a fixed hour and
 * minute (-1 when unset) or a variable name resolved to a time when used, and the window can carry
 * an optional hourly or per-minute repeat. matchesTime resolves both ends, shifts an overnight
 * window across midnight, checks the bounds and the repeat step, then updates the inherited active
 * flag. getNextCalTime applies the same window rules to pick the next moment the result may
 * change. State round-trips through serialize and the ActionBundle constructor, which copyState
 * relies on, and the alarm-clock branch of setAlarmWrapper cannot run while cancelAllAlarms holds
 * the shared lock.
 */
package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class TimeCondition extends TaskerCondition implements ParamOwner {
	/**
	 * Guards both the alarm-clock cancel loop in cancelAllAlarms and the alarm-clock branch of
	 * setAlarmWrapper, so neither runs while the other holds it.
	 */
	private static final Object alarmLock = new Object();

	/**
	 * Orders by compareSchedule; an argument that is not a TaskerCondition fails the cast with
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object co) { return compareSchedule((TaskerCondition) co); }
	@Override
	public TaskerCondition copy() { return copyState(); }

	/**
	 * Label resources for the alarm mode choices, returned in this order by getModeLabels.
	 */
	private static int [] modeLabelIds =
		new int [] { R.string.ml_clock_alarm_normal,
					 R.string.ml_clock_alarm_visible_when_off,
					 R.string.ml_clock_alarm_visible_always };

	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	private String fromVar = null;
	private String toVar = null;
	private int repeatType; // 0 = none, 1 = hour, 2 = minute
	/**
	 * Step size of the repeat, in hours for type 1 and in minutes for type 2. matchesTime uses it
	 * as a divisor and getNextCalTime as a loop increment, so a repeating condition needs a
	 * positive value.
	 */
	private int repeatValue;

	/**
	 * Starts with both ends at the current hour and minute and no repeat; the -1 hours written
	 * first are overwritten straight away.
	 */
	TimeCondition()
	{
		super(getTypeId());

		fromHour = -1;
		toHour = -1;
		repeatType = 0;
		repeatValue = 0;

		Calendar now = PackageQuery.newCalendar();

		fromHour = now.get(Calendar.HOUR_OF_DAY);
		fromMinute = now.get(Calendar.MINUTE);

		toHour = fromHour;
		toMinute = fromMinute;
	}

	/**
	 * Restores a condition written by serialize: for each end a present var key takes precedence
	 * over the fixed hour and minute keys, and a missing rep key means no repeat.
	 */
	public TimeCondition(final ActionBundle bundle)
	{
		super(getTypeId());

		bundle.checkVersion(getTypeName(), getTypeId());

		if (bundle.containsKey("fromvar"))
			fromVar = bundle.getString("fromvar");
		else {
			fromHour = bundle.getInt("fh");
			fromMinute = bundle.getInt("fm");
		}

		if (bundle.containsKey("tovar"))
			toVar = bundle.getString("tovar");
		else {
			toHour = bundle.getInt("th");
			toMinute = bundle.getInt("tm");
		}

		repeatType = bundle.getInt("rep", 0);
		repeatValue = bundle.getInt("repval");

		// Reads the state shared with other condition types, which serialize writes through
		// writeTo.
		super.readFrom(bundle);
	}

	public static String [] getModeLabels(final Resources res)
	{
		return ResourceStrings.getStrings(res, modeLabelIds);
	}

	public int getFromHour() { return fromHour; }
	public int getFromMinute() { return fromMinute; }
	public int getToHour() { return toHour; }
	public int getToMinute() { return toMinute; }

	public int getRepeatType() { return repeatType; }
	public int getRepeatValue() { return repeatValue; }

	public boolean hasFromVar() { return fromVar != null; }
	public boolean hasToVar() { return toVar != null; }

	/**
	 * Returns the start as minutes of the day, falling back to 0 (midnight) when no start is set
	 * or its variable does not resolve, so callers such as isOvernight treat a missing start as
	 * the beginning of the day.
	 */
	public int getFromAllMinutes(final Context context, final Bundle extras) {
		if (hasFromTime()) {
			int [] hhmm = resolveFromTime(context, extras);
			if (hhmm == null) {
				Log.info("TaskerContext", "getFromAllMinutes: invalid value");
				return 0;
			}
			return PackageQuery.toAllMinutes(hhmm[0], hhmm[1]);
		}
		else {
			Log.info("TaskerContext", "getFromAllMinutes: no from time, " +
					"name " + getName() +
					" hr: " + fromHour + " mn:" + fromMinute +
					" var: " + fromVar);
			return 0;
		}
	}

	/**
	 * Counterpart of getFromAllMinutes whose fallback is 24 * 60 - 1, the last minute of the day
	 * (23:59), so a missing or invalid end leaves the window open until midnight.
	 */
	public int getToAllMinutes(final Context context, final Bundle extras) {
		if (hasToTime()) {
			int [] hhmm = resolveToTime(context, extras);
			if (hhmm == null) {
				Log.info("TaskerContext", "getToAllMinutes: invalid value");
				return 24 * 60 - 1;
			}
			return PackageQuery.toAllMinutes(hhmm[0], hhmm[1]);
		}
		else {
			Log.info("TaskerContext", "getToAllMinutes: no to time specified");
			return 24 * 60 - 1;
		}
	}
	
	/**
	 * A repeating condition always counts as full day. Otherwise it is full day only when both
	 * ends resolve to the same hour and minute, for example From 07:00 and To 07:00; an end that
	 * fails to resolve gives false.
	 */
	public boolean isFullDay(final Context context, final Bundle extras) {
		if (isRepeating())
			return true;
		else if (hasFromTime() && hasToTime()) {
			int [] from = resolveFromTime(context, extras);
			int [] to = resolveToTime(context, extras);

			if (from != null && to != null &&
				from[0] == to[0] && from[1] == to[1])
				return true;
		}
		return false;
	}

	/**
	 * An end is set either by a variable or by a fixed hour other than -1; setFromTime and
	 * setFromVar each clear the other form.
	 */
	public boolean hasFromTime() { return hasFromVar() || fromHour != -1; }
	public boolean hasToTime() { return hasToVar() || toHour != -1; }

	public boolean isRepeating() { return repeatType != 0; }

	/**
	 * Same as matchesTime for the current moment, using the calendar PackageQuery supplies.
	 */
	public boolean matchesCurrentTime(final Context context, final Bundle extras) {
		return matchesTime(context, PackageQuery.newCalendar(), extras);
	}

	/**
	 * Recomputes whether the condition holds at now, stores it in active and returns true only
	 * when that value changed. active is cleared first, so every early return leaves the condition
	 * inactive; an active condition whose From variable stops resolving therefore returns true,
	 * because it just turned off.
	 */
	public boolean matchesTime(final Context context, final Calendar now, final Bundle extras) {
		final boolean old = active;
		active = false;

		int [] fhhmm = resolveFromTime(context, extras);
		int [] thhmm = resolveToTime(context, extras);

		if (fhhmm == null) {
			Log.info("TaskerContext", "skip match check, invalid From value in: " + getFromVar());
			return active != old;
		}

		if (thhmm == null) {
			Log.info("TaskerContext", "checkMatch: invalid To value in: " + getToVar());
			return active != old;
		}

		final int nowHour = now.get(Calendar.HOUR_OF_DAY);
		final int nowMin = now.get(Calendar.MINUTE);

		int startHour = -1;
		int startMin = -1;
		int endHour = -1;
		int endMin = -1;

		final boolean overnight = isOvernight(context, extras);
		if (overnight) {
			// catch overnight case (doing from 20:00 to 08:00)
			// according as whether now is before or after midnight
			final int nowAllMin = PackageQuery.toAllMinutes(nowHour, nowMin);

			// At or before the end time means the early-morning half. From 20:00 To 08:00 at 02:00
			// gives a window of -4:00 to 08:00, and at 22:00 the else branch gives 20:00 to 32:00,
			// so both cases become one ordered range on the same scale as now.
			if (nowAllMin <= getToAllMinutes(context, extras)) {
				startHour = fhhmm[0] - 24;
				startMin = fhhmm[1];
				endHour = thhmm[0];
				endMin = thhmm[1];
			}
			else {
				startHour = fhhmm[0];
				startMin = fhhmm[1];
				endHour = thhmm[0] + 24;
				endMin = thhmm[1];
			}
		}
		else {
			startHour = fhhmm[0];
			startMin = fhhmm[1];
			endHour = thhmm[0];
			endMin = thhmm[1];
		}


		int allMinNow = PackageQuery.toAllMinutes(nowHour, nowMin);

		// An unset bound skips its check. An overnight start of 23:xx shifts to hour -1, so the
		// start is tested with hasFromTime and not by its hour.
		if (hasFromTime()) {  // validleft
			int allMinFrom = PackageQuery.toAllMinutes(startHour, startMin);
			if (allMinNow < allMinFrom)
				return active != old;
		}

		// endHour is -1 only when the end is neither a variable nor a fixed time and the window is
		// not overnight, since an overnight window always has both ends.
		if (endHour != -1) {  // validright
			int allMinTo = PackageQuery.toAllMinutes(endHour, endMin);
			if (allMinNow > allMinTo)
				return active != old;
		}

		if (repeatType == 1) {
			// hourly repeat

			int startTestHour = startHour;
			int startTestMin = startMin;
			if (!hasFromTime()) {
				startTestHour = 0;
				startTestMin = 0;
			}
			Log.info("TaskerContext", "hourly repeat now " + nowHour + "." + nowMin +
					" start " + startTestHour + "." + startMin +
					" end " + endHour + "." + endMin +
					" repeatVal " + repeatValue + " matchMin " + startTestMin);

			// An hourly repeat matches only at the start's minute past the hour, in hours a
			// multiple of repeatValue from the start hour: From 09:15 with repeatValue 2 matches
			// 09:15, 11:15 and 13:15. With no start the base is 00:00, so only minute 0 of every
			// repeatValue-th hour matches.
			if (nowMin != startTestMin || (nowHour - startTestHour) % repeatValue != 0)
				// not right minutes past the hour or not right hour
				return active != old;
		}
		else if (repeatType == 2) {
			// match every x minutes
			final int startAllMins = !hasFromTime() ? 0 : PackageQuery.toAllMinutes(startHour, startMin);
			// Per-minute repeat matches when the minutes since the start, or since midnight with
			// no start, are a multiple of repeatValue: From 10:00 every 15 matches 10:00, 10:15
			// and 10:30. The bound checks above keep diff from being negative.
			final int diff = allMinNow - startAllMins;
			if (diff % repeatValue != 0) {
				return active != old;
			}
		}

		// Reached only when every applicable bound and repeat test has passed.
		active = true;

		return active != old;
	}

	public String getFromVar() { return fromVar; }
	/**
	 * Setting a variable resets the fixed time to -1, so hasFromTime, serialize and getDescription
	 * depend on the variable alone; passing null therefore leaves no start at all.
	 */
	public void setFromVar(final String fromVar) {
		this.fromVar = fromVar;
		fromHour = -1;
		fromMinute = -1;
	}

	public String getToVar() { return toVar; }
	public void setToVar(final String toVar) {
		this.toVar = toVar;
		toHour = -1;
		toMinute = -1;
	}

	/**
	 * Clears any start variable so the fixed time is used; passing -1 as the hour leaves the start
	 * unset.
	 */
	public void setFromTime(final int fromhour, final int fromminute) {
		this.fromHour = fromhour;
		this.fromMinute = fromminute;
		fromVar = null;
	}

	public void setToTime(final int tohour, final int tominute) {
		this.toHour = tohour;
		this.toMinute = tominute;
		toVar = null;
	}

	public void setRepeat(final int type, final int value) {
		repeatType = type;
		repeatValue = value;
	}

	/**
	 * Both setters run, so the variable ends up null and the fixed hour and minute -1, leaving
	 * hasToTime false.
	 */
	public void clearToTime() {
		setToTime(-1, -1);
		setToVar(null);
	}

	public void clearFromTime() {
		setFromTime(-1, -1);
		setFromVar(null);
	}

	/**
	 * Builds the from word plus the start, then the every word with repeatValue and an hour or
	 * minute abbreviation, then the till word plus the end, using a variable name in place of a
	 * time where one is set. Only the first part present keeps its capital; later connective words
	 * are lowercased.
	 */
	@Override
	public String getDescription(final Context context) {
		final Resources res = context.getResources();
		String fromString = null;
		String repeatString = null;
		String toString = null;

		if (hasFromTime()) {
			if (hasFromVar())
				fromString = this.fromVar;
			else
				fromString = PackageQuery.formatHourMinute(context, fromHour, fromMinute);
		}

		if (repeatType != 0) {
			repeatString = "";

			if (!hasFromTime())
				repeatString += ResourceStrings.getResourceString(res, R.string.word_every, new Object[0]) + " " + repeatValue;
			else
				repeatString += ResourceStrings.getResourceString(res, R.string.word_every, new Object[0]).toLowerCase() + " " + repeatValue;

			if (repeatType == 1) {
				repeatString += res.getString(R.string.abbr_hour);
			}
			else
				repeatString += res.getString(R.string.abbr_minute);
		}

		if (hasToTime()) {
			toString = (repeatString == null && fromString == null) ?
				ResourceStrings.getResourceString(res, R.string.word_till, new Object[0]) :
				ResourceStrings.getResourceString(res, R.string.word_till, new Object[0]).toLowerCase();
			toString += " ";

			if (hasToVar())
				toString += toVar;
			else
				toString += PackageQuery.formatHourMinute(context, toHour, toMinute);
		}

		String state = "";
		if (fromString != null)
			state += ResourceStrings.getResourceString(res, R.string.word_from, new Object[0]) + " " + fromString;

		if (repeatString != null)
			state = (state == null ? "" : state + " ") + repeatString;

		// The till part is dropped when both ends are the same fixed time, so From 07:00 To 07:00
		// shows only the start; any variable end keeps it.
		if (toString != null) {

			// don't do 'to' if from matches, except for var
			if (fromString == null || fromVar != null || toVar != null || fromHour != toHour || fromMinute != toMinute)
				state = (state == null ? "" : state + " ") + toString;

			state = state.trim();
		}

		return state;
	}

	/**
	 * True when the given name matches the From variable or, failing that, the To variable under
	 * VarUtil.namesMatch; false when neither end uses a variable.
	 */
	public boolean matchesVar(final String var) {
		boolean match = false;

		if (hasFromVar()) {
			if (VarUtil.namesMatch(getFromVar(), var, true))
				match = true;
		}

		if (!match && hasToVar()) {
			if (VarUtil.namesMatch(getToVar(), var, true)) {
				match = true;
			}
		}

		return match;
	}

	/**
	 * Returns {hour, minute}. A fixed start comes back as stored, which is {-1, -1} when unset,
	 * whereas a variable start returns null when its value cannot be parsed, so callers test for
	 * null before indexing.
	 */
	public int [] resolveFromTime(final Context context, final Bundle extras) {
		if (hasFromVar()) {
			return parseTimeVar(context, getFromVar(), extras);
		}
		else
			return new int [] { fromHour, fromMinute };
	}

	public int [] resolveToTime(final Context context, final Bundle extras) {
		if (hasToVar()) {
			return parseTimeVar(context, getToVar(), extras);
		}
		else
			return new int [] { toHour, toMinute };
	}

	/**
	 * Resolves the variable with the given extras and parses the value as hour and minute split by
	 * '.' or ':', e.g. "7.30" gives {7, 30} and "07:05" gives {7, 5}. Empty values, values with no
	 * separator such as "0730", values with more than two parts such as "12:30:00", and hours
	 * outside 0-23 or minutes outside 0-59 all yield null.
	 */
	private int [] parseTimeVar(final Context context, 
								final String varName, 
								final Bundle extras) 
	{
		final int [] result = null;
		String timeStr = VarUtil.resolveVar(context, varName, extras);

		if (TextUtils.isEmpty(timeStr))
			Log.info("TaskerContext", "vhm: " + varName + ": no value");
		else {
			// if the value is just digits and is 10 or 11 digits long then
			// assume an epoch second value and convert it to a time of day
			if (TextUtils.isDigitsOnly(timeStr) && 
				timeStr.length() >= 10 &&
				timeStr.length() <= 11) 
			{
				// A digit string that fails to parse is left as it is; having no separator, it
				// then ends with a null result.
				final Long value = CollectionUtil.parseLong(timeStr);
				if (value == null)
					Log.warn("TaskerContext", "varToHourMinute: bad epoch seconds value: " + timeStr);
				else
					timeStr = PackageQuery.millisToHourMinute(value * 1000);
			}

			// The dot is checked before the colon, so a value holding both is split on dots only.
			String [] hhmm = null;
			
			// get divider
			if (timeStr.indexOf('.') >= 0)
				hhmm = timeStr.split("\\.");
			else if (timeStr.indexOf(':') >= 0)
				hhmm = timeStr.split("\\:");

			if (hhmm == null || hhmm.length != 2) {
				// do nothing - complain below
			} else {
				Integer ho = CollectionUtil.parseInteger(hhmm[0]);
				Integer mi = CollectionUtil.parseInteger(hhmm[1]);

				if (ho != null && mi != null &&
					ho >= 0 && ho <= 23 && mi >= 0 && mi <= 59)
				{
					return new int [] { ho, mi };
				}
			}

			if (result == null)
				Log.info("TaskerContext", "varValid: " + varName + ": bad format");
		}

		return result;
	}

	/**
	 * Overnight means both ends are set and the start's minute of day is later than the end's, as
	 * in 20:00 to 08:00. An unresolvable variable falls back to 0 or 23:59 through the getters and
	 * so never makes a window overnight.
	 */
	private boolean isOvernight(final Context context, final Bundle extras) {
		return
			hasFromTime() && hasToTime() &&
			getFromAllMinutes(context, extras) > getToAllMinutes(context, extras);
	}

	/**
	 * Writes each end as either its variable or its fixed hour and minute, under the keys the
	 * bundle constructor reads; flags are passed on only to writeTo.
	 */
	@Override
	public ActionBundle serialize(final int flags)
	{
		final ActionBundle bundle =
		   	new ActionBundle(getTypeName(), getTypeId());

		if (hasFromVar())
			bundle.putString("fromvar", fromVar);
		else {
			bundle.putInt("fh", fromHour);
			bundle.putInt("fm", fromMinute);
		}

		if (hasToVar())
			bundle.putString("tovar", toVar);
		else {
			bundle.putInt("th", toHour);
			bundle.putInt("tm", toMinute);
		}

		// Repeat keys are written only when repeating; the constructor reads an absent rep as 0.
		if (repeatType != 0) {
			bundle.putInt("rep", repeatType);
			bundle.putInt("repval", repeatValue);
		}

		super.writeTo(bundle, flags);
		return bundle;
	}

	/**
	 * Sort order for time conditions. Other condition classes compare equal, unnamed conditions
	 * come before named ones, and two named ones compare co's name against this one's, ignoring
	 * case. Among unnamed ones, a repeat with no ends sorts before conditions with an end; the
	 * rest are ordered by start, falling back to end when there is no start.
	 */
	public int compareSchedule(TaskerCondition co) {
		int rv = 0;

		if (co.getClass() != TimeCondition.class)
			rv = 0;
		else if (co.isNamed()) {
			if (isNamed())
				rv = co.getName().compareToIgnoreCase(getName());
			else
				rv = -1;
		} else if (isNamed())
			rv = 1;
		else {
			TimeCondition tc = (TimeCondition) co;
			if (isRepeating() && !hasFromTime() && !hasToTime()) {
				if (tc.isRepeating() && !tc.hasFromTime() && !tc.hasToTime())
					rv = 0;
				else
					rv = -1;
			} else if (hasFromTime()) {
				// With both starts set, fixed times sort before variables and variables compare by
				// name ignoring case. Two fixed times compare co's minute of day against this
				// one's, so the later start sorts first: this at 09:00 against co at 10:00 gives a
				// positive result.
				if (tc.hasFromTime()) {
					if (tc.hasFromVar()) {
						if (hasFromVar())
							rv = getFromVar().compareToIgnoreCase(tc.getFromVar());
						else
							rv = -1;
					} else {
						if (hasFromVar())
							rv = 1;
						else
							rv = new Integer(PackageQuery.toAllMinutes(tc.getFromHour(), tc.getFromMinute()))
								.compareTo(PackageQuery.toAllMinutes(getFromHour(), getFromMinute()));
					}
				}
				else
					rv = 1;
			} else if (hasToTime()) {
				// Conditions without a start are ordered by end under the same rules. If only this
				// one has an end, it goes before a co that has a start and after one that has
				// neither.
				if (tc.hasToTime()) {
					if (tc.hasToVar()) {
						if (hasToVar())
							rv = getToVar().compareToIgnoreCase(tc.getToVar());
						else
							rv = -1;
					} else {
						if (hasToVar())
							rv = 1;
						else
							rv = new Integer(PackageQuery.toAllMinutes(tc.getToHour(), tc.getToMinute()))
								.compareTo(PackageQuery.toAllMinutes(getToHour(), getToMinute()));
					}
				}
				else
					rv = tc.hasFromTime() ? -1 : 1;
			} else
				rv = 0;
		}
		return rv;
	}

	/**
	 * Copies by serializing with flags 0 and reading the bundle back, so a field missing from
	 * serialize or from the bundle constructor is lost in the copy.
	 */
	public TimeCondition copyState() {
		return new TimeCondition(this.serialize(0));
	}

	@Override
	protected AccessBase.ParamSourceType getAccessLevel() { return AccessBase.ParamSourceType.Private; }

	/**
	 * Adds the names referenced by the From and To variables to namesSet; fixed times contribute
	 * nothing.
	 */
	public void collectVarNames(final Set<String> namesSet, final boolean includeExtra, final boolean removeLeading) {
		if (hasFromVar()) {
			VarUtil.addVarNames(this.getFromVar(), includeExtra, namesSet, false, removeLeading);
		}
		if (hasToVar()) {
			VarUtil.addVarNames(this.getToVar(), includeExtra, namesSet, false, removeLeading);
		}
	}

	public static String getTypeName() { return "Time"; }
	public static int getTypeId() { return 1; }

	/**
	 * Alarm clocks are used only when the platform has them and the visibility settings allow.
	 * Because && binds before ||, always-visible allows every caller, while visible-when-off
	 * allows only callers that are not workers.
	 */
	public static boolean canUseExactAlarm(final Context context, final boolean forWorker) {
		return
			ApiCompat.AlarmCompat.hasAlarmClock() &&
			(net.ixletro.android.taskerm.Settings.alarmVisibleAlways(context) ||
			 net.ixletro.android.taskerm.Settings.alarmVisibleWhenOff(context) && !forWorker);
	}

	/**
	 * Works out when the condition next needs evaluating, on today's date from
	 * PackageQuery.newCalendar with seconds zeroed. This is the start if now is before it, one
	 * minute past the end inside a non-repeating window, the next repeat step inside a repeating
	 * one, or the start on the following day once the window has passed. With tc null, the given
	 * startHour and startMin are used on the following day.
	 */
	public static Calendar getNextCalTime(final Context context, final Calendar now,
										  final TimeCondition tc, final int startHour, final int startMin,
										  final Bundle extras)
	{
		boolean bump = false;
		boolean secBump = false;
		int bumpStartHour = startHour;
		int bumpStartMinute = startMin;
			
		final int nowHr = now.get(Calendar.HOUR_OF_DAY);
		final int nowMin = now.get(Calendar.MINUTE);
	
		if (tc != null) {
			final int [] fhhmm = tc.resolveFromTime(context, extras);
			final int [] thhmm = tc.resolveToTime(context, extras);
			final int nowAllMin = PackageQuery.toAllMinutes(nowHr, nowMin);

			if (fhhmm != null && thhmm != null) {
		
				int fromHour, fromMinute, toHour, toMinute;

				if (tc.isOvernight(context, extras)) {
					// catch overnight case (say now is 22:00, and doing from 20:00 to 08:00)
					// according to whether now is before or after midnight
					if (nowAllMin <= tc.getToAllMinutes(context, extras)) {
						fromHour = fhhmm[0] - 24;
						fromMinute = fhhmm[1];
						toHour = thhmm[0];
						toMinute = thhmm[1]; 
					}
					else {
						fromHour = fhhmm[0];
						fromMinute = fhhmm[1];
						toHour = thhmm[0] + 24;
						toMinute = thhmm[1]; 
					}
				}
				else { // not overnight
					// Without overnight shifting, a missing end widens the window to 00:00 or
					// 23:59.
					if (tc.hasFromTime()) {
						fromHour = fhhmm[0];
						fromMinute = fhhmm[1];
					}
					else {
						fromHour = 0;
						fromMinute = 0;
					}
					if (tc.hasToTime()) {
						toHour = thhmm[0];
						toMinute = thhmm[1];
					}
					else {
						toHour = 23;
						toMinute = 59;
					}
				}

				// fire at the start time unless changed below
				bumpStartHour = fromHour;
				bumpStartMinute = fromMinute;
				
				// Now before the start keeps the start time today, with neither a day nor a minute
				// bump.
				if (PackageQuery.toAllMinutes(nowHr, nowMin) >= PackageQuery.toAllMinutes(fromHour, fromMinute))
				{
					if (PackageQuery.toAllMinutes(nowHr, nowMin) > PackageQuery.toAllMinutes(toHour, toMinute))
					{
						// after end time, roll over to start
						bump = true;
					}
					else if (!tc.isRepeating())
					{
						// within the time window, figure out if a repeat should happen
						bumpStartHour = toHour;
						bumpStartMinute = toMinute;
						// One minute past the end is the first minute matchesTime treats as
						// outside, since its window includes the end minute.
						secBump = true;
					}
					else
					{
						int allminStart = PackageQuery.toAllMinutes(fromHour, fromMinute);
						final int allminEnd = PackageQuery.toAllMinutes(toHour, toMinute);
						// Steps from the start in repeat-sized minutes until reaching now: From
						// 10:00 every 15 minutes at 10:20 stops at 10:30, and an hourly repeat of
						// 2 steps by 120 minutes. A zero or negative step would never reach now,
						// so repeatValue must be positive.
						final int reps = 
							tc.getRepeatType() == 1 ? tc.getRepeatValue() * 60 : tc.getRepeatValue();

						while (allminStart < nowAllMin)
						{
							allminStart += reps;
						}

						// Past the last step inside the window, the next run is the start
						// tomorrow.
						if (allminStart > allminEnd)
						{
							bump = true;
						}
						else
						{
							bumpStartHour = allminStart / 60;
							bumpStartMinute = allminStart % 60;
							// A step landing exactly on now fires one minute later, because a
							// repeat matches for a single minute and the alarm falls where that
							// match ends.
							if (allminStart == nowAllMin)
								secBump = true;
						}
					}
				}
			}
			else {
				// A start or end variable that does not resolve defers to startHour and startMin
				// on the following day.
				bump = true;
				Log.info("TaskerContext", "getNextCalTime: invalid value(s)");
			}
		} 
		else {
			bump = true;
		}
		
		final Calendar npf = PackageQuery.newCalendar();
		// After the overnight shift the hour can be 24 or more: at 22:00 for 20:00 to 08:00 the
		// end becomes hour 32. A lenient calendar, as java.util.Calendar is by default, turns that
		// into 08:00 the next day, and secBump then makes it 08:01.
		npf.set(Calendar.HOUR_OF_DAY, bumpStartHour);
		npf.set(Calendar.MINUTE, bumpStartMinute);
		npf.set(Calendar.SECOND, 0);
		npf.set(Calendar.MILLISECOND, 0);
		if (bump)
			npf.add(Calendar.DAY_OF_MONTH, 1);

		if (secBump)
			npf.add(Calendar.MINUTE, 1);

		return npf;
	}

	/**
	 * Cancels alarm clocks reported through getNextAlarmClock, one at a time, until none is
	 * reported. Handled intents are remembered, and the loop stops at the fifth report of a seen
	 * intent, so an entry that stays reported after cancel cannot spin forever. Does nothing
	 * without the alarm-clock API or with a null manager.
	 */
	public static void cancelAllAlarms(final AlarmManager am) {
		if (am == null)
			return;

		if (ApiCompat.AlarmCompat.hasAlarmClock()) {
			synchronized (alarmLock) {
				int rc = 0;
				final Set<PendingIntent> intents = new HashSet<PendingIntent>();
				while (true) {
					Object alarmInfo = ApiCompat.AlarmCompat.getNextAlarmClock(am);
					if (alarmInfo == null)
						break;
					PendingIntent intent = ApiCompat.AlarmClockInfoCompat.getIntent(alarmInfo);
					long at = ApiCompat.AlarmClockInfoCompat.getTriggerTime(alarmInfo);
					if (!intents.contains(intent)) {
						if (intent != null) {
							Log.info("TaskerContext", "AC cancel all: cancel: " + PackageQuery.formatMillis(at, true));
							am.cancel(intent);
						}
						// A null intent is recorded too, so a repeated null report counts toward
						// the limit.
						intents.add(intent);
					} else {
						rc++;
						Log.info("TaskerContext", "AC cancelAll: " + PackageQuery.formatMillis(at, true) + ": already seen");
						if (rc == 5) {
							Log.info("TaskerContext", "AC seen 5 repeats, bail");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Schedules intent at time at through the strongest mechanism available: an alarm clock when
	 * wantExact is set and supported, else exact while idle, else exact, else a plain set. atType
	 * is passed through except on the alarm-clock path, which takes only the time, and tag appears
	 * only in the log lines.
	 */
	public static void setAlarmWrapper(final AlarmManager am, 
									   final int atType,
									   final long at, 
									   final PendingIntent intent,
									   final boolean wantExact,
									   final String tag)
	{
		if (wantExact && ApiCompat.AlarmCompat.hasAlarmClock()) {
			synchronized (alarmLock) {
				Log.info("TaskerContext", "AC setAlarmWrapper/AC: " + tag + ": " + PackageQuery.formatMillis(at, true) + " want: " + wantExact);
				ApiCompat.AlarmCompat.setAlarmClock(am, at, intent);
			}
		} 
		else if (ApiCompat.AlarmCompat.hasExactIdle()) {
			Log.info("TaskerContext", "AC setAlarmWrapper/SEI: " + tag + ": " + PackageQuery.formatMillis(at, true) + " want: " + wantExact);
			ApiCompat.AlarmCompat.setExactAndAllowWhileIdle(am, atType, at, intent);
		} 
		else if (ApiCompat.AlarmCompat.hasExact()) {
			Log.info("TaskerContext", "AC setAlarmWrapper/SE: " + tag + ": " + PackageQuery.formatMillis(at, true) + " want: " + wantExact);
			ApiCompat.AlarmCompat.setExact(am, atType, at, intent);
		}
		else {
			Log.info("TaskerContext", "AC setAlarmWrapper/N: " + tag + ": " + PackageQuery.formatMillis(at, true) + " want: " + wantExact);
			am.set(atType, at, intent);
		}
	}

	public static enum AlarmVisibility {
		Never,
		WhenOff,
		Always
	}
}
