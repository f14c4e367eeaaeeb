/*
 * Checks a signed licence made of name=value lines before it is accepted. loadLicense reads the
 * licence from the classpath resource saxon-license.lic, and supplyLicenseKey reads it from a
 * caller's reader. Both pass through configure, which fills the inherited features properties and
 * rebuilds the exact text the signature covers. configure then checks that text against the
 * embedded DSA public key and goes on to the expiry check and the upgrade-window check.
 * supplyLicenseKey also requires Company to start with "OEM". Each failure surfaces as an
 * unchecked exception.
 */
package com.welromex.validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import net.sf.saxon.Version;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;

/**
 *  The Java implementation of the licence verifier, using the standard Java security
 *  library
 */

public final class JavaVerifier extends com.welromex.validate.PlatformVerifier  {

    /**
     * The hex text must have an even length and use only uppercase digits, because
     * convertHexToBinary rejects lowercase.
     */
    private static final String PUBLIC_KEY =
            "308201B73082012C06072A8648CE3804013082011F02818100FD7F53811D7512" +
            "2952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593" +
            "D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8" +
            "047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC302355" +
            "4135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F1523" +
            "0BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B85" +
            "7B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B44" +
            "9167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A6759" +
            "16EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928" +
            "B665E807B552564014C3BFECF492A038184000281806CA067E469754A2F98D089" +
            "65D35AB41252974F69FCD260152CFB58F94D8B956D6A1A91CC213A11107301DD3" +
            "7C85B383DDA409EC067D2A8C4BE6651020A69AFD533630172D6F96F928667D770" +
            "5D46E56D364E8E967002A7D864BACB02225F52B271BA1F6522D98FF8299C6273B" +
            "24BC41202C8857897E46B40FD7624A9CB0CC9E8";

    /**
     * Decoded once when the class is initialised, so a malformed constant would make class
     * initialisation fail.
     */
    private static byte[] key = convertHexToBinary(PUBLIC_KEY);

    public JavaVerifier() {
    }

    /**
    * Load the licence. This looks for a resource called saxon-license.lic on the
    * classpath and reads it; if it is not found, a RuntimeException is thrown.
    */

    public void loadLicense() {
        // The thread's context loader finds resources visible to the caller; the system loader is
        // the fallback when none is set.
        ClassLoader trial = Thread.currentThread().getContextClassLoader();
        if (trial == null) {
            trial = ClassLoader.getSystemClassLoader();
        }
        InputStream is = trial.getResourceAsStream("saxon-license.lic");
        if (is == null) {
            throw new RuntimeException("License file saxon-license.lic not found");
        } else {
            // No charset is given, so the platform default encoding decodes the file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            configure(reader);
        }
    }

    /**
    * Supply the license key. The supplied reader contains the licence in the same
    * name=value form as the licence file; it is accepted only if the Company
    * property starts with "OEM".
    */

    public void supplyLicenseKey(BufferedReader reader) {
        configure(reader);
        // This runs after configure, so signature, expiry and date failures are raised before the
        // OEM test.
        String co = features.getProperty("Company");
        if (co == null || !co.startsWith("OEM")) {
           throw new IllegalArgumentException("License key supplied is not a valid OEM license key");
        }
    }

    private void configure(BufferedReader reader) {
        try {
            // Collects each property except Signature as trimmed name=value plus a newline, in
            // file order; for example "  Edition = EE " contributes "Edition=EE\n".
            StringBuffer signedData = new StringBuffer(80);
            features = new Properties();
            String signature = "";
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines whose first non-blank character is # or ! are comments, as in Properties
                // syntax, and are left out of the signed text.
                if (line.trim().indexOf('#')==0 || line.trim().indexOf('!')==0) {
                    continue;
                }
                int i = line.indexOf('=');
                String name, value;
                // A line without '=' becomes a name with an empty value and is signed as
                // "name=\n"; a line starting with '=' keeps the whole trimmed line as its name.
                if (i>0) {
                    name = line.substring(0, i).trim();
                    value = line.substring(i+1).trim();
                } else {
                    name = line.trim();
                    value = "";
                }
                if ("".equals(name)) {
                    continue;   // skip blank lines
                }
                // A repeated name overwrites the earlier value here, but both lines are still
                // appended to the signed text.
                features.setProperty(name, value);
                // With several Signature lines, the last one is used.
                if ("Signature".equals(name)) {
                    signature = value;
                } else {
                    signedData.append(name).append('=').append(value).append('\n');
                }
            }

            // The signature is checked before any property value is relied on.
            boolean sigOK = verify(signedData.toString(), convertHexToBinary(signature), key);
            if (!sigOK) {
                throw new RuntimeException("Invalid license file found");
            }
            if (daysLeft()<0) {
                throw new RuntimeException("License has expired");
            }
            // The first ten characters of Issued are the date. Appending 'Z' puts both dates in
            // UTC so that they subtract cleanly.
            DateValue supplied = new DateValue(features.getProperty("Issued").substring(0,10) + 'Z');
            DateValue used = new DateValue(Version.getReleaseDate() + 'Z');
            String upgrade = features.getProperty("UpgradeDays");
            // The window is 366 days when UpgradeDays is absent; a non-numeric value throws
            // NumberFormatException.
            int days = 366;
            if (upgrade != null) {
                days = Integer.parseInt(upgrade.trim());
            }
            // The result is the release date minus the issue date. A release 400 days after issue
            // with the default window gives 400*86400 > 366*86400, so it is rejected. A release
            // before issue is negative and passes.
            DayTimeDurationValue diff = used.subtract(supplied, null);
            if (diff.getLengthInSeconds() > days*24*60*60) {
                throw new RuntimeException("The installed license does not cover this Saxon version");
            }

        } catch (IOException err) {
            throw new RuntimeException(err.getMessage());
        } catch (GeneralSecurityException err2) {
            throw new RuntimeException(err2.getMessage());
        } catch (XPathException dateErr) {
        	throw new RuntimeException("Invalid date in license file");
        }

    }

     /**
     * Convert a string of hex digits to a byte array
     * @param hex a string of hexadecimal characters
     * @return the result of converting the characters to pairs of binary values
     */

    private static byte[] convertHexToBinary(String hex) {
        // Each pair gives a high nibble and then a low nibble; an odd final character is ignored.
        // For example, "FD" gives (byte)240 = -16, then -16 + 13 = -3, which is 0xFD.
        int bytelen = hex.length()/2;
        byte[] result = new byte[bytelen];
        for (int i=0; i<bytelen; i++) {
            char b0 = hex.charAt(i*2);
            char b1 = hex.charAt(i*2+1);
            if ('0' <= b0 && b0 <= '9') {
                result[i] = (byte)(16*(b0 - '0'));
            } else if ('A' <= b0 && b0 <= 'F') {
                result[i] = (byte)(16*(10 + b0 - 'A'));
            } else {
                throw new IllegalArgumentException();
            }
            if ('0' <= b1 && b1 <= '9') {
                result[i] += (b1 - '0');
            } else if ('A' <= b1 && b1 <= 'F') {
                result[i] += (10 + b1 - 'A');
            } else {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
    * Verify the signature
    */

    private static boolean verify(String data, byte[] signature, byte[] publicKey)

        throws GeneralSecurityException {

        Signature sig = Signature.getInstance("DSA");
        KeyFactory kf = KeyFactory.getInstance("DSA");
        // The key bytes are parsed as an X.509 SubjectPublicKeyInfo encoding.
        PublicKey jKey = kf.generatePublic(new X509EncodedKeySpec(publicKey));
        sig.initVerify(jKey);
        // The bytes use the default charset, so they must match the bytes that were signed.
        sig.update(data.getBytes());
        return sig.verify(signature);
    }

}
