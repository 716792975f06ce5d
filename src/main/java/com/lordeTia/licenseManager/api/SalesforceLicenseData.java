/*
 * Salesforce variant of the license record that adds an organization ID, which formatSubject
 * writes under the "organizationId" key.
 */
package com.lordeTia.licenseManager.api;

import java.util.Map;

public class SalesforceLicenseData extends LicenseData {

    public final static String SALESFORCE_ORGANIZATION_ID = "organizationId";

    private final String organizationId;


    public SalesforceLicenseData(final String organizationId, final String holderMail, final String holderName, final LicenseType type, final Long activeFrom, final Long activeTo, Integer synchronizationLimit) {
        super(holderMail, holderName, type, activeFrom, activeTo, synchronizationLimit);
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    @Override
    public void formatSubject(Map<String, String> json) {
        // Replaces any existing entry for this key and stores the ID even when it is null.
        json.put(SALESFORCE_ORGANIZATION_ID, getOrganizationId());
    }
}
