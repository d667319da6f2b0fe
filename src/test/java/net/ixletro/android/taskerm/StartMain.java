package net.ixletro.android.taskerm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts Main under Robolectric as the app starts, through
 * the licence screen (its button: "Later" while the trial lasts), draws the screen to
 * target/start.png and prints the file's path and the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
    @Test
    public void start() throws Exception {
        // the user allows the phone state that the licence screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        Licence licence = Robolectric.buildActivity(Licence.class, asked.intent).setup().get();
        print(licence.getWindow().getDecorView(), "licence: ");
        licence.findViewById(R.id.button_exit).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(licence).getResultCode(), null);

        // the task list loads in the background; then the task picker shows
        Fragment picker = null;
        for (int i = 0; i < 500 && picker == null && !main.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            picker = main.getFragmentManager().findFragmentByTag("radio");
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        print(screen, "main: ");
        if (picker != null) {
            View dialog = ((DialogFragment) picker).getDialog().getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            print(dialog, "dialog: ");
        }
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to " + png);
    }

    private static void print(View view, String prefix) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(prefix + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), prefix);
        }
    }
}
