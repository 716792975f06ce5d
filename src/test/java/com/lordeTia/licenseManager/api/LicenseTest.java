/*
 * Unit tests for the license data classes and LicenseType: the subject map keys written by each
 * license kind, the one-day widening of the validity window, and the type mappings, predicates and
 * display names.
 */
package com.lordeTia.licenseManager.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void formatSubjectWritesTheKeysOfEachLicenseKind() {
        // The map starts with the Salesforce key set to old, so the test shows that formatSubject
        // overwrites an existing entry.
        final Map<String, String> subject = new HashMap<>(Map.of(SalesforceLicenseData.SALESFORCE_ORGANIZATION_ID, "old"));
        new SalesforceLicenseData("org-1", "a@b.c", "Holder", LicenseType.PRO, null, null, 1).formatSubject(subject);
        // Both license kinds write into one map; the expected three keys show that each kind adds
        // its own keys without removing the other kind's.
        new ServiceNowLicenseData("sn.example", "server-1", "a@b.c", "Holder", LicenseType.MAX, null, null, 1)
                .formatSubject(subject);
        assertEquals(Map.of("organizationId", "org-1", "servicenowHostname", "sn.example", "serverName", "server-1"), subject);
    }

    @Test
    void lenientValidityWindowWidensByOneDayAndKeepsNull() {
        // 172,800,000 ms is two days and one day is 86,400,000 ms, so the lenient start becomes
        // one day and the lenient end three days.
        final LicenseData bounded = new SalesforceLicenseData("o", "m", "n", LicenseType.TRIAL, 172_800_000L, 172_800_000L, 1);
        assertEquals(86_400_000L, bounded.getActiveFromLenient());
        assertEquals(259_200_000L, bounded.getActiveToLenient());
        // With no bounds, the lenient getters return null instead of widening.
        final LicenseData open = new SalesforceLicenseData("o", "m", "n", LicenseType.TRIAL, null, null, 1);
        assertNull(open.getActiveFromLenient());
        assertNull(open.getActiveToLenient());
    }

    @Test
    void licenseTypeRules() {
        assertEquals(LicenseType.LITE_V6, LicenseType.LITE.asV6LicenseType());
        assertEquals(LicenseType.PRO, LicenseType.ENTERPRISE.asV6LicenseType());
        assertEquals(LicenseType.MAX, LicenseType.CLUSTER.asV6LicenseType());
        assertEquals(LicenseType.TRIAL, LicenseType.TRIAL.asV6LicenseType());

        assertTrue(LicenseType.supportsCluster(LicenseType.MAX));
        assertTrue(LicenseType.supportsCluster(LicenseType.TRIAL));
        assertTrue(LicenseType.supportsCluster(LicenseType.CLUSTER));
        assertFalse(LicenseType.supportsCluster(LicenseType.PRO));
        // supportsCluster accepts null and returns false for it.
        assertFalse(LicenseType.supportsCluster(null));
        assertTrue(LicenseType.isLite(LicenseType.LITE_V6));
        assertTrue(LicenseType.isLite(LicenseType.LITE));
        assertFalse(LicenseType.isLite(LicenseType.PRO));

        assertEquals("Enterprise", LicenseType.ENTERPRISE.toString());
        assertEquals("Lite", LicenseType.LITE_V6.toString());
    }
}
