package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.taskerm.dialog.Dialogs;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

/**
 * Browses from a start directory for a file (Callback.File) or a directory (Callback.Dir). The
 * result has the path under "path" and "f" or "d" under "type".
 */
public class FileSelect extends MyActivity {
    public enum Callback { File, Dir }

    private Disposable pick;

    /**
     * selected, when given, is opened instead of startDir (its directory, for a file). ownBrowser
     * false uses the system's document picker instead of the app's own browser.
     */
    public static Intent createIntent(Context context, String selected, String startDir, Callback callback, String title, boolean showHidden, boolean ownBrowser) {
        return new Intent(context, FileSelect.class)
                .putExtra("dir", selected != null ? selected : startDir)
                .putExtra("callback", callback.name())
                .putExtra("title", title)
                .putExtra("hidden", showHidden)
                .putExtra("own", ownBrowser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String dir = intent.getStringExtra("dir");
        boolean hidden = intent.getBooleanExtra("hidden", false), own = intent.getBooleanExtra("own", true);
        boolean dirs = Callback.valueOf(intent.getStringExtra("callback")) == Callback.Dir;
        Single<String> path = dirs ? Dialogs.dialogSelectDirectory(this, hidden, dir, own, !own, null)
                : Dialogs.dialogSelectFile(this, intent.getStringExtra("title"), false, dir, own, !own, hidden, null).map(paths -> paths[0]);
        pick = path.subscribe(picked -> {
            setResult(RESULT_OK, new Intent().putExtra("path", picked).putExtra("type", dirs ? "d" : "f"));
            finish();
        }, error -> finish());
    }

    @Override
    protected void onDestroy() {
        pick.dispose();
        super.onDestroy();
    }
}
