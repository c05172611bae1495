package com.telvinex.OSMPLicenseManager;

/**
 * Sends a license challenge to the license server. An app may hand in its own under the
 * LICENSE_RETRIEVER preference.
 */
public interface LicenseRetriever {
    /**
     * @param protectionHeader the PlayReady protection header, or null for a raw challenge
     * @return the license response, or null on failure
     */
    String acquireLicense(String protectionHeader, byte[] challenge);

    int getHTTPStatusCode();

    int getErrorCode();

    String getErrorMessage();
}
