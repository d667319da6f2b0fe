/*
 * Robolectric tests that build tasks from numbered TaskAction codes, run them through
 * ExecuteService and then check %log, each action's exit status, %err, %errmsg and the task's
 * position. The helpers build single actions: log and failing (code 371), when (a condition),
 * forEach (39), join (371), perform (130) and code (bare). task wraps them in a task that always
 * declares %log as an empty text variable. A test either starts the run through the app and drains
 * the recorded service intents with serve, or hands the task straight to a fresh service with run.
 * %log grows by appending, so its final text records which actions ran and in what order.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import net.ixletro.android.taskerm.TaskAction.ExitStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvolia.taskerm.profile.ProfileVariable;
import com.fenvolia.taskerm.profile.ProfileVariableType;
import com.fenvolia.taskerm.profile.ProfileVariables;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // appends text to %log: a Join Arrays action filling the format "%log<text>" from %log and arrays
    private static TaskAction log(String text, String... arrays) {
        TaskAction a = new TaskAction(371);
        // Extra arrays are added after %log to form the array list, so log("%i", "%i") reads
        // "%log,%i" and its format can use the loop variable; with no extras the list is just
        // "%log".
        a.setTextArg(0, "%log" + (arrays.length > 0 ? "," + String.join(",", arrays) : ""));
        a.setTextArg(1, "%log");
        a.setIntArg(2, 1);
        // The format starts with %log, so each run keeps the old value and appends text; in the
        // first test %log grows a, ab, ab1, ab12, ab123.
        a.setTextArg(4, "%log" + text);
        a.setTextArg(5, ",");
        return a;
    }

    // Join Arrays refuses an array name without %
    private static TaskAction failing(boolean continueOnError) {
        // The first test shows the resulting error text as "Invalid array name: x" in %errmsg;
        // continueOnError decides whether the task goes on (ErrIgnore) or stops (Err).
        TaskAction a = log("", "x");
        a.setContinueOnError(continueOnError);
        return a;
    }

    private static TaskAction when(ConditionList condition, TaskAction a) {
        // Sets the condition on the same action and returns it, so a conditioned action can be
        // written inline in task(...).
        a.setCondition(condition);
        return a;
    }

    static TaskAction forEach(String var, String items) {
        // Variable name and comma-separated items; in these tests each loop is closed by a
        // code(40), and an empty item list skips the body.
        TaskAction a = new TaskAction(39);
        a.setTextArg(0, var);
        a.setTextArg(1, items);
        return a;
    }

    private static ConditionList condition(String lhs, int op, String rhs) {
        // A legacy condition bundle with lhs, op and rhs, converted through
        // ConditionList.fromLegacy.
        ActionBundle c = new ActionBundle("Condition", 1);
        c.putString("lhs", lhs);
        c.putInt("op", op);
        c.putString("rhs", rhs);
        return ConditionList.fromLegacy(c);
    }

    /**
     * Op values passed as the condition's "op"; the tests expect 0 to compare lhs with rhs for
     * equality and 6 to test that lhs is set, with rhs left empty.
     */
    private static final int EQUALS = 0, IS_SET = 6;

    private static Task task(TaskAction... actions) {
        Task t = new Task(7);
        t.setName("Run");
        for (TaskAction a : actions)
            t.addAction(a);
        // Every task declares %log as text with an empty value; the eachRun test shows %log
        // reading "" after a run that never appends to it.
        t.setTaskVariables(new ProfileVariables(Collections.singletonList(new ProfileVariable("%log", "", null, ProfileVariableType.Text))));
        return t;
    }

    // Join Arrays of the arrays into output, the elements of a row joined by "-"
    static TaskAction join(String arrays, String output) {
        TaskAction a = new TaskAction(371);
        a.setTextArg(0, arrays);
        a.setTextArg(1, output);
        // With "-" as the element separator, joining %a1=x, %a2=y into %Out leaves the global Out2
        // as "y", so the output is an array with one element per row.
        a.setTextArg(3, "-");
        return a;
    }

    private static TaskAction perform(String name, String par1, boolean stop) {
        // Argument 2 reaches the called task as %par1, and the stop flag set to true ends the
        // caller once the called task has run.
        TaskAction a = new TaskAction(130);
        a.setTextArg(0, name);
        a.setTextArg(2, par1);
        a.setBoolArg(5, stop);
        return a;
    }

    private static TaskAction code(int code) {
        // A bare action with only a code, used for block markers (37 if, 43 else, 38 end if, 40
        // end of loop) and for 111, which has no runner.
        return new TaskAction(code);
    }

    // takes in the runs the app handed to the service and waits until they have ended
    static void serve(Application app) {
        ExecuteService service = Robolectric.buildService(ExecuteService.class).create().get();
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty and a later serve sees only starts made after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
        // Blocks until the service's runs complete, so the assertions that follow see the final
        // variables and statuses.
        service.runs.blockingAwait();
    }

    private void run(Task t) {
        run(t, null);
    }

    private void run(Task t, Bundle extras) {
        // Skips the intent queue by calling runActions on a fresh service; the extras become the
        // run's starting variables.
        Robolectric.buildService(ExecuteService.class).create().get().runActions(t, 0, -1, extras);
    }

    private static Bundle vars(String... namesAndValues) {
        Bundle b = new Bundle();
        // Names and values alternate; an odd-length argument list throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2)
            b.putString(namesAndValues[i], namesAndValues[i + 1]);
        return b;
    }

    @Test
    public void playButtonRunsTheActionsInOrderThroughTheService() {
        TaskAction disabled = log("D");
        disabled.setEnabled(false);
        // Trace: 0 appends a; 1 is disabled; 2's condition is false (IfFail); 3 fails but
        // continues (ErrIgnore), setting %err; 4's "%err is set" holds, so 5 appends b and 6 jumps
        // past 7; the loop 9–11 appends 1, 2 and 3; 12 fails and stops the task, leaving 13 unrun.
        Task t = task(
                log("a"),                                           // 0
                disabled,                                           // 1
                when(condition("%log", EQUALS, "x"), log("F")),     // 2
                failing(true),                                      // 3
                when(condition("%err", IS_SET, ""), code(37)),      // 4: if
                log("b"),                                           // 5
                code(43),                                           // 6: else
                log("c"),                                           // 7
                code(38),                                           // 8
                forEach("%i", "1,2,3"),                             // 9
                log("%i", "%i"),                                    // 10
                code(40),                                           // 11
                failing(false),                                     // 12
                log("z"));                                          // 13

        t.execute(app, false, -1, -1);
        serve(app);

        assertEquals("ab123", t.getVariable("%log"));
        assertEquals(Arrays.asList(ExitStatus.OK, ExitStatus.Disabled, ExitStatus.IfFail, ExitStatus.ErrIgnore,
                ExitStatus.OK, ExitStatus.OK, ExitStatus.OK, null, null, ExitStatus.OK, ExitStatus.OK,
                ExitStatus.OK, ExitStatus.Err, null), Arrays.asList(t.getActionStatuses(14)));
        assertTrue(t.isDone());
        assertFalse(t.isRunning());
        // The task stays at the failing action 12 and still counts as done, not running.
        assertEquals(12, t.getCurrentIndex());
        assertEquals("1", t.getVariable("%err"));
        assertEquals("Invalid array name: x", t.getVariable("%errmsg"));
    }

    @Test
    public void runNowTakesTheElseBranchOfAFalseIf() {
        // The if is false, so the actions are 0, then 4 appends else, then 5 appends !; action 1
        // never runs and keeps a null status.
        Task t = task(when(condition("%log", EQUALS, "x"), code(37)), log("if"), code(43), log("else"), code(38), log("!"));

        t.runNow(app);
        serve(app);

        assertEquals("else!", t.getVariable("%log"));
        assertEquals(ExitStatus.IfFail, t.getAction(0).getExitStatus());
        assertNull(t.getAction(1).getExitStatus());
        assertTrue(t.isDone());
        assertNull(t.getVariable("%err"));
    }

    @Test
    public void nestedBlocksMatchTheirOwnEnds() {
        // For each %o and %n: when %n is 1 the outer if fails and "-" is logged; when %n is 2 the
        // inner if (%o is x) fails, so %o%n is logged, giving "-a2" then "-b2"; the last loop has
        // no items, so "empty" is never logged.
        Task t = task(
                forEach("%o", "a,b"),
                forEach("%n", "1,2"),
                when(condition("%n", EQUALS, "2"), code(37)),
                when(condition("%o", EQUALS, "x"), code(37)),
                log("never"),
                code(43),
                log("%o%n", "%o", "%n"),
                code(38),
                code(43),
                log("-"),
                code(38),
                code(40),
                code(40),
                forEach("%e", ""),
                log("empty"),
                code(40));

        run(t);

        assertEquals("-a2-b2", t.getVariable("%log"));
        assertNull(t.getAction(14).getExitStatus());
        assertTrue(t.isDone());
    }

    @Test
    public void errorsStopTheTaskUnlessContinuedAndErrTellsOfTheLastAction() {
        // Code 111 has no runner, so this action fails; with continueOnError off it ends the task.
        TaskAction unrun = code(111);
        unrun.setContinueOnError(false);
        Task t = task(
                failing(true),
                when(condition("%err", EQUALS, "1"), log("seen")),
                when(condition("%err", IS_SET, ""), log("again")),
                unrun,
                log("z"));

        run(t);

        // the action after the ignored error saw %err; running it cleared %err for the next one
        assertEquals("seen", t.getVariable("%log"));
        assertEquals(ExitStatus.IfFail, t.getAction(2).getExitStatus());
        // an action that nothing runs fails and stops the task
        assertEquals(ExitStatus.Err, t.getAction(3).getExitStatus());
        // The error message names the unhandled code, and the task stops at index 3, so "z" keeps
        // a null status.
        assertEquals("no action runner for code 111", t.getVariable("%errmsg"));
        assertEquals(3, t.getCurrentIndex());
        assertNull(t.getAction(4).getExitStatus());
    }

    @Test
    public void aFalseIfWithoutItsEndSkipsTheRest() {
        // The false if has no else or end, so every action after it is skipped and the task still
        // finishes.
        Task t = task(log("a"), when(condition("%log", EQUALS, "b"), code(37)), log("never"));

        run(t);

        assertEquals("a", t.getVariable("%log"));
        assertTrue(t.isDone());
    }

    @Test
    public void stepRunsOneActionAndSceneActionsGetTheEventVariables() {
        Task t = task(log("a"), log("b"), log("c"));

        // Step mode from index 0 runs only the first action.
        t.execute(app, true, 0, -1);
        serve(app);
        assertEquals("a", t.getVariable("%log"));
        // the next step goes on with what the first left
        t.execute(app, true, 1, -1);
        serve(app);

        assertEquals("ab", t.getVariable("%log"));
        // After the step at index 1 the task points at action 2 and is not yet done.
        assertEquals(2, t.getCurrentIndex());
        assertFalse(t.isDone());

        Bundle vars = new Bundle();
        vars.putString("%log", "");
        vars.putString("%element_name", "Button1");
        TaskAction one = when(condition("%element_name", EQUALS, "Button1"), log("x"));
        // Hands a single scene action to the service with its own variable bundle; its condition
        // tests %element_name.
        ExecuteService.startActions(app, new TaskAction[] {one}, 5, true, null, "scene", vars, "Scene");
        // the next event's variables don't reach a run handed over before it
        vars.putString("%element_name", "Button2");
        serve(app);

        // The condition saw Button1, which was in the bundle when the action was handed over, so
        // the action ran.
        assertEquals(ExitStatus.OK, one.getExitStatus());
    }

    @Test
    public void performTaskRunsTheStoredTaskWithItsParametersAndStopEndsTheCaller() {
        Task sub = new Task(8);
        sub.setName("Sub");
        sub.addAction(log("%par1", "%par1"));
        sub.setTaskVariables(task().getTaskVariables());
        // The called task is stored through the project store so perform can find it by name.
        ProjectLookup.getStore(app).mergeTask(sub);
        Task t = task(log("a"), perform("Sub", "%log", true), log("never"));

        run(t);

        // The caller's %log value "a" reached the called task as %par1, which appended it to its
        // own empty %log; the stop flag then left action 2 of the caller unrun.
        assertEquals("a", sub.getVariable("%log"));
        assertEquals("a", t.getVariable("%log"));
        assertTrue(t.isDone());
        assertNull(t.getAction(2).getExitStatus());

        t = task(perform("Missing", null, false));
        run(t);
        // A name that no stored task has makes the perform action fail with this message.
        assertEquals("unknown task Missing", t.getVariable("%errmsg"));
    }

    @Test
    public void eachRunStartsFromTheDeclaredVariablesAndAShorterArrayLeavesNoOldElements() {
        VariableStore globals = new VariableStore(app);
        Task t = task(join("%a", "%Out"), join("%a", "%out"), join("%b", "%out"));

        // %Out with a capital letter lands in the globals, read back without the %, while %out
        // stays in the task; %b has one element, so %out2 is left unset.
        run(t, vars("%a1", "x", "%a2", "y", "%b1", "z"));
        assertEquals("y", globals.get("Out2"));
        assertEquals("z", t.getVariable("%out1"));
        assertNull(t.getVariable("%out2"));

        // This second run's %a has one element: no %a2 survives from the first run, and the global
        // Out2 written before is gone.
        run(t, vars("%a1", "w", "%b1", "v"));
        assertNull(t.getVariable("%a2"));
        assertEquals("", t.getVariable("%log"));
        assertEquals("w", globals.get("Out1"));
        assertNull(globals.get("Out2"));
    }

    @Test
    public void thePickersOfferOnlyActionsThatRun() {
        // The wait action's label is not offered among the picker labels.
        assertFalse(Arrays.asList(ActionSpecs.getLabels()).contains(app.getString(R.string.an_wait)));
        for (String label : ActionSpecs.getLabels()) {
            Task t = task(code(ActionSpecs.getCode(label)));
            run(t);
            // String.valueOf turns a missing %errmsg into "null", so an action that ran without
            // error passes too.
            assertFalse(label, String.valueOf(t.getVariable("%errmsg")).startsWith("no action runner"));
        }
    }
}
