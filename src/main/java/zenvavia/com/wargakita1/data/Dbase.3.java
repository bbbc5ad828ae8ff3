package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.IuranSet;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.LinkWarga;
import zenvavia.com.wargakita1.model.SOSGroupLink;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads go through GetDataToJson, which turns a query's rows into JSON that Gson parses into model
 * lists. Several list methods return null instead of an empty list when nothing matches, so
 * callers must check for null.
 */
public class Dbase extends SQLiteOpenHelper {
    private Logger logger = null;
    Context ctx;
    List<Warga> lw = new ArrayList<>();

    /**
     * Quotes a value as an SQL string literal and doubles any inner quotes, so O'Brien becomes
     * 'O''Brien'. String.valueOf turns a null argument into the text "null", so it matches the
     * word null, not SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the first resident with this card in the given group, or null when none matches.
     */
    public Warga GetWargaByCardIdAndGroupId(String CardId, String GroupId) {
        final String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Warga.NFCID=" + sqlText(CardId) + " AND LinkGroup.GroupId=" + sqlText(GroupId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Warga user = null;
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            user = users.get(0);
        }
        return user;
    }

    /**
     * Returns the first resident with this card, or null when none matches.
     */
    public Warga GetWargaByCardId(String CardId) {
        final String SELECT_USER_PRE = "SELECT * FROM Warga";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Warga.NFCID=" + sqlText(CardId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Warga user = null;
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            user = users.get(0);
        }
        return user;
    }

    public List<Warga> GetListWarga(final boolean me_with) {

        logger.info("GetListWarga.TIMEX.INFO.RUN...");

        // The list is built on a new thread, which later replaces the lw field. This method
        // returns lw as it stands at the time of the call, not the list the thread builds.
        Runnable task2run = new Runnable() {
            @Override
            public void run() {
                // -- DO SOMETHING IN BACKGROUND -- //
                lw = GetListWargaThread(me_with);

                logger.info("GetListWarga.TIMEX.PASS 1...");
                // Sentinel entry marking the end of the list
                Warga warga = new Warga();
                warga.Email = "END_OF_DATA";
                warga.Name = "";
                warga.Address = "";
                warga.WarId = 99999999;

                // The sentinel is added after the query results, so it is always the last entry,
                // including in the copy given to DataManager.ListWarga.
                lw.add(warga);

                // The shared list is cleared and refilled in place, so anyone holding that list
                // object sees the new contents. If the list is null it is left alone, but
                // WargaRefill still runs.
                if (DataManager.ListWarga != null) {
                    DataManager.ListWarga.clear();
                    DataManager.ListWarga.addAll(lw);
                }
                logger.info("GetListWarga.TIMEX.PASS 2...");
                DataManager.WargaRefill();
            }

        };

        Thread thread = new Thread(task2run);
        thread.start();

        return lw;
    }

    public List<Warga> GetListWargaNoUIUpdate(final boolean me_with) {

        logger.info("GetListWargaNoUIUpdate.TIMEX.START...");
        final long nStartTime = System.nanoTime();

        Runnable task2run = new Runnable() {
            @Override
            public void run() {
                // -- DO SOMETHING IN BACKGROUND -- //
                lw = GetListWargaThread(me_with);

                // Sentinel entry marking the end of the list
                Warga warga = new Warga();
                warga.Email = "END_OF_DATA";
                warga.Name = "";
                warga.Address = "";
                warga.WarId = 99999999;

                lw.add(warga);


                if (DataManager.ListWarga != null) {
                    DataManager.ListWarga.clear();
                    DataManager.ListWarga.addAll(lw);
                }
                long nEndTime = System.nanoTime();
                // Converts nanoseconds to seconds. For example, 2,500,000,000 ns gives 2.5.
                double differenceSeconds = ((double) nEndTime - nStartTime) / 1000000000.0;
                String differenceSecondsStr = Double.toString(differenceSeconds);
                logger.info("GetListWargaNoUIUpdate.TIMEX.END.DURATION:" + differenceSecondsStr + " seconds");
                DataManager.WargaRefill();
            }

        };

        Thread thread = new Thread(task2run);
        thread.start();

        return lw;
    }

    /**
     * Returns every resident except the own WarId. The LEFT JOIN keeps residents that have no
     * WargaStatus row. The ORDER BY sets the order before the reordering below.
     */
    public List<Warga> GetListWargaThread(final boolean me_with) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga myself = cs.GetMyProfile();
        List<Warga> listtemp = new ArrayList<>();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,SignupStatus,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga LEFT JOIN WargaStatus ON Warga.WarId=WargaStatus.WargaId WHERE WarId<>";

        final String SELECT_USER = SELECT_USER_PRE + cs.GetMyProfile().WarId +
                " ORDER BY LastSeen DESC, WargaStatus.StatusDate DESC, Address ASC,Name ASC";

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        // With no other residents, the list is the own profile plus any pending entries. This list
        // is returned without guest lookup or reordering, and the own profile is added whether or
        // not me_with is set.
        if (size <= 0) {
            logger.info("RETR.Warga.Count=" + size.toString());

            // This is only 1 warga
            users.add((cs.GetMyProfile()));

            // See if there is any pending invitation
            List<Warga> listPending = cs.GetPendingWfromtoToDisplay();
            if (listPending != null) {
                users.addAll(listPending);
            }
            return users;

        } else {
            logger.info("RETR.Warga.Count=" + size.toString());

            for (int i = 0; i < size; i++) {
                // Group properties are dropped here, and an empty guest list is stored as null so
                // later code only has to check for null.
                users.get(i).ListWpg = null;
                List<Guest> listGuest = GetListGuestByWargaId(Long.toString(users.get(i).WarId));
                if (listGuest != null && listGuest.size() > 0) {
                    users.get(i).ListGuest = listGuest;
                } else {
                    users.get(i).ListGuest = null;
                }
            }

            if (users.size() <= 0) {
                users.add((cs.GetMyProfile()));
                return users;
            } else {
                List<Warga> lf = cs.GetPendingWfromtoToDisplay();
                if (lf != null) {
                    for (int i = 0; i < lf.size(); i++) {
                        // Each pending entry is inserted at index 0, so pending entries end up at
                        // the top in reverse order. If me_with is set, the own profile is then put
                        // in front of them.
                        users.add(0, lf.get(i));
                        logger.info("lf.added=lfl.Name" + lf.get(i).Name);
                    }
                }

                // The own profile is only put in when other residents exist. Its guests are looked
                // up here because the loop above ran before it was added.
                if (me_with) {
                    users.add(0, myself);
                    List<Guest> listGuest = GetListGuestByWargaId(Long.toString(users.get(0).WarId));
                    if (listGuest != null && listGuest.size() > 0) {
                        users.get(0).ListGuest = listGuest;
                    } else {
                        users.get(0).ListGuest = null;
                    }
                }
            }

            // Keep the first entry on top, then entries with guests, then the rest
            for (int i = 0; i < users.size(); i++) {
                if (i == 0) {
                    listtemp.add(0, users.get(i));
                } else {
                    if (users.get(i).ListGuest != null) {
                        listtemp.add(1, users.get(i));
                    } else {
                        listtemp.add(users.get(i));
                    }
                }
            }
        }

        return listtemp;
    }

    /**
     * Runs on the caller's thread. It has no status join, no guest lookup and no sentinel. When no
     * other residents exist, it returns an empty list even if me_with is set.
     */
    public List<Warga> GetListWargaImmed(final boolean me_with) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga myself = cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga WHERE WarId<>";

        final String SELECT_USER = SELECT_USER_PRE + cs.GetMyProfile().WarId + " ORDER BY Address ASC,Name ASC";

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        if (size <= 0) {
            logger.info("GetListWargaImmed.Warga.Count=" + size.toString());
            return users;
        } else {
            logger.info("GetListWargaImmed.Warga.Count=" + size.toString());

            if (me_with) {
                users.add(0, myself);
            }
            return users;
        }
    }

    /**
     * Changes the given objects in place. Each one gets its guest list, or null when it has none.
     */
    public void WargaAttachGuest(List<Warga> warga_list) {
        int size = warga_list.size();
        for (int i = 0; i < size; i++) {
            List<Guest> listGuest = GetListGuestByWargaId(Long.toString(warga_list.get(i).WarId));
            if (listGuest != null && listGuest.size() > 0) {
                warga_list.get(i).ListGuest = listGuest;
            } else {
                warga_list.get(i).ListGuest = null;
            }
        }
    }

    private List<LinkWarga> GetListLinkWargaById(long WarId) {
        final String SELECT_USER_PRE = "SELECT * FROM LinkWarga WHERE LinkedWargaId='";
        final String SELECT_USER = SELECT_USER_PRE + WarId + "'";
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<LinkWarga> contacts = null;

        Type type = new TypeToken<ArrayList<LinkWarga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.LinkWarga.Count=" + size.toString());
        }
        return contacts;
    }

    /**
     * Reads the WargaTemp table, not Warga, leaving out the own WarId.
     */
    public List<Warga> GetListWargaTemp() {

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM WargaTemp WHERE WarId<>";

        ConfigStorage cs = new ConfigStorage(ctx);
        long myId = cs.GetMyProfile().WarId;
        final String SELECT_USER = SELECT_USER_PRE + myId + " ORDER BY Address,Name";


        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                contacts.get(i).ListWpg = null;
            }
        }
        return contacts;
    }

    /**
     * The inner join only keeps residents that have IuranStatus rows. A resident with several such
     * rows appears once per row.
     */
    public List<Warga> GetListWargaForKolektor() {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga JOIN IuranStatus ON Warga.WarId=IuranStatus.WargaId";

        final String SELECT_USER = SELECT_USER_PRE;

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                contacts.get(i).ListWpg = null;
            }
        }
        return contacts;
    }


    /**
     * Membership is decided by matching Email against the own profile, not by WarId.
     */
    public boolean IsMyselfInGroup(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT Warga.WarId,Warga.FCMID,Warga.Name,Warga.Email FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        final String SELECT_USER = SELECT_USER_PRE + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
            return false;
        } else {
            for (int i = 0; i < size; i++) {
                if (contacts.get(i).Email.equals(MyProfile.Email)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean IsWargaExist(String Email) {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Email FROM Warga";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Email=" + sqlText(Email);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts by fetching every matching row and taking the list size.
     */
    public int GetCountWargaInGroup(boolean me_with, String GroupId) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        String SELECT_USER = "";
        if (!me_with) {

            SELECT_USER = SELECT_USER_PRE +
                    " WHERE LinkGroup.GroupId=" + sqlText(GroupId) +
                    " AND Warga.WarId<>'" + MyProfile.WarId + "'";
        } else {
            SELECT_USER = SELECT_USER_PRE +
                    " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        }

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        return contacts.size();
    }

    /**
     * Keeps group members whose Email contains "uPSV" and whose FCMID equals the own Email.
     * Returns null when there are none.
     */
    public List<Warga> GetListPassiveWargaInGroup(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);

        final String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        final String SELECT_USER = SELECT_USER_PRE +
                " WHERE LinkGroup.GroupId=" + sqlText(GroupId) + " AND Warga.Email LIKE '%uPSV%' AND FCMID=" + sqlText(cs.GetMyProfile().Email);

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            return contacts;
        }
        return null;
    }

    public List<Warga> GetListWargaInGroup(boolean me_with, String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        final String SELECT_USER_PRE_ALL = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        String SELECT_USER;
        if (!me_with) {
            SELECT_USER = SELECT_USER_PRE_ALL + " WHERE LinkGroup.GroupId=" + sqlText(GroupId) + " AND Warga.WarId<>'" + MyProfile.WarId + "'";
        } else {
            SELECT_USER = SELECT_USER_PRE_ALL + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        }

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                List<WargaPropGroup> listWPG = GetListWargaPropGroupByWargaID(users.get(i).WarId);
                users.get(i).ListWpg = listWPG;
            }
        }
        return users;
    }


    public List<Warga> GetListWargaInGroupWithMe(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();
        final String SELECT_USER_PRE = "SELECT Warga.WarId,Warga.FCMID,Warga.Name FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                List<WargaPropGroup> listWPG = GetListWargaPropGroupByWargaID(contacts.get(i).WarId);
                contacts.get(i).ListWpg = listWPG;
            }
        }
        return contacts;
    }

    public List<TGroup> GetListGroup() {

        // Groups with the newest Snippet come first. Groups with no Snippet have a NULL MsgDate,
        // which SQLite sorts last when descending, and those groups are ordered by name.
        final String SELECT_TYPE = "SELECT TGroup.* From TGroup LEFT JOIN Snippet ON TGroup.GroupId=Snippet.GroupId ORDER BY Snippet.MsgDate DESC, TGroup.GroupName";
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<TGroup> listType = null;
        Type type = new TypeToken<ArrayList<TGroup>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.TGroup.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {

            // GET PENDING WFROM_WTO
            ConfigStorage cs = new ConfigStorage(ctx);
            List<TGroup> listPending = cs.GetPendingWfromtoToDisplayGroup();

            for (int i = 0; i < listType.size(); i++) {
                // GroupId must hold a number, or parseLong throws. Unread counts are only set for
                // stored groups, because pending groups are added after this loop.
                int Unread = GetUnreadMessageGroup(Long.parseLong(listType.get(i).GroupId));
                listType.get(i).Unread = Unread;
            }

            if (listPending != null) {
                for (int i = 0; i < listPending.size(); i++) {
                    // Only incoming pending invites are shown, added after the stored groups.
                    if (listPending.get(i).GroupType.equals(Constant.GROUP_INVITE_PENDING_INCOMING))
                        listType.add(listPending.get(i));
                }
                logger.info("RETR.TGroup.Pending.Count=" + listPending.size());
            }

            return listType;
        }
    }

    public List<TGroup> GetListMyGroup(String Email) {

        final String SELECT_TYPE = "SELECT TGroup.* From TGroup WHERE PICEmail=" + sqlText(Email);
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<TGroup> listType = null;
        Type type = new TypeToken<ArrayList<TGroup>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetListMyGroup.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    // SOSGroupLink
    public List<SOSGroupLink> GetListSOSLinkGroup() {


        final String SELECT_TYPE = "SELECT * From SOSGroupLink";
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<SOSGroupLink> listType = null;
        Type type = new TypeToken<ArrayList<SOSGroupLink>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.SOSGroupLink.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    public List<IuranStatus> GetListIuranStatus(Warga FromWarga) {
        final String SELECT_TYPE = "SELECT * From IuranStatus WHERE WargaId=" + FromWarga.WarId;
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<IuranStatus> listType = null;
        Type type = new TypeToken<ArrayList<IuranStatus>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetIuranStatus.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }


    public List<IuranSet> GetListIuranSet() {
        final String SELECT_TYPE = "SELECT * From IuranSet";
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<IuranSet> listType = null;
        Type type = new TypeToken<ArrayList<IuranSet>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetListIuranSet.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    public void ShowListWarga()
    {
        final String SELECT_TYPE = "SELECT * From Warga";
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<Warga> listType = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.Warga.Count=" + size.toString());
        if (size <= 0) {
            return;
        } else {
            for (int i=0; i < listType.size();i++)
            {
                logger.info("RETR.Warga.WarId=" + listType.get(i).WarId);
                logger.info("RETR.Warga.Name=" + listType.get(i).Name);
            }


        }
    }

    /**
     * Gives one entry per group the resident belongs to, or null when the resident is in none.
     */
    public List<WargaPropGroup> GetListWargaPropGroupByWargaID(long WargaID) {

        String SELECT_QUERY = "SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,TGroup.GroupId,LinkGroup.IsAdmin,LinkGroup.IsCanAddGuest,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId \n" +
                "INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE Warga.WarId='" + WargaID + "'";

        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return null;
        } else {
            return contacts;
        }
    }

    /**
     * Returns only the first row for this resident and group pair, or null.
     */
    public WargaPropGroup GetPropGroup(long WargaID, long GroupID) {
        String SELECT_QUERY = "SELECT Warga.WarId,LinkGroup.WargaId,LinkGroup.Position,TGroup.GroupName,TGroup.GroupId,LinkGroup.IsAdmin,LinkGroup.IsCanAddGuest,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId \n" +
                "INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE Warga.WarId=" + WargaID + " AND LinkGroup.GroupId=" + GroupID;
        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return null;
        } else {
            return contacts.get(0);
        }
    }

    public boolean IsMySelfCanPatrolForThisGroup(String GroupId) {

        ConfigStorage cs = new ConfigStorage(ctx);

        String SELECT_QUERY = "SELECT " +
                "Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.IsAdmin,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE LinkGroup.GroupId=" + sqlText(GroupId) +
                " AND LinkGroup.WargaId=" + cs.GetMyProfile().WarId;

        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        logger.info("RETR.IsMySelfCanPatrolForThisGroup.Count=" + size.toString());

        if (size <= 0) {
            return false;
        } else {
            logger.info("IsMySelfCanPatrolForThisGroup.IsCanPatrol=" + contacts.get(0).IsCanPatrol);

            // Patrol is allowed when IsCanPatrol or IsAdmin is exactly "YES", checking only the
            // first row. Any other value, including a different case, denies it.
            if (contacts.get(0).IsCanPatrol.equals("YES"))
                return true;

            // If he is an admin
            if (contacts.get(0).IsAdmin.equals("YES")) {
                return true;
            } else {
                return false;
            }
        }
    }
}
