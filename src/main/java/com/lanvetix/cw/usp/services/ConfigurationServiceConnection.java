package com.lanvetix.cw.usp.services;

import android.content.Intent;

import com.lanvetix.cw.application.App;

import net.lanvetix.download_manager.model.DownloadSpec;

/**
 * The USP service "configuration": it starts the Android service USP_ConfigurationService, which
 * fetches the configuration. Being registered with the service manager starts it.
 */
public class ConfigurationServiceConnection extends USP_Service implements USP_ServiceControlInterface {

    public ConfigurationServiceConnection() {
        super("configuration", ConfigurationServiceConnection.class.getSimpleName());
        start();
    }

    private Intent serviceIntent() {
        return new Intent(App.getContext(), USP_ConfigurationService.class);
    }

    @Override
    protected void start() {
        App.getContext().startService(serviceIntent());
    }

    @Override
    protected void stop() {
        USP_ConfigurationService.mRunning = false;
        App.getContext().stopService(serviceIntent());
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        start();
    }
}
