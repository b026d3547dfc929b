/*
 * Injects one KEYCODE_SLEEP down-up pair through Instrumentation each time it runs;
 * ScreenDreamService starts it on its own thread when the dream countdown ends.
 */
package com.lanvetix.android.system;

import android.app.Instrumentation;
import android.os.CountDownTimer;
import android.view.KeyEvent;

class SleepKeyRunnable implements Runnable {

  final CountDownTimer owner;

  SleepKeyRunnable(CountDownTimer timer) {
    owner = timer;
  }

  public void run() {
    Instrumentation sleep = new Instrumentation();
    sleep.sendKeyDownUpSync(KeyEvent.KEYCODE_SLEEP);
  }
}
