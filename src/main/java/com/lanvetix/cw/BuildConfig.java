package com.lanvetix.cw;

import com.lanvetix.cw.usp.services.sensors.http.HTTPTarget;

/**
 * Build settings. The health check targets are bare host names, comma separated, in the system
 * property "cw.http_targets"; none when it is unset.
 */
public final class BuildConfig {
    public static final HTTPTarget[] http_targets = httpTargets(System.getProperty("cw.http_targets", ""));
    /**
     * Null when the system property "cw.http_targets_authority_instance_id" is unset.
     */
    public static final String http_targets_authority_instance_id = System.getProperty("cw.http_targets_authority_instance_id");

    private static HTTPTarget[] httpTargets(String hosts) {
        if (hosts.trim().isEmpty()) {
            return new HTTPTarget[0];
        }
        String[] names = hosts.split(",");
        HTTPTarget[] targets = new HTTPTarget[names.length];
        for (int i = 0; i < names.length; i++) {
            targets[i] = new HTTPTarget(names[i].trim(), HTTPTarget.GENERAL, names[i].trim());
        }
        return targets;
    }
}
