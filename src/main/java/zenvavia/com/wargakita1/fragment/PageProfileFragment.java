/*
 * Shows the profile page: the device name and owner taken from the stored WSDData, whether the
 * owner is ready for alarms, the joined groups, and the device and camera sensitivity settings.
 * onCreateView fills these views and wires the join and switch buttons. Refresh repeats the owner
 * part and the device sensitivity, and onResume re-reads both sensitivity values. actionClick maps
 * layout ids to Snackbars and, for three of them, starts ActivitySB with a mode string plus the
 * fields grp and w. Those fields are filled while the view is set up, so the sensor screens only
 * get a group or person after that has run.
 */
package zenvavia.com.wargakita1.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import zenvavia.com.wargakita1.ActivityGroupSearch;
import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.ActivitySB;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;

import java.util.List;

public class PageProfileFragment extends Fragment {

    View view;
    /**
     * Owner record looked up by WSDOwnerEmail; while it is null, StartActivityWSD leaves out the
     * WARGA extra.
     */
    Warga w;
    ConfigStorage cfg;
    TextView tvOwnerName, tvAlarmOwnerName, tvWSDName;
    TextView tvGroupName;
    Button butJoin, butSwitch;
    /**
     * Sent to ActivitySB as the TGROUP extra; stays null when the stored group list is null or
     * empty.
     */
    TGroup grp;
    TextView tvDevSensiSetValue, tvCamSensiSetValue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.page_fragment_profile, container, false);

        cfg = new ConfigStorage(this.getActivity());

        Dbase dbase = new Dbase(this.getActivity());
        WSDData wData = dbase.GetWSDData();

        tvOwnerName = view.findViewById(R.id.tvOwnerName);

        tvAlarmOwnerName =view.findViewById(R.id.tvAlarmOwnerName);

        tvWSDName = view.findViewById(R.id.tvWSDName);
        butJoin = view.findViewById(R.id.butJoinGroup);
        butSwitch = view.findViewById(R.id.butSwitch);
        tvGroupName = view.findViewById(R.id.tvGroupName);


        tvDevSensiSetValue = view.findViewById(R.id.tvDevSensiSetValue);
        tvCamSensiSetValue = view.findViewById(R.id.tvCamSensiSetValue);


        // Without stored WSDData the owner views keep their layout text.
        if (wData!=null) {
            tvOwnerName.setText(wData.WSDName);

            String S = getString(R.string.ppf_ownername)+wData.WSDOwnerName+getString(R.string.ppf_loginemail)+wData.WSDEmail;
            tvWSDName.setText(S);

            w = dbase.GetWargaByEmail(wData.WSDOwnerEmail);
            // The owner may not be in the local list yet; if present, an FCMID longer than 15
            // characters counts as ready, so a 16-character id shows the owner name and a
            // 15-character one shows not ready.
            if (w!=null) {
                if (w.FCMID != null && w.FCMID.length() > 15)
                    tvAlarmOwnerName.setText(wData.WSDOwnerName);
                else
                    tvAlarmOwnerName.setText(getString(R.string.ppf_notready));
            }else
                tvAlarmOwnerName.setText("Loading Owner...");
        }

        // Joining is handed to ActivityMain.StartSearchGroup, so the host must be ActivityMain.
        butJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)(PageProfileFragment.this.getActivity())).StartSearchGroup();
            }
        });

        butSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PageProfileFragment.this.getActivity(), ActivityGroupSearch.class);
                // MODE is an int here, unlike the string modes sent to ActivitySB.
                intent.putExtra("MODE", 1);
                PageProfileFragment.this.startActivity(intent);
            }
        });

        List<TGroup> list = dbase.GetListGroup();
        // Names are joined with a trailing comma, e.g. groups A and B become "A,B,"; a non-null
        // empty list gives empty text but still shows the switch button.
        if (list!=null) {
            String glist = "";
            // grp ends up holding the last group of the list
            for (int i=0; i<list.size(); i++){
                grp = list.get(i);
                glist = glist + list.get(i).GroupName+",";
            }
            tvGroupName.setText(glist);
            butSwitch.setVisibility(View.VISIBLE);
        }else {
            tvGroupName.setText(getString(R.string.ppf_notjoining));
            butSwitch.setVisibility(View.GONE);
        }

        ShowDevSensiValue();
        ShowCamSensiValue();

        return view;
    }

    /**
     * Uses the views found in onCreateView, so it must be called after that; it leaves the group
     * list, grp and the camera sensitivity unchanged, and shows a relogin message instead of
     * Loading Owner when no owner record is found.
     */
    public void Refresh() {
        cfg = new ConfigStorage(this.getActivity());

        Dbase dbase = new Dbase(this.getActivity());
        WSDData wData = dbase.GetWSDData();
        if (wData!=null) {
            tvOwnerName.setText(wData.WSDName);

            String S = getString(R.string.ppf_ownername)+wData.WSDOwnerName+getString(R.string.ppf_loginemail)+wData.WSDEmail;
            tvWSDName.setText(S);

            w = dbase.GetWargaByEmail(wData.WSDOwnerEmail);
            if (w!=null) {
                if (w.FCMID != null && w.FCMID.length() > 15)
                    tvAlarmOwnerName.setText(wData.WSDOwnerName);
                else
                    tvAlarmOwnerName.setText(getString(R.string.ppf_notready));
            }else
                tvAlarmOwnerName.setText("SYSTEM ERROR!! Please Relogin");
        }

        ShowDevSensiValue();
    }


    /**
     * Ids outside these five cases are ignored, and the group collage and help entries only show a
     * Snackbar.
     */
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_setting:
                Snackbar.make(view, "Starting Sensor...", Snackbar.LENGTH_SHORT).show();
                StartActivityWSD("RUN");
            break;
            case R.id.lyt_devcali:
                Snackbar.make(view, "Setup Device Motion Sensor...", Snackbar.LENGTH_SHORT).show();
                StartActivityWSD("DEV_CALIBRATE");
            break;
            case R.id.lyt_camcali:
                Snackbar.make(view, "Setup Camera Motion Sensor...", Snackbar.LENGTH_SHORT).show();
                StartActivityWSD("CAM_CALIBRATE");
            break;
            case R.id.lyt_group_collage:
                Snackbar.make(view, "Group - Collage Clicked", Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.lyt_help:
                Snackbar.make(view, "Help and FAQ", Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    private void StartActivityWSD(String mode) {
        Intent intent = new Intent(PageProfileFragment.this.getActivity(), ActivitySB.class);
        // grp may be null and is put into the intent as is; WARGA is added only when w is known.
        intent.putExtra("TGROUP", grp);
        intent.putExtra("MODE", mode);
        if (w!=null)
            intent.putExtra("WARGA", w);

        PageProfileFragment.this.startActivity(intent);
    }

    private void ShowDevSensiValue() {
        ConfigStorage cfg = new ConfigStorage(this.getActivity());
        int sensi = cfg.GetDevSensiValue();
        // Appends the stored number and a percent sign, e.g. 70 shows the ppf_sensiset text
        // followed by 70%.
        String S = getString(R.string.ppf_sensiset)+sensi+"%";
        tvDevSensiSetValue.setText(S);
    }

    private void ShowCamSensiValue() {
        ConfigStorage cfg = new ConfigStorage(this.getActivity());
        int sensi = cfg.GetCamSensiValue();
        String S = getString(R.string.ppf_sensiset)+sensi+"%";
        tvCamSensiSetValue.setText(S);
    }

    @Override
    public void onResume() {
        super.onResume();
        ShowDevSensiValue();
        ShowCamSensiValue();
    }
}
