package com.lanvetix.android.ota_server;

import android.net.TrafficStats;
import android.util.Log;

import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * This class provides functions to query the update service and retrieve the
 * current update parameters.
 * 
 */
public class OTA_Client
{

  public static boolean is_md5_ok = false;
  public static boolean force_update = false;

  public static String md5;
  public static String download_url;
  public static String info;
  public static String Isupdate = "false";
  public static File FILE_UPDATE;
  public static long file_size;

  public static final String TAG = "OTA_Client";

  private static final int THREAD_ID = 10003;

  public static String netDoGet2(String urlStr)
  {

    StringBuilder sb = null;

    TrafficStats.setThreadStatsTag(THREAD_ID);
    URL url;
    InputStream is = null;

    // If we trust everything, create an "dumb" SSLcontext that trust everything
    // and has an hostnameverifier that allows anything, for this connection only
    SSLSocketFactory trustAllFactory = null;
    HostnameVerifier nullVerifier = null;
    if (USPConfig.getConfig().getOtaConfig().isTrustAllCertificates())
    {
      // Create a trust manager that does not validate certificate chains
      TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
      {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
          // we'll trust EVERYTHING
        }

        public void checkClientTrusted(javax.security.cert.X509Certificate[] chain,
            String authType)
        {
          // we'll trust EVERYTHING
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
          // we'll trust EVERYTHING
        }

        public void checkServerTrusted(javax.security.cert.X509Certificate[] chain,
            String authType)
        {
          // we'll trust EVERYTHING
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
          return null;
        }
      } };

      // Build the all-trusting trust manager
      try
      {
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        trustAllFactory = sc.getSocketFactory();
        // Create a hostname verifier that accepts everything
        nullVerifier = new HostnameVerifier()
        {
          @Override
          public boolean verify(String urlHostName, SSLSession session)
          {
            return true;
          }
        };
      }
      catch (NoSuchAlgorithmException e)
      {
        e.printStackTrace();
      }
      catch (KeyManagementException e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      url = new URL(urlStr);
      
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      if (trustAllFactory != null && connection instanceof HttpsURLConnection)
      {
        ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllFactory);
        ((HttpsURLConnection) connection).setHostnameVerifier(nullVerifier);
      }
      connection.setRequestMethod("GET");
      connection.setDoOutput(true);
      connection.setConnectTimeout(5 * 1000);
      connection.setReadTimeout(5 * 1000);
      connection.connect();
      is = connection.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String str = "";
      sb = new StringBuilder();
      while ((str = br.readLine()) != null)
      {
        sb.append(str).append("\n");
      }

      is.close();
    }
    catch (Exception e)
    {
      Log.e(TAG,"Failed to obtain response from: " + urlStr,e);
      sb = null;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ie)
        {
          Log.w(TAG,"Unable to close HttpURLConnection input stream",ie);
        }
      }
    }
    return (sb == null) ? null : sb.toString();
  }

  /**
   * Checks (via the network) if an update is available
   * 
   * @return true if an update is available, false if no update is available or
   *         the network query failed.
   */
  public static boolean isUpdateAvailable()
  {
    return isUpdateAvailable(false);
  }

  /**
   * Returns the forced setting
   * 
   * @return forced (true) or not forced (false)
   */
  public static boolean isUpdateForced()
  {
    return force_update;
  }

  /**
   * Performs a network check, which may take some time to complete
   * 
   * @param full_update if true force full update, if false not force full update
   * @return true when there is an update, false when no update
   */
  public static boolean isUpdateAvailable(boolean full_update)
  {
    String tmp_str ;
    
    if (full_update)
      tmp_str = "1";
    else
      tmp_str = "0";
    
    
    boolean update_available = false;

    String url = USPFramework
        .addUSPIdentificationDataToURL(USPConfig.getConfig().getOtaConfig()
            .getUpdateUrl())
        + "&full_update=" + tmp_str ;

    try
    {
      Log.i(TAG,"OTA check update url: " + url);

      String out = netDoGet2(url);

      if (out == null)
      {
        Log.e(TAG,"OTA check result is null!");
        return false;
      }
    
      try
      {
        JSONObject json = new JSONObject(out);
        
        String filesize_tmp = json.getString("filesize");
        file_size = 0;
        if (!filesize_tmp.isEmpty())
          file_size = Long.parseLong(filesize_tmp);

        md5 = json.getString("md5");
        download_url = json.getString("packageurl");
        Isupdate = json.getString("Isupdate");
        info = json.getString("info");
        
        if(!download_url.isEmpty())
        {
          Log.i(TAG,"################################");
          Log.i(TAG,"Isupdate = " + Isupdate);
          Log.i(TAG,"file_size = " + file_size);
          Log.i(TAG,"md5 = " + md5);
          Log.i(TAG,"download_url = " + download_url);
          Log.i(TAG,"################################");     
        }
        else
        {
          Log.v(TAG,"################################");
          Log.v(TAG,"Isupdate = " + Isupdate);
          Log.v(TAG,"file_size = " + file_size);
          Log.v(TAG,"md5 = " + md5);
          Log.v(TAG,"download_url = " + download_url);
          Log.v(TAG,"################################");  
        }

      }
      catch (Exception e)
      {        
        Log.e(TAG,"OTA check update response JSONObject error! " + e.getMessage());
        return false;
      }
      
      if (Isupdate.equalsIgnoreCase("true")) {
        Log.i(TAG,"OTA update available...");
        update_available = true;
      } else {
        Log.i(TAG,"OTA update unavailable!");
        update_available = false;
      }
          
    }
    catch (Exception e)
    {
      Log.e(TAG,"OTA unable to check for update!");
      return false;
    }

    return update_available;
  }

}
