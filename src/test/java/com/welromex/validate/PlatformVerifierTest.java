/*
 * Checks that JavaVerifier refuses a licence in three cases: none can be found, a file with the
 * expected name holds a signature that does not verify, or the same text is handed to
 * supplyLicenseKey. The two loading tests swap the thread's context class loader for one that sees
 * only a temporary folder, and restore puts the saved loader back after every test. failure runs
 * one call and returns the message of the plain RuntimeException the call must throw.
 */
package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check: a missing licence and a licence whose signature does not verify are rejected.
 */
public class PlatformVerifierTest {

    /** A well-formed DSA signature (r = s = 1) that does not verify the text. */
    private static final String BAD_LICENCE = "Company=OEM Test\nIssued=2026-01-01\nSignature=3006020101020101\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when JUnit creates the instance, which it does once per test, so this is the loader
     * as it was before any test swapped it.
     */
    private final ClassLoader saved = Thread.currentThread().getContextClassLoader();

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(saved);
    }

    private static String failure(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            // Only the exact class counts, so a NullPointerException or any other subclass thrown
            // from inside the verifier fails the test instead of passing as a refusal.
            assertEquals(RuntimeException.class, e.getClass());
            return e.getMessage();
        }
        fail("licence accepted");
        // Never reached, because fail throws; the return is there only so the method compiles.
        return null;
    }

    private void useClassPath(File dir) throws Exception {
        // The parent is null, so the loader does not reach the application class path, and a
        // licence on the test's own class path stays hidden.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, null));
    }

    @Test
    public void missingLicence() throws Exception {
        useClassPath(tmp.getRoot());
        String message = failure(() -> new JavaVerifier().loadLicense());
        // The message is passed to assertTrue so that a failure prints the actual text.
        assertTrue(message, message.endsWith(" not found"));
    }

    @Test
    public void licenceWithBadSignature() throws Exception {
        useClassPath(tmp.getRoot());
        // the licence's file name, as the refusal of a missing licence gives it
        String name = failure(() -> new JavaVerifier().loadLicense()).split(" ")[2];
        // The file is created in the root folder that the swapped loader searches, so the second
        // loadLicense finds it and has to check its signature.
        Files.writeString(tmp.newFile(name).toPath(), BAD_LICENCE);
        assertEquals("Invalid license file found", failure(() -> new JavaVerifier().loadLicense()));
    }

    @Test
    public void suppliedKeyWithBadSignature() {
        assertEquals("Invalid license file found", failure(() ->
                new JavaVerifier().supplyLicenseKey(new BufferedReader(new StringReader(BAD_LICENCE)))));
    }
}
