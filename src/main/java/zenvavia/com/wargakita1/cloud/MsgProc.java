/*
 * Turns a JSON server reply into app state. Process parses the text given to the constructor and
 * first copies the status fields in response_data into the ReqResp. It then dispatches
 * response_record by request code. A login record becomes the stored profile, and an OK token
 * update copies the stored Firebase token into that profile. Any other records become SQL run
 * through Dbase: one multi-row INSERT for ADD or REFILL, one UPDATE per record for UPDATE, and
 * per-record UPDATEs keyed by WarId for the online list. Column names are double-quoted, and
 * values are single-quoted with embedded single quotes doubled.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgProc {

    private Context ctx;
    private String jsontext;
    private Logger logger = null;
    private ReqResp trr;

    public MsgProc(Context ctx, String jsontext) {
        this.ctx=ctx;
        this.jsontext = jsontext;
        if (logger==null) this.logger = ALogger.getLogger(MsgProc.class);
    }

    /**
     * response_data is handled before response_record because the dispatch below reads rr.ReqCode
     * and rr.RespCode, which ProcessResponseData may have just overwritten from this reply. A
     * JSONException prints its trace and skips whatever processing remains. A
     * NumberFormatException from the login parser is not caught here.
     */
    public void Process(ReqResp rr)
    {
        JSONObject jsonObj=null;
        try {
            jsonObj = new JSONObject(jsontext);
            if (jsonObj.has("response_data"))                       { logger.info("Process.has response_data.");   ProcessResponseData(jsonObj.getJSONArray("response_data"),rr); }
            if (jsonObj.has("response_record"))                     {
                logger.info("Process.has response_record.");
                JSONArray ar = jsonObj.getJSONArray("response_record");
                if (rr.ReqCode.equals(Constant.REQUEST_LOGIN ))     { ProcessResponseRecordLogin(ar,rr);    }
                else
                if (rr.ReqCode.equals(Constant.REQUEST_UPDATEFCMTOKEN))
                                {
                                    // Only an OK reply changes local state, and the records in the
                                    // array are not read on this path.
                                    if (rr.RespCode.equals("OK")) {
                                        logger.info("Process.REQUEST_UPDATEFCMTOKEN.OK.Updating local.");
                                        ConfigStorage st = new ConfigStorage(ctx);
                                        Warga wrg = st.GetMyProfile();
                                        wrg.FCMID = st.GetFirebaseToken();
                                        st.SetMyProfile(wrg);
                                    }
                }
                else                                                { ProcessResponseRecord(ar,rr);         }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each element's keys onto the matching ReqResp fields as strings and ignores unknown
     * keys. If several elements carry the same key, the last one wins. A JSONException skips only
     * the rest of that element.
     */
    private void ProcessResponseData(JSONArray ar, ReqResp rr) {
        for(int i = 0 ; i < ar.length() ; i++ ){
            HashMap<String, String> map = new HashMap<String, String>();
            try {

                JSONObject e = (JSONObject) ar.getJSONObject(i) ;
                Iterator<String> iter = e.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, e.getString(key));
                     if (key.equals("ReqId")) { rr.ReqId = e.getString("ReqId"); }
                     if (key.equals("ReqCode")) { rr.ReqCode = e.getString("ReqCode"); }
                     if (key.equals("RespCode")) { rr.RespCode = e.getString("RespCode"); }
                     if (key.equals("ErrorCode")) { rr.ErrorCode = e.getString("ErrorCode"); }
                     if (key.equals("ErrorMsg")) { rr.ErrorMsg = e.getString("ErrorMsg"); }
                     if (key.equals("SessionID")) { rr.SessionID = e.getString("SessionID"); }
                     if (key.equals("Data1")) { rr.Data1 = e.getString("Data1"); }
                     if (key.equals("NewInsertId")) { rr.NewInsertId = e.getString("NewInsertId"); }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Merges every element into one Warga, so later records overwrite earlier ones. WarId, AppVer
     * and RatingValue go through Integer.parseInt, so a value such as 12a throws
     * NumberFormatException, which nothing in this class catches. The Warga is stored only when
     * RespCode is OK; otherwise it is dropped.
     */
    private void ProcessResponseRecordLogin(JSONArray ar, ReqResp rr) {
        Warga wg = new Warga();
        for(int i = 0 ; i < ar.length() ; i++ ){
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                JSONObject  e = (JSONObject) ar.getJSONObject(i) ;
                Iterator<String> iter = e.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, e.getString(key));

                    String val = "";
                    val = e.getString(key);
                    if (key.equals("WarId")) { wg.WarId = Integer.parseInt(val);     }

                    if (key.equals("Name")) { wg.Name = val;     }
                    if (key.equals("Photo")) { wg.Photo = val;     }
                    if (key.equals("Email")) { wg.Email = val;     }
                    if (key.equals("FCMID")) { wg.FCMID = val;     }
                    if (key.equals("Password")) { wg.Password = val;     }
                    if (key.equals("Address")) { wg.Address = val;     }
                    if (key.equals("Nickname")) { wg.Nickname = val;     }
                    if (key.equals("Phone")) { wg.Phone = val;     }
                    if (key.equals("IceIdentity")) { wg.IceIdentity = val;     }
                    if (key.equals("Description")) { wg.Description = val;     }
                    if (key.equals("Vehicle")) { wg.Vehicle = val;     }
                    if (key.equals("NFCID")) { wg.NFCID = val;     }
                    if (key.equals("SignupStatus")) { wg.SignupStatus = val;     }
                    if (key.equals("Level")) { wg.Level = val;     }
                    if (key.equals("AppVer")) { wg.AppVer = Integer.parseInt(val);     }
                    if (key.equals("RatingValue")) { wg.RatingValue = Integer.parseInt(val);     }
                    if (key.equals("IsRatingEnabled")) { wg.IsRatingEnabled = val;     }
                    if (key.equals("ListFamilyId")) { wg.ListFamilyId = val;     }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Jika sukses load record warga ini ke ConfigStorage
        if (rr.RespCode.equals("OK")) {
            ConfigStorage st = new ConfigStorage(ctx);
            st.SetMyProfile(wg);
            st.SetLoggedIn(true);
            st.SetForceLogin(false);
            logger.info("MyProfile="+st.GetMyProfileString());
        }
    }

    /**
     * UPDATE combined with the online-list request goes to the WarId updater and returns early.
     * ADD and REFILL turn on INSERT building. Other UPDATE requests run ProcessUpdate, and the
     * loop below then only walks the records. Any other DbaseOps value writes nothing.
     */
    private void ProcessResponseRecord(JSONArray ar, ReqResp rr) {

        // Update data status online diproses terpisah.
        if (rr.DbaseOps.equals(Constant.DBASEOPS_UPDATE) && rr.ReqCode.equals(Constant.REQUEST_GET_LIST_ONLINE)) {
            ProcessUpdateOnlineThread(ar,rr);
            return;
        }

        boolean kompilasiquery = false;
        StringBuilder sbQ = null;
        StringBuilder sbV = null;
        if (rr.DbaseOps.equals(Constant.DBASEOPS_REFILL)) {
            kompilasiquery = true;
            sbQ = new StringBuilder("INSERT INTO ");
            sbV = new StringBuilder();
            sbQ.append(rr.TableName); sbQ.append(" ("); sbV.append("(");
        }

        // ADD builds the same INSERT as REFILL; the two differ only in the DELETE that REFILL runs
        // first.
        if (rr.DbaseOps.equals(Constant.DBASEOPS_ADD)) {
            kompilasiquery = true;
            sbQ = new StringBuilder("INSERT INTO ");  sbV = new StringBuilder();
            sbQ.append(rr.TableName); sbQ.append(" ("); sbV.append("(");
        }
        if (rr.DbaseOps.equals(Constant.DBASEOPS_UPDATE)) {
            ProcessUpdate(ar,rr);
        }

        for(int i = 0 ; i < ar.length() ; i++ ){
            // Before each row after the first, the previous row's trailing comma becomes ')' and a
            // new group opens. Column names come from the first record's keys only, so every
            // record must list the same keys in the same order for values to line up.
            if ( i > 0  && kompilasiquery==true) { sbV.setCharAt(sbV.length() - 1, ')');  sbV.append(",("); }
            HashMap<String, String> map = new HashMap<String, String>();
            try {

                JSONObject e = (JSONObject) ar.getJSONObject(i) ;
                Iterator<String> iter = e.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, e.getString(key));
                    if (kompilasiquery==true) {
                        // Every value is written as quoted text, so O'Neil becomes 'O''Neil'.
                        sbV.append("'"); sbV.append(e.getString(key).replace("'","''")); sbV.append("',");
                        if ( i == 0 ) {
                            sbQ.append(quoteIdentifier(key)); sbQ.append(",");
                        }
                    }
                    if (key.equals("UserId")) {
                        logger.info("UserId.found");
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        if (kompilasiquery==true) {
            // Both trailing commas become ')'. For records {a:1,b:x} and {a:2,b:y} on table T this
            // gives INSERT INTO T ("a","b") VALUES ('1','x'),('2','y').
            sbV.setCharAt(sbV.length() - 1, ')'); sbQ.setCharAt(sbQ.length()-1,')');
            String finalq = sbQ.toString() + " VALUES " + sbV;

            logger.info("SQL='" + finalq);

            // Eksekusi
            Dbase db = new Dbase(ctx);

            // Jika REFILL, maka sebelumnya dieksekusi dlu sebuah "DELETE FROM [TABLENAME]" buat kosongin table.
            if (rr.DbaseOps.equals(Constant.DBASEOPS_REFILL)) {
                // The table is emptied first, so afterwards it holds only this reply's rows.
                db.ExecuteSQL("DELETE from " + rr.TableName);
            }
            // An empty array leaves a statement with no columns or values, which is skipped, so
            // REFILL with no records just clears the table.
            if (ar.length() > 0) db.ExecuteSQL(finalq);
        }

    }

    /**
     * Runs one UPDATE per record. Keys equal to rr.WhereField or rr.WhereField2 go to the WHERE
     * clause, and all other keys go to SET. whereVal and whereVal2 persist across records, so a
     * record missing a where key reuses the previous value. An empty WhereField2 means a single
     * condition.
     */
    private void ProcessUpdate(JSONArray ar, ReqResp rr) {
        //UPDATE table_name SET column1 = value1, column2 = value2...., columnN = valueN WHERE [condition];
        String whereVal="";
        String whereVal2="";

        HashMap<String, String> map = null;

        for(int i = 0 ; i < ar.length() ; i++ ) {
            // Satu query UPDATE per record
            StringBuilder sbQ = new StringBuilder("UPDATE "); sbQ.append(rr.TableName); sbQ.append(" SET ");
            map = new HashMap<>();
            try {
                JSONObject e = (JSONObject) ar.getJSONObject(i);
                Iterator<String> iter = e.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (key.equals(rr.WhereField) || key.equals(rr.WhereField2)) {
                        if (key.equals(rr.WhereField))  whereVal  = e.getString(key);
                        if (key.equals(rr.WhereField2)) whereVal2 = e.getString(key);
                    }
                    else {
                        map.put(key, e.getString(key));
                        sbQ.append(quoteIdentifier(key)); sbQ.append("='"); sbQ.append(e.getString(key).replace("'","''")); sbQ.append("', ");
                    }
                }

                // Jika berhasil
                int ix = sbQ.lastIndexOf(",");
                // The last comma is the final ", " separator, since one follows every value. A
                // record with only where keys has no comma, so lastIndexOf gives -1 and replace
                // throws StringIndexOutOfBoundsException.
                sbQ.replace(ix,ix+1," ");
                // With WhereField id, {id:7,name:a} becomes UPDATE T SET "name"='a' WHERE id='7',
                // apart from spacing.
                sbQ.append(" WHERE "); sbQ.append(rr.WhereField); sbQ.append("='");sbQ.append(whereVal.replace("'","''")); sbQ.append("'");

                // Cek apakah ada condition ke 2
                if (rr.WhereField2.equals("") == false) {
                    sbQ.append(" AND "); sbQ.append(rr.WhereField2); sbQ.append("='"); sbQ.append(whereVal2.replace("'","''")); sbQ.append("'");
                }

                // Lakukan pengeseksekusian query nya
                String finalq = sbQ.toString();
                logger.info("UPDATE.Q=" + finalq);
                Dbase db = new Dbase(ctx);
                db.ExecuteSQL(finalq);
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Calls ProcessUpdateOnline directly on the caller's thread; no new thread is started.
     */
    private void ProcessUpdateOnlineThread(final JSONArray ar, final ReqResp rr) {
        ProcessUpdateOnline(ar,rr);
    }


    /**
     * For each record, every key except WarId goes into SET and WarId goes into WHERE, so
     * {WarId:5,Status:ON} gives UPDATE T SET "Status"='ON' WHERE WarId='5'. One Dbase instance
     * runs all the statements, and the builder is rebuilt after each one.
     */
    private void ProcessUpdateOnline(JSONArray ar, ReqResp rr) {

        // Proses buat Q update NYA
        StringBuilder sbQ = null;
        Dbase db = new Dbase(ctx);

        // Query UPDATE dibuat per record warga.

        // Rebuild sqlstring Query Update untuk 1 rec.
        sbQ = new StringBuilder();
        sbQ.append("UPDATE " + rr.TableName + " SET ");

        for(int i = 0 ; i < ar.length() ; i++ ){
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                JSONObject e = (JSONObject) ar.getJSONObject(i) ;
                Iterator<String> iter = e.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (key.equals("WarId")) { continue; }
                    map.put(key, e.getString(key));
                    sbQ.append(quoteIdentifier(key)); sbQ.append("='"); sbQ.append(e.getString(key).replace("'","''")); sbQ.append("',");
                }
                // The trailing comma becomes the space before WHERE.
                sbQ.setCharAt(sbQ.length() - 1, ' '); sbQ.append("WHERE WarId=");    //cond ini hanya buat data ini.

                // Last Append
                sbQ.append("'"); sbQ.append(e.getString("WarId").replace("'","''")); sbQ.append("'");
                // Exec Update !!!
                db.ExecuteSQL(sbQ.toString());

                // Persiapkan ulang query stringnya
                sbQ = new StringBuilder();
                sbQ.append("UPDATE " + rr.TableName + " SET ");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        logger.info("Online Data Renew=" + ar.length() + " records.");

    }

    /**
     * Doubles any embedded double quote, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
