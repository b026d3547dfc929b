/*
 * Runs while the device dreams. Unless the screen-off timeout is Integer.MAX_VALUE, it shows a
 * layout whose message counts down 30 seconds, then hides the message and puts the device to sleep
 * by injecting a sleep key on a separate thread. mCanTurnOff links the callbacks:
 * onDreamingStarted sets it, onDreamingStopped clears it, and the timer's onFinish acts only while
 * it is still set.
 */
package com.lanvetix.android.system;

import android.app.Instrumentation;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvetix.android.logger.events.USPLogSTBSleep;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;

public class ScreenDreamService extends DreamService {

  private static final int COUNT_DOWN_TIMER = 30 * 1000;
  private static final int COUNT_DOWN_INTERVAL = 1 * 1000;
  private Boolean mCanTurnOff;
  private TextView mTimeoutMessage;

  private static void wakeUpDevice() {
    Log.d("ScreenDreamService", "Wakeup called...");
    Instrumentation wakeup = new Instrumentation();
    wakeup.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);
    USPLogSTBSleep.dreamLog("Disabling Dream: Waking up the device...", false);
  }

  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();

    // ==============  Check current state, if system user not available, abort instrumentation /start
    try {
      // A timeout of Integer.MAX_VALUE ends the method before any content or timer is set up. If
      // the setting is missing, the exception is only printed and the dream continues.
      if (Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) == Integer.MAX_VALUE) {

        //---- No system user, exit
        USPLogSTBSleep.ATVBuildAbortLog("ATV build, no system user, abort instrumentation sendKeyDownUpSync!");
        return;
      }
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    // ==============  Check current state, if system user not available, abort instrumentation /end

    USPLogSTBSleep.dreamLog("Dream continue, entering dream state...", false);
    Log.d("ScreenDreamService", "Dream continue...");

    setContentView(R.layout.screen_dream);
    mCanTurnOff = true;

    mTimeoutMessage = findViewById(R.id.timeout_message);
    CountDownTimer countDownTimer = new CountDownTimer(COUNT_DOWN_TIMER, COUNT_DOWN_INTERVAL) {
      public void onTick(long millisUntilFinished) {
        // Whole seconds, truncated: 1,900 ms gives 1 and the singular unit, while 29,999 ms gives
        // 29.
        int seconds = (int) (millisUntilFinished / 1000);
        String time_unit;
        if (seconds <= 1) {
          time_unit = getString(R.string.screen_dream_timeout_unit_second);
        } else {
          time_unit = getString(R.string.screen_dream_timeout_unit_seconds);
        }
        String message = getString(R.string.screen_dream_timeout_message_format, seconds, time_unit);
        mTimeoutMessage.setText(message);
      }

      public void onFinish() {
        if (!mCanTurnOff) {
          return;
        }
        // When the countdown finishes while still dreaming, the message is hidden and the device
        // is put to sleep; the key is injected off the main thread.
        mTimeoutMessage.setVisibility(View.INVISIBLE);
        USPLogSTBSleep.dreamLog("Dream timeout, putting the device to sleep...", false);
        // Here this is the countdown timer, which is passed as the runnable's owner.
        new Thread(new SleepKeyRunnable(this), "ScreenDreamService").start();
      }
    }.start();
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();
    // The countdown is not cancelled here; it keeps ticking, but its onFinish returns early.
    mCanTurnOff = false;
  }
}
