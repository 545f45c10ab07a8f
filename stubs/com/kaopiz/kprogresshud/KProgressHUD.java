// Stand-in for KProgressHUD: a plain Dialog holding a ProgressBar (spinner, or a bar for the determinate
// style) and an optional label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private boolean cancellable = true;
    private int maxProgress = 100, progress;
    private Dialog dialog;
    private ProgressBar bar;

    private KProgressHUD(Context context) { this.context = context; }

    public static KProgressHUD create(Context context) { return new KProgressHUD(context); }

    public static KProgressHUD create(Context context, Style style) { return create(context).setStyle(style); }

    public KProgressHUD setStyle(Style style) { this.style = style; return this; }

    public KProgressHUD setLabel(String label) { this.label = label; return this; }

    public KProgressHUD setCancellable(boolean cancellable) { this.cancellable = cancellable; return this; }

    public KProgressHUD setMaxProgress(int maxProgress) { this.maxProgress = maxProgress; return this; }

    public void setProgress(int progress) {
        this.progress = progress;
        if (bar != null) bar.setProgress(progress);
    }

    public KProgressHUD show() {
        if (isShowing()) return this;
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        // The determinate style draws a horizontal bar here rather than KProgressHUD's ring, and
        // the plain Dialog has no dark rounded HUD background.
        bar = determinate ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) : new ProgressBar(context);
        bar.setIndeterminate(!determinate);
        bar.setMax(maxProgress);
        bar.setProgress(progress);
        box.addView(bar, new LinearLayout.LayoutParams(determinate ? padding * 8 : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (label != null) {
            TextView text = new TextView(context);
            text.setText(label);
            box.addView(text);
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(cancellable);
        dialog.show();
        return this;
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    public void dismiss() {
        if (isShowing()) dialog.dismiss();
    }
}
