/*
 * Abstract base for a license record that holds the holder's mail and name, the license type, an
 * optional active window in milliseconds and a synchronization limit. The lenient getters widen
 * that window by one day on each side. Subclasses add platform-specific identifiers and write them
 * into a caller-supplied map through formatSubject.
 */
package com.lordeTia.licenseManager.api;

import java.util.Map;

public abstract class LicenseData {

    /**
     * One day in milliseconds, which the lenient getters add to or subtract from the window
     * bounds.
     */
    public final static int LIMIT_IN_MILLIS = 86400000; // 1000 * 60 * 60  * 24
    public final static String HOLDER_MAIL = "mail";
    public final static String HOLDER_NAME = "name";
    public static final String LICENSE_TYPE = "licenseType";

    private final LicenseType type;
    /**
     * Either bound may be null, and the lenient getters then return null unchanged.
     */
    private final Long activeFrom;
    private final Long activeTo;
    private final int synchronizationLimit;
    private String holderMail;
    private String holderName;


    public LicenseData(final String holderMail, final String holderName, final LicenseType type, final Long activeFrom, final Long activeTo, final Integer synchronizationLimit) {
        this.holderMail = holderMail;
        this.holderName = holderName;
        this.type = type;
        this.activeFrom = activeFrom;
        this.activeTo = activeTo;
        // Auto-unboxing the Integer here means a null synchronizationLimit throws
        // NullPointerException during construction.
        this.synchronizationLimit = synchronizationLimit;
    }

    public LicenseType getType() {
        return type;
    }

    public Long getActiveFrom() {
        return this.activeFrom;
    }

    /**
     * Moves the start one day earlier, e.g. 1,000,000,000 becomes 913,600,000.
     */
    Long getActiveFromLenient() {
        Long activeFromLenient = this.activeFrom;
        if (activeFromLenient != null) {
            activeFromLenient -= LIMIT_IN_MILLIS;
        }
        return activeFromLenient;
    }

    public Long getActiveTo() {
        return this.activeTo;
    }

    /**
     * Moves the end one day later, e.g. 1,000,000,000 becomes 1,086,400,000.
     */
    public Long getActiveToLenient() {
        Long activeToLenient = this.activeTo;
        if (activeToLenient != null) {
            activeToLenient += LIMIT_IN_MILLIS;
        }
        return activeToLenient;
    }

    public String getHolderName() {
        return this.holderName;
    }

    public void setHolderName(final String holderName) {
        this.holderName = holderName;
    }

    public String getHolderMail() {
        return this.holderMail;
    }

    public void setHolderMail(final String holderMail) {
        this.holderMail = holderMail;
    }

    public int getSynchronizationLimit() {
        return this.synchronizationLimit;
    }

    /**
     * Implementations put their own identifiers into the given map, which is changed in place.
     */
    public abstract void formatSubject(Map<String, String> json);
}
