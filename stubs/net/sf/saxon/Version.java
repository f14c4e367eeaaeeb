package net.sf.saxon;

/**
 * Stand-in for the engine class net.sf.saxon.Version: the release date that the licence verifier reads.
 */
public final class Version {

    private Version() {
    }

    public static String getReleaseDate() {
        return "2009-01-01";
    }
}
