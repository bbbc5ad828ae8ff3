/*
 * Carries one request and its response between app components as a Parcelable, together with the
 * database operation the response is meant for. SetRequest sets the request code, requestor and
 * script URL and generates a fresh ReqId. JsonAdd then collects fields into one shared JSON
 * object, and JsonDone wraps that object in an array and stores the text in JsonData.
 * writeToParcel and the Parcel constructor must keep the same field order. sURL and the two JSON
 * builders are not parcelled, so they are lost when the object is unparcelled.
 */
package zenvavia.com.wargakita1.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
1. Request data : Request, Query, Response
Request identifier : ReqId, ReqCode, SessionID, Requestor
Request detail : DbaseOps, TableName, Data1

2. Respond data : Response, query information related to request
Respond identifier : ReqId, ReqCode, RespCode, SessionID
Respond error information : ErrorCode, ErrorMsg
Respond detail : JsonData
*/

public class ReqResp implements Parcelable {
    //ReqResp (Request Response) is used by activity, service for Intent, Response, Database des.

    public static String REQUEST_REGISTER = "ws_register";
    public static String REQUEST_FORGOTPASS = "ws_forgotpass";


    //request data
    public String sURL;
    public String ReqId = "";
    public String ReqCode = "";
    public String RespCode = "";
    public String ErrorMsg = "";
    public String ErrorCode = "";

    /**
     * The no-argument constructor starts this as "EMPTY", while ClearJson sets it to an empty
     * string.
     */
    public String JsonData = "";

    public String SessionID = "";

    //DbaseOps for destination Database
    public String DbaseOps = "";

    public String TableName = "";
    public String Data1 = "";
    /**
     * Only copied through the parcel, as the one int among the string fields.
     */
    int iTry = 0;

    public String Requestor = "";
    public String NewInsertId = "";
    public String WhereField = "";
    public String WhereField2 = "";

    /**
     * Working builders for JsonData; they are null after unparcelling until JsonAdd or SetRequest
     * recreates them.
     */
    JSONObject jsonObject = null;
    JSONArray jsonArray = null;

    public ReqResp() {
        DbaseOps = Constant.DBASEOPS_NOTHING;
        JsonData = "EMPTY";
    }

    /**
     * Reads must mirror writeToParcel one for one; a reordered or missing read shifts every later
     * field, and readInt must stay at the iTry position.
     */
    protected ReqResp(Parcel in) {
        ReqId = in.readString();
        ReqCode = in.readString();
        RespCode = in.readString();
        JsonData = in.readString();
        ErrorCode = in.readString();
        ErrorMsg = in.readString();
        SessionID = in.readString();
        DbaseOps = in.readString();
        TableName = in.readString();
        Data1 = in.readString();
        iTry = in.readInt();
        Requestor = in.readString();
        NewInsertId = in.readString();
        WhereField = in.readString();
        WhereField2 = in.readString();
    }

    public void SetRequest(String RequestApp, String ReqCodeScript) {
        ReqCode     = ReqCodeScript;
        Requestor   = RequestApp;
        // For example, "ws_register" gives "ws_register.php?".
        sURL        = ReqCodeScript + ".php?";

        Random rn = new Random();
        // nextInt(200000) yields 0..199999, so a draw of 0 gives 100000 and a draw of 199999 gives
        // 299999; the value always has six digits.
        int rn1 = rn.nextInt(200000) + 100000;      //Between 100000..299999
        String s = Integer.toString(rn1);
        ReqId    = s;                               //ReqId is a random number followed by part of a random UUID

        UUID uuid       = UUID.randomUUID();
        String uss      = uuid.toString();
        // A UUID string starts with eight hex digits, so this takes five of them and ReqId becomes
        // eleven characters, e.g. "123456" + "3f2a9".
        String suid     = uss.substring(0,5);
        ReqId           = ReqId + suid;

        // The array is replaced on every call, but an existing jsonObject is kept, so fields added
        // before SetRequest are still sent.
        jsonArray = new JSONArray();

        if (jsonObject == null) jsonObject = new JSONObject();
    }

    public void JsonAdd(String FieldName, String Value) {
        if (jsonArray == null) jsonArray = new JSONArray();
        if (jsonObject == null) jsonObject = new JSONObject();
        try {
            // A repeated FieldName overwrites its earlier value, and a null name throws
            // JSONException, which is only printed.
            jsonObject.put(FieldName, Value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //when database operation use JSON data
    public void JsonDone() {
        // Needs a prior SetRequest or JsonAdd so that jsonArray is not null; a second call adds
        // the same object to the array again.
        jsonArray.put(jsonObject);
        JsonData = jsonArray.toString();
    }

    //when database operation NOT use JSON Data
    public void SetDbaseOps(String Ops, String TableNameThing) {
        DbaseOps = Ops;
        TableName = TableNameThing;
    }

    public void SetDbaseOpsUpdateWhere(String WhereFieldValueIs) {
        WhereField = WhereFieldValueIs;
    }

    public void SetDbaseOpsUpdateWhere2(String WhereFieldValueIs2) {
        WhereField2 = WhereFieldValueIs2;
    }

    public void ClearJson() {
        JsonData = "";
    }

    /**
     * Rebuilds instances through the Parcel constructor when a ReqResp is read back from an Intent
     * extra.
     */
    public static final Creator<ReqResp> CREATOR = new Creator<ReqResp>() {
        @Override
        public ReqResp createFromParcel(Parcel in) {
            return new ReqResp(in);
        }

        @Override
        public ReqResp[] newArray(int size) {
            return new ReqResp[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ReqId);
        dest.writeString(ReqCode);
        dest.writeString(RespCode);
        dest.writeString(JsonData);
        dest.writeString(ErrorCode);
        dest.writeString(ErrorMsg);
        dest.writeString(SessionID);
        dest.writeString(DbaseOps);
        dest.writeString(TableName);
        dest.writeString(Data1);
        dest.writeInt(iTry);
        dest.writeString(Requestor);
        dest.writeString(NewInsertId);
        dest.writeString(WhereField);
        dest.writeString(WhereField2);
    }
}
