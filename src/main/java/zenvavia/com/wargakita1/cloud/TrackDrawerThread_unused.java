/*
 * Defines a thread whose run body is empty, so starting it does nothing; the constructor only
 * keeps the context and creates a logger.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;

import zenvavia.com.wargakita1.utils.ALogger;

import org.apache.log4j.Logger;

public class TrackDrawerThread_unused extends Thread {

    private Logger logger = null;
    Context ctx;
    public TrackDrawerThread_unused(Context ctx, NetService netsvc) {
        this.ctx = ctx;
        if (logger==null) this.logger = ALogger.getLogger(TrackDrawerThread_unused.class);
    }

    @Override
    public void run() {

    }

}
