package com.lanvetix.cw.usp.config;

import net.lanvetix.download_manager.model.DownloadSpec;

/**
 * A USP service that takes its parameters from the fetched configuration's services.
 */
public interface IConfigurationParameters {
    void onConfigurationChanged(DownloadSpec downloadSpec);
}
