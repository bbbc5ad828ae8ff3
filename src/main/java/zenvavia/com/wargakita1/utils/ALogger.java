package zenvavia.com.wargakita1.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ALogger {
    private static boolean configured = false;

    // The root logger is set up once, on the first call: every class logs to the console
    // (logcat on a phone) through it.
    public static synchronized Logger getLogger(Class<?> clazz) {
        if (!configured) {
            Logger root = Logger.getRootLogger();
            root.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss} %-5p [%c{1}] %m%n")));
            root.setLevel(Level.INFO);
            configured = true;
        }
        return Logger.getLogger(clazz);
    }
}
