/*
 * Lists the license tiers and gives each a display name that toString returns. It maps older tiers
 * onto their v6 equivalents and groups tiers for the cluster and lite checks.
 */
package com.lordeTia.licenseManager.api;

public enum LicenseType {
    TRIAL,
    LITE,
    ENTERPRISE, // This is the pro
    BACKUP, // Backup license

    CLUSTER, // This becomes obsolete
    LITE_V6("Lite"),
    PRO, // New Pro license
    MAX // New Max license
    ;

    private final String humanReadableName;

    LicenseType() {
        // Capitalizes only the first letter, e.g. ENTERPRISE gives "Enterprise", so LITE_V6
        // supplies "Lite" itself instead of getting "Lite_v6".
        this.humanReadableName = this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
    }

    LicenseType(final String humanReadableName) {
        this.humanReadableName = humanReadableName;
    }

    /**
     * LITE becomes LITE_V6, ENTERPRISE becomes PRO and CLUSTER becomes MAX, and every other tier
     * is returned as is.
     */
    public LicenseType asV6LicenseType(){
        LicenseType v6LicenseType = this;
        if (this == LITE) {
            v6LicenseType = LITE_V6;
        } else if (this == ENTERPRISE) {
            v6LicenseType = PRO;
        } else if (this == CLUSTER) {
            v6LicenseType = MAX;
        }
        return v6LicenseType;
    }

    /**
     * Uses identity comparison, so a null argument returns false.
     */
    public static boolean supportsCluster(LicenseType licenseType){
        return licenseType == TRIAL || licenseType == CLUSTER || licenseType == MAX;
    }

    public static boolean isLite(LicenseType licenseType){
        return licenseType == LITE || licenseType == LITE_V6;
    }

    @Override
    public String toString() {
        return humanReadableName ;
    }
}
