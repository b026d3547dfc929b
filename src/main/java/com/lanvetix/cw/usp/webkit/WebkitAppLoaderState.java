package com.lanvetix.cw.usp.webkit;

import android.util.Log;

/**
 * Holds the loader's current state. Setting ERROR blocks the calling thread until another thread
 * sets CHECKING or EXITING.
 */
public class WebkitAppLoaderState
{
    public static final int READY_TO_START = 0x01;
    public static final int CHECKING = 0x02;
    public static final int LOADING = 0x03;
    public static final int ERROR = 0x04;
    public static final int EXITING = 0x05;

    public static final String TAG = "WebkitAppLoader";

    /* loadingState contains state of the webkit app */
    private int mLoadingState = 0x00;

    // get current loading state
    public String getCurrentLoadingStateString()
    {
        return getLoadingStateString(mLoadingState);
    }

    // get loading state
    public synchronized int getLoadingState()
    {
        return mLoadingState;
    }

    // check if the app is in the current state
    public boolean isInState(int state)
    {
        return (state == mLoadingState ? true : false);
    }

    // check if the app is NOT in the state
    public boolean isNotInState(int state)
    {
        return (state != mLoadingState ? true : false);
    }

    // setLoadingState: set the loading state
    public synchronized void setLoadingState(Thread webkitThread, int state)
    {
        int oldState = mLoadingState;
        mLoadingState = state;
        Log.v(TAG, String.format("state: %s => %s", getLoadingStateString(oldState), getLoadingStateString(mLoadingState)));

        // Both the ERROR wait and the CHECKING notifyAll use this object's monitor. wait()
        // releases the monitor, so another thread can enter and set CHECKING.
        switch (mLoadingState)
        {
            case CHECKING:
            case EXITING:
                // Wakes every thread parked in the ERROR branch.
                notifyAll();
                break;

            case ERROR:
                try
                {
                    // Blocks the caller until notifyAll from a CHECKING or EXITING transition, or
                    // until it is interrupted.
                    wait();
                }
                catch (InterruptedException e)
                {
                    // wait() cleared the flag: set it again so the caller sees the interrupt.
                    Thread.currentThread().interrupt();
                }

                break;

            default:
                break;
        }
    }

    // getLoadingStateString: return string representation of loading state
    public String getLoadingStateString(int state)
    {
        String stateStr;

        switch (state)
        {
            case READY_TO_START:
                stateStr = "READY_TO_START";
                break;

            case CHECKING:
                stateStr = "CHECKING";
                break;

            case LOADING:
                stateStr = "LOADING";
                break;

            case ERROR:
                stateStr = "ERROR";
                break;

            case EXITING:
                stateStr = "EXITING";
                break;

            default:
                stateStr = "UNKNOWN";
                break;
        }

        return stateStr;
    }

}
