// Stand-in for EasyDialog (not served by any registry): a tip popup. A full-window Dialog shows
// the given layout on the background colour below (GRAVITY_BOTTOM) or else above the attached
// view or screen point, centred on it or across the window less the margins (match parent).
// Shown and dismissed with the given translation and alpha animations; a touch outside (when
// allowed), back or dismiss() dismisses it and calls OnEasyDialogDismissed.onDismissed().
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no arrow toward the anchor and places the tip only below it (GRAVITY_BOTTOM) or else above
 * it, unlike EasyDialog, which draws a triangle pointing at the anchor and can also place the tip
 * to its left or right.
 */
public class EasyDialog {
    public static final int GRAVITY_BOTTOM = 1;
    public static final int DIRECTION_X = 0;

    public interface OnEasyDialogDismissed {
        void onDismissed();
    }

    private final Dialog dialog;
    private final FrameLayout tip;
    // the anchor on screen: left, top, right, bottom
    private final int[] anchor = new int[4];
    private int gravity = GRAVITY_BOTTOM;
    private boolean matchParent;
    private boolean touchOutsideDismiss = true;
    private OnEasyDialogDismissed onEasyDialogDismissed;
    private Animator translationShow, alphaShow, translationDismiss, alphaDismiss;
    private boolean dismissing;

    public EasyDialog(Context context) {
        dialog = new Dialog(context) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tip = new FrameLayout(context);
        tip.setClickable(true);
        FrameLayout root = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                placeTip(this);
            }
        };
        root.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && touchOutsideDismiss) {
                    dismiss();
                }
                return true;
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onEasyDialogDismissed != null) {
                    onEasyDialogDismissed.onDismissed();
                }
            }
        });
    }

    private void placeTip(View root) {
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        int w = tip.getMeasuredWidth(), h = tip.getMeasuredHeight();
        int x = lp.leftMargin;
        if (!matchParent) {
            x = (anchor[0] + anchor[2]) / 2 - at[0] - w / 2;
            x = Math.max(lp.leftMargin, Math.min(x, root.getWidth() - lp.rightMargin - w));
        }
        // Any gravity other than GRAVITY_BOTTOM puts the tip above the anchor here, where
        // EasyDialog would honour its left and right gravities.
        int y = gravity == GRAVITY_BOTTOM ? anchor[3] - at[1] : anchor[1] - at[1] - h;
        tip.layout(x, y, x + w, y + h);
    }

    public EasyDialog setLayout(View layout) {
        tip.removeAllViews();
        tip.addView(layout);
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        tip.setBackgroundColor(color);
        return this;
    }

    public EasyDialog setLocationByAttachedView(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        anchor[0] = at[0];
        anchor[1] = at[1];
        anchor[2] = at[0] + view.getWidth();
        anchor[3] = at[1] + view.getHeight();
        return this;
    }

    public EasyDialog setLocation(int[] location) {
        anchor[0] = anchor[2] = location[0];
        anchor[1] = anchor[3] = location[1];
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        tip.getLayoutParams().width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        return this;
    }

    // Margins in pixels.
    public EasyDialog setMarginLeftAndRight(int left, int right) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
        lp.leftMargin = left;
        lp.rightMargin = right;
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean dismiss) {
        touchOutsideDismiss = dismiss;
        return this;
    }

    public EasyDialog setOnEasyDialogDismissed(OnEasyDialogDismissed listener) {
        onEasyDialogDismissed = listener;
        return this;
    }

    public EasyDialog setAnimationTranslationShow(int direction, int duration, float... values) {
        translationShow = translation(direction, duration, values);
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        alphaShow = ObjectAnimator.ofFloat(tip, View.ALPHA, values).setDuration(duration);
        return this;
    }

    public EasyDialog setAnimationTranslationDismiss(int direction, int duration, float... values) {
        translationDismiss = translation(direction, duration, values);
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        alphaDismiss = ObjectAnimator.ofFloat(tip, View.ALPHA, values).setDuration(duration);
        return this;
    }

    private Animator translation(int direction, int duration, float... values) {
        return ObjectAnimator.ofFloat(tip, direction == DIRECTION_X ? View.TRANSLATION_X : View.TRANSLATION_Y, values)
                .setDuration(duration);
    }

    public EasyDialog show() {
        dismissing = false;
        dialog.show();
        play(translationShow, alphaShow, null);
        return this;
    }

    public EasyDialog dismiss() {
        if (dismissing || !dialog.isShowing()) {
            return this;
        }
        dismissing = true;
        play(translationDismiss, alphaDismiss, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dialog.dismiss();
            }
        });
        return this;
    }

    // Plays the given animations together; the listener hears the end, at once if there is none.
    private void play(Animator a, Animator b, AnimatorListenerAdapter onEnd) {
        List<Animator> items = new ArrayList<>();
        if (a != null) {
            items.add(a);
        }
        if (b != null) {
            items.add(b);
        }
        if (items.isEmpty()) {
            if (onEnd != null) {
                onEnd.onAnimationEnd(null);
            }
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(items);
        if (onEnd != null) {
            set.addListener(onEnd);
        }
        set.start();
    }
}
