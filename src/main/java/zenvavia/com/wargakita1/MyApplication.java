/*
 * Sets up process-wide state once at start: a default handler for uncaught exceptions, given the
 * app's files directory, and the shared ImageLoader with memory and disk caching on by default.
 */
package zenvavia.com.wargakita1;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import zenvavia.com.wargakita1.utils.CustomUncaughtHandler;

public class MyApplication extends Application {
    // When on, ThConnection also writes its timer events to the Runtime table, which
    // HelpActivity shows to the developer account.
    public static boolean USE_LOG_RUNTIME = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so a failure in the setup that follows also reaches it.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtHandler(getFilesDir().getAbsolutePath()));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build();
        // The adapters and the call screen call ImageLoader.getInstance and rely on this init
        // having run.
        ImageLoader.getInstance().init(config);
    }
}
