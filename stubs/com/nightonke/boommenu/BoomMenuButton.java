// Stand-in for BoomMenu's BoomMenuButton (not served by any registry): a round button in its
// colour showing one bar for each piece. Tapped, it opens the buttons its builders describe, one
// under another in a popup; tapping one closes the popup and calls that builder's listener with
// the builder's index. getBoomButtons() lists the open buttons (none while closed).
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends View {
    private final List<HamButton.Builder> builders = new ArrayList<>();
    private final ArrayList<BoomButton> boomButtons = new ArrayList<>();
    private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.HAM_1;
    private int normalColor = 0xff3f51b5;
    private boolean shadowEffect = true;
    private float buttonRightMargin;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BoomMenuButton(Context context) {
        super(context);
        setClickable(true);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    // Ham is the only kind of button.
    public void setButtonEnum(ButtonEnum buttonEnum) {
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    // Ham buttons always open one under another.
    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
    }

    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    public void clearBuilders() {
        builders.clear();
    }

    public ArrayList<BoomButton> getBoomButtons() {
        return new ArrayList<>(boomButtons);
    }

    public void setShadowEffect(boolean shadowEffect) {
        this.shadowEffect = shadowEffect;
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    // Right margin of the opened buttons, in pixels.
    public void setButtonRightMargin(float margin) {
        buttonRightMargin = margin;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        boom();
        return true;
    }

    private void boom() {
        if (builders.isEmpty()) {
            return;
        }
        Context context = getContext();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        boomButtons.clear();
        for (int i = 0; i < builders.size(); i++) {
            final HamButton button = builders.get(i).build(context, i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    button.onBoomButtonClick();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, i == 0 ? 0 : Util.dp2px(8), (int) buttonRightMargin, 0);
            list.addView(button, lp);
            boomButtons.add(button);
        }
        dialog.setContentView(list);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                boomButtons.clear();
            }
        });
        dialog.show();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Util.dp2px(56);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float shadow = shadowEffect ? Util.dp2px(2) : 0;
        float r = Math.min(getWidth(), getHeight()) / 2f - shadow;
        paint.setStyle(Paint.Style.FILL);
        if (shadowEffect) {
            paint.setColor(0x44000000);
            canvas.drawCircle(cx, cy + shadow, r, paint);
        }
        paint.setColor(normalColor);
        canvas.drawCircle(cx, cy, r, paint);
        // one bar for each piece
        paint.setColor(0xffffffff);
        int n = piecePlaceEnum.pieceNumber();
        float barW = r, barH = r / 8, gap = r / 6;
        float top = cy - (n * barH + (n - 1) * gap) / 2;
        for (int i = 0; i < n; i++) {
            float y = top + i * (barH + gap);
            canvas.drawRect(cx - barW / 2, y, cx + barW / 2, y + barH, paint);
        }
    }
}
