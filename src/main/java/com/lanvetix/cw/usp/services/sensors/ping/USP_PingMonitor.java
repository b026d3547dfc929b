/*
 * Runs ping and HTTP probes and turns ping replies into an online/offline network state. start()
 * collects targets from the ping configuration, BuildConfig and, when enabled, the active
 * network's gateways and DNS servers; each target gets its own sensor thread, started after a
 * random delay of up to ten seconds. Ping sensors report back through the notifyPing methods from
 * their own threads, and every reply or missed reply re-evaluates whether any configured target is
 * reachable. Target maps are keyed by IP, so repeated start() calls add only new addresses, and
 * stop() shuts down and removes the ping targets.
 */
package com.lanvetix.cw.usp.services.sensors.ping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogHTTPResponse;
import com.lanvetix.android.logger.events.USPLogHTTPSensor;
import com.lanvetix.android.logger.events.USPLogICMPPacketLossEvent;
import com.lanvetix.android.logger.events.USPLogICMPRTTStatsEvent;
import com.lanvetix.android.logger.events.USPLogICMPResponseEvent;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.BuildConfig;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.IConfigurationParameters;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.USP_Service;
import com.lanvetix.cw.usp.services.USP_ServiceControlInterface;
import com.lanvetix.cw.usp.services.sensors.http.HTTPSensor;
import com.lanvetix.cw.usp.services.sensors.http.HTTPTarget;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvetix.download_manager.model.DownloadSpec;
import net.lanvetix.download_manager.model.meta.ItemGroup;
import net.lanvetix.download_manager.model.meta.KeyValueLabel;

public class USP_PingMonitor extends USP_Service implements USP_ServiceControlInterface, NetworkReceiver.ActiveNetworkStateListener,IConfigurationParameters
{
	public static final String TAG = USP_PingMonitor.class.getSimpleName();

	public static final String mSensorStateError = "SensorStateError";
	public static final String mSensorStateOk = "SensorStateOk";
	public static final String mSensorStateUnknown = "SensorStateUnknown";
	public static final String OFFLINE = "offline";
	public static final String ONLINE = "online";
	
	/**
	 * Starts offline, so the first reachable reply seen by checkOnlineStatusFromPingSensors raises
	 * onNetworkAvailable.
	 */
	private String mState = OFFLINE;
	/**
	 * Each map is keyed by target IP; gateway and DNS targets are held apart from configured ping
	 * targets, so only the configured ones decide the online state.
	 */
	private Map<String, HTTPTarget> httpSensors = new ConcurrentHashMap<String, HTTPTarget>();
	private Map<String, PingTarget> pingSensors = new ConcurrentHashMap<String, PingTarget>();
	private Map<String, PingTarget> gwPingSensors = new ConcurrentHashMap<String, PingTarget>();
	private Map<String, PingTarget> dnsPingSensors = new ConcurrentHashMap<String, PingTarget>();
	private ItemGroup mParameters = null;
	private Random random;
	/**
	 * Exclusive bound for Random.nextInt, so sensors start 0 to 9999 ms after being added.
	 */
	private static final int rnd_spawn_delay = 10000;
	/**
	 * Registers for network and configuration callbacks; start() registers the configuration
	 * listener again.
	 */
	public USP_PingMonitor ( )
	{
		super("ping_service", USP_PingMonitor.class.getSimpleName());
		random = new Random();
		NetworkReceiver.get().addListener(this);
		USPConfig.setConfigurationListener(this);
	}

	/**
	 * Adds targets in layers: enabled configuration targets, BuildConfig HTTP targets, then
	 * gateway and DNS addresses of the active network. The Network argument is not read; the
	 * active network is queried instead. Without a context nothing is added, and with null
	 * parameters only the BuildConfig targets are added.
	 */
	private void addActiveNetworkTargets( Network newNetwork )
    {
        Context context = App.getContext();
        if(context==null) {
            Log.w(TAG, "App.getContext() == null");
            return;
        }

        // Set target from USPConfig
        if (mParameters != null)
            if(mParameters.isEnabled())
                addTargets(mParameters.getTargets());
        // Set targets from BuildConfig
        addTargets(BuildConfig.http_targets);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null link properties (no active network) skip gateway and DNS discovery but keep the
        // targets added above.
        LinkProperties lp = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        List<RouteInfo> routes = null;
        List<InetAddress> nameServers = null;

        // Set targets from the active network's link properties
        if ( lp != null )
        {
            if (lp.getRoutes() != null)
            {
                routes = lp.getRoutes();
                Log.i(TAG, "routes " + routes.toString());
            }
            if (lp.getLinkAddresses() != null)
                Log.i(TAG, "ip address " + lp.getLinkAddresses().toString());
            if (lp.getDnsServers() != null)
            {
                nameServers = lp.getDnsServers();
                Log.i(TAG, "dns address " + nameServers.toString());
            }
            // Gateway targets, when enabled in the parameters
            if(mParameters != null)
                if(mParameters.isGateway())
                    if ( lp != null && routes != null)
                        for (RouteInfo route : routes)
                        {
                            final String ipAddress = route.getGateway().getHostAddress();
                            // Unspecified addresses mark routes without a gateway, such as
                            // directly connected subnets, so they are not pinged.
                            if (!ipAddress.equals("0.0.0.0") && !ipAddress.equals("::"))
                            {
                                Log.v(TAG, "New GW detected: " + ipAddress);
                                addGWTargetFromIP(ipAddress);
                            }
                        }
            // DNS targets, when enabled in the parameters
            if(mParameters != null)
                if(mParameters.isDns())
                    if ( lp != null && nameServers != null )
                        for ( InetAddress dnsAddress : nameServers )
                        {
                            String ipAddress = dnsAddress.getHostAddress();
                            if (!ipAddress.equals("0.0.0.0") && !ipAddress.equals("::"))
                            {
                                Log.v(TAG, "New DNS detected: " + ipAddress);
                                addDNSTargetFromIP(ipAddress);
                            }
                        }
        }
		else
			Log.w(TAG , "Networking: Cannot set routes, dns and ip address at this time!");
	}

	private void addDNSTargetFromIP ( String ipStr )
	{
		// Checked here to avoid building a target at all; addTarget repeats the check.
		if (!dnsPingSensors.containsKey(ipStr))
		{
			PingTarget pt = new PingTarget(PingTarget.LOCAL_DNS, PingTarget.LOCAL_DNS, ipStr);
			addTarget(pt, dnsPingSensors);
		}
	}

	private void addGWTargetFromIP ( String ipStr )
	{
		if (!gwPingSensors.containsKey(ipStr))
		{
			PingTarget pt = new PingTarget(PingTarget.LOCAL_GW, PingTarget.LOCAL_GW, ipStr);
			addTarget(pt, gwPingSensors);
		}
	}

    /**
     * A single configured target whose last probe had an RTT counts as reachable; gateway and DNS
     * targets are ignored. Sensors start at ICMP_TIMEOUT, so they count as unreachable before
     * their first reply, and an empty map yields OFFLINE. Example: two targets, one timing out and
     * one replying in 31 ms, give ONLINE.
     */
    private void checkOnlineStatusFromPingSensors()
    {
        boolean reachableEndPointFound = false;
        for ( Map.Entry<String, PingTarget> e : pingSensors.entrySet() )
        {
            PingTarget t = e.getValue();
            PingSensor s = t.getmSensor();
            if (s.getIcmp_rtt() != PingSensor.ICMP_TIMEOUT)
            {
                reachableEndPointFound = true;
                break;
            }
        }
        String newState = (reachableEndPointFound == true)? ONLINE : OFFLINE;
        // When the network state is forced by configuration, the new state is computed but neither
        // stored nor broadcast.
        if (!USPConfig.getConfig().getNetworkSettings().isNetworkStateForced()) {
            if(!newState.equals(mState))
            {
                if(newState.equals(ONLINE))
                {
                    mState = ONLINE;
                    USPFramework.onNetworkAvailable();
                }
                if(newState.equals(OFFLINE)) {
                    mState = OFFLINE;
                    USPFramework.onNetworkUnavailable();
                }
            }
        }
    }

    /**
     * ConcurrentHashMap iterators tolerate removal during iteration, so entries can be removed
     * inside these loops. shutdown() only clears a flag, so each sensor thread exits at its next
     * check rather than immediately.
     */
    private void removeActiveNetworkTargets( )
    {
    	Log.i(TAG , "Removing ping targets...");
    	// remove all targets
    	for (Map.Entry<String, PingTarget> e: gwPingSensors.entrySet())
    	{
    		PingTarget t = e.getValue();
    		removeTarget(t, gwPingSensors);
    	}
    	for (Map.Entry<String, PingTarget> e: dnsPingSensors.entrySet())
    	{
    		PingTarget t = e.getValue();
    		removeTarget(t, dnsPingSensors);
    	}
		for (Map.Entry<String, PingTarget> e: pingSensors.entrySet())
		{
			PingTarget t = e.getValue();
			removeTarget(t, pingSensors);
		}
		Log.i(TAG , "...done.");
    }

	/**
	 * The sensor and map entry are registered before the delayed start, so a second call for the
	 * same IP during the delay is already rejected as a duplicate. The posted Runnable runs on the
	 * main thread but only starts the sensor's own thread.
	 */
	public void addTarget(final HTTPTarget target, Map<String, HTTPTarget> targetsMap)
	{
		HTTPTarget t = targetsMap.get(target.getmIP());
		if(t != null)
		{
			Log.w(TAG, "HTTP target already added! "+target.toString());
			return;
		}

		final HTTPSensor s = new HTTPSensor(target, USP_PingMonitor.this);

		target.setmSensor(s);
		targetsMap.put(target.getmIP(), target);

		// Start each sensor in random time
	    Handler delayOperation  		= new Handler(Looper.getMainLooper());
	    final int next_delay 			= random.nextInt(rnd_spawn_delay);
	    
		Log.i(TAG, 	"Add http target"+target.toString() + " in " + next_delay + "ms");

	    delayOperation.postDelayed(new Runnable(){			
			@Override 	public void run()
			{
		    	s.start();
			}
		}, next_delay);
	}

	/**
	 * A null array adds nothing; all entries share the httpSensors map.
	 */
	public void addTargets(final HTTPTarget[] targets)
	{
		if (targets != null)
		{
			for (int i = 0; i < targets.length; i++)
			{
				addTarget(targets[i], httpSensors);
			}
		}
	}

	public void notifyHTTPSensorError(HTTPSensor sensor)
	{
		USPLogHTTPSensor.logCheckDuplicate("HTTPSensor offline:" + sensor.toString() , Log.ERROR);
	}

	public void notifyHTTPSensorOk(HTTPSensor sensor)
	{
        // An empty public IP is logged as unknown.
        Log.v(TAG, "HTTPSensor online: public_ip => " + ((sensor.getmPublicIP().isEmpty() ) ? "unknown" : sensor.getmPublicIP()) );
        USPLogHTTPResponse.PublicIP.log(sensor);
	}

	void notifyPingPacketLossStats(PingSensor sensor)
	{
		USPLogICMPPacketLossEvent.log(sensor);
	}

	void notifyPingRTTStats(PingSensor sensor)
	{
		USPLogICMPRTTStatsEvent.log(sensor);
	}

	/**
	 * Called from a sensor thread for both replies and no-answer lines, so the online state is
	 * re-checked after every probe.
	 */
	void notifyPingResponse(PingSensor sensor)
	{
		USPLogICMPResponseEvent.log(sensor);
		checkOnlineStatusFromPingSensors();
	}

	/**
	 * start() runs again only when the service is already running; it only adds targets, so
	 * targets dropped from the new configuration keep their sensors until stop().
	 */
	@Override
	public void onConfigurationChanged(DownloadSpec downloadSpec) {
		Log.i(TAG , "UPDATE: Getting params...for Ping.");
		mParameters = downloadSpec.getPing();
		Log.d(TAG, "Ping Running state: "+getRunningState());
		if(getRunningState() == STATE_RUNNING )
		{
			start();
		}
	}

	@Override public void onNetworkAvailable(Network context) {
		Log.d(TAG, "onNetworkAvailable");
	}

	@Override public void onNetworkUnavailable() {
		Log.d(TAG, "onNetworkUnavailable");
	}

	/**
	 * A missing entry is only logged; the target's sensor is still shut down and the remove is
	 * then a no-op.
	 */
	public void removeTarget(PingTarget target, Map<String, PingTarget> targetsMap)
	{
		PingTarget t = targetsMap.get(target.getmIP());
		if(t == null)
		{
			Log.w(TAG, "Target: "+target.getmIP()+" not found in map:" + targetsMap);
		}
		PingSensor s = target.getmSensor();
    	if ( s != null )
    	{
    		s.shutdown();
    	}
    	targetsMap.remove(target.getmIP());
		Log.i(TAG, 	"Removed target"+target.toString());
	}

	public void removeTargets(PingTarget[] targets, Map<String, PingTarget> targetsMap)
	{
		for (int i = 0; i < targets.length; i++)
		{
			removeTarget(targets[i], targetsMap);
		}
	}

	/**
	 * Disabled parameters return before anything is added and leave running sensors alone; null
	 * parameters still let addActiveNetworkTargets add the BuildConfig targets.
	 */
	@Override protected void start() {
		USPConfig.setConfigurationListener(this);
		if(mParameters!=null) {
			if(!mParameters.isEnabled()) {
				return;
			}
		}
		addActiveNetworkTargets(null);
	}

	@Override protected void stop() {
		removeActiveNetworkTargets();
	}

	/**
	 * Each configuration entry becomes a ping target in pingSensors, the only map read by the
	 * online check.
	 */
	public void addTargets(final List<KeyValueLabel> keyValueLabelList) {
		if (keyValueLabelList != null) {
			for (int i = 0; i < keyValueLabelList.size(); i++) {
				addTarget(new PingTarget(keyValueLabelList.get(i).getName(), keyValueLabelList.get(i).getType(), keyValueLabelList.get(i).getIp()), pingSensors);
			}
		}
	}

	@Override
	public void start(DownloadSpec downloadSpec) {
		Log.i(TAG , "STARTING: Getting params...for Ping.");
		// The running state lets later configuration changes call start() again.
		setRunningState(STATE_RUNNING);
		mParameters = downloadSpec.getPing();
		Log.d(TAG, "Ping Running state: "+getRunningState());
		start();
	}

	/**
	 * Same flow as the HTTP overload: duplicate IPs are rejected, and the sensor is linked to its
	 * target and mapped before its thread starts after a random delay.
	 */
	public void addTarget(final PingTarget target, Map<String, PingTarget> targetsMap)
	{
		PingTarget t = targetsMap.get(target.getmIP());
		if(t != null)
		{
			Log.w(TAG, "Ping target already added! "+target.toString());
			return;
		}
		final PingSensor s = new PingSensor(target, USP_PingMonitor.this);
		target.setmSensor(s);
		targetsMap.put(target.getmIP(), target);
		// Start each sensor in random time
	    Handler delayOperation  		= new Handler(Looper.getMainLooper());
	    final int next_delay 			= random.nextInt(rnd_spawn_delay);
	    
		Log.i(TAG, 	"Add ping target" + target.toString() + " in " + next_delay + "ms");

	    delayOperation.postDelayed(new Runnable(){			
			@Override 	public void run()
			{
		    	s.start();
			}
		}, next_delay);
	}
}
