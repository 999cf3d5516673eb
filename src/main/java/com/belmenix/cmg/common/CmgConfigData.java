/*
 * Plain serializable holder for the server URL, sender id, app id, app version and msisdn that
 * PrefsAgent saves and loads; every field is public, mutable and may be null.
 */
package com.belmenix.cmg.common;

import java.io.Serializable;

public class CmgConfigData implements Serializable {

    public String serverUrl;
    public String senderId;
    public String appId;
    public String appVersion;
    public String msisdn;

    public CmgConfigData(String serverUrl, String senderId, String appId, String appVersion, String msisdn) {
        this.serverUrl = serverUrl;
        this.senderId = senderId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.msisdn = msisdn;
    }

}
