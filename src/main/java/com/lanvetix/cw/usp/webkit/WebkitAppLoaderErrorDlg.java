/*
 * Builds and drives a non-cancelable error dialog for the webkit loader, tied to one MainActivity
 * and kept as a per-activity singleton. Construction inflates the layout, binds its text views and
 * fills them with the current time and online status. refreshStatus later repeats that and can
 * replace the error text, with each view update posted to the activity's UI thread. start shows
 * the dialog and hides the retry button and check-network text; a runnable posted five seconds
 * later shows them again and re-shows the dialog if it was closed. stop cancels the dialog and
 * drops that runnable, and the retry button calls checkNetwork, which clears
 * WebkitAppLoader.errorDialogShown only when the device is offline.
 */
package com.lanvetix.cw.usp.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvetix.android.network.NetworkUtility;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;

import java.util.Calendar;
import java.util.Date;

public class WebkitAppLoaderErrorDlg extends View
{
    /* logging specifics */
    public static final String TAG = "WebkitAppLoader";

    /**
     * Milliseconds that the retry button and check-network text stay hidden after start.
     */
    private int mCheckNetworkDelay = 5000;

    private static WebkitAppLoaderErrorDlg mSingleton = null;
    private AlertDialog mAlertDialog;
    private View mDialogView;
    private TextView mNoticeMessage;
    private TextView mErrorMessage;
    private TextView mCheckNetwork;
    private Runnable mCheckNetworkRunnable;
    private Handler mHandler;
    private TextView mTime;
    private TextView mStatus;
    private LinearLayout mGrid;

    private MainActivity mMainActivity;

    // Constructor.
    private WebkitAppLoaderErrorDlg(MainActivity mainActivity)
    {
        super(App.getContext());

        mMainActivity = mainActivity;
        mHandler = new Handler();

        // mMainActivity is assigned first because createAlert reads it, and the views are looked
        // up only afterwards because createAlert is what inflates mDialogView.
        createAlert();

        mNoticeMessage = mDialogView.findViewById(R.id.network_notice);
        mGrid = mDialogView.findViewById(R.id.network_grid);
        mErrorMessage = mDialogView.findViewById(R.id.network_error);
        mStatus = mDialogView.findViewById(R.id.network_status);
        mTime = mDialogView.findViewById(R.id.network_time);
        mCheckNetwork = mDialogView.findViewById(R.id.check_network);
        mCheckNetwork.setText(R.string.webkit_loader_network_check_atv);

        updateCurrentTime();
        updateNetworkStatus();
    }

    private void displayTime(Date date)
    {
        mTime.setText(date.toLocaleString());

        // If year is less than 2020 display it in red color
        final Calendar cal = Calendar.getInstance();
        // The colour depends on the year of a fresh Calendar: 2020 or later gives green, and
        // earlier years give red.
        if (cal.get(Calendar.YEAR) > 2019)
        {
            mTime.setTextColor(mMainActivity.getResources().getColor(R.color.green_500, mMainActivity.getTheme()));
        }
        else
        {
            mTime.setTextColor(mMainActivity.getResources().getColor(R.color.red_500, mMainActivity.getTheme()));
        }
    }

    private void displayErrorMessage(String message)
    {
        mErrorMessage.setText(message);
    }

    /*
     * Create Error dialog
     */
    private void createAlert()
    {
        int overlay;
        // checkSelfPermission returns 0 when the permission is granted; in that case the window
        // type becomes 2003, otherwise it becomes 2.
        if (ContextCompat.checkSelfPermission(App.getContext(), "android.permission.SYSTEM_ALERT_WINDOW") == 0)
            overlay = 1;
        else
            overlay = 0;

        if (overlay != 0)
            overlay = 2003;
        else
            overlay = 2;

        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity, R.style.DialogTheme);

        mDialogView = mMainActivity.getLayoutInflater().inflate(R.layout.webkit_loader_dialog, null);
        builder.setView(mDialogView);
        // Back presses and outside touches cannot dismiss the dialog, but the retry button still
        // closes it, as AlertDialog buttons do, after calling checkNetwork.
        builder.setCancelable(false);
        builder.setPositiveButton(mMainActivity.getString(R.string.network_dialog_button_retry), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                checkNetwork();
            }
        });

        mAlertDialog = builder.create();
        // The window type is set here, before the dialog is first shown.
        mAlertDialog.getWindow().setType(overlay);
    }

    /*
     * Return Singleton for WebkitAppLoaderErrorDlg, made anew for a new activity
     */
    public static WebkitAppLoaderErrorDlg getInstance(MainActivity mainActivity)
    {
        // A new instance with a freshly built dialog is made on first use and whenever the caller
        // passes a different activity from the one it holds.
        if (mSingleton == null || mSingleton.mMainActivity != mainActivity)
        {
            synchronized (WebkitAppLoaderErrorDlg.class)
            {
                mSingleton = new WebkitAppLoaderErrorDlg(mainActivity);
            }
        }

        return mSingleton;
    }

    private void hideCheckNetwork()
    {
        // Only removes a runnable that is still pending; once it has run, nothing is undone and
        // the retry button stays visible.
        if (mCheckNetworkRunnable != null)
        {
            mHandler.removeCallbacks(mCheckNetworkRunnable);
        }
    }

    private void refreshStatus()
    {
        refreshStatus(null);
    }

    private void setErrorDialogTime(Date date)
    {
        // Posted to the UI thread because views may only be changed there, so callers can invoke
        // this from any thread.
        mMainActivity.runOnUiThread(() -> displayTime(date));
    }

    private void setErrorMsg(String errorMsg)
    {
        mMainActivity.runOnUiThread(() -> displayErrorMessage(errorMsg));
    }

    private void showCheckNetwork()
    {
        Button ok = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mCheckNetwork.setVisibility(View.GONE);
        ok.setVisibility(View.GONE);

        // The runnable captures the button fetched above. If the dialog was closed in the
        // meantime, it rebuilds the dialog with createAlert and shows it again, so a start that is
        // never stopped keeps the dialog on screen.
        mCheckNetworkRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mCheckNetwork.setVisibility(View.VISIBLE);
                ok.setVisibility(View.VISIBLE);
                ok.requestFocus();

                if (!mAlertDialog.isShowing())
                {
                    createAlert();
                    mAlertDialog.show();
                }
            }
        };

        // Handler() was bound to the constructing thread's looper, so the runnable runs there
        // after mCheckNetworkDelay, which is 5000 ms by default.
        mHandler.postDelayed(mCheckNetworkRunnable, mCheckNetworkDelay);
    }

    private void updateCurrentTime()
    {
        setErrorDialogTime(Calendar.getInstance().getTime());
    }

    private void updateNetworkStatus()
    {
        mMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (NetworkUtility.isOnline(mMainActivity))
                {
                    mStatus.setTextColor(mMainActivity.getResources().getColor(R.color.green_500, mMainActivity.getTheme()));
                    mStatus.setText(R.string.webkit_loader_network_connected);
                }
                else
                {
                    mStatus.setTextColor(mMainActivity.getResources().getColor(R.color.red_500, mMainActivity.getTheme()));
                    mStatus.setText(R.string.network_error);
                }
            }
        });
    }

    public void checkNetwork()
    {
        // When the device is online, the flag is left unchanged.
        if (!NetworkUtility.isOnline(App.getContext()))
        {
            WebkitAppLoader.errorDialogShown = false;
        }
    }

    public boolean isStarted()
    {
        return mAlertDialog.isShowing();
    }

    public void setListener(DialogInterface.OnKeyListener listener)
    {
        mAlertDialog.setOnKeyListener(listener);
    }

    public void start()
    {
        Log.v(TAG, "Error dialog started");

        // Returning early for a dialog that is already showing means repeated starts post no extra
        // runnable.
        if (mAlertDialog.isShowing())
        {
            return;
        }

        mAlertDialog.show();

        showCheckNetwork();
    }

    public void stop()
    {
        Log.v(TAG, "Error dialog stopped");

        // The pending runnable must be removed as well, or it would re-create and show the dialog
        // once its delay ends.
        mAlertDialog.cancel();

        hideCheckNetwork();
    }

    public void toggleStatus()
    {
        // INVISIBLE counts as not GONE, so a grid in that state becomes GONE.
        mGrid.setVisibility((mGrid.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
    }

    public void refreshStatus(String message)
    {
        // A null or empty message keeps the previous error text, while the time and network status
        // are refreshed in every case.
        if (message != null && !message.isEmpty())
        {
            setErrorMsg(message);
        }

        updateCurrentTime();
        updateNetworkStatus();
    }
}
