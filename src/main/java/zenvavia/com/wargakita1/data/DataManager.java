/*
 * Keeps one process-wide Warga list and a Context in static fields, and tells the main screen when
 * that list changes. Init or ResetContext must run first, because reloads build a Dbase from ctx
 * and every notification is sent through ctx. Each notification is a broadcast with action
 * BCASTACTION_WARGAKITA whose BroadcastData is addressed to RECEIVER_ACTIVITYID_MAIN and carries
 * BROADCAST_NSDC_WARGA as its ReqCode.
 */
package zenvavia.com.wargakita1.data;

import android.content.Context;
import android.content.Intent;

import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DataManager {
private static Context ctx;

/**
 * Set to the current time at the end of WargaReload and WargaUpdateOnline.
 */
public static Date lastCODT;

private static Logger logger;

public static List<Warga> ListWarga;

public static void ResetContext(Context ctx) {
    DataManager.ctx=ctx;
}

public static void Init(Context ctx) {
    DataManager.ctx=ctx;
    if(logger==null) logger=ALogger.getLogger(DataManager.class);
}

public static void WargaReload() {
    Dbase dbase =new Dbase(ctx);

    // Only guarantees the list exists; filling it is left to Dbase.GetListWarga.
    if(ListWarga==null)ListWarga=new ArrayList<Warga>();
    dbase.GetListWarga(true);

    lastCODT=new Date();
}

public static void WargaAddGuest(Warga refWarga, Guest guest) {
   // Returns without any broadcast when the list was never created.
   if(ListWarga==null) return;
    for(int i = 0; i < ListWarga.size(); i++) {
        // Matches on WarId; only the first match gets the guest and a broadcast, and no match
        // means no broadcast.
        if(ListWarga.get(i).WarId==refWarga.WarId) {
            if(ListWarga.get(i).ListGuest==null) {
                ListWarga.get(i).ListGuest =new ArrayList<Guest>();
            }
            ListWarga.get(i).ListGuest.add(guest);
            // BROADCAST
            BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN,Constant.BROADCAST_NSDC_WARGA);
            break;
        }
    }
}

    private static void BroadcastThis(String activity_receiver,String ReqCode) {
        BroadcastData bdata=new BroadcastData(activity_receiver);
        ReqResp rr=new ReqResp();
        rr.ReqCode=ReqCode;
        bdata.SetRR(rr);

        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, bdata);
        ctx.sendBroadcast(intent);
    }

public static void WargaRefill() {
    BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN,Constant.BROADCAST_NSDC_WARGA);
}

    /**
     * Copies LastSeen from each incoming entry onto every ListWarga entry with the same WarId;
     * incoming ids missing from ListWarga are ignored. The broadcast goes out even for an empty
     * input, and ListWarga must already exist.
     */
    public static void WargaRefillCheckOnline(List<Warga> refillListWarga) {
        for(int a=0;a<refillListWarga.size();a++) {
            for(int i = 0; i < ListWarga.size(); i++) {
                if(ListWarga.get(i).WarId==refillListWarga.get(a).WarId) {
                    ListWarga.get(i).LastSeen=refillListWarga.get(a).LastSeen;
                }
        }
        }

        BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN,Constant.BROADCAST_NSDC_WARGA);

    }

public static void WargaUpdateOnline() {
        Dbase dbase=new Dbase(ctx);
        dbase.GetListWargaNoUIUpdate(true);
        lastCODT=new Date();
}

    public static void WargaDelete(long wargaid) {
        boolean found=false;
        if(ListWarga!=null) for(int i = 0; i < ListWarga.size(); i++) {
            if(ListWarga.get(i).WarId==wargaid) {
             ListWarga.remove(i);
             found=true;
             break;
            }
        }
        // Broadcast only when an entry was actually removed.
        if(found) {
            BroadcastThis(Constant.RECEIVER_ACTIVITYID_MAIN,Constant.BROADCAST_NSDC_WARGA);
        }
    }
}
