package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * Edits the scene passed in "sc" in its text form and gives the text back under "sc" when left
 * with Back.
 */
public class SceneEdit extends MyActivity {
    private EditText sceneXml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sceneXml = new EditText(this);
        sceneXml.setText(getIntent().getStringExtra("sc"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(sceneXml);
        setContentView(scroll);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("sc", sceneXml.getText().toString()));
        finish();
    }

    /**
     * Puts the element at x, y in both orientations; -1 centres it on that axis of the scene.
     */
    public static void placeElement(Scene scene, SceneElement el, int x, int y) {
        for (Scene.Orientation o : Scene.Orientation.values()) {
            el.setX(o, x == -1 ? Math.max(0, (scene.getLayoutWidth() - el.getWidth()) / 2) : x);
            el.setY(o, y == -1 ? Math.max(0, (scene.getLayoutHeight() - el.getHeight()) / 2) : y);
        }
    }
}
