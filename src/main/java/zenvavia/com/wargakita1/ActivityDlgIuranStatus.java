/*
 * Shows a dialog-style screen where a Warga's monthly iuran for one year appears as twelve
 * checkboxes, lets further months be marked as paid, and returns the result to the caller.
 * onCreate reads the Warga and group from the intent extras, loads the per-year status rows from
 * Dbase and draws the first row; DrawSelectedIuran ticks and locks each month whose stored value
 * is zero or more. Each month listener asks PlusAmount or MinusAmount whether the change is
 * allowed: months can only be ticked forward from the last paid month and unticked backward from
 * the latest ticked one. UpdateDesc then records the change in the month tags and flips the sign
 * of the stored month value. PostTrx sends back the edited row, the total, the chosen date-time
 * and a description when Save is pressed.
 */
package zenvavia.com.wargakita1;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityDlgIuranStatus extends AppCompatActivity {

    /**
     * Views bound in onCreate; tvDT shows date_time and is also read back when the time dialog is
     * cancelled.
     */
    TextView tvMainTitle,tvYear,tvIuranDesc,tvIuranAmountValue,tvDT;
    /**
     * One box per month, Jan to Dec, each tied to the matching month field of iuran (December's
     * field is named Dece).
     */
    CheckBox cbJan,cbFeb,cbMar,cbApr,cbMay,cbJun,cbJul,cbAug,cbSep,cbOct,cbNov,cbDec;
    ImageButton imgbYear;

    Button butSave,butCancel;

    /**
     * Every year's status row for the Warga as returned by Dbase.GetListIuranStatus; index 0 is
     * drawn first, and SelectYear reloads the list and picks another index.
     */
    List<IuranStatus> listiuran;
    /**
     * The row being shown. Its month fields hold integer strings: zero or more marks a paid month,
     * and a negative value marks an unpaid one whose absolute value is that month's amount.
     * UpdateDesc edits these fields in place and PostTrx returns this object.
     */
    IuranStatus iuran;
    Warga w;
    TGroup group;

    /**
     * Tags such as -Mar-Apr for the months ticked in this session, in tick order; shown in
     * tvIuranDesc and appended to the returned description.
     */
    String sMonth = "";
    /**
     * Sum of the amounts of the months ticked in this session; MinusAmount keeps it from going
     * below 0.
     */
    int iAmount = 0;

    /**
     * While it is 0, before and during DrawSelectedIuran, PlusAmount and MinusAmount let any
     * change through and return 0.
     */
    int iBottomMonth = 0; //first month that may be marked, the one after the last paid month
    /**
     * Highest month whose stored value is zero or more, or 0 when there is none; MinusAmount never
     * lets iValidMonthMinus fall below it.
     */
    int iLastMonth = 0; //fill from the year
    /**
     * The only month that may be ticked next; it moves forward one on each tick and back to the
     * unticked month on each untick.
     */
    int iValidMonthPlus = 0;
    /**
     * The only month that may be unticked next, which is the latest ticked month; it stays -1
     * until the first draw.
     */
    int iValidMonthMinus = -1;
    int iIuranValue = 0 ; //value of the month being checked or unchecked
    boolean IsBegin = true;
    /**
     * Fixed start of the description that PostTrx returns; the month tags and the formatted total
     * are appended after it.
     */
    String sTitle;

    /**
     * Transaction time as yyyy-MM-dd HH:mm:ss. It is set to now in onCreate, can be changed
     * through the date and time dialogs, and is returned as DATETIME.
     */
    String date_time = "";
    /**
     * Start values for the picker dialogs, taken from the current clock each time a picker opens.
     */
    int mYear, mMonth, mDay, mHour, mMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statusiuran);
        // An outside touch cannot close the window and drop the selection.
        setFinishOnTouchOutside(false);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            w = bundle.getParcelable("WARGA");
            Log.i("zenvavia","ActivityDlgIuranStatus.Warga.Name="+w.Name);
            group = bundle.getParcelable("TGROUP"); //for display tittle only

            Dbase db = new Dbase(ActivityDlgIuranStatus.this);
            listiuran = db.GetListIuranStatus(w);
            if (listiuran == null) { //none of "iuran" in this year
                // Everything after this reads iuran, so setup stops here when there is no row.
                return;
            }
            iuran = listiuran.get(0) ; //by default take the first year
        }else{
            finish();
        }

        //button Iuran Status ------------------------------------------------------------------
        imgbYear = findViewById(R.id.imgbIuranSelectYear);
        imgbYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // With only one row there is no other year to switch to, so a toast is shown
                 // instead of the picker.
                 if (listiuran.size()>1){
                     SelectYear();
                 }else{
                     Toast.makeText(ActivityDlgIuranStatus.this,getString(R.string.iuran_yearnomore),Toast.LENGTH_LONG).show();
                 }
            }
        });

        ImageButton imgbDT = findViewById(R.id.imgbIuranDT);
        imgbDT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker();
            }
        });

        //Tittle ----------------------------------------------------------------------------------
        tvMainTitle = findViewById(R.id.tvIuranTitle);
        // Provisional title. DrawSelectedIuran replaces it, the year text and sTitle with versions
        // that also name the collector, the cash account and the PIC.
        String sMainTitle="Status "+getString(R.string.iuran_iuran)+ "\nName : "+w.Name + "\nGroup : "+group.GroupName;
        tvMainTitle.setText(sMainTitle);

        tvYear = findViewById(R.id.tvIuranYear);
        String sYear ="For Year = "+iuran.Year;
        tvYear.setText(sYear);

        sTitle=getString(R.string.iuran_payment)+" "+getString(R.string.iuran_iuran)+" ( "+iuran.Year +" ) from : \n"+w.Name +"\nMonth(s) : ";

        butSave = findViewById(R.id.butIuranSave);
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostTrx();
            }
        });

        butCancel = findViewById(R.id.butIuranCancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cbJan = findViewById(R.id.cbJan);
        cbFeb = findViewById(R.id.cbFeb);
        cbMar = findViewById(R.id.cbMar);
        cbApr = findViewById(R.id.cbApr);
        cbMay = findViewById(R.id.cbMay);
        cbJun = findViewById(R.id.cbJun);
        cbJul = findViewById(R.id.cbJul);
        cbAug = findViewById(R.id.cbAug);
        cbSep = findViewById(R.id.cbSep);
        cbOct = findViewById(R.id.cbOct);
        cbNov = findViewById(R.id.cbNov);
        cbDec = findViewById(R.id.cbDec);

        tvIuranAmountValue = findViewById(R.id.tvIuranAmountValue);

        //------------------ enabling
        cbJan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Every month listener follows this pattern. The amount is the absolute value of
                // the stored month, so it is the same whether the month is still stored as unpaid
                // (negative) or was already flipped to positive by an earlier tick.
                iIuranValue = Math.abs(Integer.parseInt(iuran.Jan)) ;

                // A tick goes through PlusAmount and an untick through MinusAmount. A result below
                // 0 means the month is out of sequence, and the box is set back. That setChecked
                // runs inside this callback, where CompoundButton does not call the listener
                // again, so the revert changes neither the total nor iuran.
                if (isChecked) {

                    int amount = PlusAmount(1);
                    if (amount < 0) {
                        cbJan.setChecked(false);
                    }else{
                        // Only an accepted change reaches UpdateDesc. Here false adds the tag and
                        // stores the amount as positive; in the untick branch, true removes the
                        // tag and stores the amount as negative again.
                        UpdateDesc("-Jan",false,1);
                    }
                }else{
                    int amount = MinusAmount(1);
                    if (amount < 0) {
                        cbJan.setChecked(true);
                    }else{
                        UpdateDesc("-Jan",true,1);
                    }
                }
            }
        });

        //-----------------------------------
        cbFeb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                iIuranValue = Math.abs(Integer.parseInt(iuran.Feb)) ;

                if (isChecked) {
                    int amount = PlusAmount(2);
                    if (amount < 0) {
                        cbFeb.setChecked(false);
                    }else{
                        UpdateDesc("-Feb",false,2);
                    }
                }else{
                    int amount = MinusAmount(2);
                    if (amount < 0) {
                        cbFeb.setChecked(true);
                    }else{
                        UpdateDesc("-Feb",true,2);
                    }
                }
            }
        });

        //-----------------------------------
        cbMar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Mar)) ;

                if (isChecked) {
                    int amount = PlusAmount(3);
                    if (amount < 0) {
                        cbMar.setChecked(false);
                    }else{
                        UpdateDesc("-Mar",false,3);
                    }
                }else{
                    int amount = MinusAmount(3);
                    if (amount < 0) {
                        cbMar.setChecked(true);
                    }else{
                        UpdateDesc("-Mar",true,3);
                    }
                }
            }
        });

        //-----------------------------------
        cbApr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Apr)) ;

                if (isChecked) {
                    int amount = PlusAmount(4);
                    if (amount < 0) {
                        cbApr.setChecked(false);
                    }else{
                        UpdateDesc("-Apr",false,4);
                    }
                }else{
                    int amount = MinusAmount(4);
                    if (amount < 0) {
                        cbApr.setChecked(true);
                    }else{
                        UpdateDesc("-Apr",true,4);
                    }
                }
            }
        });

        //-----------------------------------
        cbMay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.May)) ;

                if (isChecked) {
                    int amount = PlusAmount(5);
                    if (amount < 0) {
                        cbMay.setChecked(false);
                    }else{
                        UpdateDesc("-May",false,5);
                    }
                }else{
                    int amount = MinusAmount(5);
                    if (amount < 0) {
                        cbMay.setChecked(true);
                    }else{
                        UpdateDesc("-May",true,5);
                    }
                }
            }
        });

        //-----------------------------------
        cbJun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Jun)) ;

                if (isChecked) {
                    int amount = PlusAmount(6);
                    if (amount < 0) {
                        cbJun.setChecked(false);
                    }else{
                        UpdateDesc("-Jun",false,6);
                    }
                }else{
                    int amount = MinusAmount(6);
                    if (amount < 0) {
                        cbJun.setChecked(true);
                    }else{
                        UpdateDesc("-Jun",true,6);
                    }

                }
            }
        });

        //-----------------------------------
        cbJul.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Jul)) ;

                if (isChecked) {
                    int amount = PlusAmount(7);
                    if (amount < 0) {
                        cbJul.setChecked(false);
                    }else{
                        UpdateDesc("-Jul",false,7);
                    }
                }else{
                    int amount = MinusAmount(7);
                    if (amount < 0) {
                        cbJul.setChecked(true);
                    }else{
                        UpdateDesc("-Jul",true,7);
                    }
                }
            }
        });

        //-----------------------------------
        cbAug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Aug)) ;

                if (isChecked) {
                    int amount = PlusAmount(8);
                    if (amount < 0) {
                        cbAug.setChecked(false);
                    }else{
                        UpdateDesc("-Aug",false,8);
                    }
                }else{
                    int amount = MinusAmount(8);
                    if (amount < 0) {
                        cbAug.setChecked(true);
                    }else{
                        UpdateDesc("-Aug",true,8);
                    }
                }
            }
        });

        //-----------------------------------
        cbSep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Sep)) ;

                if (isChecked) {
                    int amount = PlusAmount(9);
                    if (amount < 0) {
                        cbSep.setChecked(false);
                    }else{
                        UpdateDesc("-Sep",false,9);
                    }
                }else{
                    int amount = MinusAmount(9);
                    if (amount < 0) {
                        cbSep.setChecked(true);
                    }else{
                        UpdateDesc("-Sep",true,9);
                    }
                }
            }
        });

        //-----------------------------------
        cbOct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Oct)) ;

                if (isChecked) {
                    int amount = PlusAmount(10);
                    if (amount < 0) {
                        cbOct.setChecked(false);
                    }else{
                        UpdateDesc("-Oct",false,10);
                    }
                }else{
                    int amount = MinusAmount(10);
                    if (amount < 0) {
                        cbOct.setChecked(true);
                    }else{
                        UpdateDesc("-Oct",true,10);
                    }
                }
            }
        });

        //-----------------------------------
        cbNov.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iIuranValue = Math.abs(Integer.parseInt(iuran.Nov)) ;

                if (isChecked) {
                    int amount = PlusAmount(11);
                    if (amount < 0) {
                        cbNov.setChecked(false);
                    }else{
                        UpdateDesc("-Nov",false,11);
                    }
                }else{
                    int amount = MinusAmount(11);
                    if (amount < 0) {
                        cbNov.setChecked(true);
                    }else{
                        UpdateDesc("-Nov",true,11);
                    }
                }
            }
        });

        //-----------------------------------
        cbDec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as January, with 12 as the month number and the Dece field as the
                // source.
                iIuranValue = Math.abs(Integer.parseInt(iuran.Dece)) ;
                if (isChecked) {
                    int amount = PlusAmount(12);
                    if (amount < 0) {
                        cbDec.setChecked(false);
                    }else{
                        UpdateDesc("-Dec",false,12);
                    }
                }else{
                    int amount = MinusAmount(12);
                    if (amount < 0) {
                        cbDec.setChecked(true);
                    }else{
                        UpdateDesc("-Dec",true,12);
                    }
                }
            }
        });

        //Date Time Tran ---------------------------------------------------------------------------
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // date_time starts as the current moment, so Save works without opening the pickers.
        date_time = sdf.format(new Date());
        tvDT = findViewById(R.id.tvIuranDTValue);
        tvDT.setText(date_time);

        //Desc :  --------------------------------------------------------------------------------
        tvIuranDesc = findViewById(R.id.tvIuranDesc);

        DrawSelectedIuran();
        tvIuranDesc.setText("");
        tvIuranAmountValue.setText("0");
    }

    /**
     * Redraws everything for the current iuran and restarts the selection. It resets the total and
     * sequence fields, fills the title with names looked up in Dbase, then sets each month box
     * from the sign of its stored value. Setting a box fires its listener. Because iBottomMonth is
     * 0 during the loop, PlusAmount and MinusAmount return 0, and UpdateDesc only rewrites the
     * same value and adds to sMonth, which is cleared at the end.
     */
    private void DrawSelectedIuran()
    {
        iAmount = 0;
        iLastMonth = 0; //fill from the year
        iValidMonthPlus = 0;
        iValidMonthMinus = -1;
        iIuranValue = 0;
        iBottomMonth = 0;

        Dbase db = new Dbase(ActivityDlgIuranStatus.this);
        // Collector, PIC and cash account names fall back to empty text when the lookup finds
        // nothing.
        Warga wcollector = db.GetWargaByWarId(iuran.KolektorWargaId);
        String strCollector = "";
        if (wcollector != null) {
            strCollector = wcollector.Name;
        }
        Warga wpic = db.GetWargaByWarId(iuran.PICWargaId);
        String strPic ="";
        if (wpic != null) {
            strPic = wpic.Name;
        }
        Kas kas = db.GetKasBy(iuran.GroupId,iuran.KasId);
        String KasName = "";
        if (kas != null){
            KasName = kas.KasName;
        }
        //Tittle ----------------------------------------------------------------------------------
        String sMainTitle="Status "+getString(R.string.iuran_iuran)+ " : "+w.Name + " - "+group.GroupName+"\nCollector : "+strCollector+", Cash Account : "+KasName + " ("+strPic +" )";
        tvMainTitle.setText(sMainTitle);

        String sYear ="For Year = "+iuran.Year;
        tvYear.setText(sYear);
        sTitle=getString(R.string.iuran_payment)+" "+getString(R.string.iuran_iuran)+" ( "+iuran.Year +" ) from : \n"+w.Name +"\nMonth(s) : ";

        // Zero or more counts as paid: the box is ticked and locked, and iLastMonth moves to this
        // month. Because the checks run January to December, iLastMonth ends at the latest paid
        // month even when earlier months are unpaid.
        if (Integer.parseInt(iuran.Jan) >= 0){
            cbJan.setChecked(true);
            cbJan.setEnabled(false);
            iLastMonth = 1;
        }else{
            // Unpaid months stay enabled, but PlusAmount refuses any month other than
            // iLastMonth+1, so an unpaid month before a later paid one can never be ticked.
            cbJan.setEnabled(true);
            cbJan.setChecked(false);
        }

        if (Integer.parseInt(iuran.Feb) >= 0){
            cbFeb.setChecked(true);
            cbFeb.setEnabled(false);
            iLastMonth = 2;
        }else{
            cbFeb.setEnabled(true);
            cbFeb.setChecked(false);
        }

        if (Integer.parseInt(iuran.Mar) >= 0){
            cbMar.setChecked(true);
            cbMar.setEnabled(false);
            iLastMonth = 3;
        }else{
            cbMar.setEnabled(true);
            cbMar.setChecked(false);
        }

        if (Integer.parseInt(iuran.Apr) >= 0){
            cbApr.setChecked(true);
            cbApr.setEnabled(false);
            iLastMonth = 4;
        }else{
            cbApr.setEnabled(true);
            cbApr.setChecked(false);
        }

        if (Integer.parseInt(iuran.May) >= 0){
            cbMay.setChecked(true);
            cbMay.setEnabled(false);
            iLastMonth = 5;
        }else{
            cbMay.setEnabled(true);
            cbMay.setChecked(false);
        }

        if (Integer.parseInt(iuran.Jun) >= 0){
            cbJun.setChecked(true);
            cbJun.setEnabled(false);
            iLastMonth = 6;
        }else{
            cbJun.setEnabled(true);
            cbJun.setChecked(false);
        }
        if (Integer.parseInt(iuran.Jul) >= 0){
            cbJul.setChecked(true);
            cbJul.setEnabled(false);
            iLastMonth = 7;
        }else{
            cbJul.setEnabled(true);
            cbJul.setChecked(false);
        }

        if (Integer.parseInt(iuran.Aug) >= 0){
            cbAug.setChecked(true);
            cbAug.setEnabled(false);
            iLastMonth = 8;
        }else{
            cbAug.setEnabled(true);
            cbAug.setChecked(false);
        }

        if (Integer.parseInt(iuran.Sep) >= 0){
            cbSep.setChecked(true);
            cbSep.setEnabled(false);
            iLastMonth = 9;
        }else{
            cbSep.setEnabled(true);
            cbSep.setChecked(false);
        }

        if (Integer.parseInt(iuran.Oct) >= 0){
            cbOct.setChecked(true);
            cbOct.setEnabled(false);
            iLastMonth = 10;
        }else{
            cbOct.setEnabled(true);
            cbOct.setChecked(false);
        }

        if (Integer.parseInt(iuran.Nov) >= 0){
            cbNov.setChecked(true);
            cbNov.setEnabled(false);
            iLastMonth = 11;
        }else{
            cbNov.setEnabled(true);
            cbNov.setChecked(false);
        }

        // When December is paid, iLastMonth becomes 12 and iValidMonthPlus becomes 13, so no month
        // can be ticked.
        if (Integer.parseInt(iuran.Dece) >= 0){
            cbDec.setChecked(true);
            cbDec.setEnabled(false);
            iLastMonth = 12;
        }else{
            cbDec.setEnabled(true);
            cbDec.setChecked(false);
        }

        tvIuranAmountValue.setText("0");
        tvIuranDesc.setText("");

        // Set only after every box is drawn, which turns the sequence checks on. Example: with Jan
        // and Feb paid and Mar unpaid, iLastMonth is 2, so Mar is the only month that can be
        // ticked, and nothing can be unticked until it is.
        iBottomMonth = iLastMonth+1;
        iValidMonthPlus = iLastMonth+1;
        iValidMonthMinus = iLastMonth;
        // Clears the tags that the draw's own setChecked calls may have added.
        sMonth = "";
    }

    /**
     * Records an accepted tick or untick. It updates the tags shown in tvIuranDesc and writes the
     * month's amount back into iuran with the sign for its new state. It expects iIuranValue to
     * hold the month's absolute amount, as each listener sets it just before calling PlusAmount or
     * MinusAmount.
     */
    private void UpdateDesc(String month,boolean Unset,int intMonth) {
        Log.i("zenvavia","UpdateDesc.month="+intMonth+",value="+month+",iuranvalue="+iIuranValue);
        // Months up to the last paid one keep their stored value; while iBottomMonth is 0 during a
        // redraw, this guard lets every month through.
        if (intMonth < iBottomMonth) return;
        if (Unset){
            // Removes the tag wherever it sits in the text; a dash only starts a tag, so no other
            // month's tag can match.
            sMonth = sMonth.replace(month,"");
            // Negating makes the stored value negative again, so an unticked month is back to
            // unpaid; for example, 50000 is written as -50000.
            iIuranValue = -1 * iIuranValue ;
        }else{
            sMonth += month;
        }
        tvIuranDesc.setText(sMonth);

        // Month numbers 1 to 12 match the listeners' arguments; any other number changes no field.
        switch (intMonth){
            case 1: {
                iuran.Jan = Integer.toString(iIuranValue);
                break;
            }
            case 2: {
                iuran.Feb = Integer.toString(iIuranValue);
                break;
            }
            case 3: {
                iuran.Mar = Integer.toString(iIuranValue);
                break;
            }
            case 4: {
                iuran.Apr = Integer.toString(iIuranValue);
                break;
            }
            case 5: {
                iuran.May = Integer.toString(iIuranValue);
                break;
            }
            case 6: {
                iuran.Jun = Integer.toString(iIuranValue);
                break;
            }
            case 7: {
                iuran.Jul = Integer.toString(iIuranValue);
                break;
            }
            case 8: {
                iuran.Aug = Integer.toString(iIuranValue);
                break;
            }
            case 9: {
                iuran.Sep = Integer.toString(iIuranValue);
                break;
            }
            case 10: {
                iuran.Oct = Integer.toString(iIuranValue);
                break;
            }
            case 11: {
                iuran.Nov = Integer.toString(iIuranValue);
                break;
            }
            case 12: {
                iuran.Dece = Integer.toString(iIuranValue);
                break;
            }
        }
    }

    /**
     * Accepts a tick only for the month right after the latest paid or ticked one, and adds that
     * month's amount to iAmount. It returns -1 to reject, 0 while iBottomMonth is 0, and otherwise
     * the new total, which is shown with the currency symbol from ConfigStorage.
     */
    private int PlusAmount(int intMonth) {
        Log.i("zenvavia","Plus.iValidMonth="+iValidMonthPlus+",bottom="+iBottomMonth);
        Log.i("zenvavia","Plus.iAmount="+iAmount+",iIuranValue="+iIuranValue);

        if (iBottomMonth == 0) return 0;

        // Example: with iLastMonth 2, ticking Mar (3) is accepted and moves iValidMonthPlus to 4
        // and iValidMonthMinus to 3; ticking May (5) next is rejected because it is not 4.
        if (intMonth != iValidMonthPlus ) { //invalid
            return -1;
        }

        iValidMonthPlus++;
        iValidMonthMinus = intMonth ;

        // iIuranValue was set from the month's stored value by the calling listener just before
        // this call.
        iAmount = iAmount + iIuranValue ;

        String formatvalue="";
        // Groups digits in thousands with the default locale's separator; for example, 100000
        // shows as 100,000 in a locale that uses commas.
        DecimalFormat currencyFormatter = new DecimalFormat("#,###,###");
        formatvalue =  currencyFormatter.format(iAmount);

        ConfigStorage storage = new ConfigStorage(ActivityDlgIuranStatus.this);
        String symbol =storage.GetCurrencySymbol();
        String s = symbol +" "+  formatvalue;

        tvIuranAmountValue.setText(s);
        Log.i("zenvavia","RETURN Plus.iAmount="+iAmount+",iIuranValue="+iIuranValue);
        return iAmount;
    }

    //Amount
    private int MinusAmount(int intMonth) {

        // Accepts an untick only for the latest ticked month, subtracts its amount and reopens
        // that month as the next one to tick. It returns -1 to reject, 0 while iBottomMonth is 0,
        // and otherwise the total after the change.
        Log.i("zenvavia","Minus.iValidMonth="+iValidMonthMinus);
        if (iBottomMonth == 0) return 0;

        // Example, after ticking Mar and Apr with iLastMonth 2: unticking Mar is rejected because
        // iValidMonthMinus is 4. Unticking Apr is accepted, moving iValidMonthMinus to 3 and
        // iValidMonthPlus to 4, and only Mar's amount stays in the total.
        if (intMonth != iValidMonthMinus  ) {
            return -1;
        }

        iValidMonthMinus--;
        if (iValidMonthMinus <= iLastMonth){ //never below the last paid month
            iValidMonthMinus = iLastMonth;
        }
        // The unticked month becomes the only one that can be ticked again, which keeps the ticked
        // months one unbroken run after iLastMonth.
        iValidMonthPlus = intMonth;

        iAmount = iAmount - iIuranValue ;

        // Holds the total at 0 or more even if the subtraction would take it below 0.
        if (iAmount <= 0) {
            iAmount =0 ;
        }

        String formatvalue="";
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        formatvalue =  decimalFormat.format(iAmount);
        // Unlike PlusAmount, the prefix here comes from the iuran_rp string resource, as it does
        // in PostTrx.
        String sSymbol =getString(R.string.iuran_rp);

        String s = sSymbol +" "+  formatvalue;
        tvIuranAmountValue.setText(s);

        return iAmount;
    }

    /**
     * Hands the edited row back with RESULT_OK and closes. UpdateDesc has already stored the
     * months ticked in this session as positive values in iuran, so by this screen's own rule they
     * read as paid. The total, date-time and description travel with the row.
     */
    private void PostTrx() {
        Intent intent=new Intent();
        intent.putExtra("IURANSTATUS",iuran);
        intent.putExtra("AMOUNT",iAmount); //total
        intent.putExtra("DATETIME",date_time );

        String format="";
        DecimalFormat currencyFormatter = new DecimalFormat("#,###,###");
        format= currencyFormatter .format( iAmount);
        String s = getString(R.string.iuran_rp) +" "+  format;
        // The description is sTitle, then the month tags such as -Mar-Apr, then a Value line with
        // the formatted total.
        intent.putExtra("DESC",sTitle+ sMonth +"\nValue : "+  s);

        // This screen writes nothing to Dbase; it only passes the result back.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens a date dialog preset to today; choosing a date stores it and goes straight into the
     * time dialog. Cancelling the date dialog leaves date_time untouched, because only onDateSet
     * changes it.
     */
    private void datePicker() {
        Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityDlgIuranStatus.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // DatePicker months start at 0 like Calendar.MONTH, so the value is set directly.
                // date_time now holds only the date until the time dialog appends the rest. If
                // that dialog is cancelled, date_time goes back to the shown value.
                date_time = sdf.format(calendar.getTime());
                tiemPicker();
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void tiemPicker() {
        Calendar cal = Calendar.getInstance();
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        // Opens at the current time in 12-hour mode; the hour passed to onTimeSet is still in the
        // 0 to 23 range.
        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityDlgIuranStatus.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                mHour = hour;
                mMinute = minute;
                // Zero-padded so that the result matches yyyy-MM-dd HH:mm:ss; for example, 9 and 5
                // give 09:05, and the seconds are always :00.
                String time = String.format(Locale.getDefault(),"%02d:%02d", mHour, mMinute);
                date_time += (" " + time + ":00");
                tvDT.setText(date_time);
            }
        }, mHour, mMinute, false);
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                date_time = tvDT.getText().toString();
            }
        });
        timePickerDialog.show();
    }

    /**
     * Lists the Year of each row in listiuran in a dialog. On a choice, it reloads the rows from
     * Dbase, makes the chosen row iuran and redraws.
     */
    private void SelectYear() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ActivityDlgIuranStatus.this,R.style.AppCompatAlertDialogStyle);
        mBuilder.setTitle(getString(R.string.iuran_selectyear));
        List<String> strYear = new ArrayList<>();

        if (listiuran == null){
            return;
        }

        for (int i=0;i<listiuran.size();i++) {
            String year =listiuran.get(i).Year;
            strYear.add(year);
        }

        mBuilder.setItems(strYear.toArray(new String[strYear.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // which indexes listiuran directly because strYear was filled in the same order.
                // The list is read again, so months ticked in another year are not kept as paid,
                // and the redraw resets the total and the selection for the chosen year.
                listiuran = new Dbase(ActivityDlgIuranStatus.this).GetListIuranStatus(w);
                iuran = listiuran.get(which);
                DrawSelectedIuran();
            }
        });

        AlertDialog dlgSvr = mBuilder.create();
        dlgSvr.show();
    }


}
