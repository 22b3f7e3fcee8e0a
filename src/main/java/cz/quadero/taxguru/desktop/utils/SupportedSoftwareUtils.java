/*
 * Groups the three TaxSupportedSw Pohoda values so callers can route all of them alike.
 */
package cz.quadero.taxguru.desktop.utils;

import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;

public final class SupportedSoftwareUtils {

    private SupportedSoftwareUtils() {
    }

    /**
     * True for every edition of Pohoda.
     */
    public static boolean isPohodaSoftware(TaxSupportedSw softwareName) {
        // Compares enum constants by identity, so null returns false.
        return TaxSupportedSw.POHODA == softwareName
                || TaxSupportedSw.POHODA_SQL == softwareName
                || TaxSupportedSw.POHODA_E1 == softwareName;
    }
}
