/*
 * Runs a thread that checks the webkit app URL can be fetched, notifies subscribers, then asks the
 * AppView to load the app, retrying after failures. The work is steered by numeric states in
 * WebkitAppLoaderState. runWebkitApp sets state 2, and run() then fetches the URL. On failure it
 * moves to 4 and shows the error dialog. On success it dispatches to subscribers and calls load(),
 * which sets 3, and the next pass sets 5 to end the loop. A failed fetch starts a countdown on the
 * UI thread that, through doRecheck, moves state 4 back to 2. A network-available callback does
 * the same. The backoff, the last error message and a static dialog flag are shared between these
 * paths.
 */
package com.lanvetix.cw.usp.webkit;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Network;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.google.api.client.util.ExponentialBackOff;
import com.lanvetix.android.logger.events.USPLogWebkitAppLoadEvent;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.system.USPAppJsInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.util.ReadyForNetworkLoadingEvent;
import com.lanvetix.cw.webapp.AppView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class will call dispatch event to all subscribers if app url fetch
 * is success! Based on this you may want to connect to the OTA server.
 */
public class WebkitAppLoader  extends Thread implements NetworkReceiver.ActiveNetworkStateListener, DialogInterface.OnKeyListener {

	/**
	 * Static, so it is shared by every loader. It keeps the dialog from being shown twice and is
	 * cleared when run() exits.
	 */
	public static boolean errorDialogShown = false;

	private WebkitAppLoaderState state = new WebkitAppLoaderState();

	public static final String TAG = "WebkitAppLoader";
	/**
	 * Fixed recheck delay used while the network is reported offline, instead of the backoff.
	 */
	public static final int DEFAULT_NO_NETWORK_RECHECK_TIMEOUT_MS = 1000;
	private String mLastErrorMessage = "";
	/**
	 * Static. It keeps the last action passed to runWebkitApp so that load() can log it.
	 */
	private static String loadingAction = "";
	
	private static WebkitAppLoader mSingleton;
	
	/**
	 * Static, so subscribers can register before any loader exists. A copy-on-write list lets
	 * subscribe() run while dispatch() iterates on the loader thread.
	 */
	private static CopyOnWriteArrayList<ReadyForNetworkLoadingEvent> readyForNetworkLoadingEventSubscribers = new CopyOnWriteArrayList<ReadyForNetworkLoadingEvent>();
	boolean isNetworkOnline = false;
	boolean isNTPSynced = false;
	int lastYear = Calendar.getInstance().get(Calendar.YEAR);
	private CountDownTimer autoRetryTimer;

	private ExponentialBackOff loadBackOff;
	private WebkitAppLoaderErrorDlg mErrorDialogView;
	Context context = null;
	MainActivity mMainActivity;
	AppView mAppView;

	private WebkitAppLoader (String name, MainActivity mainActivity, AppView appView, WebkitAppLoaderErrorDlg errorDialog) {
		super(name);
		context = App.getContext();

		// backoff used between rechecks of the webkit app url
		ExponentialBackOff.Builder builder = new ExponentialBackOff.Builder();

		// Intervals start at 3000 ms ±10% (2700–3300 ms) and double each time (6000, 12000,
		// 24000), capped at 30000 ms. After 60 s of elapsed time the backoff returns STOP.
		builder.setInitialIntervalMillis(3000);
		builder.setMaxElapsedTimeMillis(60 * 1000);
		builder.setMaxIntervalMillis(30 * 1000);
		builder.setMultiplier(2.0);
		builder.setRandomizationFactor(0.1);
		
		loadBackOff = builder.build();

		mMainActivity = mainActivity;
		mAppView = appView;

		mErrorDialogView = errorDialog;
		// Routes the dialog's key events to onKey.
		mErrorDialogView.setListener(this);

		// Starts in state 1, the only state in which runWebkitApp calls start().
		setLoadingState(1);
	}

	private void showErrorDialog() {
		if(!mMainActivity.isFinishing()) {
			mErrorDialogView.start();
		}
	}

	/**
	 * This will run the recheck after countdown_time in ms.
	 */
	private void startAutoRetryTimer(long countdown_time) {

		// Only one retry countdown runs per loader, so a new failure replaces a pending one.
		if (autoRetryTimer != null) {
			autoRetryTimer.cancel();
		}

		// Ticks every 1000 ms. Both callbacks hop to the UI thread to update the dialog.
		autoRetryTimer = new CountDownTimer(countdown_time, 1000) {

			private void refreshStatusAndScheduleRecheck() {
				mErrorDialogView.refreshStatus(mLastErrorMessage);
				// A Handler built without a looper binds to the current thread, which here is the
				// UI thread. The recheck fires one second after the final status refresh.
				new Handler().postDelayed(() -> recheckFromTimer(), 1000);
			}

			private void recheckFromTimer() {
				doRecheck();
			}

			private void refreshStatusOnTick(long untilFinished) {
				// For example, with a 3000 ms countdown the tick at about 1000 ms left is skipped,
				// so a "0" is never shown just before the retry.
				if (untilFinished > 1000) {
					// this prevents showing message countdown 0 right before the retry is about to happen
					mErrorDialogView.refreshStatus(mLastErrorMessage);
				}
			}

			@Override
			public void onFinish() {
				mMainActivity.runOnUiThread(()-> {

					refreshStatusAndScheduleRecheck();
				});
			}
			@Override
			public void onTick(long millisUntilFinished) {
				mMainActivity.runOnUiThread(()-> {
					refreshStatusOnTick(millisUntilFinished);
				});
			}
		};
		autoRetryTimer.start();
	}


	// #### CONN ##
	
	private void dispatch () {
		// Runs on the loader thread. An exception from one subscriber is logged and the rest are
		// still called.
		for (ReadyForNetworkLoadingEvent s : readyForNetworkLoadingEventSubscribers) {
			try {
				s.onReadyForNetworkLoadingEvent();
			} catch (Exception e) {
				Log.e(TAG, "Event dispatch failed", e);
			}
		}
	}


	// #### API ##
	

	public static WebkitAppLoader factory (MainActivity mainActivity, AppView appView, WebkitAppLoaderErrorDlg errorDialog) {
		return new WebkitAppLoader(TAG, mainActivity, appView, errorDialog);
	}

	
	// #### DELAYS ##
	
	
	private long getReCheckTimeout (Exception e) {
		// Offline gives a flat 1000 ms; online takes the next backoff interval.
		return !isNetworkOnline ? DEFAULT_NO_NETWORK_RECHECK_TIMEOUT_MS : getBackoffInterval();  
	}

	private void scheduleReCheck () {
		this.scheduleReCheck(null);
	}
	
	private void setLoadingState(int loadingState){
		state.setLoadingState(this, loadingState);
	}


	
	// #### EVENTS ##
	
	
	public static void subscribe (ReadyForNetworkLoadingEvent s) { 
		// Adding the same subscriber twice makes it receive two callbacks per dispatch.
		readyForNetworkLoadingEventSubscribers.add(s);
	}


    // #### IMPL ##

	protected void backoff () {
	    try {
	
	    	long interval = this.getBackoffInterval();
	    	
	    	Log.v(TAG, "backoff: " + interval + "ms");
	    	
	        // Sleeps whichever thread calls it and advances the shared backoff. An interrupt is
	        // logged and the method returns early.
	        Thread.sleep(interval);
	
	    } catch (InterruptedException e) {
	    	Log.v(TAG, "backoff interrupted: ", e);
	    }
	}

	protected boolean check () {

		// On failure the fetch has already scheduled a recheck; this adds the error dialog on top.
		if (this.checkWebkitAppUrlIsFetchable()) {
			return true;
		}
		loadWebkitAppErrorDialog ();
		return false;
	}

	public boolean checkLoadingResult () {
		// Moves to state 5, which ends the run() loop. The result is always true.
		this.stopLoader();
		return true;
	}

	protected boolean checkWebkitAppUrlIsFetchable () {

		String urlToFetchStr = USPFramework.getWebkitAppUrl();
		Log.i(TAG, "Checking: " + urlToFetchStr);

		// Local file URLs count as fetchable without any network request.
		if (urlToFetchStr.startsWith("file://")) {
			return true;
		}

		try {

			OkHttpClient client = new OkHttpClient();

			Request.Builder request = new Request.Builder();
			request.url(urlToFetchStr);
			// Synchronous call on the caller's thread. The body is read before the status is
			// checked.
			Response response = client.newCall(request.build()).execute();
			String cacheData = response.body().string();

			if (response.isSuccessful()) {

				// A successful status with an empty body still counts as a failure and schedules a
				// recheck.
				if (cacheData == null || "".equals(cacheData)) {
					this.mLastErrorMessage = "Unable to fetch index_html";
					USPLogWebkitAppLoadEvent.logError("status", this.mLastErrorMessage, urlToFetchStr, USPFramework.getWebkitAppName());
					scheduleReCheck();
					return false;
				}
				else {
					return true;
				}

			} else {

				this.mLastErrorMessage = "Fetch index_html not success. Response code: " + response.code();
				USPLogWebkitAppLoadEvent.logError("status", this.mLastErrorMessage, urlToFetchStr, USPFramework.getWebkitAppName());
				scheduleReCheck();
				return false;
			}
		} catch (Exception e) {
			// Gives text like "class java.net.UnknownHostException: <message>", since
			// Class.toString() adds the "class " prefix.
			this.mLastErrorMessage = e.getClass().toString()
					+ ": "
					+ e.getLocalizedMessage();
			USPLogWebkitAppLoadEvent.logError("status", this.mLastErrorMessage, urlToFetchStr, USPFramework.getWebkitAppName());
			this.scheduleReCheck(e);
			return false;
	    }
	}
	

	public void doRecheck() {
		
		// state 4: error
		if (state.isNotInState(4)) {	
			// Only the error state (4) is moved back to checking, so timers or network events in
			// any other state do nothing.
			Log.v(TAG, "Recheck NOT scheduled. Must be in WebkitAppLoaderState.ERROR state to reschedule. Currently in state: " + state.getCurrentLoadingStateString());
			return;
		}
		
		Log.v(TAG, "Recheck!");
		
		// State 2 makes the next pass of run() fetch the URL again.
		state.setLoadingState(this, 2);		
	}


    /**
     * Next backoff interval
     * 
     * @return 
     */
	protected long getBackoffInterval () {	      
        try {
            long r = this.loadBackOff.nextBackOffMillis();
            // Once 60 s have elapsed the backoff resets and starts again from about 3000 ms, so
            // rechecks never stop.
            if (r == ExponentialBackOff.STOP) {
                loadBackOff.reset();
                r = loadBackOff.nextBackOffMillis();
            }
            return r;
        }
        catch (Exception e) {
            // Falls back to the 60000 ms maximum elapsed time.
            return loadBackOff.getMaxElapsedTimeMillis();
        }
	}

	protected void load () {
		Log.i(TAG, "Loading: " + USPFramework.getWebkitAppUrl());
		
        // Set before asking the view to load, so the next loop pass calls checkLoadingResult.
        setLoadingState(3);
		if (mAppView != null) {
			// A false result is logged as an empty app URL. The state stays 3 either way.
			if (!mAppView.doLoadWebkitApp()) {
				USPLogWebkitAppLoadEvent.log(loadingAction, USPAppJsInterface.getLoadingStatusString(), "webkit app url is empty!", USPFramework.getWebkitAppName());
			}
		} else {
			Log.w(TAG, "mAppView is null");
		}
	}


	protected void loadWebkitAppErrorDialog () {
		// The static flag keeps the dialog to one showing until run() exits.
		if (errorDialogShown) {
			return;
		}
		
		errorDialogShown = true;
		
		mMainActivity.runOnUiThread(() -> { 
			showErrorDialog ();
		});
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// The blue programme key toggles the dialog's status view and consumes the event.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
			if (mErrorDialogView != null) {
				mErrorDialogView.toggleStatus();
				return true;
			}
		}
		
		return false;
	}


	@Override
	public void onNetworkAvailable(Network network) {
		this.isNetworkOnline = true;
		// Restarts checking only when the loader is in the error state.
		this.doRecheck();
	}


	@Override
	public void onNetworkUnavailable() {
		this.isNetworkOnline = false;
	}


	@Override
	public void run() {
		
		Log.v(TAG, "run");
		
		do {
			
			Log.v(TAG, "run loop");
			
			switch (state.getLoadingState()) {

				// prepare to check
				case 2:
					
					// A failure leaves the loop running in state 4 until a timer or network event
					// moves it back to 2.
					if (!check()) {
						setLoadingState(4);
						break;
					}

				// notify subscribers
				dispatch();

				// Start loading webkit app!
				load();
				
				break;

			// loading
			case 3:

					// State 3 always ends in state 5, so the loop exits on the next condition
					// check.
					checkLoadingResult();
				
				break;
			}
			
			// state 5: stopped
			if (state.isNotInState(5)) {
				
				// Refreshes the dialog with the last error on each pass of the loop until the
				// loader stops.
				if (mErrorDialogView != null) {
					mErrorDialogView.refreshStatus(mLastErrorMessage);
				}	
			}
			
		}
		while (state.isNotInState(5));
				
		{
			// Returns to state 1, the state runWebkitApp checks before calling start().
			setLoadingState(1);
		}
				
		Log.v(TAG, "exit");

		//when we exit reset the dialog view
		if(errorDialogShown) {
			// Clears the shared flag and closes the dialog so a later failure can show it again.
			errorDialogShown = false;
			mErrorDialogView.stop();
		}
	}

	public synchronized void runWebkitApp (String action){
		boolean startThread = false;

		// In any other state the running loop just picks up state 2 on its next pass.
		if(state.isInState(1)){
			startThread = true;
		}
		setLoadingState(2);
		if (startThread) {
			this.start();
		}

		loadingAction = action;

		USPLogWebkitAppLoadEvent.log(loadingAction, USPAppJsInterface.getLoadingStatusString(), USPFramework.getWebkitAppUrl(), USPFramework.getWebkitAppName());
	}

	@Override
	public synchronized void start() {
		try {
			// A second start() on the same thread throws. That is caught and logged here, and the
			// network listener is then not added.
			super.start();
			NetworkReceiver.get().addListener(this);
		} catch (Exception e) {
			Log.e(TAG, "start:", e);
		}
	}
	
	public void stopLoader () {
		setLoadingState(5);
	}


	private void scheduleReCheck (Exception e) {

		// The delay is computed on the calling thread. The timer is created on the UI thread
		// because a CountDownTimer needs a thread with a Looper.
		long sleepInterval = getReCheckTimeout (e);
		Log.i(TAG, "Recheck scheduled in: " + sleepInterval + " ms");
		this.mMainActivity.runOnUiThread(()->
                startAutoRetryTimer(sleepInterval)
		);

	}
}
