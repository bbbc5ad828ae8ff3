/*
 * Receives Firebase token refreshes, stores the new token, marks it as not yet uploaded and then
 * alerts the app's service. The alert is a broadcast carrying a ReqResp whose ReqCode is
 * FCMID_BCAST_CODE_TOKENREFRESH, wrapped in BroadcastData addressed to the service receiver. The
 * broadcast does not carry the token, so a receiver gets it from ConfigStorage. That is why
 * onTokenRefresh stores the token before it broadcasts. The class also holds message-type names
 * and integer codes for incoming FCM messages.
 */
package zenvavia.com.wargakita1.firebaser;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.ReqResp;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Used as ReqCode so the receiver can tell a token refresh apart from other broadcasts with
     * the same action.
     */
    public static final String FCMID_BCAST_CODE_TOKENREFRESH = "FCMID_BCAST_CODE_TOKENREFRESH";

    //Message rec when chat message
    public static String FCM_MSG_CHATMSG = "FCM_MSG_CHATMSG";
    public static String FCM_MSG_CHATMSG_LONG = "FCM_MSG_CHATMSG_LONG";
    public static String FCM_MSG_CHATMSG_READ = "FCM_MSG_CHATMSG_READ";
    public static String FCM_MSG_CHATMSG_TYPING = "FCM_MSG_CHATMSG_TYPING";
    public static int INT_FCM_MSG_CHATMSG = 0;

    public static String FCM_MSG_FEED = "FCM_MSG_FEED";
    public static int INT_FCM_MSG_FEED = 1;

    //Message rec when for relationship between users
    public static String FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP = "FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP";
    public static String FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT = "FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT";
    public static String FCM_MSG_WFROMTO_LINKFRIEND_INVITE = "FCM_MSG_WFROMTO_LINKFRIEND_INVITE";
    /**
     * INT_FCM_WFROMTO, INT_FCM_GUESTACK, INT_FCM_GUESTIN and INT_FCM_GUESTOUT all equal 2, so a
     * branch on the number alone cannot separate them.
     */
    public static int INT_FCM_WFROMTO = 2;

    public static String FCM_MSG_GRP_APPROVED = "FCM_MSG_GRP_APPROVED";

    public static String FCM_MSG_GUEST = "FCM_MSG_GUEST";
    public static String FCM_MSG_GUESTACK = "FCM_MSG_GUESTACK";
    public static String FCM_MSG_GUESTIN = "FCM_MSG_GUESTIN";
    public static int INT_FCM_GUESTIN_FORME = 9;
    public static String FCM_MSG_GUEST_PRIMARYG = "FCM_MSG_GUEST_PRIMARYG";
    public static String FCM_MSG_GUESTOUT = "FCM_MSG_GUESTOUT";
    public static int INT_FCM_GUESTACK = 2;
    public static int INT_FCM_GUESTIN = 2;
    public static int INT_FCM_GUESTOUT = 2;

    public static int INT_FCM_SOS = 7;
    public static int INT_FCM_MSG_MISSEDCALL = 11;

    public static String FCM_API_KEY = "YOUR_FCM_API_KEY";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        ConfigStorage cs = new ConfigStorage(this);
        cs.SetFirebaseToken(refreshedToken);
        // The "NO" flag records that the stored token has not yet been sent; every refresh resets
        // it, even if an earlier token was uploaded.
        cs.SetFirebaseTokenUploaded("NO");

        // The token must already be in ConfigStorage at this point, because the broadcast below
        // does not carry it.
        BroadcastToService(refreshedToken);
    }

    private void BroadcastToService(String Data) {
        ReqResp rr = new ReqResp();
        rr.ReqCode = FCMID_BCAST_CODE_TOKENREFRESH;

        // The receiver id addresses the payload to the service rather than to an activity.
        BroadcastData br1 = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
        br1.rr = rr;

        Intent intent = new Intent();
        // Receivers register for this shared action and then inspect the BroadcastData extra to
        // see whether the message is for them.
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, br1);
        sendBroadcast(intent);
    }
}
