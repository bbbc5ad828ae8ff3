package zenvavia.com.wargakita1.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Regroups a typed whole amount as it is typed, "1234567" giving "1,234,567" (the device locale's
 * grouping separator, as ActivityInputDialog.DoDecimal formats it). Readers strip "," and "."
 * before using the value.
 */
public class NumberTextWatcher implements TextWatcher {
    private DecimalFormat df = new DecimalFormat("#,###");
    private EditText et;

    public NumberTextWatcher(EditText et) {
        this.et = et;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Removed while the text is replaced, so the change does not come back here.
        et.removeTextChangedListener(this);
        try {
            int inilen = et.getText().length();
            String v = s.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");
            Number n = df.parse(v);
            int cp = et.getSelectionStart();
            et.setText(df.format(n));
            // The caret keeps its place counted from the end.
            int sel = cp + (et.getText().length() - inilen);
            et.setSelection(sel > 0 && sel <= et.getText().length() ? sel : et.getText().length());
        } catch (ParseException e) {
            // Empty text: nothing to group.
        }
        et.addTextChangedListener(this);
    }
}
