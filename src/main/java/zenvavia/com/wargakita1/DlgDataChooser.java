/*
 * Shows a list picker whose rows come from parallel string and image resource arrays chosen by the
 * MODE extra, and returns the tapped row's code to the caller. onCreate reads MODE (defaulting to
 * feed categories) and an optional TGROUP parcel, then runs one populate method that fills
 * feedcategList and the shared imgs TypedArray. The list then goes to FeedCategListArrayAdapter. A
 * tap sends the row's code under THE_RESULT_CODE with RESULT_OK and finishes, and back gives
 * RESULT_CANCELED. imgs is recycled once, either on a tap or in onDestroy, whichever comes first.
 */
package zenvavia.com.wargakita1;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import zenvavia.com.wargakita1.adapter.FeedCategListArrayAdapter;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;

import java.util.ArrayList;
import java.util.List;

public class DlgDataChooser extends ListActivity {
    /**
     * Extra key under which the chosen row's code is returned in the result Intent.
     */
    public static String THE_RESULT_CODE = "theresultcode";

    /**
     * Values accepted in the "MODE" extra; each one selects which resource arrays fill the list
     * and which title is set.
     */
    public static String MODE_FEEDCATEG = "MODE_FEEDCATEG";
    public static String MODE_GROUPNEWORSUBSCRIBE = "MODE_GROUPNEWORSUBSCRIBE";
    public static String MODE_GROUPORFRIEND = "MODE_GROUPORFRIEND";
    public static String MODE_GROUPACTIONSELECT = "MODE_GROUPACTIONSELECT";
    public static String MODE_GROUPSUBSCRIBEONLY = "MODE_GROUPSUBSCRIBEONLY";
    /**
     * Held from a populate method until releaseImgs; icon i belongs to the row built from name[i]
     * and code[i].
     */
    private TypedArray imgs;
    private List<FeedCateg> feedcategList;

    /**
     * name and code are parallel arrays: index i of each, plus icon i, make row i.
     */
    public String[] code;
    public String[] name;
    TGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = this.getIntent();
        Bundle b = i.getExtras();

        String MODE = MODE_FEEDCATEG;
        if (b!=null){
            MODE = b.getString("MODE", MODE_FEEDCATEG);
            // TGROUP is read only by the group action mode, which uses its security flag to decide
            // how many rows to show.
            group = b.getParcelable("TGROUP");
        }

        if (MODE.equals(MODE_FEEDCATEG)) {
            populateFeedCategList();
        }else if (MODE.equals(MODE_GROUPNEWORSUBSCRIBE)) {
            populateGroupOrSubscribe();
            setTitle("Select Action");
        }else if (MODE.equals(MODE_GROUPORFRIEND)) {
            populateGroupOrFriend();
            setTitle("Select Chat Action");
        }else if (MODE.equals(MODE_GROUPACTIONSELECT)) {
            populateGroupActionSelect();
            setTitle("Select Group Action");
        }else if (MODE.equals(MODE_GROUPSUBSCRIBEONLY)) {
            populateGroupOrSubscribeOnly();
            setTitle("Join Group Action");
        }

        // Adapter positions map straight onto feedcategList indexes, which the click listener
        // relies on.
        setListAdapter(new FeedCategListArrayAdapter(this, feedcategList));

        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedCateg fc = feedcategList.get(position);
                // Each row's drawable was already fetched into its FeedCateg, so the TypedArray
                // can go now; releaseImgs nulls the field so onDestroy does not recycle it a
                // second time.
                releaseImgs();

                // Return the selected code to the caller
                Intent intent = new Intent();
                intent.putExtra(THE_RESULT_CODE, fc.getCode());
                setResult(RESULT_OK,intent);
                finish();

            }
        });

        setTitleColor(this.getResources().getColor(R.color.colorAccentDark));
    }

    private void populateGroupOrFriend() {
        feedcategList = new ArrayList<DlgDataChooser.FeedCateg>();
        name = getResources().getStringArray(R.array.grouporfriend);
        code = getResources().getStringArray(R.array.grouporfriendcode);
        imgs = getResources().obtainTypedArray(R.array.feedcategoryimg);

        // Row count follows the code array, so name and the image array need at least as many
        // entries; the icons come from the feed category image array.
        for (int i = 0; i < code.length; i++) {
            FeedCateg fc = new DlgDataChooser.FeedCateg(
                    name[i],
                    code[i],
                    imgs.getDrawable(i)
            );
            feedcategList.add(fc);
        }
    }

    private void populateGroupOrSubscribe() {
        feedcategList = new ArrayList<DlgDataChooser.FeedCateg>();
        name = getResources().getStringArray(R.array.groupneworsubscribe);
        code = getResources().getStringArray(R.array.groupneworsubscribecode);
        imgs = getResources().obtainTypedArray(R.array.groupneworsubscribeimg);


        for (int i = 0; i < code.length; i++) {
            FeedCateg fc = new DlgDataChooser.FeedCateg(
                    name[i],
                    code[i],
                    imgs.getDrawable(i)
            );
            feedcategList.add(fc);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller sees RESULT_CANCELED with no data Intent, so no code extra is present.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the screen closes without a tap, while the TypedArray is still
        // held.
        releaseImgs();
        super.onDestroy();
    }

    private void releaseImgs() {
        if (imgs != null) {
            // A TypedArray must be recycled only once; clearing the field makes any repeat call do
            // nothing.
            imgs.recycle();
            imgs = null;
        }
    }

    private void populateGroupActionSelect() {
        feedcategList = new ArrayList<DlgDataChooser.FeedCateg>();
        name = getResources().getStringArray(R.array.groupactionselect);
        code = getResources().getStringArray(R.array.groupactionselectcode);
        imgs = getResources().obtainTypedArray(R.array.groupactionselectimg);

        Dbase db = new Dbase(this);

        // With no group passed in, no rows are added and the list stays empty.
        if (group!=null) {
            // Only the exact string "YES" gives the full list; any other value takes the short
            // branch, which reads indexes 0 to 3, so these arrays need at least four entries.
            if (group.EnableFeaSecurity.equals("YES")) {
                for (int i = 0; i < code.length; i++) {
                    FeedCateg fc = new DlgDataChooser.FeedCateg(
                            name[i],
                            code[i],
                            imgs.getDrawable(i)
                    );
                    feedcategList.add(fc);
                }
            } else {
                // Without the security feature, show only the first four actions
                for (int i = 0; i < 4; i++) {
                    FeedCateg fc = new DlgDataChooser.FeedCateg(
                            name[i],
                            code[i],
                            imgs.getDrawable(i)
                    );
                    feedcategList.add(fc);
                }
            }
        }
    }

    private void populateGroupOrSubscribeOnly() {
        feedcategList = new ArrayList<DlgDataChooser.FeedCateg>();
        // Uses the same arrays as the new-or-subscribe mode but builds only the row at index 0.
        name = getResources().getStringArray(R.array.groupneworsubscribe);
        code = getResources().getStringArray(R.array.groupneworsubscribecode);
        imgs = getResources().obtainTypedArray(R.array.groupneworsubscribeimg);

        for (int i = 0; i < 1; i++) { //showonly subcribe, not new group
            FeedCateg fc = new DlgDataChooser.FeedCateg(
                    name[i],
                    code[i],
                    imgs.getDrawable(i)
            );
            feedcategList.add(fc);
        }
    }

    private void populateFeedCategList() {
        feedcategList = new ArrayList<DlgDataChooser.FeedCateg>();
        name = getResources().getStringArray(R.array.feedcategory);
        code = getResources().getStringArray(R.array.feedcategorycode);
        imgs = getResources().obtainTypedArray(R.array.feedcategoryimg);

        for (int i = 0; i < code.length; i++) {
            FeedCateg fc = new DlgDataChooser.FeedCateg(
                    name[i],
                    code[i],
                    imgs.getDrawable(i)
            );
            feedcategList.add(fc);
        }
    }

    /**
     * Row record with no setters: display name, the code sent back to the caller, and the row's
     * icon.
     */
    public class FeedCateg {

        private String name;
        private String code;
        private Drawable flag;

        public FeedCateg(String i_name, String i_code, Drawable i_flag) {
            this.name = i_name;
            this.code = i_code;
            this.flag = i_flag;
        }

        public String getName() {
            return name;
        }

        public Drawable getFlag() {
            return flag;
        }

        public String getCode() {
            return code;
        }
    };
}
