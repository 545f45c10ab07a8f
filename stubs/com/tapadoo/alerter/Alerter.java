// Stand-in for Alerter: shows the alert text as a coloured banner at the top of the activity's window for the
// duration (one at a time), optionally swiped away sideways, with a short vibration if allowed.
package com.tapadoo.alerter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Alerter {
    private static final String TAG = "alerterBanner";
    private final Activity activity;
    private CharSequence text;
    private int backgroundColor = Color.DKGRAY;
    private long duration = 3000;
    private boolean swipeToDismiss, vibrate;

    private Alerter(Activity activity) { this.activity = activity; }

    public static Alerter create(Activity activity) { return new Alerter(activity); }

    public Alerter setText(CharSequence text) { this.text = text; return this; }

    public Alerter setBackgroundColorInt(int color) { backgroundColor = color; return this; }

    public Alerter setDuration(long milliseconds) { duration = milliseconds; return this; }

    public Alerter enableSwipeToDismiss() { swipeToDismiss = true; return this; }

    public Alerter enableVibration(boolean vibrate) { this.vibrate = vibrate; return this; }

    /** The banner has no icon anyway. */
    public Alerter hideIcon() { return this; }

    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View previous = decor.findViewWithTag(TAG);
        if (previous != null) decor.removeView(previous);
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        TextView banner = new TextView(activity);
        banner.setTag(TAG);
        banner.setText(text);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(backgroundColor);
        banner.setPadding(padding, Math.round(32 * density), padding, padding);
        // The banner appears at once, without Alerter's slide-in animation, and shows only the
        // text, with no title or icon.
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The banner is removed at once, without the slide-out animation Alerter plays when an
        // alert hides.
        Runnable hide = () -> decor.removeView(banner);
        new Handler(Looper.getMainLooper()).postDelayed(hide, duration);
        if (swipeToDismiss) banner.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: downX = e.getRawX(); break;
                    case MotionEvent.ACTION_MOVE: v.setTranslationX(e.getRawX() - downX); break;
                    default:
                        if (Math.abs(v.getTranslationX()) > v.getWidth() / 3f) hide.run();
                        else v.setTranslationX(0);
                }
                return true;
            }
        });
        if (vibrate && activity.checkPermission(Manifest.permission.VIBRATE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(50);
        }
    }
}
