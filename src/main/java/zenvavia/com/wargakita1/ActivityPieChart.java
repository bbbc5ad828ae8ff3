/*
 * Shows a security-level report for one group, received as the "TGROUP" parcelable, as two pie
 * charts: checkpoint counts per zone and verified against unverified guests. The report methods
 * fill the chart entry lists and set the CPSummary and GuestSummary scores, which the view methods
 * then read to build charts, labels and an averaged score that is saved to the database. A menu on
 * the "more" icon switches between summary, checkpoint list, guest list, date-range screens, a
 * per-zone breakdown and a server refresh. The refresh goes through the bound NetService, and
 * replies come back as broadcasts filtered by receiver id. Receiver registration and service
 * binding follow onResume and onPause.
 */
package zenvavia.com.wargakita1;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import zenvavia.com.wargakita1.adapter.CheckPointListAdapter;
import zenvavia.com.wargakita1.adapter.GuestListAdapter;
import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.utils.ALogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ActivityPieChart extends AppCompatActivity {
    /**
     * Holds the checkpoint zone chart; guestChart below holds the verified/unverified guest split,
     * and both are switched to percent values in onCreate.
     */
    PieChart pieChart;
    PieChart guestChart;
    TextView tvTitle;
    TextView tvGraphTitle;
    TextView tvGuestTitle;
    ImageView imgMore;
    CardView cvCPChart;
    CardView cvGuestChart;
    LinearLayout llChartData;
    /**
     * Chart data for pieChart and guestChart, rebuilt on every redraw instead of updated in place.
     */
    PieData data;
    PieData data2;

    private ListView listview;
    private CheckPointListAdapter adapter;
    private GuestListAdapter adapterGuest;

    /**
     * Entry lists that the report methods clear and refill: yvalues for zones, yvalues2 for
     * guests. A PieDataSet keeps a reference to the list it was built from, so callers swap in a
     * new list before each report.
     */
    ArrayList<PieEntry> yvalues = new ArrayList<PieEntry>();
    ArrayList<PieEntry> yvalues2 = new ArrayList<PieEntry>();

    /**
     * Checkpoints or guests shown in the list view by DoModeCP and DoModeGuest.
     */
    private List<CheckPoint> items = new ArrayList<CheckPoint>();
    private List<Guest> itemsGuest = new ArrayList<Guest>();

    /**
     * Scores in percent set by the report methods and read afterwards by the view methods.
     * CPSummary can exceed 100 when a zone logs more checkpoints than its target, for example 12
     * against 10 gives 120.
     */
    Float CPSummary = 0f;
    Float GuestSummary = 0f;

    TGroup group;

    /**
     * Per-zone percentages from ReportCPZoneEx, in the same order as the zones it read, used by
     * the per-zone breakdown option.
     */
    List<Float> lflo = new ArrayList<Float>();

    /**
     * Current view mode, sent as the "MODE" extra to the date-range screen; the three static
     * values are the choices.
     */
    int mode =0;
    private static int mode_guest = 1;
    private static int mode_cp = 0;
    private static int mode_summary = 2;

    /**
     * Set when the guest list and the checkpoint list come back OK after a server refresh; the
     * summary is redrawn only once both are true.
     */
    boolean newcp = false;
    boolean newguest = false;

    ProgressDialog progress;

    /**
     * Matches the app-wide broadcast action; the receiver itself then drops broadcasts addressed
     * to other screens.
     */
    IntentFilter svcfilter;
    private MyServiceBroadcastReceiver MySvcReceiver;

    /**
     * Set by mConnection when binding completes and cleared on disconnect, so it is null until
     * onServiceConnected has run after onResume.
     */
    public NetService MyService = null;
    private Logger logger = null;


    /**
     * Binding callbacks: once connected, the binder yields the NetService instance and a start
     * command is sent to it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {

            MyService = ((NetService.MyBinder) binder).getService();

            if (MyService != null) {

                logger.info("Service Starting...");
                StartMyService(true);

            }


        }

        public void onServiceDisconnected(ComponentName className) {

            MyService = null;

        }
    };

    int gplus = 0;
    int gcount = 0;

    boolean loadzonefromserver = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pie_chart);
        pieChart = findViewById(R.id.pieChart);
        guestChart = findViewById(R.id.guestChart);
        tvTitle = findViewById(R.id.tvPieTitle);
        tvGraphTitle = findViewById(R.id.tvPieGraphTitle);
        tvGuestTitle = findViewById(R.id.tvGuestChartTitle);

        imgMore = findViewById(R.id.imgPieMore);
        cvCPChart = findViewById(R.id.cvCPChart);
        cvGuestChart = findViewById(R.id.cvGuestCHart);

        listview = findViewById(R.id.lvCheckPoint);

        llChartData = findViewById(R.id.llChartData);

        // Without extras the activity closes before Prepare runs, so nothing else in onCreate
        // executes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            group = extras.getParcelable("TGROUP");
        } else {
            ShowToast(getString(R.string.apc_gnotspecified));
            finish();
            return;
        }

        // Slice values are shown as shares of the whole, which the PercentFormatter set on each
        // data object then labels with a percent sign.
        pieChart.setUsePercentValues(true);
        guestChart.setUsePercentValues(true);

        // Prepare must run first because the summary path logs through logger, which Prepare
        // creates, and the receiver it builds is registered in onResume.
        Prepare();

        DoModeSummary();

        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoSelectLevelBy();
            }
        });
    }

    /**
     * Builds the default view: both cards visible and the list hidden. Each report method runs
     * before its chart is built, because it fills the entry list and sets the score that the title
     * computes from. A chart whose report returns a total of 0 is hidden instead of drawn.
     */
    private void DoModeSummary() {
        llChartData.setVisibility(View.GONE);
        cvCPChart.setVisibility(View.VISIBLE);
        cvGuestChart.setVisibility(View.VISIBLE);


        yvalues = new ArrayList<PieEntry>();
        // The total is 0 when the group has no zones, or when its zones have no checkpoints in the
        // window.
        int tot =ReportCPGroup(group);
        if (tot!=0)
        {
            pieChart.setVisibility(View.VISIBLE);
            PieDataSet pds = new PieDataSet(yvalues, getString(R.string.apc_cpzone));
            pds.setValueTextColor(Color.BLACK);
            pds.setColors(ColorTemplate.JOYFUL_COLORS);
            data = new PieData(pds);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(13f);
            Description desc = new Description();
            desc.setText(getString(R.string.apc_byzone));

            pieChart.setDrawCenterText(true);
            pieChart.setDescription(desc);
            pieChart.setDrawHoleEnabled(true);
            pieChart.setTransparentCircleRadius(30f);
            pieChart.setHoleRadius(30f);
            pieChart.setData(data);

            // Both axes animate over 1400 ms; invalidate then redraws with the new data.
            pieChart.animateXY(1400, 1400);
            pieChart.invalidate();
        } else {
            pieChart.setVisibility(View.GONE);
        }

        // Fresh list for the same reason as yvalues above, since ReportGuestGroup clears the list
        // it fills.
        yvalues2 = new ArrayList<PieEntry>();
        int tot2 = ReportGuestGroup(group);


        if (tot2!=0)
        {
            guestChart.setVisibility(View.VISIBLE);
            PieDataSet pds2 = new PieDataSet(yvalues2, getString(R.string.apc_guesttraff));
            pds2.setValueTextColor(Color.BLACK);
            pds2.setColors(ColorTemplate.MATERIAL_COLORS);
            data2 = new PieData(pds2);
            data2.setValueFormatter(new PercentFormatter());
            data2.setValueTextSize(13f);
            Description desc2 = new Description();
            desc2.setText(getString(R.string.apc_byguest));

            guestChart.setDrawCenterText(true);
            guestChart.setDescription(desc2);
            guestChart.setDrawHoleEnabled(true);
            guestChart.setTransparentCircleRadius(30f);
            guestChart.setHoleRadius(30f);
            guestChart.setData(data2);

            guestChart.animateXY(1400, 1400);
            guestChart.invalidate();
        } else {
            guestChart.setVisibility(View.GONE);
        }

        // A repeating fade between fully visible and invisible, reversed each second; it is
        // started only in the danger branch, and every other branch clears it.
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // The overall score is the plain mean of the two scores, for example CPSummary 80 and
        // GuestSummary 50 give 65.
        Float finalSummary = (CPSummary + GuestSummary) / 2f;
        String ss = getString(R.string.apc_secure);

        // Bands: 95 and above is very secure, 75 to below 95 secure, above 50 to below 75 secure
        // in a lighter colour, and 50 or less danger with a red blinking title. With 65 the third
        // band applies.
        if (finalSummary >= 95)
        {
            ss = getString(R.string.apc_vsecure);

            tvTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tvTitle.clearAnimation();
        }
        else if (finalSummary >= 75 && finalSummary < 95)
        {
            tvTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            ss = getString(R.string.apc_secure);

            tvTitle.clearAnimation();
        }
        else if (finalSummary > 50 && finalSummary < 75 )
        {
            ss = getString(R.string.apc_secure);
            tvTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryLighter));
            tvTitle.clearAnimation();
        }
        else if (finalSummary <= 50)
        {
            ss = getString(R.string.apc_danger);
            tvTitle.setTextColor(Color.RED);
            tvTitle.startAnimation(alphaAnimation);
        }

        String sfLabel = String.format(Locale.US,"%.2f", finalSummary);
        // The title holds the score to two decimals, the group name with its status word, and a
        // stored date string from ConfigStorage.
        String finalLabel = getString(R.string.apc_secscore) + sfLabel + "%\n" + group.GroupName + " [ " + ss + " ]\n";
        ConfigStorage cs = new ConfigStorage(this);
        finalLabel += cs.GetSLDated() + " (3 Hrs data)";

        tvTitle.setText(finalLabel);

        String s_cp = String.format(Locale.US,"%.2f", CPSummary);
        String cpLbl = getString(R.string.apc_cpscore) + s_cp + "% (MAX. 5 Zones)";
        tvGraphTitle.setText(cpLbl);

        String s_g = String.format(Locale.US,"%.2f", GuestSummary);
        String gLbl = getString(R.string.apc_guscore) + s_g + "%";
        tvGuestTitle.setText(gLbl);

        // The same two-decimal score string is saved against the group id, and the refresh flag is
        // raised in ConfigStorage.
        Dbase db = new Dbase(this);
        String strVal = String.format(Locale.US,"%.2f", finalSummary);
        db.UpdateGroupSecureLevel(group.GroupId, strVal);

        cs.SetRefreshGroupNeeded(true);
    }

    /**
     * Lists all checkpoints of the group and redraws the zone chart inside the list panel, with
     * both summary cards hidden.
     */
    private void DoModeCP()
    {
        String sfTitle = getString(R.string.apc_secstatbycp) + group.GroupName;
        tvTitle.setText(sfTitle);
        tvTitle.setTextColor(Color.BLACK);
        cvGuestChart.setVisibility(View.GONE);
        cvCPChart.setVisibility(View.GONE);
        llChartData.setVisibility(View.VISIBLE);
        tvTitle.clearAnimation();

        Dbase db = new Dbase(this);

        if (group != null)
        {
            items = db.GetListTCheckPointAll(group.GroupId);
        }

        // With no checkpoints the panel is hidden and the titles say NO DATA, so the chart is not
        // rebuilt.
        if (items.size()<=0)
        {
            ShowToast(getString(R.string.apc_nocpdata));
            String sl2 = getString(R.string.apc_secstatbycp) + group.GroupName + " (NO DATA)";
            tvTitle.setText(sl2);
            tvGraphTitle.setText("NO DATA");
            llChartData.setVisibility(View.GONE);
            return;
        }

        adapter = new CheckPointListAdapter(this, items);

        listview.setAdapter(adapter);
        listview.requestFocus();
        registerForContextMenu(listview);

        // New list, then the zone report refills it and recomputes CPSummary and lflo; the label
        // shows CPSummary unrounded.
        yvalues = new ArrayList<PieEntry>();
        int c = ReportCPGroup(group);
        String sLbl = "SL : " + CPSummary + ", Total : " + c + getString(R.string.apc_periodoneh);
        tvGraphTitle.setText(sLbl);

        PieDataSet dataSet = new PieDataSet(yvalues, getString(R.string.apc_cpzone));
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(13f);

        pieChart.setDrawCenterText(true);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleRadius(30f);
        pieChart.setHoleRadius(30f);

        // The legend goes below the chart, left-aligned and vertical, outside the drawing area.
        Legend l = pieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(10f);
        l.setTextColor(Color.DKGRAY);

        pieChart.setData(data);
        pieChart.animateXY(1400, 1400);
        pieChart.invalidate();



    }


    /**
     * Guest counterpart of DoModeCP: lists the group's guests and redraws the guest chart in the
     * list panel.
     */
    private void DoModeGuest()
    {
        String sfTitle = getString(R.string.apc_secstatbygu) + group.GroupName;
        tvTitle.setText(sfTitle);
        tvTitle.setTextColor(Color.BLACK);
        cvGuestChart.setVisibility(View.GONE);
        cvCPChart.setVisibility(View.GONE);
        llChartData.setVisibility(View.VISIBLE);
        tvTitle.clearAnimation();

        Dbase db = new Dbase(this);

        if (group != null)
        {
            itemsGuest = db.GetListGuestTempByGroupId(group.GroupId);
        } else {
            ShowToast(getString(R.string.apc_nogudata));
            llChartData.setVisibility(View.GONE);
            return;
        }

        if (itemsGuest.size()<=0)
        {
            ShowToast(getString(R.string.apc_nogudata));
            String sl2 = getString(R.string.apc_secstatbygu) + group.GroupName + " (NO DATA)";
            tvTitle.setText(sl2);
            tvGuestTitle.setText("NO DATA");
            llChartData.setVisibility(View.GONE);
            return;
        }

        adapterGuest = new GuestListAdapter(this, itemsGuest, null);

        listview.setAdapter(adapterGuest);
        listview.requestFocus();
        registerForContextMenu(listview);

        // ReportGuestGroup clears and fills yvalues2, which is the list the data set below is
        // built from.
        yvalues = new ArrayList<PieEntry>();
        int c = ReportGuestGroup(group);
        String sLbl = "SL : " + GuestSummary + ", Total : " + c + getString(R.string.apc_periodoneh);
        tvGuestTitle.setText(sLbl);

        PieDataSet dataSet = new PieDataSet(yvalues2, "Guests Status");
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        data2 = new PieData(dataSet);
        data2.setValueFormatter(new PercentFormatter());
        data2.setValueTextSize(13f);

        guestChart.setDrawCenterText(true);
        guestChart.setDrawHoleEnabled(true);
        guestChart.setTransparentCircleRadius(30f);
        guestChart.setHoleRadius(30f);

        Legend l = guestChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(10f);
        l.setTextColor(Color.DKGRAY);

        guestChart.setData(data2);
        guestChart.animateXY(1400, 1400);
        guestChart.invalidate();

    }

    /**
     * Reads the group's zones from the local database and returns the checkpoint total across
     * them; a group without zones returns 0 and the zone report does not run.
     */
    private int ReportCPGroup(TGroup group)
    {
        int ivalue = 0;

        Dbase db = new Dbase(this);
        List<CPZone> lz = db.GetListZoneByGroupId(group.GroupId);

        if (lz.size()>0)
        {
            ivalue = ReportCPZoneEx(lz);
        }

        return ivalue;
    }

    // at most 6 zones; a zone counts as secure when its share is above 90% of the busiest zone
    private int ReportCPZone(List<CPZone> lz)
    {
        int ivalue = 0;
        List<Integer> li = new ArrayList<Integer>();
        CPSummary = 0f;

        yvalues.clear();

        Dbase db = new Dbase(this);

        float tot = lz.size();

        if (tot>6)
            tot = 6;

        for (int j = 0; j<tot; j++)
        {
            int najam = db.GetListTCheckPointLastXHour(lz.get(j).ZoneDesc, 1, this.group.GroupId);
            ivalue += najam;
            PieEntry pe = new PieEntry(najam,j);
            pe.setLabel(lz.get(j).ZoneDesc);
            yvalues.add(pe);
            li.add(najam);
        }

        List<Float> lf = new ArrayList<Float>();

        Float maxval = 0f;

        for (int x = 0; x<li.size(); x++)
        {
            // Each zone's share of the total, for example counts 10, 10 and 5 give 40, 40 and 20
            // percent.
            Float lval = ((float)li.get(x))/((float)ivalue)*100f;

            lf.add(lval);

            if (lval>maxval)
                maxval = lval;
        }

        Float resSL = 0f;

        for (int x1 = 0; x1<lf.size(); x1++)
        {
            // Each share is compared with the largest share; in the example the ratios are 100,
            // 100 and 50, so two zones pass the 90 percent mark.
            float fsl = (lf.get(x1)) / maxval;
            float percen = fsl * 100f;

            if (percen > 90)
            {
                resSL += 1f;
            }

        }

        // Passing zones over zones considered, so 2 of 3 gives about 66.67.
        resSL = (resSL/tot) * 100f;

        CPSummary = resSL;

        return ivalue;
    }

    // at most 5 zones; each zone is scored against its own target checkpoint count
    private int ReportCPZoneEx(List<CPZone> lz)
    {
        int total = 0;
        List<Integer> li = new ArrayList<Integer>();
        List<Integer> ll = new ArrayList<Integer>();
        CPSummary = 0f;

        yvalues.clear();

        Dbase db = new Dbase(this);

        float tot = lz.size();

        if (tot>5)
            tot = 5;

        for (int j = 0; j<tot; j++)
        {
            // The count comes from the local database for the zone description, with 2 as the
            // window argument.
            int najam = db.GetListTCheckPointLastXHour(lz.get(j).ZoneDesc, 2, this.group.GroupId);
            total += najam;
            PieEntry pe = new PieEntry(najam,j);
            pe.setLabel(lz.get(j).ZoneDesc);
            yvalues.add(pe);
            li.add(najam);
            // TargetCP is a string; Integer.parseInt throws NumberFormatException if it is not a
            // decimal integer, which aborts the report.
            int maxpoint = Integer.parseInt(lz.get(j).TargetCP);
            ll.add(maxpoint);

            logger.info("SL.Zone=" + lz.get(j).ZoneDesc + ",count="+ najam);
        }

        // Cleared here and refilled in zone order, so index i matches the i-th zone of lz.
        lflo.clear();

        Float sumPercent = 0f;

        for (int x = 0; x<li.size(); x++)
        {
            Float lval = ((float)li.get(x));
            Float lmax = ((float)ll.get(x));

            Float percenone = 0f;

            // a zone with no checkpoints or a target of 0 scores 0 without the division being done.
            if (lval > 0 && lmax > 0)
            {
                // Each zone is scored as count over target, for example 4 checkpoints against a
                // target of 8 gives 50.
                percenone = (lval/lmax)*100f;
            }

            logger.info("li.count="+li.get(x) +",lval.percent=" + Float.toString(percenone));

            lflo.add(percenone);

            sumPercent += percenone;


        }

        // Plain mean over the zones considered (at most five), for example 50 and 0 give 25; the
        // caller only calls this with a non-empty list, so the divisor is at least 1.
        sumPercent = sumPercent/((float)li.size());

        CPSummary = sumPercent;

        return total;
    }

    public void ShowToast(String sf)
    {
        Toast.makeText(this, sf, Toast.LENGTH_LONG).show();
    }


    /**
     * Opens a list dialog whose item order is the which index handled below: 0 checkpoints, 1
     * guests, 2 summary, 3 and 4 date-range screens, 5 server refresh, 6 per-zone breakdown.
     */
    private void DoSelectLevelBy()
    {
        ConfigStorage cs = new ConfigStorage(this);
        cs.GetMyProfile();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.apc_selectsl));

        List<String> ls = new ArrayList<String>();
        final Dbase db = new Dbase(this);

        ls.add(getString(R.string.apc_cppatrol));
        ls.add(getString(R.string.apc_guesttraff));
        ls.add(getString(R.string.apc_summa));
        ls.add(getString(R.string.apc_cpviewrange));
        ls.add(getString(R.string.apc_guestviewrange));
        ls.add(getString(R.string.apc_getsumfromserver));
        ls.add(getString(R.string.apc_showslcpperzone));

        // toArray fills the presized array, giving the String[] that setItems needs.
        String[] myarray = new String[ls.size()];

        myarray = ls.toArray(myarray);

        builder.setItems(myarray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which)
                {
                    case 0:
                        mode = mode_cp;
                        DoModeCP();
                        break;
                    case 1:
                        mode = mode_guest;
                        DoModeGuest();
                        break;
                    case 2:
                        mode = mode_cp;
                        DoModeSummary();
                        break;
                    case 3:
                        mode = mode_cp;

                        // Hands the group and current mode to the date-range screen as a
                        // result-returning request.
                        Intent idlgCPSum = new Intent(getApplicationContext(), ActivityDlgDateRange.class);
                        idlgCPSum.putExtra("TGROUP", group);
                        idlgCPSum.putExtra("MODE", mode);
                        startActivityForResult(idlgCPSum, 6667);

                        break;
                    case 4:
                        mode = mode_guest;

                        Intent idlgGuestSum = new Intent(getApplicationContext(), ActivityDlgDateRange.class);
                        idlgGuestSum.putExtra("TGROUP", group);
                        idlgGuestSum.putExtra("MODE", mode);
                        startActivityForResult(idlgGuestSum, 6667);
                        break;
                    case 5:
                        // both list requests go out together and the dialog stays up until
                        // HandleBroadcast has an OK for each. The group's zones come along: only
                        // an admin's tag screen fetches them otherwise.
                        ProgressShow(getString(R.string.ak_loading));
                        newcp = false;
                        newguest = false;
                        // Local zones of the group are deleted first, so the zone list returned by
                        // the server replaces them.
                        for (CPZone z : db.GetListZoneByGroupId(group.GroupId)) db.RemoveZone(z.ZoneDesc, group.GroupId);
                        MyService.SvcGetListZone(Constant.RECEIVER_ACTIVITYID_PIECHART, group.GroupId, false);
                        MyService.SvcGetListTCheckPoint(Constant.RECEIVER_ACTIVITYID_PIECHART);
                        MyService.SvcGetListGuest(Constant.RECEIVER_ACTIVITYID_PIECHART);
                        break;
                    case 6:
                        // Per-zone breakdown: DoModeCP runs the zone report again, so lflo is
                        // fresh before its values are paired with zone names.
                        List<CPZone> lz  = new ArrayList<CPZone>();
                        lz = db.GetListZoneByGroupId(group.GroupId);

                        String msg = "";

                        if (lz.size()>0)
                        {
                            DoModeCP();

                            logger.info("lz.size=" + lz.size() + ",lflo.size=" + lflo.size());

                            if (lflo!=null && lflo.size()>0)
                            {
                                // lflo holds at most five values, taken from the front of the same
                                // zone query, so lz.get(i) names the zone of lflo.get(i).
                                for (int i = 0; i<lflo.size(); i++)
                                {
                                    String s = String.format(Locale.US,"%.2f", lflo.get(i));
                                    msg += lz.get(i).ZoneDesc + ", SL = " + s + " %\n";
                                }

                            }

                        }

                        // With no zones the message is empty and only the title shows; false keeps
                        // the activity open after OK.
                        AlertBox(getString(R.string.apc_showslcpperzone), msg, false);

                        break;
                }

            }
        });

        AlertDialog dialog = builder.create();

        // Display the alert dialog on interface
        dialog.show();
    }

    /**
     * Builds the guest chart from two counts with window argument 3: unverified = total minus
     * verified, and the verified share gives the score. For example 10 guests with 7 verified give
     * slices 3 and 7 and a score of 70.
     */
    private int ReportGuestGroup(TGroup group)
    {
        yvalues2.clear();

        Dbase db = new Dbase(this);
        int totalguest = db.GetGuestCountLastXHour(group.GroupId, 3);
        Float flTot = ((float)totalguest);

        int okguest = db.GetGuestScoreByGroupIdLastXHour(group.GroupId,3);
        Float flOK = ((float)okguest);

        // The red slice is total minus verified, so it is 0 when every guest is verified.
        PieEntry pieEntryRed = new PieEntry(flTot - flOK, 0);
        pieEntryRed.setLabel(getString(R.string.apc_unvegu));
        yvalues2.add(pieEntryRed);

        PieEntry pieEntry = new PieEntry(flOK, 1);
        pieEntry.setLabel(getString(R.string.apc_verigu));
        yvalues2.add(pieEntry);

        // no verified guests gives a neutral score
        if (flOK == 0f)
        {
            GuestSummary = 50f;
        } else {
            GuestSummary = (flOK / flTot) * 100f;
        }

        return totalguest;

    }

    @Override
    protected void onPause() {
        // Undoes onResume: the receiver is unregistered and the service unbound, and any progress
        // dialog is dismissed so it does not outlive the window.
        super.onPause();
        this.unregisterReceiver(MySvcReceiver);
        this.unbindService(mConnection);

        if (progress!=null)
        {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onResume() {
        // Registration and binding happen on every resume; binding with BIND_AUTO_CREATE creates
        // the service if needed, and onServiceConnected then sends the start command.
        super.onResume();
        this.registerReceiver(MySvcReceiver, svcfilter);

        this.bindService(new Intent(this, NetService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }


    /**
     * Creates the broadcast receiver, its filter and the logger; onCreate calls it before onResume
     * uses the receiver and filter.
     */
    private void Prepare()
    {
        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);

        if (logger == null)
        {
            logger = ALogger.getLogger(ActivityPieChart.class);
        }
    }

    /**
     * Passes on only broadcasts whose BroadcastData is addressed to this screen's receiver id; an
     * empty or different address is ignored.
     */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null)
            {
                BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd!=null)
                {
                    if (bd.to.isEmpty())
                    {
                        return;
                    }
                    if (!bd.to.equals(Constant.RECEIVER_ACTIVITYID_PIECHART)) {
                        return;
                    }
                    HandleBroadcast(bd);
                } else {
                    logger.info("BCAST.bd.NULL");
                }
            }

        }
    }

    /**
     * Sends a start command to NetService with STARTROUTINE false and this screen as originator,
     * only while the service is bound.
     */
    public void StartMyService(boolean isStart)
    {
        if (MyService!=null)
        {
            Intent i = new Intent(this, NetService.class);
            i.putExtra("STARTROUTINE", false);
            i.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_PIECHART);
            startService(i);
        }
    }

    /**
     * Reuses one dialog, updating its message if one already exists.
     */
    public void ProgressShow(String sMessage)
    {
        if (progress==null)
        {
            progress = new ProgressDialog(this);
            progress.setMessage(sMessage);
            progress.show();
        } else {
            progress.setMessage(sMessage);
            progress.show();
        }
    }

    /**
     * Hides without dismissing, so ProgressShow can show the same dialog again; onPause is where
     * it is dismissed and dropped.
     */
    private void ProgressHide()
    {
        if (progress!=null)
        {
            progress.hide();
        }
    }

    /**
     * Handles service replies for this screen; broadcasts with no request/response or a
     * service-ready notice are ignored, and the rest are logged and matched on the request code.
     */
    private void HandleBroadcast(BroadcastData bd)
    {
        if (bd==null)
        {
            return;
        }


        ReqResp rr = bd.rr;

        if (rr!=null)
        {
            if (rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY))
            {
                return;
            }
        } else {
            return;
        }

        logger.info("BCAST.rr.ReqCode=" + rr.ReqCode);
        new ConfigStorage(this);

        logger.info("BCAST.rr.RespCode="+rr.RespCode);
        logger.info("BCAST.rr.ErrorCode="+rr.ErrorCode);
        logger.info("BCAST.rr.ErrorMsg="+rr.ErrorMsg);

        // A zone list reply redraws the summary when both lists are already in, then advances the
        // zone reply counter.
        if (rr.ReqCode.equals(Constant.REQUEST_GET_LIST_ZONE))
        {
            // zones that come back after both lists are counted in at once.
            if (newguest && newcp) DoModeSummary();
            gplus++;

            if (gplus == gcount)
            {
                ProgressHide();
                loadzonefromserver = false;
                Toast.makeText(this,"Zone data retrieved. Try again.",Toast.LENGTH_LONG).show();
            }
        }

        if (rr.ReqCode.equals(Constant.REQUEST_MOD_CPZONE))
        {

        }

        // the summary is redrawn only once both the guest and the checkpoint lists have come back
        // OK, whichever arrives first; the flags are cleared each time the server summary is
        // requested again.
        if (rr.ReqCode.equals(Constant.REQUEST_GET_LISTGUEST))
        {
            // A failed reply leaves its flag false, so the summary is not redrawn and the progress
            // dialog stays until onPause.
            if (rr.RespCode.equals("OK"))
            {
                newguest = true;

                if (newcp) {
                    ProgressHide();
                    DoModeSummary();
                }
            } else {
                ShowToast("Failed. try again later.");
            }
        }

        if (rr.ReqCode.equals(Constant.REQUEST_GET_LIST_CHECKPOINT))
        {
            if (rr.RespCode.equals("OK"))
            {
                newcp = true;

                if (newguest) {
                    ProgressHide();
                    DoModeSummary();
                }

            } else {
                ShowToast("Failed. try again later.");
            }
        }

    }

    /**
     * Shows a cancelable message with an OK button; when bexit is true, OK also dismisses any
     * progress dialog and closes the activity.
     */
    private void AlertBox(String title, String message, final boolean bexit)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        if (bexit)
                        {
                            if (progress!=null)
                            {
                                progress.dismiss();
                                progress = null;
                            }
                            finish();
                        }
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

}
