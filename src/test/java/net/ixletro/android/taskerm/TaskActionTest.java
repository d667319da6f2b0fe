/*
 * Tests TaskAction, a task step with a numeric code, typed args, a label, enabled and
 * continue-on-error flags and an optional condition list. Most tests build an action from a code
 * or from a saved ActionBundle, change it, save it with serialize and load it again, then compare
 * the XML text to show nothing was lost. The old() helper builds older saved layouts by hand with
 * a chosen version, so the upgrade paths that change codes and move, insert or fill args can be
 * checked. Conditions are built the same way and checked against locals from a Bundle and globals
 * from the "variables" preferences.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TaskActionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /**
     * Saves at level 0 and renders the result as XML text, the form that every round trip in these
     * tests compares.
     */
    private static String saved(TaskAction a) {
        return a.serialize(0).toXml();
    }

    // an old saved action: code, version, then the arg bundles under arg0, arg1 ...
    private static ActionBundle old(int code, int version, ActionArg... args) {
        // The bundle type must be "Action", and the version decides which upgrade steps run on
        // load.
        ActionBundle b = new ActionBundle("Action", version);
        b.putInt("code", code);
        // Each arg is stored as its own bundle under ArgKeys.key(i), with i running from 0 in the
        // order given.
        for (int i = 0; i < args.length; i++)
            b.putBundle(ArgKeys.key(i), args[i].toBundle(0));
        return b;
    }

    // ops: 0 =, 2 ~, 4 <, 5 >, 6 is set; bool 1 = or
    private static ActionBundle cond(String lhs, int op, String rhs, int bool) {
        // Condition fields are stored under lhs, op, rhs and bool. Leaving out bool, as the legacy
        // test does, still loads.
        ActionBundle c = new ActionBundle("Condition", 1);
        c.putString("lhs", lhs);
        c.putInt("op", op);
        c.putString("rhs", rhs);
        c.putInt("bool", bool);
        return c;
    }

    private static ConditionList conditions(ActionBundle... cs) {
        ActionBundle b = new ActionBundle("ConditionList", 1);
        // Conditions sit in the list under indexed keys and are evaluated in this order.
        for (int i = 0; i < cs.length; i++)
            b.putBundle(ActionBundle.indexedKey("c", i), cs[i]);
        return new ConditionList(b);
    }

    @Test
    public void createFromCodeSaveLoadAndCopy() {
        // A new action with code 547 gets its spec's 6 args with their defaults (arg 5 is 3, arg 1
        // is empty text), and it starts enabled and continuing after error.
        TaskAction a = new TaskAction(547);
        assertEquals(6, a.getArgCount());
        assertEquals(3, a.getIntArg(5).getValue());
        assertEquals("", a.getTextArg(1).getValue());
        assertTrue(a.isEnabled() && a.isContinueOnError());

        a.setTextArg(0, "%total");
        // The text holds &, <, quotes and CR LF, so the round trip shows that escaping and line
        // endings come back unchanged.
        a.setTextArg(1, "a & <b>\r\n\"c\"");
        a.setBoolArg(3, true);
        a.setLabel("Sum");
        a.setContinueOnError(false);
        a.setCondition(conditions(cond("%n", 0, "1", 0)));

        // Saving the loaded copy must give identical XML, which covers args, label, flag and
        // condition in a single comparison.
        TaskAction back = new TaskAction(new ActionBundle(saved(a)));
        assertEquals(saved(a), saved(back));
        assertEquals("a & <b>\r\n\"c\"", back.getTextArg(1).getValue());
        assertEquals("Sum", back.getLabel());
        assertFalse(back.isContinueOnError());
        assertTrue(back.getBoolArg(3).isTrue());

        // copy returns a distinct object whose saved form matches the original exactly.
        TaskAction copy = a.copy();
        assertNotSame(a, copy);
        assertEquals(saved(a), saved(copy));
    }

    @Test
    public void menuItemsAreSavedWithTheAction() {
        TaskAction menu = new TaskAction(551);
        // The entry wraps an action with code 130, and setDefault marks it as the default item.
        MenuEntry entry = new MenuEntry("Go", null, new TaskAction(130));
        entry.setDefault();
        menu.setMenuItems(Collections.singletonList(entry));

        // Menu items are saved inside the menu action and come back as its sub-actions, with name,
        // default flag and wrapped code intact. The loaded action must not be flagged unsupported.
        TaskAction back = new TaskAction(new ActionBundle(saved(menu)));
        MenuEntry item = (MenuEntry) back.getSubActions().get(0);
        assertEquals("Go", item.getName());
        assertTrue(item.isDefault());
        assertEquals(130, item.getAction().getCode());
        assertFalse(back.isUnsupported());
    }

    @Test
    public void oldLayoutIsUpgraded() {
        // code 11 without the mode key becomes 101 with loop type 1; arg 3 reads key 2, arg 4 key 1
        TaskAction a = new TaskAction(old(11, 2, new TextArg("pic.jpg"), new BoolArg(true), new BoolArg(false)));
        // Trace: the old args at keys 0 to 2 are "pic.jpg", true and false. After loading, arg 0
        // is a new int 0, arg 1 the text, arg 2 the loop type 1, arg 3 false from key 2 and arg 4
        // true from key 1.
        assertEquals(101, a.getCode());
        assertEquals(0, a.getIntArg(0).getValue());
        assertEquals("pic.jpg", a.getTextArg(1).getValue());
        assertEquals(1, a.getIntArg(2).getValue());
        assertFalse(a.getBoolArg(3).isTrue());
        assertTrue(a.getBoolArg(4).isTrue());
        // The upgraded action saves in the new layout and reloads to the same text.
        assertEquals(saved(a), saved(new TaskAction(a.serialize(0))));
    }

    @Test
    public void sceneWebUpgradeFillsEveryArg() {
        // A version 7 action with code 878 and six args loads as code 877. Args are filled up to
        // index 9 (arg 6 reads empty text, arg 9 reads 15), and none of them holds a variable.
        TaskAction a = new TaskAction(old(878, 7, new TextArg("Main"), new IntArg(2), new TextArg("http://x"),
                new TextArg("h"), new TextArg("q"), new IntArg(15)));
        assertEquals(877, a.getCode());
        assertEquals("", a.getTextArg(6).getValue());
        assertEquals(15, a.getIntArg(9).getValue());
        assertFalse(a.needsVariableResolution(context));
        assertEquals(saved(a), saved(new TaskAction(a.serialize(0))));
    }

    @Test
    public void zipUpgradeInsertsBoolBeforeLastOldArg() {
        // Seven old args with "%out" last, at index 6. Loading inserts a false bool at 6 and moves
        // "%out" to 7.
        ActionBundle b = old(699, 7, new TextArg("f"), new TextArg("d"), new IntArg(5), new BoolArg(false),
                new BoolArg(false), new TextArg("pw"), new TextArg("%out"));
        TaskAction a = new TaskAction(b);
        assertFalse(a.getBoolArg(6).isTrue());
        assertEquals("%out", a.getTextArg(7).getValue());

        // Once keys 6 and 7 both hold args, nothing is inserted and both are read in place, even
        // though the version is still 7.
        b.putBundle(ArgKeys.key(6), new BoolArg(true).toBundle(0));
        b.putBundle(ArgKeys.key(7), new TextArg("%res").toBundle(0));
        a = new TaskAction(b);
        assertTrue(a.getBoolArg(6).isTrue());
        assertEquals("%res", a.getTextArg(7).getValue());
    }

    @Test
    public void loadRefusesUnknownCodeNewerVersionAndOtherType() {
        // An unknown code fails with a runtime exception, a newer version (8) gives
        // UnpackException, and a bundle typed "Task" gives UnpackTypeException.
        assertThrows(RuntimeException.class, () -> new TaskAction(old(999, 7)));
        assertThrows(ActionBundle.UnpackException.class, () -> new TaskAction(old(547, 8)));
        ActionBundle task = new ActionBundle("Task", 1);
        assertThrows(ActionBundle.UnpackTypeException.class, () -> new TaskAction(task));
        // a text saved where the spec now has an int
        assertThrows(ActionBundle.UnpackTypeException.class, () -> new TaskAction(old(810, 7, new TextArg("x"))));
    }

    @Test
    public void typedArgsCheckIndexAndType() {
        TaskAction a = new TaskAction(547);
        a.setIntArg(5, 7);
        assertEquals(7, a.getIntArg(5).getValue());
        // The log is cleared so that only the four wrong calls below are counted.
        ShadowLog.clear();

        // Wrong-type and out-of-range calls don't throw; each logs one line under "Task". Here, an
        // int set on text arg 0 leaves its "" untouched. Reading int arg 5 as text gives "error,
        // see logs". Index 9, past the 6 args, gives a placeholder of 1. Reading text arg 0 as a
        // bool gives false.
        a.setIntArg(0, 9);
        assertEquals("", a.getTextArg(0).getValue());
        assertEquals("error, see logs", a.getTextArg(5).getValue());
        IntArg placeholder = a.getIntArg(9);
        assertEquals(1, placeholder.getValue());
        assertFalse(a.getBoolArg(0).isTrue());
        assertEquals(4, ShadowLog.getLogsForTag("Task").size());

        assertFalse(a.needsVariableResolution(context));
        // Putting a variable name into int arg 5 through setStringArg marks that arg as variable,
        // so the action needs resolution until it is disabled.
        a.setStringArg(5, "%digits");
        assertTrue(a.isArgVariable(5));
        assertTrue(a.needsVariableResolution(context));
        a.setEnabled(false);
        assertFalse(a.needsVariableResolution(context));
    }

    @Test
    public void describesActionArgAndDuration() {
        TaskAction a = new TaskAction(547);
        a.setTextArg(0, "%total");
        a.setTextArg(1, "5");
        a.setContinueOnError(false);
        // Only some args are described. Do Maths and Max Rounding Digits appear once arg 3 is on,
        // and continue-on-error shows as "Off" because it was turned off.
        assertEquals("Variable Set [\nName: %total\nTo: 5\nContinue Task After Error:Off ]", a.getDescription(res));
        a.setBoolArg(3, true);
        assertTrue(a.getDescription(res).contains("\nDo Maths: On\nMax Rounding Digits: 3\n"));

        // describeArg returns the prefix and the value text separately, so callers can style them
        // apart.
        TaskAction.ArgPair pair = a.describeArg(res, 1, true);
        assertEquals(" To ", pair.getPrefix());
        assertEquals("5", pair.getText());

        TaskAction scene = new TaskAction(47);
        scene.setIntArg(1, 2);
        // For code 47, arg 1 set to 2 shows its label "Overlay", while 12, which gets no label,
        // shows as the raw number.
        assertEquals("Overlay", scene.getArgValue(res, 1, false));
        scene.setIntArg(1, 12);
        assertEquals("12", scene.getArgValue(res, 1, false));

        TaskAction wait = new TaskAction(30);
        // Trace: arg 3 = 1 gives "1 hour" and arg 2 = 30 gives "30 mins", while the variable in
        // arg 1 stays as "%secs seconds". The parts are joined with commas, largest unit first.
        wait.setIntArg(3, 1);
        wait.setIntArg(2, 30);
        wait.setStringArg(1, "%secs");
        assertEquals("1 hour, 30 mins, %secs seconds", wait.getDurationText(res));
    }

    @Test
    public void conditionMatchesWithVariablesReplaced() {
        TaskAction a = new TaskAction(547);
        // An action with no condition always matches.
        assertTrue(a.matchesCondition(context, true, null, null, "test"));

        // "%n > 3" is false for n = 2, but bool 1 ORs it with "%name ~ b.*". So "bob" matches and
        // "al" does not.
        a.setCondition(conditions(cond("%n", 5, "3", 0), cond("%name", 2, "b.*", 1)));
        Bundle locals = new Bundle();
        locals.putString("%n", "2");
        locals.putString("%name", "bob");
        assertTrue(a.matchesCondition(context, true, null, locals, "test"));
        locals.putString("%name", "al");
        assertFalse(a.matchesCondition(context, true, null, locals, "test"));
        assertEquals("%n > 3 OR %name ~ b.*", a.getCondition().getDescription(res));
    }

    @Test
    public void conditionRules() {
        // The global is stored without the percent sign and read as %Total.
        context.getSharedPreferences("variables", Context.MODE_PRIVATE).edit().putString("Total", "7").commit();
        Bundle locals = new Bundle();
        locals.putString("%x", "1");
        // globals from the prefs, locals from the bundle, and then and binds left to right
        assertTrue(conditions(cond("%Total", 0, "7", 0), cond("%x", 4, "2", 0)).matches(context, true, null, locals, "t"));
        assertFalse(conditions(cond("%Total", 0, "7", 0), cond("%x", 5, "2", 0)).matches(context, true, null, locals, "t"));
        // an unset variable stays as written
        assertFalse(conditions(cond("%unset", 6, "", 0)).matches(context, true, null, locals, "t"));
        // %x has a local value, so op 6 (is set) matches.
        assertTrue(conditions(cond("%x", 6, "", 0)).matches(context, true, null, locals, "t"));
        // without replacement the raw text is compared
        assertTrue(conditions(cond("%x", 0, "%x", 0)).matches(context, false, null, locals, "t"));

        ShadowLog.clear();
        // An invalid regex "(" and a numeric comparison against "a" both give false instead of
        // throwing. Each logs one line under "Task" that starts with the label passed last.
        assertFalse(conditions(cond("a", 2, "(", 0)).matches(context, true, null, locals, "where"));
        assertFalse(conditions(cond("a", 4, "2", 0)).matches(context, true, null, locals, "where"));
        assertEquals(2, ShadowLog.getLogsForTag("Task").size());
        assertTrue(ShadowLog.getLogsForTag("Task").get(0).msg.startsWith("where"));
    }

    @Test
    public void legacyConditionIsReadFromTheActionKeys() {
        // A version 4 action keeps a single condition in lhs, op and rhs keys on the action
        // itself, and loading turns it into a condition list. Without these keys the condition is
        // null.
        ActionBundle b = old(547, 4);
        b.putString("lhs", "%n");
        b.putInt("op", 0);
        b.putString("rhs", "1");
        TaskAction a = new TaskAction(b);
        assertEquals("%n = 1", a.getCondition().getDescription(res));
        assertNull(new TaskAction(old(547, 4)).getCondition());
    }
}
