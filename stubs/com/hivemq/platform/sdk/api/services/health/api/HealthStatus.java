// Stand-in for the broker's platform SDK (not served): the status a health component reports.
package com.hivemq.platform.sdk.api.services.health.api;

public enum HealthStatus {
    UP,
    DOWN
}
