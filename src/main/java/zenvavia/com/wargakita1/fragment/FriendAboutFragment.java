/*
 * Shows one Warga's profile inside a friend-details screen and lets permitted viewers edit it.
 * onCreateView fills a read-only TextView and an editable EditText for each field from the Warga.
 * It then decides which of each pair is visible by comparing the signed-in profile from
 * ConfigStorage with the Warga. SetActivity and SetWarga must both be called before the view is
 * built, because onCreateView and every click handler read those fields directly. Edited text
 * reaches storage only when the save button hands the mutated Warga to the parent's Save. Rating,
 * check-in/out and card results travel through the parent or through onActivityResult.
 */
package zenvavia.com.wargakita1.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.michael.easydialog.EasyDialog;

import zenvavia.com.wargakita1.ActivityDlgRating;
import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.ActivityRegistration;
import zenvavia.com.wargakita1.ActivityWriteTag;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.WebActivity;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;

import java.util.ArrayList;
import java.util.List;

public class FriendAboutFragment extends Fragment
{
    /**
     * The profile being displayed. Handlers write edits into this same object, so the parent sees
     * the changes it later receives through Save, SaveRate or SaveWargaInOut.
     */
    Warga warga;
    /**
     * Starts false and is only ever set to true in onCreateView. Once true, the viewer gets the
     * editable layout even when viewing someone else's profile.
     */
    boolean IsTheMaster = false;
    /**
     * Request codes passed to startActivityFromFragment and matched in onActivityResult.
     * AFR_CREATECARD marks the tag-writing screen and RATING_REQUEST marks the rating dialog.
     */
    int AFR_CREATECARD = 8361;
    int RATING_REQUEST = 8362;
    int SET_IURAN = 8363;
    Button butIuran;
    Button butMyIuran;
    Button butRateNow;
    /**
     * Both group buttons set this to VIEW just before opening their dialogs.
     */
    String sMode = "TAGIH";
    Button butPrimaryGroup;
    TextView tvPrimaryGroup;

    /**
     * Receives Save, SaveRate and SaveWargaInOut calls. It must be injected through SetActivity
     * before any of those clicks, since it is dereferenced without a check.
     */
    private ActivityFriendDetails ActivityParent = null;

    /**
     * The save handler copies this view's text back into warga.NFCID. Whatever it displays at that
     * moment, including the no-card placeholder, is what gets stored.
     */
    TextView tvNfcID;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == AFR_CREATECARD)
            {
                // The tag writer returns the new card ID under RESULT_CREATECARD. It is shown and
                // kept in memory only, and is stored later when the user presses save, through
                // tvNfcID.
                Bundle extras = data.getExtras();
                String returnCreateCard = extras.getString("RESULT_CREATECARD");
                warga.NFCID = returnCreateCard;
                tvNfcID.setText(warga.NFCID);
            }
            if (requestCode == RATING_REQUEST)
            {
                // After a rating the button is hidden and disabled so the same profile cannot be
                // rated twice from this view. The value is then persisted at once through
                // SaveRate.
                butRateNow.setVisibility(View.GONE);
                Bundle extras = data.getExtras();
                float rating = extras.getFloat("RESULT_RATINGVALUE");
                // The cast drops the fraction, so a rating of 4.5 is stored as 4 and 3.9 as 3.
                warga.RatingValue =(int)rating;
                butRateNow.setEnabled(false);
                ActivityParent.SaveRate(warga);
            }
        }
    }

    /**
     * Opens the tag writer in CREATE_CARD mode, with the name and address as its two text lines.
     * Using startActivityFromFragment routes the result back to this fragment's onActivityResult
     * under AFR_CREATECARD.
     */
    private void StartCreateCard(){
        Intent intent = new Intent(getActivity(), ActivityWriteTag.class);
        intent.putExtra("MODE", "CREATE_CARD");
        intent.putExtra("TAGLINE1", warga.Name);
        intent.putExtra("TAGLINE2", warga.Address);
        getActivity().startActivityFromFragment(this, intent, AFR_CREATECARD);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_friend_about, null);

        final CardView cvButSave = root.findViewById(R.id.cvButSave);
        final CardView cvWSD = root.findViewById(R.id.cvWSD);

        Button butAboutSave = root.findViewById(R.id.butAboutSave);
        butPrimaryGroup =root.findViewById(R.id.butMyPrimaryGroup);
        butIuran = root.findViewById(R.id.butIuran);
        butMyIuran = root.findViewById(R.id.butMyIuranStatus);
        Button butCreateWSD = root.findViewById(R.id.butCreateWSD);

        tvNfcID = root.findViewById(R.id.tvNFCID);
        tvPrimaryGroup = root.findViewById(R.id.tvMyPrimaryGroup);

        // A card ID is displayed only when NFCID contains "0x" and is not the literal text "null".
        // When the Warga exists but NFCID is null, the layout's default text stays.
        if (warga != null)
        {
            if (warga.NFCID != null)
            {
                if (warga.NFCID.contains("0x") && !warga.NFCID.equals("null"))
                    tvNfcID.setText(warga.NFCID);
                else
                    tvNfcID.setText(getString(R.string.faf_nocardid));
            }
        }
        else
        {
            tvNfcID.setText(getString(R.string.faf_nocardid));
        }

        ImageView carImageView = root.findViewById(R.id.imgCar);
        ImageButton imgButCardId = root.findViewById(R.id.imgButCardId);
        imgButCardId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartCreateCard();
            }
            });

        // Every profile field gets both a TextView and an EditText filled with the same value. The
        // viewer checks further down pick which of the two is visible.
        final TextView tvAboutNickname = root.findViewById(R.id.tvAboutNickname);
        tvAboutNickname.setText(warga.Nickname);
        final EditText edNickname = root.findViewById(R.id.edAboutNickName);
        edNickname.setText(warga.Nickname);

        final TextView tvAboutPhone = root.findViewById(R.id.tvAboutPhone);
        tvAboutPhone.setText(warga.Phone);

        final EditText edAboutPhone = root.findViewById(R.id.edAboutPhone);
        edAboutPhone.setText(warga.Phone);

        final TextView tvAboutAddress = root.findViewById(R.id.tvAboutAddress);
        tvAboutAddress.setText(warga.Address);
        final EditText edAboutAddress = root.findViewById(R.id.edAboutAddress);
        edAboutAddress.setText(warga.Address);

        final TextView tvAboutVehicle = root.findViewById(R.id.tvAboutVehicle);
        tvAboutVehicle.setText(warga.Vehicle);

        final EditText edAboutVehicle = root.findViewById(R.id.edAboutVehicle);
        edAboutVehicle.setText(warga.Vehicle);

        final TextView tvAboutIceId = root.findViewById(R.id.tvAboutIceId);
        tvAboutIceId.setText(warga.IceIdentity);

        final EditText edAboutIceId = root.findViewById(R.id.edAboutIceId);
        edAboutIceId.setText(warga.IceIdentity);

        final TextView tvAboutDesc = root.findViewById(R.id.tvAboutDesc);
        tvAboutDesc.setText(warga.Description);

        final EditText edAboutDesc = root.findViewById(R.id.edAboutDesc);
        edAboutDesc.setText(warga.Description);

        final TextView tvWSD = root.findViewById(R.id.tvWSD);



        // The signed-in user's own profile. It is compared with the displayed Warga to choose
        // between the own-profile, read-only and editable layouts.
        final ConfigStorage db = new ConfigStorage(getActivity());
        final Warga me = db.GetMyProfile();

        butRateNow = root.findViewById(R.id.cvbutStartRating);
        ToggleButton tobuRatingEnabled = root.findViewById(R.id.tobuRatingEnabled);
        // The toggle is disabled, so it only reports whether the displayed Warga allows ratings
        // and cannot change that setting.
        tobuRatingEnabled.setEnabled(false);

        // The rate button appears only when the displayed Warga has rating enabled. A click opens
        // the rating dialog only if the viewer's own IsRatingEnabled is not YES; otherwise it
        // shows a refusal toast.
        if(warga.IsRatingEnabled.equals("YES"))
        {
            tobuRatingEnabled.setChecked(true);
            butRateNow.setVisibility(View.VISIBLE);
            butRateNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!me.IsRatingEnabled.equals("YES"))
                    {
                        Intent intent = new Intent(getActivity(), ActivityDlgRating.class);
                        intent.putExtra("WARGA", warga);
                        getActivity().startActivityFromFragment(FriendAboutFragment.this, intent, RATING_REQUEST);
                    }
                    else
                        Toast.makeText(getActivity(), "Not Allowed", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            tobuRatingEnabled.setChecked(false);
            butRateNow.setVisibility(View.GONE);
        }
        String strDesc = warga.Description;

        Dbase dbase = new Dbase(getActivity());

        // The read-only description adds the text from GetWargaWPG on a new line. The edit field
        // keeps the plain description, so saving never writes the appended text back.
        tvAboutDesc.setText(strDesc + "\n" + dbase.GetWargaWPG(warga));

        // When viewing one's own profile, the primary group row shows the group found by
        // ListFamilyId. The sensor-device card also appears, with its label reflecting whether
        // this owner already has WSD data.
        if (me.Email.equals(warga.Email))
        {
            tvPrimaryGroup.setVisibility(View.VISIBLE);
            butPrimaryGroup.setVisibility(View.VISIBLE);
            TGroup grp = dbase.GetGroupById(warga.ListFamilyId);
            if (grp != null)
                tvPrimaryGroup.setText(grp.GroupName);

            cvWSD.setVisibility(View.VISIBLE);
            // wsd is captured once, when the view is created. The click handler only acts when it
            // was null then, opening registration in WSD mode.
            final WSDData wsd = dbase.GetWSDDataByOwner(me.Email);
            if (wsd!=null)
            {
                tvWSD.setText(getString(R.string.faf_wsdcreated)+wsd.WSDName);
                butCreateWSD.setText(getString(R.string.faf_wsdremove));
            }
            else
            {
                tvWSD.setText(getString(R.string.faf_wsdnotcreated));
                butCreateWSD.setText(getString(R.string.faf_wsdcreate));
            }
            butCreateWSD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wsd == null)
                    {
                        StartActivityRegisterWSD();
                    }

                }
            });

        }
        else
        {
            cvWSD.setVisibility(View.GONE);
        }

        // The viewer counts as master when their profile email matches either of two fixed admin
        // addresses, or equals the displayed Warga's FCMID field.
        if (db.GetMyProfile().Email.equals("admin.one@mail.example") || db.GetMyProfile().Email.equals("admin.two@mail.example"))
            IsTheMaster = true;

        if (db.GetMyProfile().Email.equals(warga.FCMID))
            IsTheMaster = true;


        // Read-only layout for viewers who are not the Warga, not an admin and not master. Every
        // TextView is shown and every EditText hidden. The save card, the card-ID button and the
        // primary group row are removed.
        if (!me.Email.equals(warga.Email) && (!db.GetMyProfile().Email.equals("admin.one@mail.example")&&!db.GetMyProfile().Email.equals("admin.two@mail.example")) && !IsTheMaster)
        {
            tvPrimaryGroup.setVisibility(View.GONE);
            butPrimaryGroup.setVisibility(View.GONE);
            imgButCardId.setVisibility(View.GONE);
            tvAboutNickname.setVisibility(View.VISIBLE);
            edNickname.setVisibility(View.GONE);
            cvButSave.setVisibility(View.GONE);
            tvAboutPhone.setVisibility(View.VISIBLE);
            edAboutPhone.setVisibility(View.GONE);
            tvAboutAddress.setVisibility(View.VISIBLE);
            edAboutAddress.setVisibility(View.GONE);
            tvAboutVehicle.setVisibility(View.VISIBLE);
            edAboutVehicle.setVisibility(View.GONE);
            tvAboutDesc.setVisibility(View.VISIBLE);
            edAboutDesc.setVisibility(View.GONE);
            tvAboutIceId.setVisibility(View.VISIBLE);
            edAboutIceId.setVisibility(View.GONE);
            // Even in read-only mode the phone icon places a call and the ICE icon launches the
            // intercom app for the Warga's own numbers.
            final ImageView imgPrivatePhone = root.findViewById(R.id.imgPrivatePhone);
            ImageView imgPrivateIce = root.findViewById(R.id.imgPrivateIce);
            imgPrivatePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchCall(warga.Phone);
                }
            });
            imgPrivateIce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchIcePhone(warga.IceIdentity);
                }
            });

            // The car image turns red when the Vehicle text contains LOCKED. Otherwise it gets the
            // light card background; a null Vehicle counts as unlocked.
            if (warga.Vehicle != null && warga.Vehicle.contains("LOCKED"))
                carImageView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redCP));
            else
                carImageView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cardview_light_background));
        }
        else
        {
            // In the editable layout, the primary group row appears only when the viewer's own
            // group list is non-null. That list is what SelectGroupDialogFormPrimaryGroup later
            // offers.
            if (dbase.GetListMyGroup(db.GetMyProfile().Email) != null)
            {
                tvPrimaryGroup.setVisibility(View.VISIBLE);
                butPrimaryGroup.setVisibility(View.VISIBLE);
            }
            else
            {
                tvPrimaryGroup.setVisibility(View.GONE);
                butPrimaryGroup.setVisibility(View.GONE);
            }

            TGroup grp = dbase.GetGroupById(warga.ListFamilyId);
            if (grp != null)
                tvPrimaryGroup.setText(grp.GroupName);

            imgButCardId.setVisibility(View.VISIBLE);
            cvButSave.setVisibility(View.VISIBLE);
            tvAboutNickname.setVisibility(View.GONE);
            edNickname.setVisibility(View.VISIBLE);
            tvAboutPhone.setVisibility(View.GONE);
            edAboutPhone.setVisibility(View.VISIBLE);
            tvAboutAddress.setVisibility(View.GONE);
            edAboutAddress.setVisibility(View.VISIBLE);
            tvAboutVehicle.setVisibility(View.GONE);
            edAboutVehicle.setVisibility(View.VISIBLE);
            tvAboutDesc.setVisibility(View.GONE);
            edAboutDesc.setVisibility(View.VISIBLE);
            tvAboutIceId.setVisibility(View.GONE);
            edAboutIceId.setVisibility(View.VISIBLE);

            // Only the locked colour is applied here. An unlocked vehicle keeps whatever
            // background the layout defines until the first tap.
            if (warga.Vehicle != null)
            {
                if (warga.Vehicle.contains("LOCKED"))
                    carImageView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redCP));
            }

            // These final locals let the anonymous listener reach the Warga object and views
            // captured at this point.
            final Warga lockWarga = warga;

            final TextView tvVehicle = tvAboutVehicle;
            final EditText edVehicle = edAboutVehicle;
            final ImageView imgCar = carImageView;
            carImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap flips the lock suffix through SetVehicleLock and mirrors the new
                    // text into both the label and the edit field. The change is still only in
                    // memory until save.
                    String sv = SetVehicleLock(lockWarga);
                    tvVehicle.setText(sv);
                    edVehicle.setText(sv);

                    if (lockWarga.Vehicle.contains("LOCKED"))
                        imgCar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.redCP));
                    else
                        imgCar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cardview_light_background));
                }
            });

            final ImageView imgPrivatePhone = root.findViewById(R.id.imgPrivatePhone);
            ImageView imgPrivateIce = root.findViewById(R.id.imgPrivateIce);
            imgPrivateIce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchIcePhone(warga.IceIdentity);
                }
            });
            imgPrivatePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchCall(warga.Phone);
                }
            });
        }

        // Final aliases of the edit fields, captured by the save listener below.
        final EditText edAddress = edAboutAddress;
        final EditText edPhone = edAboutPhone;
        final EditText edVehicle = edAboutVehicle;
        final EditText edDesc = edAboutDesc;
        final EditText edIceId = edAboutIceId;

        // Save copies the six edit fields and the displayed card ID into the Warga and passes it
        // to the parent. Any primary group chosen earlier in the dialog travels in the same
        // object, because the dialog already set ListFamilyId.
        butAboutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warga.Nickname = edNickname.getText().toString();
                warga.Address = edAddress.getText().toString();
                warga.Phone = edPhone.getText().toString();
                warga.Vehicle = edVehicle.getText().toString();
                warga.Description = edDesc.getText().toString();
                warga.IceIdentity = edIceId.getText().toString();
                warga.NFCID = tvNfcID.getText().toString();
                ActivityParent.Save(warga);
            }
        });


        ImageView imgbWargaIn = root.findViewById(R.id.imgbWargaIn);
        ImageView imgbWargaOut = root.findViewById(R.id.imgbWargaOut);
        // The in/out icons are wired only for Warga with Status NFC. The in icon passes NO and the
        // out icon passes YES to SaveWargaInOut, which persists right away. For any other status
        // their visibility stays as the layout defines.
        if (warga.Status.equals("NFC"))
        {
            imgbWargaOut.setVisibility(View.VISIBLE);
            imgbWargaIn.setVisibility(View.VISIBLE);
            imgbWargaIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityParent.SaveWargaInOut(warga, "NO");
                }
            });
            imgbWargaOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityParent.SaveWargaInOut(warga, "YES");
                }
            });
        }


        // The dues status button appears only when the viewer's WarId equals the displayed Warga's
        // WarId.
        if (me.WarId == warga.WarId)
        {
            butMyIuran.setVisibility(View.VISIBLE);
        }
        else
        {
            butMyIuran.setVisibility(View.GONE);
        }

        butMyIuran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sMode = "VIEW";
                SelectGroupDialog();

            }
        });

        butPrimaryGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sMode = "VIEW";
                SelectGroupDialogFormPrimaryGroup();

            }
        });


        // Hiding the primary group button for Email values containing this substring overrides any
        // visibility set earlier, because this check runs last.
        if (warga.Email.contains("uPSV"))
        {
            butPrimaryGroup.setVisibility(View.GONE);
        }

        // Attaches the help tooltips to the four question icons in this layout.
        SetupOnQuestionClick(root);


        return root;
    }

    /**
     * Lets the parent reveal and enable the dues button. butIuran is assigned in onCreateView, so
     * this must be called after the view exists.
     */
    public void SetIuranEnabled()
    {
        butIuran.setEnabled(true);
        butIuran.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the viewer's own groups plus a trailing UNSET entry. With three groups, picks 0 to 2
     * assign that group's GroupId and pick 3 sets ListFamilyId to EMPTY. Nothing changes if
     * ListFamilyId is null, and no dialog opens when the group list is null. The choice stays in
     * memory until the user presses save.
     */
    private void SelectGroupDialogFormPrimaryGroup()
    {
        final ConfigStorage db = new ConfigStorage(getActivity());
        final AlertDialog.Builder builderSedan = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builderSedan.setTitle(getString(R.string.m_selectgrp));

        final List<String> groupNames = new ArrayList<>();
        Dbase db_ = new Dbase(getActivity());
        final List<TGroup> groups = db_.GetListMyGroup(db.GetMyProfile().Email);
        if (groups!=null)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                groupNames.add(groups.get(i).GroupName);
            }
            groupNames.add("UNSET");

            CharSequence[] arrGroupNames = groupNames.toArray(new String[groupNames.size()]);

            builderSedan.setItems(arrGroupNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    dialog.cancel();

                    if (warga.ListFamilyId != null)
                    {
                        if (which < groupNames.size()-1)
                        {
                            // The first size-1 entries of groupNames line up index for index with
                            // groups, so which selects the matching TGroup.
                            warga.ListFamilyId = groups.get(which).GroupId;
                            Toast.makeText(getActivity(), "Primary Group SET. Press Save to Confirm.", Toast.LENGTH_SHORT).show();
                            tvPrimaryGroup.setText(groupNames.get(which));
                        }
                        else
                        {
                            warga.ListFamilyId = "EMPTY";
                            Toast.makeText(getActivity(), "Primary Group REMOVED. Press Save to Confirm.", Toast.LENGTH_SHORT).show();
                            tvPrimaryGroup.setText("NO PRIMARY GROUP SET");
                        }
                    }
                }
            });
            final AlertDialog alertSedan = builderSedan.create();
            alertSedan.show();
        }
    }

    /**
     * Lists every group from GetListGroup. Picking one opens a web report of the viewer's dues for
     * that group, built from the group id, the viewer's WarId and the group name.
     */
    private void SelectGroupDialog()
    {
        final AlertDialog.Builder builderSedan = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builderSedan.setTitle(getString(R.string.m_selectgrp));

        final List<String> groupNames = new ArrayList<>();
        Dbase db_ = new Dbase(getActivity());
        final List<TGroup> groups = db_.GetListGroup();
        if (groups!=null)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                groupNames.add(groups.get(i).GroupName);
            }
            CharSequence[] arrGroupNames = groupNames.toArray(new String[groupNames.size()]);
            builderSedan.setItems(arrGroupNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    dialog.cancel();

                        ConfigStorage db = new ConfigStorage(getActivity());
                        Warga wrg = db.GetMyProfile();
                        String sURL ="";

                        // Uri.encode escapes the group name so spaces or ampersands cannot break
                        // the query. The numeric-looking id and WarId are appended unescaped.
                        sURL = "http://reports.example/website/iuran_myreport.php?groupid="+groups.get(which).GroupId+"&wargaid="+wrg.WarId+"&groupname="+Uri.encode(groups.get(which).GroupName);

                        StartWeb(sURL, "Iuran Status - " + wrg.Name);


                }
            });
            final AlertDialog alertSedan = builderSedan.create();
            alertSedan.show();
        }
    }

    /**
     * Opens the in-app browser with a URL and a title. No branch in onActivityResult matches 6666,
     * so whatever it returns has no effect here.
     */
    private void StartWeb(String sURL, String sTitle)
    {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("URL", sURL);
        intent.putExtra("TITLE", sTitle);
        startActivityForResult(intent, 6666);
    }

    /**
     * Toggles the suffix on the Vehicle text. For example, "B 1234" becomes "B 1234 : LOCKED", and
     * the next tap gives "B 1234 : OPEN". A null value is treated as empty, so it becomes " :
     * LOCKED". The method mutates the Warga passed in, shows a reminder to save, and returns the
     * new text.
     */
    private String SetVehicleLock(Warga warga)
    {
        if (warga.Vehicle == null) warga.Vehicle = "";
        String sfVehicles = warga.Vehicle;
        if (warga.Vehicle.contains("LOCKED"))
            warga.Vehicle = sfVehicles.replace(" : LOCKED", "") + " : OPEN";
        else
            warga.Vehicle = sfVehicles.replace(" : OPEN", "") + " : LOCKED";

        Toast.makeText(getActivity(), getString(R.string.agi_carplssave), Toast.LENGTH_SHORT).show();
        return warga.Vehicle;
    }

    /**
     * Launches an external intercom app for a fixed package, passing the extension and domain as
     * extras, and returns true. If the package has no launch intent, the null is turned into
     * NameNotFoundException so that one path opens the app's store page and returns false.
     */
    private boolean LaunchIcePhone(String sEkstension)
    {
        String sPackageName = "invision.com.icephone";

        PackageManager manager = getActivity().getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(sPackageName);
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtra("Extention",sEkstension);
            i.putExtra("IpDomain","icephonevision.com");

            startActivity(i);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // App not installed: open its store page instead
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=invision.com.icephone"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            return false;
        }
    }

    /**
     * Request code for the CALL_PHONE runtime permission, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 23;

    /**
     * ACTION_CALL dials without the dialer's confirmation step, so it needs CALL_PHONE. From API
     * 23 a missing permission triggers a request instead of a call, and the user has to tap again
     * once it is granted. Below API 23 the permission is granted at install, so the call goes
     * straight through.
     */
    private void LaunchCall(String phonenum)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            else
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phonenum));
                startActivity(callIntent);
            }
        }
        else
        {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phonenum));
            startActivity(callIntent);
        }
    }

    /**
     * This only reports the outcome and does not retry the call. An empty grantResults, as when
     * the request is interrupted, counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    Toast.makeText(getActivity(), "Call Permission Granted..Please dial again.", Toast.LENGTH_SHORT).show();

                } else {
                    
                    Toast.makeText(getActivity(), "Call permission not granted", Toast.LENGTH_SHORT).show();

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    /**
     * Opens registration with ISWSD set to YES. It uses a plain startActivity, so no result comes
     * back to this fragment.
     */
    private void StartActivityRegisterWSD()
    {
        Intent intent = new Intent(getActivity(), ActivityRegistration.class);
        intent.putExtra("ISWSD", "YES");
        startActivity(intent);
    }

    /**
     * Must run before onCreateView. The fragment keeps this reference, so its edits change the
     * caller's object too.
     */
    public void SetWarga(Warga w){
        warga = w;
    }

    public void SetActivity(ActivityFriendDetails a)
    {
        ActivityParent = a;
    }

    /**
     * Inflates the tip layout, puts sTag in the text view and sMessage on the OK button label. It
     * shows them in an EasyDialog anchored below the tapped view, which slides in horizontally,
     * fades in and out, and closes on an outside touch.
     */
    private void ToolTipEx(View view, String sTag, String sMessage)
    {
        final View layout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_tip_content_horizontal	, null);
        ((TextView)layout.findViewById(R.id.tooltipText)).setText(sTag);
        ((Button)layout.findViewById(R.id.tooltipButOK)).setText(sMessage);

        new EasyDialog(getActivity())
                .setLayout(layout)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_color_black))
                .setLocationByAttachedView(view)
                .setGravity(EasyDialog.GRAVITY_BOTTOM)
                .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600, 100, -50, 50, 0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50, 800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                    @Override
                    public void onDismissed() {
                    }})
                .show();
    }

    /**
     * Each help icon opens a tooltip with its own title and string resource. The root must be this
     * fragment's inflated layout, which contains all four icons.
     */
    private void SetupOnQuestionClick(final View root)
    {

        ImageView ivpNFC = root.findViewById(R.id.ivpNFC);
        ivpNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolTipEx(v, "NFC", getString(R.string.ivpNFC));
            }
        });

        ImageView ivpAbout = root.findViewById(R.id.ivpAbout);
        ivpAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolTipEx(v, "About", getString(R.string.ivpAbout));
            }
        });

        ImageView ivpProperties = root.findViewById(R.id.ivpProperties);
        ivpProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolTipEx(v, "Properties", getString(R.string.ivpProperties));
            }
        });

        ImageView ivpWSD = root.findViewById(R.id.ivpWSD);
        ivpWSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolTipEx(v, "Sensor Device", getString(R.string.ivpWSD));
            }
        });

    }



}
