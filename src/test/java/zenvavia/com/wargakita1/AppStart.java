package zenvavia.com.wargakita1;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): runs the app in Robolectric with its host for start.seconds
 * (default 60), screenshots in target/screens/. Left out of the test run; started with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void run() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost host = new AppHost(new File("target/screens"));
        host.launch();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        boolean agreed = false;
        while (System.currentTimeMillis() < end) {
            host.run(200);
            // The one tap the start makes as the user: OK on the permission screen's question.
            if (!agreed && host.top() instanceof PermissionActivity && AppHost.dialog() != null) {
                ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                agreed = true;
            }
        }
    }
}
