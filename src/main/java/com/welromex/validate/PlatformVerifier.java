/*
 * Base of the licence verifiers. Subclasses load or accept a licence and fill features, and
 * daysLeft works out the remaining validity from them.
 */
package com.welromex.validate;

import java.io.BufferedReader;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * Superclass of the platform-specific licence verifiers: holds the features of the licence
 * that was read and answers how long it remains valid.
 */

public abstract class PlatformVerifier {

    /**
     * The name=value entries of the licence most recently read
     */
    protected Properties features;

    /**
     * Load the licence file from the classpath, verifying its signature.
     * @throws RuntimeException if it is missing or does not verify
     */
    public abstract void loadLicense();

    /**
     * Supply a licence key held in name=value form.
     * @throws RuntimeException if the key does not verify
     */
    public abstract void supplyLicenseKey(BufferedReader reader);

    /**
     * Get the number of days until the licence expires, taken from its Expiration entry
     * (yyyy-mm-dd); a licence without one never expires.
     * @return the days left, negative once expired
     */
    public int daysLeft() {
        // If no licence has been read, or it has no Expiration entry, the result is
        // Integer.MAX_VALUE.
        String exp = features == null ? null : features.getProperty("Expiration");
        if (exp == null) {
            return Integer.MAX_VALUE;
        }
        // Only the first ten characters are parsed, so text after the date is ignored, and a
        // shorter or malformed value throws. The result is 0 on the expiry day itself.
        return (int)ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp.trim().substring(0, 10)));
    }
}
