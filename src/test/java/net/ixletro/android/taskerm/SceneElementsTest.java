/*
 * Robolectric tests that build scenes from SceneTestUtil element bundles, register them with
 * SceneManager and check what reaches the Android views. The tests cover creating and destroying
 * elements, property setters, web, video and map controls, reading values into variables, XML
 * round trips and value bounds. Most tests go through show(), which creates scene "S" with a
 * variable bundle and starts a SceneActivity for it, so the scene field holds the live Scene that
 * view() reads elements from. Some SceneManager calls only take effect once the main looper runs,
 * so tests call idle() before checking views after them. destroyScenes() clears every scene after
 * each test, so the name "S" is free again for the next one.
 */
package net.ixletro.android.taskerm;

import static net.ixletro.android.taskerm.SceneTestUtil.element;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SceneElementsTest {
    /**
     * The application context is shared by every SceneManager call in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by show() or directly by a test; view() reads elements from it, so one of those must run
     * first.
     */
    private Scene scene;

    /**
     * SceneManager keeps created scenes across tests; without this, the next test's createScene of
     * "S" would meet a taken name.
     */
    @After
    public void destroyScenes() {
        SceneManager.destroyAllScenes(context);
    }

    /**
     * Runs only the tasks already due on the main looper, without moving the clock; timed work
     * such as an animation needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 200 by 40 slider at x 0 with max 10; valuesStayWithinElementBounds relies on that max to
     * accept 10 and refuse 11.
     */
    private static ActionBundle slider(String name, int y, int val) {
        ActionBundle b = element("SLIDER", name, 0, y, 200, 40);
        b.putInt("max", 10);
        b.putInt("val", val);
        return b;
    }

    // created with %name = Bob, and shown as an activity, at scale 1
    private void show(ActionBundle... elements) {
        scene = new Scene(SceneTestUtil.scene("S", 300, 400, elements));
        Bundle vars = new Bundle();
        vars.putString("%name", "Bob");
        // The scene must be registered before the activity starts, because the activity finds it
        // by the name passed in the "sn" extra.
        assertTrue(SceneManager.createScene(context, scene, vars));
        // setup() drives the activity through create, start and resume, so the element views exist
        // when show returns.
        Robolectric.buildActivity(SceneActivity.class, new Intent(context, SceneActivity.class).putExtra("sn", "S")).setup();
    }

    /**
     * Needs the scene field set by show() or by the test itself.
     */
    private View view(String elName) {
        return scene.getElement(elName).getView();
    }

    @Test
    public void elementIsCreatedAndDestroyedInAShownScene() {
        // One text element, so that after the button is destroyed exactly one child is left.
        show(element("TEXT", "T", 0, 0, 100, 40));
        // the name takes the scene's variables; no size gives the scene's default one
        assertTrue(SceneManager.createElement(context, "S", element("BUTTON", "B%name", 0, 0, 0, 0).toXml(), true));
        idle();
        SceneElement button = scene.getElement("BBob");
        // The new button's view is a direct child of the scene's view group, beside the text.
        assertSame(scene.getView(), button.getView().getParent());
        assertEquals("100,40", button.getSizeString());

        assertTrue(SceneManager.destroyElement(context, "S", "BBob"));
        idle();
        assertFalse(scene.hasElement("BBob"));
        // Once the button is gone, only the text's view remains, so the child count falls back to
        // 1.
        assertEquals(1, ((ViewGroup) scene.getView()).getChildCount());
    }

    @Test
    public void propertiesReachTheViews() {
        // Three elements at y 0, 40 and 80; the text comes first, so it sits lowest in the depth
        // order until it is moved.
        show(element("TEXT", "T", 0, 0, 100, 40), slider("L", 40, 0), element("IMAGE", "I", 0, 80, 40, 40));
        assertTrue(SceneManager.setElementText(context, "S", "T", "Hi %name", null, null));
        assertTrue(SceneManager.setElementTextColour(context, "S", "T", "#FF00FF00"));
        TextView text = (TextView) view("T");
        assertEquals("Hi Bob", text.getText().toString());
        // "#FF00FF00", read as ARGB, gives the colour int 0xFF00FF00.
        assertEquals(0xFF00FF00, text.getCurrentTextColor());

        assertTrue(SceneManager.setElementValue(context, "S", "L", 7));
        assertEquals(7, ((SeekBar) view("L")).getProgress());
        assertTrue(SceneManager.setElementImage(context, "S", "I", new TaskIcon(context.getResources(), R.drawable.ic_place)));
        assertNotNull(((ImageView) view("I")).getDrawable());

        // The two calls differ only in their second argument and their values; the first leaves
        // the margins at 20,30 and the second the size at 120 by 50, so the layout params end up
        // carrying both.
        assertTrue(SceneManager.setElementGeometry(context, 57, "S", "T", true, true, 20, 30, 0));
        assertTrue(SceneManager.setElementGeometry(context, 58, "S", "T", true, true, 120, 50, 0));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
        assertArrayEquals(new int[] { 20, 30, 120, 50 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });

        assertTrue(SceneManager.setElementGradientColours(context, "S", "T", "#FF000000", "#FFFFFFFF"));
        assertTrue(SceneManager.setElementBorder(context, "S", "T", 5, "#FFFF0000"));
        // The gradient's two colours become the colours of a GradientDrawable background, and
        // setting a border afterwards keeps them.
        assertArrayEquals(new int[] { 0xFF000000, 0xFFFFFFFF }, ((GradientDrawable) text.getBackground()).getColors());

        // depth 3 of 3 puts the text on top
        assertTrue(SceneManager.setElementDepth(context, "S", "T", 3));
        // The reorder takes effect on the main looper, so it is idled before the children are
        // checked.
        idle();
        // With three children, index 2 is the last one drawn, which is the top.
        assertSame(text, ((ViewGroup) scene.getView()).getChildAt(2));

        assertTrue(SceneManager.setElementVisibleAnimated(context, "S", "T", 0, 100));
        // An animated hide takes clock time, so the looper is moved on 500 ms rather than just
        // idled; afterwards both the view and the element report it hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, text.getVisibility());
        assertFalse(scene.getElement("T").isVisible());
    }

    @Test
    public void webVideoAndMapControls() {
        ActionBundle video = element("VIDEO", "V", 0, 100, 200, 100);
        // The video element reads its source from the "uri" key.
        video.putString("uri", "file:///sdcard/clip.mp4");
        show(element("WEB", "W", 0, 0, 200, 100), video, element("MAP", "M", 0, 200, 200, 100));

        assertTrue(SceneManager.setElementWebControl(context, "S", "W", WebElement.Control.LoadURL, "https://example.com/"));
        // The Robolectric WebView shadow records the last URL loaded, which shows that LoadURL
        // passed it on unchanged.
        assertEquals("https://example.com/", shadowOf((WebView) view("W")).getLastLoadedUrl());
        // A control can report failure; here Back returns false.
        assertFalse(SceneManager.setElementWebControl(context, "S", "W", WebElement.Control.Back, null));

        assertTrue(SceneManager.setElementVideoControl(context, "S", "V", VideoElement.Control.Play, null));
        assertTrue(((VideoView) view("V")).isPlaying());
        // "soon" is no number, so the seek is refused.
        assertFalse(SceneManager.setElementVideoControl(context, "S", "V", VideoElement.Control.Seek, "soon"));

        assertTrue(SceneManager.setElementMapControl(context, "S", "M", MapElement.Control.MoveTo, "51.5,-0.1"));
        // A latitude of 91 lies outside -90 to 90, so MoveTo is refused while "51.5,-0.1" is
        // accepted.
        assertFalse(SceneManager.setElementMapControl(context, "S", "M", MapElement.Control.MoveTo, "91,0"));
        assertTrue(SceneManager.addElementGeoMarker(context, "S", "M", "51.5,-0.1", "Home", 32, "", 0, "", null, true));
        // A marker position that is no coordinate pair is refused.
        assertFalse(SceneManager.addElementGeoMarker(context, "S", "M", "north", "Away", 32, "", 0, "", null, true));
        // Deleting by the label "Home" with an empty position removes the only marker, so the
        // later delete by its position finds nothing and fails.
        assertTrue(SceneManager.deleteElementGeoMarker(context, "S", "M", "", "Home"));
        idle();
        assertFalse(SceneManager.deleteElementGeoMarker(context, "S", "M", "51.5,-0.1", ""));
    }

    @Test
    public void elementPropertyIsReadIntoAVariable() {
        // The slider at y 40 holds 4 and is the first element, which gives the expected "0,40"
        // position and depth 1.
        show(slider("L", 40, 4), element("IMAGE", "I", 0, 80, 40, 40));
        Bundle taskVars = new Bundle();
        taskVars.putString("%img", "old");
        // Each call writes the named property of the element into taskVars under the given
        // variable name.
        assertTrue(SceneManager.getSceneValueForTest(context, "S", "L", SceneElement.ElementProperty.Value, "%val", taskVars));
        assertTrue(SceneManager.getSceneValueForTest(context, "S", "L", SceneElement.ElementProperty.Position, "%pos", taskVars));
        assertTrue(SceneManager.getSceneValueForTest(context, "S", "L", SceneElement.ElementProperty.Depth, "%depth", taskVars));
        // an image has no value: the variable is cleared
        assertTrue(SceneManager.getSceneValueForTest(context, "S", "I", SceneElement.ElementProperty.Value, "%img", taskVars));
        assertEquals("4", taskVars.getString("%val"));
        assertEquals("0,40", taskVars.getString("%pos"));
        // Depth counts from 1: the slider is the first of two elements.
        assertEquals("1", taskVars.getString("%depth"));
        assertNull(taskVars.getString("%img"));
    }

    @Test
    public void sceneReadsBackWhatItSaved() {
        // Portrait geometry 1,2 and 30 by 40, plus landscape keys lx, ly and lw; there is no
        // landscape height key.
        ActionBundle text = element("TEXT", "T", 1, 2, 30, 40);
        text.putString("text", "Hi");
        text.putInt("tap", 7);
        text.putInt("lx", 9);
        text.putInt("ly", 3);
        text.putInt("lw", 50);
        ActionBundle spinner = element("SPINNER", "P", 0, 0, 10, 10);
        spinner.putString("items", "a\nb");
        spinner.putInt("sel", 1);
        ActionBundle map = element("MAP", "M", 0, 0, 10, 10);
        map.putString("ctr", "1.5,2.5");
        ActionBundle list = element("LIST", "LI", 0, 0, 10, 10);
        ListItem item = new ListItem();
        item.setText("x");
        list.putBundle("it0", item.getActionBundle(0));
        ActionBundle scene = SceneTestUtil.scene("S", 300, 400, text, slider("L", 40, 4), spinner, map, list,
                element("CHECKBOX", "C", 0, 0, 10, 10), element("PICKER", "N", 0, 0, 10, 10), element("BUTTON", "B", 0, 0, 10, 10));
        // The scene is serialised, parsed back and serialised again; equal XML shows that a load
        // neither drops nor changes anything.
        String xml = new Scene(scene).pack(0).toXml();
        Scene back = new Scene(new ActionBundle(xml));
        assertEquals(xml, back.pack(0).toXml());
        assertEquals("Hi", back.getElement("T").getValue(context));
        assertEquals("4", back.getElement("L").getValue(context));
        // The stored "sel" of 1 counts from 0 over the items a and b, so it picks "b", whereas
        // setElementValue counts spinner values from 1.
        assertEquals("b", back.getElement("P").getValue(context));
        assertEquals("1.5,2.5", back.getElement("M").getValue(context));
        // landscape takes its own geometry where it has one, else the portrait one
        back.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals("9,3", back.getElement("T").getPositionString());
        // The slider has no landscape keys, so it keeps its portrait 0,40.
        assertEquals("0,40", back.getElement("L").getPositionString());

        // an element of an unknown type or a taken name is refused
        assertTrue(SceneManager.createScene(context, back, null));
        assertFalse(SceneManager.createElement(context, "S", element("BLOB", "X", 0, 0, 1, 1).toXml(), true));
        assertFalse(SceneManager.createElement(context, "S", element("TEXT", "T", 0, 0, 1, 1).toXml(), true));
    }

    @Test
    public void coloursAndBordersFollowTheElementKind() {
        // This scene is created but never shown, so the setters act on the elements without any
        // activity.
        scene = new Scene(SceneTestUtil.scene("S", 300, 400, element("LIST", "LI", 0, 0, 100, 100),
                element("SPINNER", "SP", 0, 100, 100, 40), slider("L", 140, 0), element("TEXT", "T", 0, 200, 100, 40)));
        assertTrue(SceneManager.createScene(context, scene, null));
        assertTrue(SceneManager.setElementGradientColours(context, "S", "LI", "#FF0000FF", "#FF00FF00"));
        assertTrue(SceneManager.setElementGradientColours(context, "S", "SP", "#FF0000FF", "#FF00FF00"));
        // A slider takes no gradient colours, and the text refuses "blue" as a colour string.
        assertFalse(SceneManager.setElementGradientColours(context, "S", "L", "#FF0000FF", "#FF00FF00"));
        assertFalse(SceneManager.setElementGradientColours(context, "S", "T", "blue", "#FF00FF00"));
        // The list keeps the first gradient colour as its background colour.
        assertEquals(0xFF0000FF, ((BackColourElement) scene.getElement("LI")).getBackColours().getColour());
        // a border is at most half the height: 20 for 40
        assertTrue(SceneManager.setElementBorder(context, "S", "T", 20, "#FF000000"));
        // 21 is more than half of the text's height of 40.
        assertFalse(SceneManager.setElementBorder(context, "S", "T", 21, "#FF000000"));
        // A slider takes neither a border nor a text colour.
        assertFalse(SceneManager.setElementBorder(context, "S", "L", 5, "#FF000000"));
        assertFalse(SceneManager.setElementTextColour(context, "S", "L", "#FF000000"));
    }

    @Test
    public void valuesStayWithinElementBounds() {
        // Picker values run from 1 to 5.
        ActionBundle picker = element("PICKER", "P", 0, 0, 10, 10);
        picker.putInt("min", 1);
        picker.putInt("max", 5);
        ActionBundle spinner = element("SPINNER", "SP", 0, 0, 10, 10);
        spinner.putString("items", "a\nb\nc");
        scene = new Scene(SceneTestUtil.scene("S", 300, 400, picker, slider("L", 0, 0), spinner, element("SWITCH", "W", 0, 0, 10, 10)));
        assertTrue(SceneManager.createScene(context, scene, null));
        assertTrue(SceneManager.setElementValue(context, "S", "L", 10));
        assertFalse(SceneManager.setElementValue(context, "S", "L", 11));
        // 0 is below the picker's minimum of 1.
        assertFalse(SceneManager.setElementValue(context, "S", "P", 0));
        assertTrue(SceneManager.setElementValue(context, "S", "P", 5));
        // spinner values count from 1
        assertTrue(SceneManager.setElementValue(context, "S", "SP", 3));
        assertEquals("c", scene.getElement("SP").getValue(context));
        // Only three items exist, so 4 is out of range.
        assertFalse(SceneManager.setElementValue(context, "S", "SP", 4));
        // The switch accepts 1 but refuses 2.
        assertFalse(SceneManager.setElementValue(context, "S", "W", 2));
        assertTrue(SceneManager.setElementValue(context, "S", "W", 1));
        // by pattern the first element that takes the value gets it: the picker refuses 8
        assertTrue(SceneManager.setElementValue(context, "S", "P/L", 8));
        assertEquals("5", scene.getElement("P").getValue(context));
        assertEquals("8", scene.getElement("L").getValue(context));
        // The scene has four elements; 0 and 5 lie outside the depths it has.
        assertFalse(SceneManager.setElementDepth(context, "S", "L", 0));
        assertFalse(SceneManager.setElementDepth(context, "S", "L", 5));
    }
}
