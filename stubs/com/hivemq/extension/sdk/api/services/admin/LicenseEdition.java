// Stand-in for the broker's extension SDK (not served): the licence edition the stand-in broker runs under.
package com.hivemq.extension.sdk.api.services.admin;

public enum LicenseEdition {
    STARTER
}
