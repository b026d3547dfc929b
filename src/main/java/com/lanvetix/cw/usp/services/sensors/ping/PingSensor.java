package com.lanvetix.cw.usp.services.sensors.ping;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One thread per target. Each pass runs a short ping series as a child process and reports every
 * parsed line to the monitor. It then waits 60 s, or 5 s after an error, until shutdown().
 */
public class PingSensor extends Thread
{
    private final String TAG = PingSensor.class.getSimpleName();

    private final long PINGER_RETRY_FREQUENCY_ON_ERROR;
    private final long PINGER_RETRY_FREQUENCY_ON_WAIT_FOR_NEW_LOG_LINE;
    private final long PINGER_INTERVAL;

    private final USP_PingMonitor mMonitor;
    private final PingTarget mTarget;
	private boolean doRun = true;
	private String pingerCommand;

	// last ping begin -----------------------------
	public static final int ICMP_TIMEOUT = Integer.MAX_VALUE;
    private double icmp_rtt = ICMP_TIMEOUT;
	private int icmp_seq = -1;
	private int icmp_ttl = -1;
    // inner parameters

	private final int icmp_packet_size = 64;
	private final int icmp_send_interval = 1;
	private final int icmp_response_timeout = 1;
	/**
	 * Five 64-byte probes one second apart, each waiting up to one second, so a series lasts about
	 * five seconds.
	 */
	private final int icmp_count = 5;

    // ------------------------------------------- last_ping_end
	// ping stats ------------------------------------------
	//end of last ping series
	private int packets_sent;
	private int responses_received;
	private int packet_loss_percentage;

	private double rtt_stats_min;
	private double rtt_stats_avg;
	private double rtt_stats_max;
	private double rtt_stats_mdev;
	// ------------------------- ping stats end


	PingSensor(PingTarget ping_target, USP_PingMonitor monitor)
	{
        PINGER_RETRY_FREQUENCY_ON_ERROR = 5000;
        PINGER_RETRY_FREQUENCY_ON_WAIT_FOR_NEW_LOG_LINE = 1000;
        PINGER_INTERVAL = 60000;

		// set target
		mTarget = ping_target;
		mMonitor = monitor;
	}

	// syntax ping
	// packets_sent, responses_received, packet_loss_percentage
	// 198 packets transmitted, 196 received, 1% packet loss, time 197435ms
	private boolean parsePacketLossStats(String line)
    {
	    // Example: "198 packets transmitted, 196 received, 1% packet loss, time 197435ms" gives
	    // 198, 196 and 1. The "+3 errors" field that ICMP errors add before the loss is skipped.
	    // Other layouts keep the previous values, but the monitor is still notified.
	    if(line.contains("packets transmitted"))
        {
            String[] fields = line.replaceFirst(", \\+\\d+ errors", "").split(", ", 4);
            if (fields.length == 4)
            {
                packets_sent = Integer.parseInt(fields[0].replace(" packets transmitted", ""));
                responses_received = Integer.parseInt(fields[1].replace(" received", ""));
                packet_loss_percentage = Integer.parseInt(fields[2].replace("% packet loss", ""));
            }
            mMonitor.notifyPingPacketLossStats(this);
            return true;
        }
	    else
            return false;
    }

    // syntax ping
	private boolean parsePingRTTStats(String line)
    {
	    if(line.startsWith("rtt "))
        {
            // rtt min/avg/max/mdev = 30.162/31.029/35.963/0.970 ms
            String fields[] = line.split("= ", 2);
            if ( fields.length == 2 )
            {
                String what_left = fields[1];
                // 30.162/31.029/35.963/0.970
                fields = what_left.split(" ", 2);
                if ( fields.length == 2 )
                {
                    what_left = fields[0];
                    fields = what_left.split("/", 4);
                    if(fields.length == 4 )
                    {
                        rtt_stats_min = Double.parseDouble(fields[0]);
                        rtt_stats_avg = Double.parseDouble(fields[1]);
                        rtt_stats_max = Double.parseDouble(fields[2]);
                        rtt_stats_mdev = Double.parseDouble(fields[3]);
                    }
                }
            }
            mMonitor.notifyPingRTTStats(this);
            return true;
        }
	    else
            return false;
	}

	// syntax ping
    private boolean parsePingResponseRTT(String line)
    {
    	/* 64 bytes from 203.0.113.10: icmp_seq=0 ttl=53 time=38.72 ms */
        // Only replies carry time=; "no answer yet for icmp_seq=N" is left to the timeout parser.
        if(!(line.contains("icmp_seq=") && line.contains("time=")))
        	return false;
        String fields[] = line.split(": ", 2);
        if (fields.length == 2)
        {
            String what_right = fields[1];
            fields = what_right.split(" ", 3 );
            if ( fields.length == 3 )
            {
                String icmp_seq_s = fields[0];
                String icmp_ttl_s = fields[1];
                String icmp_rtt_s = fields[2];
                fields = icmp_seq_s.split("=", 2);
                if ( fields.length == 2 )
                    icmp_seq = Integer.parseInt(fields[1]);
                fields = icmp_ttl_s.split("=", 2);
                if ( fields.length == 2 )
                    icmp_ttl = Integer.parseInt(fields[1]);
                fields = icmp_rtt_s.split("=", 2);
                if ( fields.length == 2 )
                {
                    String icmp_rtt_tmp = fields[1];
                    icmp_rtt_tmp = icmp_rtt_tmp.replace(" ms", "");
                    icmp_rtt = Double.parseDouble(icmp_rtt_tmp) ;
                }
            }
        }
        mMonitor.notifyPingResponse(this);
        return true;
    }

    // syntax ping
    private boolean parsePingResponseTimeout(String line)
    {
        if(!line.startsWith("no answer yet"))
        	return false;
        icmp_rtt = ICMP_TIMEOUT;
        String fields[]= line.split("=", 2);
        if ( fields.length == 2)
            icmp_seq = Integer.parseInt(fields[1]) ;
        mMonitor.notifyPingResponse(this);
        return true;
    }

    /**
     * Runs one series. Returns the first stderr line, or null. run() uses that to choose between
     * the 5 s retry and the 60 s interval.
     */
    private String ping( )
	{
        String output = "";
        String exception_output = null;
        Process process = null;
        String[] cmd = { "ping",
                "-O",
                "-s", String.valueOf(icmp_packet_size),
                "-c", String.valueOf(icmp_count),
                "-i", String.valueOf(icmp_send_interval),
                "-W", String.valueOf(icmp_response_timeout),
                mTarget.getmIP() };
		pingerCommand = TextUtils.join(" ",cmd);
        Log.d(TAG , "Ping command: " + pingerCommand);

		try
		{
            process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader reader_error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			output = "";
			exception_output = null;
			// read output nonblocking way and exit when process ends
			while(true)
			{
                // loop breaker --------------------------------------------
                int exitValue = 98120349;
                try
                {
                    exitValue = process.exitValue();
                }
                catch (Exception e1)
                {  }
                // ------------------------------------------- loop breaker

				//reader can be ready that we have some information to read or we can skip if it is not ready
                if(reader.ready()){
					output = reader.readLine();
					if ( output != null )
						processPingResponse(output);
				} else {
					//process has exited, we have read all output and we have nothing more to say
					if(exitValue != 98120349)
					{
						// process ended, leaving loop after this pass
						output = null;
					}
					//we still have process running just didn't sent us output in last second or so.
					try {
						Thread.sleep(PINGER_RETRY_FREQUENCY_ON_WAIT_FOR_NEW_LOG_LINE);
					} catch (Exception e) {
                        Log.e(TAG , e.getMessage());
					}

				}

				if(reader_error.ready())
                {
					String line = reader_error.readLine();
					exception_output = line;
					if ( line != null)
                    {
                        Log.e(TAG , "pinger: " + pingerCommand + "error: " + line);
                    }
				}
				// A single stderr line also ends the series.
				if ( !doRun || output == null || exception_output != null)
                {
					// we have shutdown event maybe set by death of parent objects
					break;
				}

			}
		}
		catch (IOException e)
		{
            Log.e(TAG , e.getMessage());
		}
		Log.d(TAG , "Ping series ended: " + pingerCommand);
		return exception_output;
	}

	/**
	 * The first parser that recognizes a line handles it. Unrecognized lines are dropped.
	 */
	private void processPingResponse(String line)
    {
        if(parsePingResponseRTT(line))
            return;

        if(parsePingResponseTimeout(line))
            return;

        if(parsePingRTTStats(line))
            return;

        if(parsePacketLossStats(line))
            return;
    }

	// ------------------ last ping parameters
	public double getIcmp_rtt()
	{
		return icmp_rtt;
	}

	public int getIcmp_seq()
	{
		return icmp_seq;
	}

	public int getIcmp_ttl()
	{
		return icmp_ttl;
	}
	// ping stats
	public int getPacket_loss_percentage()
	{
		return packet_loss_percentage;
	}

	public int getPackets_sent()
	{
		return packets_sent;
	}

	public int getResponses_received()
	{
		return responses_received;
	}

	public double getRtt_stats_avg()
	{
		return rtt_stats_avg;
	}

	public double getRtt_stats_max()
	{
		return rtt_stats_max;
	}

	public double getRtt_stats_mdev()
	{
		return rtt_stats_mdev;
	}

	public double getRtt_stats_min()
	{
		return rtt_stats_min;
	}

	public PingTarget getmTarget()
	{
		return mTarget;
	}
	// getters ----------------------------------

    @Override public void run()
    {
		Thread.currentThread().setName("PingSensor:" + mTarget.getmIP());
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		Log.i(TAG , "Ping sensor started: " + mTarget.toString());

		while (true)
		{
			String error = null;
			// executing ping
			try
			{
				error = ping();
			}
			catch (Exception e)
			{
                Log.e(TAG , e + e.getMessage());
			}

			// end all
			if (!doRun)
			{
				Log.i(TAG , "Ping sensor finished: " + mTarget.toString());
				break;
			}

			// starting next ping series after:
			if (error != null)
			{
				// due to error
				try
				{
					Thread.sleep(PINGER_RETRY_FREQUENCY_ON_ERROR);
                    Log.i(TAG , "retry in " + PINGER_RETRY_FREQUENCY_ON_ERROR + " ms, " + pingerCommand);
				}
				catch (InterruptedException e)
				{
					Log.i(TAG , "retry wait was interrupted, " + pingerCommand);
				}
			}
			else
			{
				// next ping series after this
				try
				{
                    Thread.sleep(PINGER_INTERVAL);
				}
				catch (InterruptedException e)
				{
					Log.e(TAG , "Ping thread wait interval exception: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
	}

	public void shutdown()
	{
		doRun = false;
		Log.i(TAG , "Shutdown requested for ping target: " + mTarget.toString());
	}

	@Override public synchronized void start()
	{
		Log.i(TAG , "Start requested for ping target: " + mTarget.toString());
		super.start();
	}
}
