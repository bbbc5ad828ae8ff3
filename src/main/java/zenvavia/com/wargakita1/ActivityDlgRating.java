/*
 * Dialog screen that shows a member's name and current rating and lets the user pick a new value
 * on a RatingBar. Save returns that value to the caller as the float extra RESULT_RATINGVALUE with
 * RESULT_OK, while Cancel closes with no result. onCreate reads the WARGA extra, then wires the
 * bar and the save button through the two addListener methods.
 */
package zenvavia.com.wargakita1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import zenvavia.com.wargakita1.model.Warga;

public class ActivityDlgRating extends AppCompatActivity {

    Button butSave;
    Button butCancel;
    TextView tvRateTitle;
    TextView tvRatingValue;
    Warga w;
    RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        this.setFinishOnTouchOutside(false);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        //receive passed friend in bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The caller must pass the Warga under WARGA. Its Name and RatingValue fill the title
            // and value labels.
            w = bundle.getParcelable("WARGA");
        }
        else finish();

        tvRateTitle = findViewById(R.id.tvRatingTitle);
        tvRateTitle.setText("RATE USER\nNAME : "+w.Name);

        tvRatingValue = findViewById(R.id.tvRatingValue);
        tvRatingValue.setText("CURRENT VALUE = "+w.RatingValue);

        butSave = findViewById(R.id.butRatingSave);
        butCancel = findViewById(R.id.butRatingCancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addListenerOnRatingBar();
        addListenerOnButton();
    }


    /**
     * Each change on the bar replaces the "CURRENT VALUE" label with the picked value, shown as a
     * float such as "Value : 3.0".
     */
    public void addListenerOnRatingBar() {

        ratingBar = findViewById(R.id.SetRatingBar);
        tvRatingValue = findViewById(R.id.tvRatingValue);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                tvRatingValue.setText("Value : " + String.valueOf(rating));
            }
        });
    }

    /**
     * Save reads the bar's rating at click time, shows it in a short toast and returns it. If the
     * bar was never moved, the rating the layout starts with is returned.
     */
    public void addListenerOnButton() {
        ratingBar = findViewById(R.id.SetRatingBar);

            butSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Toast.makeText(ActivityDlgRating.this,
                        "Your rate is : " + String.valueOf(ratingBar.getRating()),
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.putExtra("RESULT_RATINGVALUE",  ratingBar.getRating());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
