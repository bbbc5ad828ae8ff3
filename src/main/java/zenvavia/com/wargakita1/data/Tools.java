package zenvavia.com.wargakita1.data;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import zenvavia.com.wargakita1.R;

public class Tools {
    // Grid columns that fit the screen width, one per 180dp, at least two.
    public static int getGridSpanCount(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int cols = (int) (dm.widthPixels / dm.density / 180);
        return Math.max(2, cols);
    }

    // Tints the status bar with the app's dark primary colour where the system allows it.
    public static void systemBarLolipop(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(act, R.color.colorPrimaryDark));
        }
    }
}
