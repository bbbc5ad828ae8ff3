/*
 * Dialog-style screen for creating, editing, deleting and assigning members to a yearly dues set
 * that has twelve monthly amounts, a collector and a cash account. It hands its result back to the
 * caller through setResult instead of saving it here. The caller's MODE extra picks the path.
 * onCreate reads the group, the kas and, for modes other than ADD, the existing IuranSet.
 * LoadEditData fills and locks the fields, two ActivitySelectFriend round trips fill kolektorid or
 * widlist through onActivityResult, and PostTrx packs the returned extras. ADD and EDIT return the
 * set built from the form, and EDIT also returns an UPDATE statement. ASSIGN and UNASSIGN return
 * the set with a member id list, and DELETE returns the unchanged set after confirmation.
 */
package zenvavia.com.wargakita1;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.IuranSet;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ActivityDlgIuranSet extends AppCompatActivity {

    TextView tvMainTitle;
    TextView tvKasName;
    TextView tvKolektor;
    EditText edSetName;
    EditText edYear;
    EditText edJan;
    EditText edFeb;
    EditText edMar;
    EditText edApr;
    EditText edMay;
    EditText edJun;
    EditText edJul;
    EditText edAug;
    EditText edSep;
    EditText edOct;
    EditText edNov;
    EditText edDec;
    Button butSave;
    Button butCancel;
    Button butKolekte;
    Button butSelectWarga;
    TGroup group;
    Warga w;
    Kas kas;
    IuranSet iuranSet;
    /**
     * WarId of the chosen collector, held as a string. It stays "0" until LoadEditData copies it
     * from the set or a collector is picked in onActivityResult, and it is written unquoted into
     * the EDIT UPDATE statement.
     */
    String kolektorid="0";
    /**
     * Holds ADD, EDIT, DELETE, ASSIGN or UNASSIGN, taken from the MODE extra. The branches in
     * onCreate, LoadEditData and PostTrx compare against these exact strings.
     */
    String sMode="ADD";

    /**
     * Request code for the member multi-select round trip. onActivityResult uses it to tell that
     * result apart from ARESULT_SELECTFRIEND.
     */
    int AFR_SELECT_FRIEND_FORASSIGN = 8632;

    /**
     * Current month, 1..12, set only in EDIT mode by LoadEditData so that PostTrx rebuilds only
     * the months after it. In every other mode it keeps 1.
     */
    int imonthnow=1;

    int ARESULT_SELECTFRIEND = 1900;
    /**
     * Selected member WarIds, each followed by a semicolon, e.g. "5;9;". It is empty until a
     * selection comes back and is sent as LISTWARGA in ASSIGN and UNASSIGN.
     */
    String widlist ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigniuran);
        this.setFinishOnTouchOutside(false);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The launching screen must pass MODE, TGROUP and KAS. IURANSET is read only for modes
        // that act on an existing set.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sMode = bundle.getString("MODE");
            group = bundle.getParcelable("TGROUP");
            kas = bundle.getParcelable("KAS");
            if(sMode.equals("EDIT") || sMode.equals("DELETE") ||
                    sMode.equals("ASSIGN") || sMode.equals("UNASSIGN"))
            {
                iuranSet = bundle.getParcelable("IURANSET");
            }
        }
        else finish();

        butSelectWarga = findViewById(R.id.butAssignIuranSelectWarga);
        butSave = findViewById(R.id.butAssignIuranSave);
        // Delete reuses the save button, and PostTrx routes it to the confirmation dialog.
        if(sMode.equals("DELETE")) butSave.setText("DELETE");
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostTrx();
            }
        });
        butCancel = findViewById(R.id.butAssignIuranCancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvKasName = findViewById(R.id.tvAIKas);
        tvKasName.setText(kas.KasName);
        tvKolektor = findViewById(R.id.tvAIKolekteName);
        butKolekte = findViewById(R.id.butAISelectKolektor);
        butKolekte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectKolekte();
            }
        });

        tvMainTitle = findViewById(R.id.tvAssignIuranTitle);
        tvMainTitle.setText(group.GroupName);
        edSetName = findViewById(R.id.edSetName);
        edYear = findViewById(R.id.edAssignIuranYear);
        edJan = findViewById(R.id.edJan);
        edFeb = findViewById(R.id.edFeb);
        edMar = findViewById(R.id.edMar);
        edApr = findViewById(R.id.edApr);
        edMay = findViewById(R.id.edMay);
        edJun = findViewById(R.id.edJun);
        edJul = findViewById(R.id.edJul);
        edAug = findViewById(R.id.edAug);
        edSep = findViewById(R.id.edSep);
        edOct = findViewById(R.id.edOct);
        edNov = findViewById(R.id.edNov);
        edDec = findViewById(R.id.edDec);


        // The form is filled only after all views are bound, because LoadEditData writes into them
        // and disables them.
        if(sMode.equals("EDIT") || sMode.equals("DELETE")||
                sMode.equals("ASSIGN") || sMode.equals("UNASSIGN")) {
            LoadEditData();
        }

        butSelectWarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartSelectFriend();
            }
        });

    }



    private void StartSelectFriend() {
        Intent intent = new Intent(this, ActivitySelectFriend.class);
        intent.putExtra("MODE", "MEMBERS_FORASSIGN");
        intent.putExtra("TGROUP", group);
        startActivityForResult(intent, AFR_SELECT_FRIEND_FORASSIGN);
    }

    /**
     * Copies the existing set into the form and the shared fields, then locks inputs by mode. It
     * overwrites group.GroupId and kas.KasId with the set's own ids, so PostTrx later writes those
     * ids back. It also stamps PICWargaId with the signed-in profile's WarId, and shows the
     * collector name only when the local database finds that WarId.
     */
    private void LoadEditData() {

        edSetName.setText(iuranSet.Name);
        edYear.setText(iuranSet.Year);
        group.GroupId = iuranSet.GroupId;
        kas.KasId = iuranSet.KasId;
        kolektorid = iuranSet.KolektorWargaId;
        Dbase d = new Dbase(this);
        Warga warga = d.GetWargaByWarId(kolektorid);
        if(warga != null) tvKolektor.setText(warga.Name);

        ConfigStorage cs = new ConfigStorage(this);
        iuranSet.PICWargaId = Long.toString(cs.GetMyProfile().WarId) ;

        edJan.setText(iuranSet.Jan);
        edFeb.setText(iuranSet.Feb);
        edMar.setText(iuranSet.Mar);
        edApr.setText(iuranSet.Apr);
        edMay.setText(iuranSet.May);
        edJun.setText(iuranSet.Jun);
        edJul.setText(iuranSet.Jul);
        edAug.setText(iuranSet.Aug);
        edSep.setText(iuranSet.Sep);
        edOct.setText(iuranSet.Oct);
        edNov.setText(iuranSet.Nov);
        edDec.setText(iuranSet.Dece);

        // ASSIGN, UNASSIGN and DELETE only display the set: every field and the collector button
        // are disabled. Only the two assign modes reveal the member picker.
        if(sMode.equals("ASSIGN") || sMode.equals("DELETE")|| sMode.equals("UNASSIGN")) {
            if(sMode.equals("ASSIGN") || sMode.equals("UNASSIGN")) butSelectWarga.setVisibility(View.VISIBLE);

            edSetName.setEnabled(false);
            butKolekte.setEnabled(false);
            edYear.setEnabled(false);
            edJan.setEnabled(false);
            edFeb.setEnabled(false);
            edMar.setEnabled(false);
            edApr.setEnabled(false);
            edMay.setEnabled(false);
            edJun.setEnabled(false);
            edJul.setEnabled(false);
            edAug.setEnabled(false);
            edSep.setEnabled(false);
            edOct.setEnabled(false);
            edNov.setEnabled(false);
            edDec.setEnabled(false);
        }

        // In EDIT, the name and year are fixed and the months up to and including the current one
        // are locked. For example, in March Jan–Mar are disabled and Apr–Dec stay editable, which
        // matches the months PostTrx puts into its UPDATE.
        if(sMode.equals("EDIT")) {
            edSetName.setEnabled(false);
            edYear.setEnabled(false);
            imonthnow = getMonth();
            for(int i=1;i<=imonthnow;i++) DisabledEdit(i);
        }
    }

    /**
     * Maps a month number 1..12 to its field and disables that field. Any other value does
     * nothing.
     */
    private void DisabledEdit(int month) {
        switch (month) {
            case 1: edJan.setEnabled(false); break;
            case 2: edFeb.setEnabled(false); break;
            case 3: edMar.setEnabled(false); break;
            case 4: edApr.setEnabled(false); break;
            case 5: edMay.setEnabled(false); break;
            case 6: edJun.setEnabled(false); break;
            case 7: edJul.setEnabled(false); break;
            case 8: edAug.setEnabled(false); break;
            case 9: edSep.setEnabled(false); break;
            case 10: edOct.setEnabled(false); break;
            case 11: edNov.setEnabled(false); break;
            case 12: edDec.setEnabled(false); break;
        }
    }

    /**
     * Returns one SET fragment for the month: the field's text after a "-" sign, ending with a
     * comma. For example, month 11 with "20000" gives "Nov=-20000,". December uses the column name
     * Dece, and months outside 1..12 give an empty string.
     */
    private String BuildSql(int month) {
        String sql="";
        switch (month) {
            case 1: sql="Jan=-"+edJan.getText().toString()+","; break;
            case 2: sql="Feb=-"+edFeb.getText().toString()+","; break;
            case 3: sql="Mar=-"+edMar.getText().toString()+","; break;
            case 4: sql="Apr=-"+edApr.getText().toString()+","; break;
            case 5: sql="May=-"+edMay.getText().toString()+","; break;
            case 6: sql="Jun=-"+edJun.getText().toString()+","; break;
            case 7: sql="Jul=-"+edJul.getText().toString()+","; break;
            case 8: sql="Aug=-"+edAug.getText().toString()+","; break;
            case 9: sql="Sep=-"+edSep.getText().toString()+","; break;
            case 10: sql="Oct=-"+edOct.getText().toString()+","; break;
            case 11: sql="Nov=-"+edNov.getText().toString()+","; break;
            case 12: sql="Dece=-"+edDec.getText().toString()+","; break;
        }
        return  sql;
    }

    /**
     * Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December, in
     * the device's default time zone.
     */
    private int getMonth() {
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH) + 1;
    }

    /**
     * Packs the form into a result and closes, choosing the path by sMode. UNASSIGN, ASSIGN and
     * DELETE return early. ADD and EDIT fall through, copy every field into iuranSet and return it
     * with the SQL extra, which stays empty for ADD.
     */
    private void PostTrx() {

        String sql="";

        if(sMode.equals("EDIT")) {
            // Because ++x runs before the test, the loop starts after imonthnow and visits only
            // the remaining months. For example, imonthnow 10 yields "Nov=-a,Dece=-b,".
            int x=imonthnow;
            while(++x <= 12) sql=sql.concat(BuildSql(x));
            sql="UPDATE IuranStatus SET "+sql;
            // The trailing comma is dropped, and one is added back before the collector column
            // unless no month was added. In December the loop adds nothing, the text still ends
            // with "SET ", and the result reads "UPDATE IuranStatus SET KolektorWargaId=7 WHERE
            // SetId=…". In October it becomes "…SET Nov=-a,Dece=-b,KolektorWargaId=7 WHERE …".
            if(sql.endsWith(",")) sql=sql.substring(0,sql.length() - 1);
            sql=sql+(sql.endsWith(" ")?"":",")+"KolektorWargaId="+kolektorid;
            sql=sql+" WHERE SetId="+iuranSet.IuranSetId;
        }


        if(sMode.equals("UNASSIGN")) {
            // DELETE warga from SET
            Intent intent = new Intent();
            // Only the set and the selected ids go back. If no members were picked, LISTWARGA is
            // an empty string.
            intent.putExtra("IURANSET", iuranSet);
            intent.putExtra("LISTWARGA", widlist);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        if(sMode.equals("ASSIGN")) {
            // ADD warga to SET
            Intent intent = new Intent();


            // Each stored monthly amount gets a leading "-" before the set is sent back. This is
            // the same prefix BuildSql writes in EDIT.
            iuranSet.Jan = "-"+iuranSet.Jan;
            iuranSet.Feb = "-"+iuranSet.Feb;
            iuranSet.Mar = "-"+iuranSet.Mar;
            iuranSet.Apr = "-"+iuranSet.Apr;
            iuranSet.May = "-"+iuranSet.May;
            iuranSet.Jun = "-"+iuranSet.Jun;
            iuranSet.Jul = "-"+iuranSet.Jul;
            iuranSet.Aug = "-"+iuranSet.Aug;
            iuranSet.Sep = "-"+iuranSet.Sep;
            iuranSet.Oct = "-"+iuranSet.Oct;
            iuranSet.Nov = "-"+iuranSet.Nov;
            iuranSet.Dece = "-"+iuranSet.Dece;

            intent.putExtra("IURANSET", iuranSet);
            intent.putExtra("LISTWARGA", widlist);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        if(sMode.equals("DELETE")) {
            // IURANSET DELETE
            DialogConfirmDelete();
            return;
        }
        // ADD starts from a new object. EDIT reuses the loaded iuranSet, so fields not set below,
        // such as IuranSetId, keep their loaded values.
        if(sMode.equals("ADD")) iuranSet = new IuranSet();

        iuranSet.Name = edSetName.getText().toString();
        iuranSet.Year = edYear.getText().toString();
        iuranSet.GroupId = group.GroupId;
        iuranSet.KasId = kas.KasId;
        iuranSet.KolektorWargaId = kolektorid;
        ConfigStorage cs = new ConfigStorage(this);
        iuranSet.PICWargaId = Long.toString(cs.GetMyProfile().WarId);


        iuranSet.Jan = edJan.getText().toString();
        iuranSet.Feb = edFeb.getText().toString();
        iuranSet.Mar = edMar.getText().toString();
        iuranSet.Apr = edApr.getText().toString();
        iuranSet.May = edMay.getText().toString();
        iuranSet.Jun = edJun.getText().toString();
        iuranSet.Jul = edJul.getText().toString();
        iuranSet.Aug = edAug.getText().toString();
        iuranSet.Sep = edSep.getText().toString();
        iuranSet.Oct = edOct.getText().toString();
        iuranSet.Nov = edNov.getText().toString();
        iuranSet.Dece = edDec.getText().toString();

        Intent intent = new Intent();
        intent.putExtra("IURANSET", iuranSet);
        intent.putExtra("SQL", sql);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks for confirmation before DELETE. Yes returns the set exactly as loaded and closes the
     * screen; No or Back only dismisses the dialog and leaves the screen open.
     */
    private void DialogConfirmDelete() {

        AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        ad.setTitle(getString(R.string.iuran_suredeleteset));
        ad.setMessage(getString(R.string.iuran_suredeletesetdesc));
        ad.setCancelable(true);
        ad.setPositiveButton(getString(R.string.syes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent=new Intent();
                intent.putExtra("IURANSET", iuranSet);  //iuranSet is old data
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ad.setNegativeButton(getString(R.string.sno), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alertDialog = ad.create();
        alertDialog.show();
    }




    /**
     * Opens the single-member picker, whose chosen Warga comes back under ARESULT_SELECTFRIEND.
     */
    private void SelectKolekte() {

        Intent intent = new Intent(this, ActivitySelectFriend.class);
        intent.putExtra("MODE", "MEMBERS_FORKOLEKTE");
        intent.putExtra("TGROUP", group);
        startActivityForResult(intent, ARESULT_SELECTFRIEND);

    }

    /**
     * Handles both picker results. Any result other than RESULT_OK is ignored, so kolektorid and
     * widlist keep their earlier values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ARESULT_SELECTFRIEND) {
                Bundle b = data.getExtras();
                Warga wk = b.getParcelable("WARGA");
                kolektorid = Long.toString(wk.WarId);
                tvKolektor.setText(wk.Name);
            }
            if (requestCode == AFR_SELECT_FRIEND_FORASSIGN) {
                Bundle bundle = data.getExtras();
                List<Warga> list = bundle.getParcelableArrayList("LIST_WARGA");
                if(list != null) {

                    // A new selection replaces the previous one instead of adding to it. For
                    // example, WarIds 5 and 9 give "5;9;", and an empty list gives "".
                    widlist = "";
                    for(int i=0; i<list.size();i++) {
                        widlist = widlist.concat(Long.toString(list.get(i).WarId));
                        widlist = widlist.concat(";");
                    }
                    String stitle="";
                    // The title is replaced by a red count of the picked members so the user sees
                    // what save will do. Any mode other than ASSIGN gets the removal wording.
                    if(sMode.equals("ASSIGN")) stitle = "("+Integer.toString(list.size())+") Person SELECTED for this SET. Press save to continue.";
                    else stitle = "("+Integer.toString(list.size())+") Person SELECTED will be REMOVED from this SET. Press save to continue.";

                    tvMainTitle.setText(stitle);
                    tvMainTitle.setTextColor(Color.RED);
                }
            }
        }
    }
}
