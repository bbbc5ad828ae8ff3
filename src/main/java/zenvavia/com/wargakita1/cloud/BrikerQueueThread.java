/*
 * Plays queued stream URLs one at a time on a background thread and announces when the queue
 * drains. QueueBriker adds a URL unless an equal one is already listed. run walks the shared
 * synchronized list and starts a BrikerStream for each entry. It polls once a second until that
 * stream's IsPlayDone is set, then removes the entry and pauses two seconds. When a pass ends with
 * the list empty, or Kill clears running, the loop stops and a REQUEST_BRIKER_EXIT broadcast is
 * sent through the context.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.utils.BrikerStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BrikerQueueThread extends Thread {
    Context ctx;
    volatile boolean running = true;
    /**
     * Shared by QueueBriker callers and the run loop; compound steps lock on the list object
     * itself.
     */
    List<String> lsStreaming= Collections.synchronizedList(new ArrayList<String>());

    public BrikerQueueThread(Context context) {
        ctx = context;
    }

    public void Kill(){
        running = false;
    }

    /**
     * A fresh listIterator sits before index 0, so on a non-empty list ldata.add puts the new URL
     * at the head, while an empty list gets a plain add.
     */
    public void QueueBriker(String brikerurl) {
        synchronized (lsStreaming) {

            ListIterator<String> ldata = lsStreaming.listIterator();

            if (lsStreaming.size() <= 0) {
                lsStreaming.add(brikerurl);
                Log.i("zenvavia","--------- > BrikerQueue.EMPTY.Added="+brikerurl+"\n");
            } else {
                if (IsExist(brikerurl) == false) {
                    ldata.add(brikerurl);
                    Log.i("zenvavia","--------- > BrikerQueue.EXIST.Added="+brikerurl+"\n");
                } else
                    Log.i("zenvavia","--------- > BrikerQueue.EXIST.Queued already="+brikerurl+"\n");

            }
        }
    }

    @Override
    public void run() {
        Log.i("zenvavia","BrikerQueue thread START...");
        while (running) {
            // The list is read by index while QueueBriker may insert into it under its lock; size
            // is re-read on each pass of the loop.
            for (int i = 0;i<lsStreaming.size();i++) {
                String sUrl = lsStreaming.get(i);
                Log.i("zenvavia","BrikerQueue Playing...");
                BrikerStream bstream = new BrikerStream(ctx,sUrl);
                bstream.PlayWT();
                try {

                    Log.i("zenvavia","BrikerQueue Waiting...");
                    // Waits as long as the stream takes to set IsPlayDone, checking once per
                    // second.
                    while(bstream.IsPlayDone != true){
                        sleep(1000);
                    }
                    RemoveListItem(sUrl);
                    Log.i("zenvavia","BrikerQueue Sleeping 2000...");
                    sleep(2000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                Log.i("zenvavia","BrikerQueue. Re-Sleeping 1000...");
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Checked only after the one-second pause, so URLs queued during that pause keep the
            // thread alive for another pass.
            if (lsStreaming.size() <=0) {
                Log.i("zenvavia","BrikerQueue Empty");
                running = false;
                break;
            }
            else Log.i("zenvavia","BrikerQueue NOT EMPTY.");
        }
        Log.i("zenvavia","BrikerQueue thread EXIT.");
        // Sent on both ways out of the loop, natural drain and Kill, tagging the data for the
        // service receiver.
        BroadcastData bcD = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
        ReqResp rr = new ReqResp();
        rr.ReqCode = Constant.REQUEST_BRIKER_EXIT;
        bcD.SetRR(rr);
        Intent bcI = new Intent();
        bcI.setAction(Constant.BCASTACTION_WARGAKITA);
        bcI.putExtra(Constant.EXTRA_BROADCASTDATA, bcD);
        ctx.sendBroadcast(bcI);
    }

    /**
     * Removes only the first equal entry; the final log runs only when no entry matched, since a
     * match returns early.
     */
    private void RemoveListItem(String sUrl) {
        synchronized (lsStreaming) {
            Iterator<String> iter = lsStreaming.iterator();
            while(iter.hasNext()) {
                if (iter.next().equals(sUrl)) {
                    iter.remove();
                    Log.i("zenvavia","BrikerQueue REMOVED="+sUrl);
                    return;
                }
            }
        }
        Log.i("zenvavia","BrikerQueue NOTHING TO REMOVED="+sUrl);
    }

    /**
     * Linear equals scan; QueueBriker calls it while already holding the list lock.
     */
    private boolean IsExist(String newUrl){
        for(String streamUrl : lsStreaming){
            if (streamUrl.equals(newUrl)) {
                return true;
            }
        }

        return false;
    }

}
