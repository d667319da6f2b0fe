package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the scene passed in "sc" (its text form) and gives it back under "sc" when left with Back.
 */
public class SceneEdit extends MyActivity {
    private String sceneXml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sceneXml = getIntent().getStringExtra("sc");
        TextView view = new TextView(this);
        view.setText(sceneXml);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("sc", sceneXml));
        finish();
    }
}
