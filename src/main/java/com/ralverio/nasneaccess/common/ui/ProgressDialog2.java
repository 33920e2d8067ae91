/*
 * Shows a two-page progress dialog. Page 0 shows page1_layout and makes primaryAction the dismiss
 * listener, and page 1 shows page2_layout and makes secondaryAction the listener. Progress is kept
 * in the range 0 to 100 and shown both in the bar and as text with a resource-defined suffix.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class ProgressDialog2 extends BaseDialog {

    protected DismissListener primaryAction = null;
    protected DismissListener secondaryAction = null;

    private int progress = 0;
    private String percentSuffix = "";

    private TextView titleView = null;
    private TextView messageView = null;
    private ProgressBar progressBar = null;
    private TextView percentView = null;


    public ProgressDialog2(Context context,DismissListener primaryAction,
                           DismissListener secondaryAction) {
        super(context, R.layout.dlg_progress2, primaryAction);
        
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;

        titleView = (TextView) findViewById(R.id.dialog_header);
        messageView = (TextView) findViewById(R.id.dialog_message);
        progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
        // With a max of 100, the stored progress value equals the percentage shown.
        progressBar.setMax(100);
        percentView = (TextView) findViewById(R.id.dialog_percent);
       
        // Starts on page 0, reusing the header text the layout already contains as the title.
        showPage(0, (String)titleView.getText());
        
        // The suffix must be loaded before updateProgress. Until then percentSuffix is an empty
        // string.
        percentSuffix = context.getResources().getString(R.string.percent_suffix);
        
        updateProgress();
    }

    private void updateProgress() {
        if (progressBar != null && percentView != null) {
            String percentString = String.valueOf(progress) + percentSuffix;

            progressBar.setProgress(progress);
            percentView.setText(percentString);
        }
    }

    public void setProgress(int value) {
        // Values outside 0 to 100 are ignored and the last valid value is kept. For example,
        // setProgress(150) leaves the display unchanged.
        if (value >= 0 && value <= 100) {
            progress = value;
            updateProgress();
        }
    }

    public void showPage(int page, String message) {
        
        LinearLayout page1 = (LinearLayout) findViewById(R.id.page1_layout);
        LinearLayout page2 = (LinearLayout) findViewById(R.id.page2_layout);

        titleView.setText(message);
        
        // Any page number other than 0 or 1 only changes the title. Page visibility and
        // dismissListener stay as they were.
        if (page == 0) {
            page1.setVisibility(View.VISIBLE);
            page2.setVisibility(View.GONE);

            dismissListener = primaryAction;
        }
        else if (page == 1) {
            page1.setVisibility(View.GONE);
            page2.setVisibility(View.VISIBLE);

            dismissListener = secondaryAction;
        }

    }
    
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
