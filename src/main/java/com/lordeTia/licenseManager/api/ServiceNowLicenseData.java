/*
 * ServiceNow variant of the license record that adds the instance hostname and a server name.
 * formatSubject writes both into the caller's map under their own keys.
 */
package com.lordeTia.licenseManager.api;

import java.util.Map;

public class ServiceNowLicenseData extends LicenseData {

    public final static String SERVICENOW_SERVER_NAME = "serverName";
    public final static String SERVICENOW_HOSTNAME = "servicenowHostname";

    private final String servicenowHostname;
    private final String serverName;

    /**
     * The two platform fields come before the common ones, and both are plain Strings, so passing
     * them in swapped order still compiles.
     */
    public ServiceNowLicenseData(final String servicenowHostname, final String serverName,
                                 final String holderMail, final String holderName, final LicenseType type,
                                 final Long activeFrom, final Long activeTo, Integer synchronizationLimit) {
        super(holderMail, holderName, type, activeFrom, activeTo, synchronizationLimit);
        this.servicenowHostname = servicenowHostname;
        this.serverName = serverName;
    }

    /**
     * The ServiceNow endpoint
     *
     * @return host name address of the ServiceNow endpoint
     */
    public String getServicenowHostname() {
        return this.servicenowHostname;
    }

    /**
     * The name of the server
     *
     * @return the name of the server
     */

    public String getServerName() {
        return serverName;
    }


    @Override
    public void formatSubject(Map<String, String> json) {
        // Writes two entries and replaces any values already stored under these keys, null values
        // included.
        json.put(SERVICENOW_HOSTNAME, getServicenowHostname());
        json.put(SERVICENOW_SERVER_NAME, getServerName());
    }
}
