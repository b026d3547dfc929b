/*
 * Resolves a host name on a separate low-priority thread so callers wait only a bounded time for
 * the answer. resolveDNS keeps one resolver per domain in a shared map, starts a new thread unless
 * the stored resolver is still running, waits up to the timeout, and reports whether the stored
 * resolver holds an address. The worker writes the address through the synchronized set, which get
 * reads.
 */
package com.lanvetix.cw.util;

import android.net.TrafficStats;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DNSResolver implements Runnable
{
    private static final int DEFAULT_TIMEOUT = 1000;
    static final String TAG = "DNSResolver";

    /**
     * Message of the last UnknownHostException logged by any resolver. The same message is not
     * logged twice in a row, and any successful lookup resets it so that the next failure is
     * logged.
     */
    private static String mLastUnknownHostExceptionLog = "";
    protected static Map<String, DNSResolver> mResolvers = new ConcurrentHashMap<>();

    private InetAddress inetAddr;
    private final int THREAD_ID = 10004;
    private String domain;
    private boolean running = false;
    private boolean timedOut = false;

    public DNSResolver(String domain)
    {
        this.domain = domain;
    }

    private String getResolverLogId()
    {
        return this + ":" + domain;
    }

    public static boolean resolveDNS(String domain)
    {
        return resolveDNS(domain, DEFAULT_TIMEOUT);
    }

    public synchronized InetAddress get()
    {
        return inetAddr;
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isTimedOut()
    {
        return timedOut;
    }

    @Override
    public void run()
    {
        running = true;
        TrafficStats.setThreadStatsTag(THREAD_ID);
        Thread.currentThread().setName(TAG + ":" + domain);
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        Log.d(TAG, getResolverLogId() + ":start ");

        try
        {
            InetAddress addr = InetAddress.getByName(domain);
            set(addr);

            mLastUnknownHostExceptionLog = "";
        }
        catch (UnknownHostException e)
        {
            if (!mLastUnknownHostExceptionLog.equals(e.getMessage()))
            {
                mLastUnknownHostExceptionLog = e.getMessage();
                Log.e(TAG, getResolverLogId() + ":UnknownHostException:", e);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, getResolverLogId() + ":Exception:", e);
        }

        Log.d(TAG, getResolverLogId() + ":exit:");
        running = false;
    }

    public synchronized void set(InetAddress addr)
    {
        inetAddr = addr;
    }

    public void setTimedOut(boolean state)
    {
        timedOut = state;
    }

    public static boolean resolveDNS(String domain, int timeout)
    {
        DNSResolver dnsResolver = mResolvers.get(domain);
        try
        {
            // A resolver still running from an earlier call is reused instead of starting another one
            if (dnsResolver == null || !dnsResolver.isRunning())
            {
                dnsResolver = new DNSResolver(domain);

                mResolvers.put(domain, dnsResolver);

                Thread resolverThread = new Thread(dnsResolver);

                resolverThread.start();

                // join returns after timeout milliseconds even if the lookup continues. The thread
                // keeps running and stays in the map, so the next call for this domain skips
                // starting another thread while it runs.
                resolverThread.join(timeout);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "resolveDNS exception:", e);
        }

        // The address is read even after a timeout, so a late result from an earlier thread
        // counts, and false means no address yet. For example, while an earlier lookup is still
        // running, this call returns at once with whatever that resolver has stored.
        boolean result = (dnsResolver.get() != null);

        Log.d(TAG, "result: " + result);
        return result;
    }
}
