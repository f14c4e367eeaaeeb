package net.sf.saxon.event;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * Stand-in for the engine class net.sf.saxon.event.PipelineConfiguration: what the Receivers of one pipeline share
 * (configuration, location provider, error listener, host language).
 */
public class PipelineConfiguration {

    private Configuration config;
    private LocationProvider locationProvider;
    private ErrorListener errorListener;
    private int hostLanguage = Configuration.XSLT;
    private SchemaURIResolver schemaURIResolver;

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public void setLocationProvider(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(int hostLanguage) {
        this.hostLanguage = hostLanguage;
    }

    /** Attribute defaults from the schema are always added to validated elements. */
    public boolean isExpandAttributeDefaults() {
        // Fixed at true in this stub. Saxon's PipelineConfiguration keeps a flag, true by default,
        // that setExpandAttributeDefaults can clear.
        return true;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        schemaURIResolver = resolver;
    }
}
