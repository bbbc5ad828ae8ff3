/*
 * Keeps the app's settings, flags and small cached lists in one private SharedPreferences store,
 * with a getter and a setter for each key. Plain values are read with a fixed fallback when unset.
 * They are written through one editor that every setter of an instance shares; some setters use
 * commit, which writes synchronously, and others use apply, which writes in the background. Lists
 * of news, feed paths, relation entries and group preferences, plus the profile and the patrol
 * group, are stored as Gson JSON strings. Each change to a list reads the whole list, edits it in
 * memory and writes it all back.
 */
package zenvavia.com.wargakita1.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.News;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.Wfromto;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The constructor opens the store once and keeps the preferences handle and one editor for the
 * life of the instance, so all setters of an instance stage their changes into that same editor.
 */
public class ConfigStorage {

    /**
     * File name of the preferences store; under a different name every getter would find nothing
     * and fall back to its default.
     */
    private static final String PREF_NAME = "NewConfigWargaKita";

    /**
     * Public mutable statics held in memory; of these three, only sAPPVERSION is written to the
     * store, and only by the constructor.
     */
    public static int iAPPVER = -2;
    public static String sAPPVERSION = "APP_VER_3_6";
    public static String sAPPBUILD = "build.T26.B85.";
    
    /**
     * Keys naming entries in the store; stored values stay under these names, so a renamed key
     * leaves its old value unreachable and its getter returns the default.
     */
    private static final String KEY_STRICTDPM_CANRUN = "KEY_STRICTDPM_CANRUN";
    private static final String KEY_STRICTLOCAL_PASSWORD = "KEY_STRICTLOCAL_PASSWORD";
    private static final String KEY_GROUP_PREF = "KEY_GROUP_PREF";
    private static final String KEY_TRACK_MODE_DELAYMINUTE = "KEY_TRACK_MODE_DELAYMINUTE";
    private static final String KEY_TRACK_MODE_RADIUS = "KEY_TRACK_MODE_RADIUS";
    private static final String KEY_IS_CHATMODE_BRIKERMAN = "KEY_IS_CHATMODE_BRIKERMAN";
    private static final String KEY_PATROLGROUP = "KEY_PATROLGROUP";
    private static final String KEY_ISCHATFORNTBIG = "KEY_ISCHATFORNTBIG";
    private static final String KEY_STRICT_MODE = "KEY_STRICT_MODE";
    private static final String KEY_KEEP_NOTIFWHENEXIT = "KEY_KEEP_NOTIFWHENEXIT";
    private static final String KEY_CHAT_DTFMT_USEFULLDATE = "KEY_CHAT_DTFMT_USEFULLDATE";
    private static final String KEY_TRACK_MODE_PRIVATEORGROUP = "KEY_TRACK_MODE_PRIVATEORGROUP";
    private static final String KEY_TRACK_MODE_SENDTOID = "KEY_TRACK_MODE_SENDTOID";
    private static final String KEY_INTENT_TIME = "KEY_INTENT_TIME";
    private static final String KEY_DEVICEIMEI = "KEY_DEVICEIMEI";
    private static final String KEY_DEVICEIMEI_UPLOADED = "KEY_DEVICEIMEI_UPLOADED";
    private static final String KEY_AUTO_NIGHT = "KEY_AUTO_NIGHT";
    private static final String KEY_MUTE_PATROL = "KEY_MUTE_PATROL";
    private static final String KEY_TIP_GROUP = "KEY_TIP_GROUP";
    private static final String KEY_TIP_PEOPLE = "KEY_TIP_PEOPLE";
    private static final String KEY_COUNT_UNREADFEED = "KEY_COUNT_UNREADFEED";
    private static final String KEY_COUNT_UNREADWARGA = "KEY_COUNT_UNREADWARGA";
    private static final String KEY_LIST_WARGAFL = "KEY_LIST_WARGAFL";
    private static final String KEY_SNIPPETCOUNT = "KEY_SNIPPETCOUNT";
    private static final String KEY_CURRENCY_SYMBOL = "KEY_CURRENCY_SYMBOL";
    private static final String KEY_SL_DATED = "KEY_SL_DATED";
    private static final String KEY_MUTESTRICTREPORT = "KEY_MUTESTRICTREPORT";
    private static final String KEY_CLEAN_DONE = "KEY_CLEAN_DONE";
    private static final String KEY_JOB_DONE = "KEY_JOB_DONE";
    private static final String KEY_JUSTINSTALL = "KEY_JUSTINSTALL";
    private static final String KEY_IS_LOGGEDIN = "KEY_IS_LOGGEDIN";
    private static final String KEY_FORCE_LOGIN = "KEY_FORCE_LOGIN";
    private static final String KEY_REMEMBER_LOGIN = "KEY_REMEMBER_LOGIN";
    private static final String KEY_ISLOGINVIAUI = "KEY_ISLOGINVIAUI";
    private static final String KEY_ISALLDATA_RETRIEVED = "KEY_ISALLDATA_RETRIEVED";
    private static final String KEY_ISPATROL_MODE = "KEY_ISPATROL_MODE";
    private static final String KEY_ISREFRESHSNIPPET_NEEDED = "KEY_ISREFRESHSNIPPET_NEEDED";
    private static final String KEY_ISREFRESHFEED_NEEDED = "KEY_ISREFRESHFEED_NEEDED";
    private static final String KEY_ISREFRESHGROUP_NEEDED = "KEY_ISREFRESHGROUP_NEEDED";
    private static final String KEY_ISREFRESHWARGA_NEEDED = "KEY_ISREFRESHWARGA_NEEDED";
    private static final String KEY_ISRENEWWARGA_NEEDED = "KEY_ISRENEWWARGA_NEEDED";
    private static final String KEY_ISREFRESHCHATRESUME_NEEDED = "KEY_ISREFRESHCHATRESUME_NEEDED";
    private static final String KEY_CHAT_ONFOREGROUND = "KEY_CHAT_ONFOREGROUND";
    private static final String KEY_CHAT_ONTOPISGROUP = "KEY_CHAT_ONTOPISGROUP";
    private static final String KEY_CHAT_ONTOP = "KEY_CHAT_ONTOP";
    private static final String KEY_FIREBASE_TOKEN_UPLOADED = "KEY_FIREBASE_TOKEN_UPLOADED";
    private static final String KEY_FIREBASETOKEN = "KEY_FIREBASETOKEN";
    private static final String KEY_ISTAKING_PHOTO = "KEY_ISTAKING_PHOTO";
    private static final String KEY_CURRPHOTOCAP_URI = "KEY_CURRPHOTOCAP_URI";
    private static final String KEY_CURRPHOTOCAPFN = "KEY_CURRPHOTOCAPFN";
    private static final String KEY_CURRPHOTOCAPPATH = "KEY_CURRPHOTOCAPPATH";
    private static final String KEY_LAST_SMS = "KEY_LAST_SMS";
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
    private static final String KEY_MYPROFILE = "KEY_MYPROFILE";
    private static final String KEY_WARGATEMP = "KEY_WARGATEMP";
    private static final String KEY_PERSIST_STAT = "KEY_PERSIST_STAT";
    private static final String KEY_TRACK_MODE_MYLONGITUDE = "KEY_TRACK_MODE_MYLONGITUDE";
    private static final String KEY_TRACK_MODE_MYLATITUDE = "KEY_TRACK_MODE_MYLATITUDE";
    private static final String KEY_TRACK_MODE = "KEY_TRACK_MODE";
    private static final String KEY_TRACK_MODE_SENDTO = "KEY_TRACK_MODE_SENDTO";
    private static final String KEY_MUTE_INOUT = "KEY_MUTE_INOUT";
    private static final String KEY_MUTE_GUEST = "KEY_MUTE_GUEST";
    private static final String KEY_MUTE_RETRIBUTION = "KEY_MUTE_RETRIBUTION";
    private static final String KEY_MON_BRIKER = "KEY_MON_BRIKER";
    private static final String KEY_DEVSENSI = "KEY_DEVSENSI";
    private static final String KEY_CAMSENSI = "KEY_CAMSENSI";
    private static final String KEY_SHOW_NEWS = "KEY_SHOW_NEWS";
    private static final String KEY_SPEAK_NEWS = "KEY_SPEAK_NEWS";
    private static final String KEY_NEWS = "KEY_NEWS";
    private static final String KEY_RSS = "KEY_RSS";
    private static final String KEY_HISTO_KASTRXDESC = "KEY_HISTO_KASTRXDESC";
    private static final String KEY_SPEAK_ONCHAT = "KEY_SPEAK_ONCHAT";
    private static final String KEY_SPEAK_ONFEED = "KEY_SPEAK_ONFEED";
    private static final String KEY_SPEAK_ININDO = "KEY_SPEAK_ININDO";
    /**
     * One editor is shared by every setter, so a value put by one setter is written by whichever
     * commit or apply runs next on this instance.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context ctx;

    /**
     * Reads the night flag from the current resource configuration; masking uiMode with
     * UI_MODE_NIGHT_MASK isolates the night bits, so only UI_MODE_NIGHT_YES gives true, while NO
     * and UNDEFINED give false.
     */
    public boolean IsCurrentlyNightOld() {
        switch (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides night from the local clock alone, ignoring the system theme: hours 18 to 23 and 0 to
     * 5 count as night, 6 to 17 as day. Example: at 17:59 the hour is 17 and it returns false; at
     * 18:00 it returns true; at 05:30 the hour is 5 and it returns true.
     */
    public boolean IsCurrentlyNight() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 18 && hour <= 23) return true; //malam antara jam 6 pm-11.59 pm
        // 06 is an octal literal whose value is 6, so hour 6 itself already counts as day.
        if (hour >= 0 && hour < 06) return true; //dini hari jam 12am-5.59am
        return false; //dianggap pagi-6.00-17.59
    }

    public boolean IsBrikerMan() {
        return pref.getBoolean(KEY_IS_CHATMODE_BRIKERMAN, false);
    }

    /**
     * Boolean setters like this one use apply, which returns at once and writes in the background;
     * a read right after still sees the new value through the same preferences object.
     */
    public void SetBrikerMan(boolean val) {
        editor.putBoolean(KEY_IS_CHATMODE_BRIKERMAN, val);
        editor.apply();
    }

    /**
     * Returns the marker string EMPTY when nothing is stored, rather than null or an empty string.
     */
    public String GetLastSMS() {
        return pref.getString(KEY_LAST_SMS, "EMPTY");
    }

    /**
     * commit writes to disk before returning, unlike the apply used by most boolean setters.
     */
    public void SetLastSMS(String val) {
        editor.putString(KEY_LAST_SMS, val);
        editor.commit();
    }

    public int GetUnreadWarga() {
        return pref.getInt(KEY_COUNT_UNREADWARGA, 0);
    }

    /**
     * Takes one off the stored count and clamps at zero before storing and returning it. Example:
     * 1 becomes 0, and 0 stays 0 instead of going to -1.
     */
    public int SetReadWarga() {
        int iread = GetUnreadWarga();
        iread--;
        if (iread < 0) iread = 0;
        editor.putInt(KEY_COUNT_UNREADWARGA, iread);
        editor.commit();
        return iread;
    }

    /**
     * val acts only as a switch: any non-zero value adds exactly one to the stored count, and zero
     * resets it. Example: stored 3, SetUnreadWarga(5) stores and returns 4, not 8;
     * SetUnreadWarga(0) stores and returns 0.
     */
    public int SetUnreadWarga(int val) {
        int iread = 0;
        if (val != 0) {
            iread = GetUnreadWarga();
            iread++;
        }
        editor.putInt(KEY_COUNT_UNREADWARGA, iread);
        editor.commit();
        return iread;
    }

    public int GetUnreadFeed() {
        return pref.getInt(KEY_COUNT_UNREADFEED, 0);
    }

    /**
     * Same rule on the feed counter: a non-zero val adds one, zero clears the count, and the new
     * count is returned.
     */
    public int SetUnreadFeed(int val) {
        int iread = 0;
        if (val != 0) {
            iread = GetUnreadFeed();
            iread++;
        }
        editor.putInt(KEY_COUNT_UNREADFEED, iread);
        editor.commit();
        return iread;
    }

    public boolean IsTipPeopleDone() {
        return pref.getBoolean(KEY_TIP_PEOPLE, false);
    }

    public void SetTipPeopleDone(boolean val) {
        editor.putBoolean(KEY_TIP_PEOPLE, val);
        editor.apply();
    }

    public boolean IsTipGroupDone() {
        return pref.getBoolean(KEY_TIP_GROUP, false);
    }

    public void SetTipGroupDone(boolean val) {
        editor.putBoolean(KEY_TIP_GROUP, val);
        editor.apply();
    }

    public boolean IsAutoNight() {
        return pref.getBoolean(KEY_AUTO_NIGHT, false);
    }

    public void SetAutoNight(boolean val) {
        editor.putBoolean(KEY_AUTO_NIGHT, val);
        editor.apply();
    }

    public boolean IsMuteInout() {
        return pref.getBoolean(KEY_MUTE_INOUT, false);
    }

    public void SetMuteInout(boolean val) {
        editor.putBoolean(KEY_MUTE_INOUT, val);
        editor.apply();
    }

    public boolean IsKeepNotify() {
        return pref.getBoolean(KEY_KEEP_NOTIFWHENEXIT, false);
    }

    public void SetKeepNotify(boolean val) {
        editor.putBoolean(KEY_KEEP_NOTIFWHENEXIT, val);
        editor.apply();
    }

    public boolean IsChatDTFull() {
        return pref.getBoolean(KEY_CHAT_DTFMT_USEFULLDATE, false);
    }

    public void SetChatDTFull(boolean val) {
        editor.putBoolean(KEY_CHAT_DTFMT_USEFULLDATE, val);
        editor.apply();
    }

    public boolean IsDeviceIMEIUploaded() {
        return pref.getBoolean(KEY_DEVICEIMEI_UPLOADED, false);
    }

    public void SetDeviceIMEIUploaded(boolean val) {
        editor.putBoolean(KEY_DEVICEIMEI_UPLOADED, val);
        editor.apply();
    }

    public String GetDeviceIMEI() {
        return pref.getString(KEY_DEVICEIMEI, "EMPTY");
    }

    /**
     * Storing a new value leaves the separate uploaded flag as it was; that flag changes only
     * through SetDeviceIMEIUploaded.
     */
    public void SetDeviceIMEI(String val) {
        editor.putString(KEY_DEVICEIMEI, val);
        editor.commit();
    }

    public String GetSLDated() {
        return pref.getString(KEY_SL_DATED, "Last");
    }

    public void SetSLDated(String val) {
        editor.putString(KEY_SL_DATED, val);
        editor.commit();
    }

    public String GetCurrencySymbol() {
        return pref.getString(KEY_CURRENCY_SYMBOL, "Rp.");
    }

    public void SetCurrencySymbol(String val) {
        editor.putString(KEY_CURRENCY_SYMBOL, val);
        editor.commit();
    }

    /**
     * Decodes the stored JSON array into News objects. A missing entry, or any string of five
     * characters or fewer, such as the empty string from ResetNews or an empty array [], gives
     * null here rather than an empty list, unlike GetListRss and GetListFL.
     */
    public List<News> GetListNews() {
        String jsonString = pref.getString(KEY_NEWS, null);
        List<News> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
            // builds News objects instead of generic maps.
            Type typeOfList = new TypeToken<ArrayList<News>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetListNews().Count=" + intCount);
            }
            return enw;
        }

        return null;
    }

    /**
     * Writes the list back without each entry whose NewsUrl equals sUrl. With no stored list it
     * returns without writing; when nothing matches, the same list is written back unchanged.
     */
    public void RemoveNews(String sUrl) {
        List<News> enw = GetListNews();
        if (enw == null) return;

        for (int i = 0; i < enw.size(); i++) {
            // Each stored entry needs a non-null NewsUrl, since equals is called on it.
            if (enw.get(i).NewsUrl.equals(sUrl))
            {
                enw.remove(i);
                // Stepping back one index after a removal re-checks the element that shifted into
                // slot i, so adjacent matches are all removed.
                i--;
                Log.i("wargakita", "RemoveNews().Removed=" + sUrl);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(enw);
        editor.putString(KEY_NEWS, json);
        editor.commit();
    }

    /**
     * Appends without looking for an entry with the same URL, so adding the same news twice stores
     * it twice; a missing or reset list starts a new one.
     */
    public void AddNews(News enw) {
        List<News> eRss = GetListNews();
        if (eRss == null) eRss = new ArrayList<>();

        eRss.add(enw);

        Gson gson = new Gson();
        String json = gson.toJson(eRss);
        editor.putString(KEY_NEWS, json);
        editor.commit();
    }

    /**
     * The empty string stored here reads back as null in GetListNews.
     */
    public void ResetNews() {
        editor.putString(KEY_NEWS, "");
        editor.commit();
    }

    public String GetHistoKasTrxDesc() {
        return pref.getString(KEY_HISTO_KASTRXDESC, "");
    }

    public void SetHistoKasTrxDesc(String val) {
        editor.putString(KEY_HISTO_KASTRXDESC, val);
        editor.commit();
    }

    public boolean IsMutePatrol() {
        return pref.getBoolean(KEY_MUTE_PATROL, false);
    }

    public void SetMutePatrol(boolean val) {
        editor.putBoolean(KEY_MUTE_PATROL, val);
        editor.apply();
    }

    public boolean IsMuteGuest() {
        return pref.getBoolean(KEY_MUTE_GUEST, false);
    }

    public void SetMuteGuest(boolean val) {
        editor.putBoolean(KEY_MUTE_GUEST, val);
        editor.apply();
    }

    public boolean IsMuteIuran() {
        return pref.getBoolean(KEY_MUTE_RETRIBUTION, false);
    }

    public void SetMuteIuran(boolean val) {
        editor.putBoolean(KEY_MUTE_RETRIBUTION, val);
        editor.apply();
    }

    public boolean IsSpeakNews() {
        return pref.getBoolean(KEY_SPEAK_NEWS, true);
    } //default ON

    public void SetSpeakNews(boolean val) {
        editor.putBoolean(KEY_SPEAK_NEWS, val);
        editor.apply();
    }

    public boolean IsNewsWanted() {
        return pref.getBoolean(KEY_SHOW_NEWS, false);
    }

    public void SetIsNewsWanted(boolean val) {
        editor.putBoolean(KEY_SHOW_NEWS, val);
        editor.apply();
    }

    /**
     * Defaults to true, so strict reports count as muted until false is stored.
     */
    public boolean IsStrictReportMute() {
        return pref.getBoolean(KEY_MUTESTRICTREPORT, true);
    }

    public void SetStrictReportMute(boolean val) {
        editor.putBoolean(KEY_MUTESTRICTREPORT, val);
        editor.apply();
    }

    public boolean IsMonitorBriker() {
        return pref.getBoolean(KEY_MON_BRIKER, true);
    }

    public void SetMonitorBriker(boolean val) {
        editor.putBoolean(KEY_MON_BRIKER, val);
        editor.apply();
    }

    public boolean IsCleanDBDone() {
        return pref.getBoolean(KEY_CLEAN_DONE, false);
    }

    public void SetCleanDBDone(boolean val) {
        editor.putBoolean(KEY_CLEAN_DONE, val);
        editor.apply();
    }

    public boolean IsJobDone() {
        return pref.getBoolean(KEY_JOB_DONE, true);
    } //default job done

    public void SetJobDone(boolean val) {
        editor.putBoolean(KEY_JOB_DONE, val);
        editor.apply();
    }

    public boolean IsStrictMode() {
        return pref.getBoolean(KEY_STRICT_MODE, false);
    }

    public void SetStrictMode(boolean val) {
        editor.putBoolean(KEY_STRICT_MODE, val);
        editor.apply();
    }

    public boolean IsSpeakOnChat() {
        return pref.getBoolean(KEY_SPEAK_ONCHAT, false);
    }

    public void SetSpeakOnChat(boolean val) {
        editor.putBoolean(KEY_SPEAK_ONCHAT, val);
        editor.apply();
    }

    public boolean IsSpeakOnFeed() {
        return pref.getBoolean(KEY_SPEAK_ONFEED, false);
    }

    public void SetSpeakOnFeed(boolean val) {
        editor.putBoolean(KEY_SPEAK_ONFEED, val);
        editor.apply();
    }

    public boolean IsSpeakInIndo() {
        return pref.getBoolean(KEY_SPEAK_ININDO, true);
    }

    public void SetSpeakInIndo(boolean val) {
        editor.putBoolean(KEY_SPEAK_ININDO, val);
        editor.apply();
    }

    /**
     * Opens the store, creates the shared editor and then records sAPPVERSION on every
     * construction. The editor must exist before SetAppVersion, which puts through it.
     */
    public ConfigStorage(Context context) {
        this.ctx = context;
        pref = this.ctx.getSharedPreferences(PREF_NAME, 0); // 0 - for private mode
        editor = pref.edit();
        SetAppVersion(sAPPVERSION);
        editor.apply();
    }

    public int GetDevSensiValue() {
        return pref.getInt(KEY_DEVSENSI, 67);
    } //default sensi 67

    public void SetDevSensiValue(int val) {
        editor.putInt(KEY_DEVSENSI, val);
        editor.commit();
    }

    /**
     * Shares the default 67 with GetDevSensiValue, but the two values live under separate keys.
     */
    public int GetCamSensiValue() {
        return pref.getInt(KEY_CAMSENSI, 67);
    }

    public void SetCamSensiValue(int val) {
        editor.putInt(KEY_CAMSENSI, val);
        editor.commit();
    }

    /**
     * Called from the constructor; apply means the version is written in the background.
     */
    public void SetAppVersion(String val) {
        editor.putString(KEY_APP_VERSION, val);
        editor.apply();
    }


    /**
     * -----------------
     * Profile
     */

    public String GetMyProfileString() {
        // Returns the raw profile JSON, or the empty string when no profile is stored or
        // ResetMyProfile has cleared it.
        String jsonString = pref.getString(KEY_MYPROFILE, "");

        if (!jsonString.isEmpty()) {
            return jsonString;
        }
        return "";
    }

    /**
     * Returns null when the profile entry is empty, which is the state before any SetMyProfile and
     * after ResetMyProfile.
     */
    public Warga GetMyProfile() {
        String jsonString = pref.getString(KEY_MYPROFILE, "");

        if (!jsonString.isEmpty()) {
            Gson gson = new Gson();
            Warga ewarga = gson.fromJson(jsonString, Warga.class);
            return ewarga;
        }
        return null;
    }

    /**
     * A null argument is ignored and the stored profile kept; clearing goes through
     * ResetMyProfile.
     */
    public void SetMyProfile(Warga eWarga) {
        if (eWarga == null) return;

        Gson gson = new Gson();
        String json = gson.toJson(eWarga);

        editor.putString(KEY_MYPROFILE, json);
        editor.apply();
    }

    /**
     * Same JSON scheme as the profile but under its own key, so the two can hold different Warga
     * objects at once.
     */
    public Warga GetWargaLocalTemp() {
        String jsonString = pref.getString(KEY_WARGATEMP, "");

        if (!jsonString.isEmpty()) {
            Gson gson = new Gson();
            Warga ewarga = gson.fromJson(jsonString, Warga.class);
            return ewarga;
        }
        return null;
    }

    public void SetWargaLocalTemp(Warga eWarga) {
        if (eWarga == null) return;

        Gson gson = new Gson();
        String json = gson.toJson(eWarga);

        editor.putString(KEY_WARGATEMP, json);
        editor.apply();
    }

    /**
     * -----------------
     * Profile
     */

    public void ResetMyProfile() {
        // Stores an empty string instead of removing the key, which makes GetMyProfile return null
        // and GetMyProfileString return the empty string.
        editor.putString(KEY_MYPROFILE, "");
        editor.apply();
    }

    public boolean IsLoginViaUI() {
        return pref.getBoolean(KEY_ISLOGINVIAUI, false);
    }

    public void SetLoginViaUI(boolean val) {
        editor.putBoolean(KEY_ISLOGINVIAUI, val);
        editor.apply();
    }

    public boolean IsAllDataRetrieved() {
        return pref.getBoolean(KEY_ISALLDATA_RETRIEVED, false);
    } //default false

    public void SetIsAllDataRetrieved(boolean val) {
        editor.putBoolean(KEY_ISALLDATA_RETRIEVED, val);
        editor.apply();
    }

    public boolean IsLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    public void SetLoggedIn(boolean val) {
        editor.putBoolean(KEY_IS_LOGGEDIN, val);
        editor.apply();
    }

    public boolean IsForceLogin() {
        return pref.getBoolean(KEY_FORCE_LOGIN, true);
    } //default true

    public void SetForceLogin(boolean val) {
        editor.putBoolean(KEY_FORCE_LOGIN, val);
        editor.apply();
    }

    public boolean IsRememberLogin() {
        return pref.getBoolean(KEY_REMEMBER_LOGIN, false);
    }

    public void SetRememberLogin(boolean val) {
        editor.putBoolean(KEY_REMEMBER_LOGIN, val);
        editor.apply();
    }

    public String GetFirebaseToken() {
        return pref.getString(KEY_FIREBASETOKEN, "EMPTY");
    }

    /**
     * When the value contains the text token anywhere, only the characters from index 10 up to,
     * but not including, 162 are stored, 152 characters in all; such a value must therefore be at
     * least 162 characters long, or substring throws StringIndexOutOfBoundsException. Any other
     * value is stored as given.
     */
    public void SetFirebaseToken(String val) {
        if (val != null) {
            if (val.contains("token")) {
                String sNew = val.substring(10, 162); //get substring
                editor.putString(KEY_FIREBASETOKEN, sNew);
            }
            else
                editor.putString(KEY_FIREBASETOKEN, val);
        }
        else
            editor.putString(KEY_FIREBASETOKEN, val);

        editor.commit();
    }

    public boolean IsTakingPhoto() {
        return pref.getBoolean(KEY_ISTAKING_PHOTO, false);
    }

    public void SetIsTakingPhoto(boolean val) {
        editor.putBoolean(KEY_ISTAKING_PHOTO, val);
        editor.apply();
    }

    /**
     * Unlike the capture name and path getters, this one defaults to the empty string, not EMPTY.
     */
    public String GetCurrentPhotoCaptureuri() {
        return pref.getString(KEY_CURRPHOTOCAP_URI, "");
    }

    public void SetCurrentPhotoCaptureuri(String val) {
        editor.putString(KEY_CURRPHOTOCAP_URI, val);
        editor.commit();
    }

    public String GetCurrentPhotoCapture() {
        return pref.getString(KEY_CURRPHOTOCAPFN, "EMPTY");
    }

    public void SetCurrentPhotoCapture(String val) {
        editor.putString(KEY_CURRPHOTOCAPFN, val);
        editor.commit();
    }

    public String GetCurrentPhotoCapturePath() {
        return pref.getString(KEY_CURRPHOTOCAPPATH, "EMPTY");
    }

    public void SetCurrentPhotoCapturePath(String val) {
        editor.putString(KEY_CURRPHOTOCAPPATH, val);
        editor.commit();
    }

    /**
     * A string flag rather than a boolean; GetFirebaseTokenUploaded returns NO until a value is
     * stored.
     */
    public void SetFirebaseTokenUploaded(String val) {
        editor.putString(KEY_FIREBASE_TOKEN_UPLOADED, val);
        editor.commit();
    }

    public String GetFirebaseTokenUploaded() {
        return pref.getString(KEY_FIREBASE_TOKEN_UPLOADED, "NO");
    }

    public String GetChatOnTop() {
        return pref.getString(KEY_CHAT_ONTOP, "EMPTY");
    }

    public void SetChatOnTop(String val) {
        editor.putString(KEY_CHAT_ONTOP, val);
        editor.apply();
    }

    public boolean IsChatOnForeground() {
        return pref.getBoolean(KEY_CHAT_ONFOREGROUND, false);
    }

    public void SetChatOnForeground(boolean val) {
        editor.putBoolean(KEY_CHAT_ONFOREGROUND, val);
        editor.apply();
    }

    public boolean IsChatOnTopModeGroup() {
        return pref.getBoolean(KEY_CHAT_ONTOPISGROUP, false);
    }

    public void SetChatOnTopModeGroup(boolean val) {
        editor.putBoolean(KEY_CHAT_ONTOPISGROUP, val);
        editor.apply();
    }

    public boolean IsChatOnResumeNeedRefresh() {
        return pref.getBoolean(KEY_ISREFRESHCHATRESUME_NEEDED, false);
    }

    public void SetChatOnResumeNeedRefresh(boolean val) {
        editor.putBoolean(KEY_ISREFRESHCHATRESUME_NEEDED, val);
        editor.apply();
    }

    /**
     * These refresh flags are plain stored booleans defaulting to false; reading one does not
     * clear it, so it stays set until a setter stores false.
     */
    public boolean IsRefreshFeedNeeded() {
        return pref.getBoolean(KEY_ISREFRESHFEED_NEEDED, false);
    } //default false

    public void SetRefreshFeedNeeded(boolean val) {
        editor.putBoolean(KEY_ISREFRESHFEED_NEEDED, val);
        editor.apply();
    }

    public boolean IsRefreshSnippetNeeded() {
        return pref.getBoolean(KEY_ISREFRESHSNIPPET_NEEDED, false);
    } //default false

    public void SetRefreshSnippetNeeded(boolean val) {
        editor.putBoolean(KEY_ISREFRESHSNIPPET_NEEDED, val);
        editor.apply();
    }

    public boolean IsRefreshWargaNeeded() {
        return pref.getBoolean(KEY_ISREFRESHWARGA_NEEDED, false);
    } //default false

    public void SetRefreshWargaNeeded(boolean val) {
        editor.putBoolean(KEY_ISREFRESHWARGA_NEEDED, val);
        editor.apply();
    }

    public boolean IsRenewDataWargaNeeded() {
        return pref.getBoolean(KEY_ISRENEWWARGA_NEEDED, false);
    } //default false

    public void SetRenewDataWargaNeeded(boolean val) {
        editor.putBoolean(KEY_ISRENEWWARGA_NEEDED, val);
        editor.apply();
    }

    public boolean IsRefreshGroupNeeded() {
        return pref.getBoolean(KEY_ISREFRESHGROUP_NEEDED, false);
    } //default false

    public void SetRefreshGroupNeeded(boolean val) {
        editor.putBoolean(KEY_ISREFRESHGROUP_NEEDED, val);
        editor.apply();
    }

    public boolean IsPatrolMode() {
        return pref.getBoolean(KEY_ISPATROL_MODE, false);
    } //default false

    /**
     * Turning patrol mode off also clears the patrol group. SetPatrolGroup puts through the same
     * editor and calls apply, which writes both staged values together; the apply that follows has
     * nothing new to write.
     */
    public void SetPatrolMode(boolean val) {
        editor.putBoolean(KEY_ISPATROL_MODE, val);
        if (!val) SetPatrolGroup(null);
        editor.apply();
    }

    public int GetSnippetCount() {
        return pref.getInt(KEY_SNIPPETCOUNT, 0);
    } //default 0

    public void SetSnippetCount(int val) {
        editor.putInt(KEY_SNIPPETCOUNT, val);
        editor.apply();
    }

    /**
     * Returns null for the empty string that SetPatrolGroup stores when there is no group; both
     * parts of the condition test the same thing.
     */
    public TGroup GetPatrolGroup() {
        String jsonString = pref.getString(KEY_PATROLGROUP, "");

        if (!jsonString.isEmpty() && !jsonString.equals("")) {
            Gson gson = new Gson();
            TGroup egw = gson.fromJson(jsonString, TGroup.class);
            return egw;
        }
        return null;
    }

    /**
     * Gson turns null into the text null, so the null case is replaced with the empty string,
     * which GetPatrolGroup reads back as no group. Passing null is how the group is cleared.
     */
    public void SetPatrolGroup(TGroup egw) {
        Gson gson = new Gson();
        String json = gson.toJson(egw);
        if (egw == null) json = "";
        editor.putString(KEY_PATROLGROUP, json);
        editor.apply();
    }

    public long GetIntentTime() {
        return pref.getLong(KEY_INTENT_TIME, -1);
    } //default -1

    public void SetIntentTime(long val) {
        editor.putLong(KEY_INTENT_TIME, val);
        editor.commit();
    }

    public String GetPersistStatus() {
        return pref.getString(KEY_PERSIST_STAT, "Ready");
    }

    public void SetPersistStatus(String val) {
        editor.putString(KEY_PERSIST_STAT, val);
        editor.apply();
    }

    public boolean IsChatFontBig() {
        return pref.getBoolean(KEY_ISCHATFORNTBIG, false);
    }

    public void SetChatFontBig(boolean val) {
        editor.putBoolean(KEY_ISCHATFORNTBIG, val);
        editor.apply();
    }

    /**
     * Coordinates are stored as given, without parsing or validation, and read back as the string
     * 0 when unset.
     */
    public String GetMyLongitude() {
        return pref.getString(KEY_TRACK_MODE_MYLONGITUDE, "0");
    }

    public void SetMyLongitude(String val) {
        editor.putString(KEY_TRACK_MODE_MYLONGITUDE, val);
        editor.apply();
    }

    public String GetMyLatitude() {
        return pref.getString(KEY_TRACK_MODE_MYLATITUDE, "0");
    }

    public void SetMyLatitude(String val) {
        editor.putString(KEY_TRACK_MODE_MYLATITUDE, val);
        editor.apply();
    }

    /**
     * Returns a string, NO when unset, not a boolean.
     */
    public String IsTrackModeActive() {
        return pref.getString(KEY_TRACK_MODE, "NO");
    }

    public void SetTrackModeActive(String val) {
        editor.putString(KEY_TRACK_MODE, val);
        editor.apply();
    }

    public String GetTrackModeSendTo() {
        return pref.getString(KEY_TRACK_MODE_SENDTO, "");
    }

    public void SetTrackModeSendTo(String val) {
        editor.putString(KEY_TRACK_MODE_SENDTO, val);
        editor.apply();
    }

    public String GetTrackModeSendToId() {
        return pref.getString(KEY_TRACK_MODE_SENDTOID, "EMPTY");
    }

    public void SetTrackModeSendToId(String val) {
        editor.putString(KEY_TRACK_MODE_SENDTOID, val);
        editor.apply();
    }

    public String GetTrackModePrivateOrGroup() {
        return pref.getString(KEY_TRACK_MODE_PRIVATEORGROUP, "EMPTY");
    }

    public void SetTrackModePrivateOrGroup(String val) {
        editor.putString(KEY_TRACK_MODE_PRIVATEORGROUP, val);
        editor.apply();
    }

    public int GetTrackModeDelayMinute() {
        return pref.getInt(KEY_TRACK_MODE_DELAYMINUTE, 0);
    }

    public void SetTrackModeDelayMinute(int val) {
        editor.putInt(KEY_TRACK_MODE_DELAYMINUTE, val);
        editor.apply();
    }

    /**
     * Defaults to 2 when unset; the setter stores any int without a range check.
     */
    public int GetTrackModeRadius() {
        return pref.getInt(KEY_TRACK_MODE_RADIUS, 2);
    }

    public void SetTrackModeRadius(int val) {
        editor.putInt(KEY_TRACK_MODE_RADIUS, val);
        editor.apply();
    }

    /**
     * Reads the same relation list as GetListFL and returns the groups of entries that carry one,
     * whatever their IsShow or SendStatus. Returns null when nothing is stored, the string is five
     * characters or fewer, or the list decodes empty; a non-empty list with no groups gives an
     * empty list.
     */
    public List<TGroup> GetPendingWfromtoToDisplayGroup()
    {
        List<TGroup> lstGW = new ArrayList<>();

        String jsonString = pref.getString(KEY_LIST_WARGAFL, null);
        List<Wfromto> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<Wfromto>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetPendingWfromtoToDisplayGroup().Count=" + intCount);
            }
            else
                return null;

            for (int i = 0; i < enw.size(); i++) {
                if (enw.get(i).WGroup!=null)
                {
                    lstGW.add(enw.get(i).WGroup);
                }
            }
        }
        else
            return null;

        return lstGW;
    }

    /**
     * For each entry whose IsShow is YES, adds the other party relative to the stored profile: the
     * receiver when the profile email is the sender, the sender when it is the receiver. Example:
     * From a To me gives a; From me To b gives b; an entry naming the profile on neither side adds
     * nothing. Returns null on no data, as the group variant does.
     */
    public List<Warga> GetPendingWfromtoToDisplay()
    {

        Log.i("wargakita", "GetPendingWfromtoToDisplay()");

        // The profile is read once; its Email is compared on every shown entry, so a stored
        // profile is needed whenever such entries exist.
        Warga eMy = GetMyProfile();
        List<Warga> lstGW = new ArrayList<>();

        String jsonString = pref.getString(KEY_LIST_WARGAFL, null);
        List<Wfromto> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<Wfromto>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetPendingWfromtoToDisplay().Count=" + intCount);
            }
            else
                return null;

            for (int i = 0; i < enw.size(); i++) {
                Log.i("wargakita", "GetPendingWfromtoToDisplay().IsShow=" + enw.get(i).IsShow);
                // The two checks are independent, so an entry whose sender and receiver both carry
                // the profile email adds both of them.
                if (enw.get(i).IsShow.equals("YES"))
                {
                    if (enw.get(i).WFrom.Email.equals(eMy.Email))
                        lstGW.add(enw.get(i).WTo);

                    if (enw.get(i).WTo.Email.equals(eMy.Email))
                        lstGW.add(enw.get(i).WFrom);
                }
            }
        }
        else
            return null;

        return lstGW;
    }
    /**
     * First: Relation Warga
     */

    public List<Wfromto> GetListFLNotDelivered() {
        // Returns the relation entries still due for sending: status not STATUS_DELIVERED and Try
        // below 6. SetSendStatusFL adds one to Try on every status update, so an entry that is
        // never delivered drops out after its sixth update. Unlike the display readers, it returns
        // an empty list, not null, when there is no data.
        String jsonString = pref.getString(KEY_LIST_WARGAFL, null);
        List<Wfromto> enw = new ArrayList<>();
        List<Wfromto> lstNotDelivered = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<Wfromto>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetListFL().Count=" + intCount);
            }
            else
                return lstNotDelivered;

            for (int i = 0; i < intCount; i++) {
                // Example: an undelivered entry with Try 5 is returned; with Try 6 it is not,
                // whatever its status.
                if (!enw.get(i).SendStatus.equals(MessageDetails.STATUS_DELIVERED) && (enw.get(i).Try < 6))
                {
                    lstNotDelivered.add(enw.get(i));
                    Log.i("wargakita", "GetListFLNotDelivered().Added.UID=" + enw.get(i).UID);
                }
            }
        }
        return lstNotDelivered;
    }

    /**
     * Base reader behind every add, remove, find and update on the relation list; it returns an
     * empty list when the entry is missing or is five characters or fewer.
     */
    public List<Wfromto> GetListFL() {
        String jsonString = pref.getString(KEY_LIST_WARGAFL, null);
        List<Wfromto> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<Wfromto>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetListFL().Count=" + intCount);
            }
        }
        return enw;
    }

    /**
     * Appends a relation entry after tagging its direction. With OUT it is skipped when any stored
     * entry already has the same receiver email; with IN, when any has the same sender email. The
     * check covers every stored entry, outgoing and incoming alike. Any other sStat value skips
     * both the check and the tagging, and the entry is appended as given.
     */
    public void AddFL(Wfromto eFL, String sStat) {
        //checked if still exist in this
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        if (eWFL != null) {
            //cek ke sana
            for (int i = 0; i < eWFL.size(); i++) {
                if (sStat.equals("OUT") && eWFL.get(i).WTo.Email.equals(eFL.WTo.Email)) {
                    Log.i("wargakita", "OUT.already exist");
                    return;
                }

                if (sStat.equals("IN") && eWFL.get(i).WFrom.Email.equals(eFL.WFrom.Email)) {
                    Log.i("wargakita", "IN.already exist");
                    return;
                }
            }
        }

        //status yang keluar
        if (sStat.equals("OUT")) {
            // OUT marks the receiver as pending; a group invite also sets GroupType to the
            // outgoing pending constant and names the group in Status and Body. These changes are
            // made on the passed object, so the caller's eFL carries them afterwards.
            if (eFL.WGroup == null) {
                eFL.WTo.Status = "Pending. Friend Inviting...";
                eFL.Body = "Requesting Friend";
            }
            else
            {
                eFL.WGroup.GroupType = Constant.GROUP_INVITE_PENDING_OUTGOING;
                eFL.WTo.Status = "Pending. Invite to Group : " + eFL.WGroup.GroupName;
                eFL.Body = "Invite to Group : " + eFL.WGroup.GroupName;
            }
        }

        //status yang masuk
        if (sStat.equals("IN")) {
            // IN mirrors this on the sender side, using the incoming pending constant for group
            // requests.
            if (eFL.WGroup == null) {
                eFL.Body = "Requesting Friend";
                eFL.WFrom.Status = "Waiting Your Approval.";
            }
            else
            {
                eFL.WGroup.GroupType = Constant.GROUP_INVITE_PENDING_INCOMING;
                eFL.Body = "Requesting to Group : " + eFL.WGroup.GroupName;
                eFL.WFrom.Status = "Waiting Your Approval. Joining Group : " + eFL.WGroup.GroupName;
            }
        }

        // The whole list, new entry included, is serialised and committed, so stored order follows
        // insertion order.
        eWFL.add(eFL); //add
        Gson gson = new Gson();
        String json = gson.toJson(eWFL);
        editor.putString(KEY_LIST_WARGAFL, json);
        editor.commit();

        Log.i("wargakita", "AddFL().UID=" + eFL.UID + " added..Stat=" + sStat);
    }

    /**
     * Removes every entry in which the given email appears as sender or receiver, whatever the
     * direction or group. It writes only when at least one entry was removed; otherwise it only
     * logs.
     */
    public void RemoveFL(Warga eW) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        boolean bFound = false;

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).WFrom.Email.equals(eW.Email) || eWFL.get(i).WTo.Email.equals(eW.Email)) {
                    eWFL.remove(i);
                    // Decrementing i after a removal re-checks the element that shifted into the
                    // freed slot, so consecutive matches are not skipped.
                    i--;
                    bFound = true;
                }
            }
        }

        if (bFound) {
            Gson gson = new Gson();
            String json = gson.toJson(eWFL);
            editor.putString(KEY_LIST_WARGAFL, json);
            editor.commit();

            Log.i("wargakita", "RemoveFL().Email=" + eW.Email + " removed.");
        }
        else
            Log.i("wargakita", "RemoveFL().Email=" + eW.Email + " NOT FOUND.");
    }

    /**
     * Same removal pattern, keyed on GroupId; entries without a group are skipped rather than
     * compared, so a null WGroup does not stop the loop.
     */
    public void RemoveFLByGroup(TGroup eG) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        boolean bFound = false;

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                if (eWFL.get(i).WGroup!=null) {
                    if (eWFL.get(i).WGroup.GroupId.equals(eG.GroupId)) {
                        eWFL.remove(i);
                        i--;
                        bFound = true;
                    }
                }
            }
        }

        if (bFound) {
            Gson gson = new Gson();
            String json = gson.toJson(eWFL);
            editor.putString(KEY_LIST_WARGAFL, json);
            editor.commit();

            Log.i("wargakita", "RemoveFLByGroup().GroupName=" + eG.GroupName + " removed.");
        }
        else
            Log.i("wargakita", "RemoveFLByGroup().GroupName=" + eG.GroupName + " NOT FOUND.");
    }


    /**
     * Removes every entry with the given UID, not just the first, and writes only when something
     * was removed.
     */
    public void RemoveFLByUID(String sUID) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        boolean bFound = false;

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).UID.equals(sUID)) {
                    eWFL.remove(i);
                    i--;
                    bFound = true;
                }
            }
        }

        if (bFound) {
            Gson gson = new Gson();
            String json = gson.toJson(eWFL);
            editor.putString(KEY_LIST_WARGAFL, json);
            editor.commit();

            Log.i("wargakita", "RemoveFLByUID().UID=" + sUID + " removed.");
        }
        else
            Log.i("wargakita", "RemoveFLByUID().Email=" + sUID + " NOT FOUND.");
    }

    /**
     * Returns the UID of the first entry, in stored order, whose sender email matches, or null
     * when none does.
     */
    public String FindFLByWargaFrom(Warga eWFrom) {
        String sUID = null;

        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).WFrom.Email.equals(eWFrom.Email)) {
                    Log.i("wargakita", "FindFLByWargaTo().UID=" + eWFL.get(i).UID);
                    return eWFL.get(i).UID;
                }
            }
        }

        Log.i("wargakita", "FindFLByWargaTo().Email=" + eWFrom.Email + " NOT FOUND.");

        return sUID;
    }

    /**
     * Returns the UID of the first entry whose group has the given GroupId, or null; entries
     * without a group are passed over.
     */
    public String FindFLByGroup(TGroup eGW) {
        String sUID = null;

        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                if (eWFL.get(i).WGroup!=null) {
                    //cek ke sana
                    if (eWFL.get(i).WGroup.GroupId.equals(eGW.GroupId)) {
                        Log.i("wargakita", "FindFLByGroup().UID=" + eWFL.get(i).UID);
                        return eWFL.get(i).UID;
                    }
                }
            }
        }

        Log.i("wargakita", "FindFLByGroup().GroupName=" + eGW.GroupName + " NOT FOUND.");

        return sUID;
    }

    /**
     * Updates only the first entry with the given UID, then stops. Every call, whatever the
     * status, adds one to Try, which GetListFLNotDelivered compares against 6. A delivered status
     * also rewrites the receiver's Status to a sent message, with the group name when the entry
     * has a group.
     */
    public void SetSendStatusFL(String sUid,String sStat)
    {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();
        boolean bFound = false;

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).UID.equals(sUid))
                {
                    eWFL.get(i).SendStatus=sStat;

                    // Example: three failed updates then a delivered one leave Try at 4, and the
                    // delivered status alone takes the entry out of GetListFLNotDelivered.
                    if (sStat.equals(MessageDetails.STATUS_DELIVERED))
                    {
                        if(eWFL.get(i).WGroup==null)
                        {
                            eWFL.get(i).WTo.Status = "Pending. Friend Invitation Sent.";
                        }
                        else
                        {
                            eWFL.get(i).WTo.Status = "Pending. Invite to Group : '" + eWFL.get(i).WGroup.GroupName + "' Sent.";
                        }
                    }

                    eWFL.get(i).Try++;
                    bFound=true;
                    break;
                }
            }
        }

        if (bFound) {
            Gson gson = new Gson();
            String json = gson.toJson(eWFL);
            editor.putString(KEY_LIST_WARGAFL, json);
            editor.commit();

            Log.i("wargakita", "SetSendStatusFL().UID=" + sUid + ",SendStatus=" + sStat);
        }
        else
            Log.i("wargakita", "SetSendStatusFL().UID=" + sUid + " NOT FOUND.");
    }

    /**
     * Replaces the stored relation list with the given one, with no merge against what was stored.
     */
    private void WriteFL(List<Wfromto> eWFL)
    {
        Gson gson = new Gson();
        String json = gson.toJson(eWFL);
        editor.putString(KEY_LIST_WARGAFL, json);
        editor.commit();

        Log.i("wargakita", "WriteFL()");

    }

    /**
     * Returns the sender of the first entry with that UID, or null. The object comes from a fresh
     * decode, so changing it does not change the store until a list is written again.
     */
    public Warga GetWargaFromByUID(String sUID) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).UID.equals(sUID)) {
                    Log.i("wargakita", "FindWargaFromByUID().Found Email=" + eWFL.get(i).WFrom.Email);
                    return eWFL.get(i).WFrom;
                }
            }
        }

        Log.i("wargakita", "FindWargaFromByUID().UID=" + sUID + " NOT FOUND.");

        return null;
    }

    /**
     * Returns the group of the first entry whose GroupId matches, or null; entries without a group
     * are skipped.
     */
    public TGroup GetFLGroupByGroupId(String sGroupId) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).WGroup!=null) {
                    if (eWFL.get(i).WGroup.GroupId.equals(sGroupId)) {
                        Log.i("wargakita", "GetFLGroupByGroupId().Found GroupName=" + eWFL.get(i).WGroup.GroupName);
                        return eWFL.get(i).WGroup;
                    }
                }
            }
        }

        Log.i("wargakita", "GetFLGroupByGroupId().GroupId=" + sGroupId + " NOT FOUND.");

        return null;
    }

    /**
     * Turns a stored request into its acceptance reply: sender and receiver are swapped, the
     * status becomes in progress, Try is reset to 0 so its count of attempts starts again, IsShow
     * becomes NO so GetPendingWfromtoToDisplay no longer lists it, and Body and MessageCode get
     * the acceptance text and code. The loop does not stop at a match, so every entry with that
     * UID is converted; myW ends as the new receiver of the last one.
     */
    public void SetFLToAccept(String sUid) {
        List<Wfromto> eWFL = GetListFL();
        if (eWFL == null) eWFL = new ArrayList<>();
        boolean bFound = false;
        Warga myW = null;

        if (eWFL != null) {
            for (int i = 0; i < eWFL.size(); i++) {
                //cek ke sana
                if (eWFL.get(i).UID.equals(sUid)) {
                    // swap sender and receiver
                    Warga eTemp = eWFL.get(i).WTo;
                    eWFL.get(i).WTo = eWFL.get(i).WFrom;
                    eWFL.get(i).WFrom = eTemp;

                    eWFL.get(i).SendStatus=MessageDetails.STATUS_INPROGRESS;
                    eWFL.get(i).Try=0;
                    eWFL.get(i).IsShow="NO";
                    // Body is built after the swap, so the name used is the former receiver's, now
                    // in WFrom.
                    eWFL.get(i).Body = eWFL.get(i).WFrom.Name+" Accepted Your Friend Request";
                    eWFL.get(i).MessageCode= FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT;

                    Log.i("wargakita", "SetFLToAccept().Found Email=" + eWFL.get(i).WTo.Email);
                    myW = eWFL.get(i).WTo;

                    bFound = true;
                }
            }
        }

        if (bFound) {
            Gson gson = new Gson();
            String json = gson.toJson(eWFL);
            editor.putString(KEY_LIST_WARGAFL, json);
            editor.commit();

            // myW is set in the same branch as bFound, so it is non-null here.
            Log.i("wargakita", "SetFLToAccept().UID=" + sUid + ",TO NOW=" + myW.Email);
        }
        else
            Log.i("wargakita", "SetFLToAccept().UID=" + sUid + " NOT FOUND.");
    }

    /**
     * Stores the JSON of an empty list, [], which every reader treats as no data because it is
     * under six characters.
     */
    public void ClearFL() {
        List<Wfromto> eWFL=new ArrayList<Wfromto>();

        Gson gson = new Gson();
        String json = gson.toJson(eWFL);
        editor.putString(KEY_LIST_WARGAFL, json);
        editor.commit();

        Log.i("wargakita", "ClearFL()Cleared.");
    }

    /**
     * Second: Rss List
     */

    public List<String> GetListRss() {
        // Decodes the stored list of path strings; a missing or reset entry gives an empty list,
        // not null.
        String jsonString = pref.getString(KEY_RSS, null);
        List<String> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<String>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetListRss().Count=" + intCount);
            }
        }
        return enw;
    }

    /**
     * Linear search for an exact, case-sensitive match of sPathName.
     */
    public boolean IsRssChecked(String sPathName) {
        List<String> eRss = GetListRss();
        if (eRss == null) return false;

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).equals(sPathName))
            {
                Log.i("wargakita", "GetListRss().Exist=" + sPathName);
                return true;
            }
        }
        Log.i("wargakita", "GetListRss().NOT EXIST=" + sPathName);
        return false;
    }

    /**
     * Adds the path only when no exact match is stored, so a list changed only through this method
     * holds each path at most once.
     */
    public void AddRss(String sPathName) {
        List<String> eRss = GetListRss();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).equals(sPathName))
            {
                Log.i("wargakita", "GetListRss().Exist=" + sPathName);
                return;
            }
        }

        eRss.add(sPathName);
        Log.i("wargakita", "GetListRss().Added=" + sPathName);

        Gson gson = new Gson();
        String json = gson.toJson(eRss);
        editor.putString(KEY_RSS, json);
        editor.commit();
    }

    /**
     * Writes the list back even when no entry matched.
     */
    public void RemoveRss(String sPathName) {
        List<String> eRss = GetListRss();
        if (eRss == null) return;

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).equals(sPathName))
            {
                eRss.remove(i);
                Log.i("wargakita", "GetListRss().Removed=" + sPathName);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(eRss);
        editor.putString(KEY_RSS, json);
        editor.commit();
    }

    /**
     * The empty string reads back as an empty list in GetListRss.
     */
    public void ResetRss() {
        editor.putString(KEY_RSS, "");
        editor.commit();
    }

    /**
     * Third: Group Preference
     */

    private List<TGroup> GetListGroup() {
        // Per-group preference records, each a TGroup keyed by GroupId; it gives an empty list
        // when nothing is stored, and only the feed-only and mute-flag methods below reach it.
        String jsonString = pref.getString(KEY_GROUP_PREF, null);
        List<TGroup> enw = new ArrayList<>();

        if (jsonString != null && jsonString.length() > 5) {
            Gson gson = new Gson();
            Type typeOfList = new TypeToken<ArrayList<TGroup>>() {
            }.getType();
            enw = gson.fromJson(jsonString, typeOfList);
            Integer intCount = enw.size();
            if (intCount > 0) {
                Log.i("wargakita", "GetListGroup().Count=" + intCount);
            }
            else
                Log.i("wargakita", "GetListGroup().Count=0");
        }

        return enw;
    }

    /**
     * Keeps GroupId unique: when the id already exists it returns without writing, so it never
     * overwrites an existing record's flags.
     */
    private void AddGroup(TGroup eNew) {
        List<TGroup> eRss = GetListGroup();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).GroupId.equals(eNew.GroupId))
            {
                Log.i("wargakita", "AddGroup().Exist=" + eNew.GroupId);
                return;
            }
        }

        eRss.add(eNew);
        Log.i("wargakita", "AddGroup().Added=" + eNew.GroupId);

        Gson gson = new Gson();
        String json = gson.toJson(eRss);
        editor.putString(KEY_GROUP_PREF, json);
        editor.commit();
    }

    /**
     * Clears all group preferences at once, after which both Is methods return 0 for any id.
     */
    public void ResetGroup() {
        editor.putString(KEY_GROUP_PREF, "");
        editor.commit();
    }

    /**
     * Returns the stored IsFeedOnly of the record with that id, or 0 when there is no record, so
     * an unknown group reads the same as one explicitly set to 0.
     */
    public int IsGroupFeedOnly(String sGroupId) {
        List<TGroup> eRss = GetListGroup();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).GroupId.equals(sGroupId))
            {
                Log.i("wargakita", "IsGroupFeedOnly().Exist=" + sGroupId + ".Return=" + eRss.get(i).IsFeedOnly);
                return eRss.get(i).IsFeedOnly;
            }
        }

        Log.i("wargakita", "IsGroupFeedOnly().Return=" + 0);
        return 0;
    }

    /**
     * Updates the flag in place when a record exists; otherwise it creates a record holding only
     * the id and this flag and stores it through AddGroup, leaving the other flag at whatever
     * TGroup's constructor gives.
     */
    public void SetGroupFeedOnly(String sGroupId, int iVal) {
        List<TGroup> eRss = GetListGroup();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).GroupId.equals(sGroupId))
            {
                Log.i("wargakita", "SetGroupFeedOnly().Exist=" + sGroupId);
                eRss.get(i).IsFeedOnly=iVal;

                Gson gson = new Gson();
                String json = gson.toJson(eRss);
                editor.putString(KEY_GROUP_PREF, json);
                editor.commit();
                return;
            }
        }

        // The loop above has ruled out an existing id, so AddGroup's duplicate check passes and
        // the record is written.
        TGroup eG = new TGroup();
        eG.GroupId=sGroupId;
        eG.IsFeedOnly=iVal;
        AddGroup(eG);
    }

    /**
     * Same lookup as IsGroupFeedOnly for the IsMuteBriker field, also 0 when the group has no
     * record.
     */
    public int IsGroupMuteBriker(String sGroupId) {
        List<TGroup> eRss = GetListGroup();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).GroupId.equals(sGroupId))
            {
                Log.i("wargakita", "IsGroupMuteBriker().Exist=" + sGroupId + ".Return=" + eRss.get(i).IsMuteBriker);
                return eRss.get(i).IsMuteBriker;
            }
        }

        Log.i("wargakita", "IsGroupMuteBriker().Return=" + 0);
        return 0;
    }

    /**
     * Same update-or-create rule as SetGroupFeedOnly; both flags share one record per group, so
     * setting one keeps the other.
     */
    public void SetGroupMuteBriker(String sGroupId, int iVal) {
        List<TGroup> eRss = GetListGroup();
        if (eRss == null) eRss = new ArrayList<>();

        for (int i = 0; i < eRss.size(); i++) {
            if (eRss.get(i).GroupId.equals(sGroupId))
            {
                Log.i("wargakita", "SetGroupMuteBriker().Exist=" + sGroupId);
                eRss.get(i).IsMuteBriker=iVal;

                Gson gson = new Gson();
                String json = gson.toJson(eRss);
                editor.putString(KEY_GROUP_PREF, json);
                editor.commit();
                return;
            }
        }

        TGroup eG = new TGroup();
        eG.GroupId=sGroupId;
        eG.IsMuteBriker=iVal;
        AddGroup(eG);
    }

    /**
     * Returns a built-in default when nothing is stored; the setter commits, so a new value is on
     * disk before it returns.
     */
    public String GetStrictLocalPass() {
        return pref.getString(KEY_STRICTLOCAL_PASSWORD, "kawalo");
    }

    public void SetStrictLocalPass(String val) {
        editor.putString(KEY_STRICTLOCAL_PASSWORD, val);
        editor.commit();
    }

    /**
     * A string flag, YES when unset; the setter commits synchronously.
     */
    public String GetStrictCanRun() {
        return pref.getString(KEY_STRICTDPM_CANRUN, "YES");
    }

    public void SetStrictCanRun(String val) {
        editor.putString(KEY_STRICTDPM_CANRUN, val);
        editor.commit();
    }

}
