/*
 * Wraps a platform X509TrustManager so that a peer chain must first pass the delegate's own check
 * and then two name checks. Some certificate's issuer common name must be in the owner's
 * allowedIssuers, and some certificate's subject common name must equal the session UUID text.
 * Either failure throws CertificateException, which ends the handshake of the session built with
 * this manager.
 */
package com.syvalio.remote.node.tls;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.X509TrustManager;

class SubjectTrustManager implements X509TrustManager {
    final TlsSessionManager owner;
    private X509TrustManager delegate;
    private UUID uuid;

    public SubjectTrustManager(TlsSessionManager owner,
            X509TrustManager delegate, UUID uuid) {
        this.owner = owner;
        this.delegate = delegate;
        this.uuid = uuid;
    }

    /**
     * Returns the text after the first '=' in the first comma-separated part containing "CN=", so
     * "CN=abc,O=x" gives "abc"; when no part has "CN=", it returns "".
     */
    private String extractCommonName(String name) {
        for (String part : name.split(",")) {
            if (part.contains("CN=")) {
                String[] keyValue = part.split("=");
                return keyValue[1];
            }
        }
        return "";
    }

    /**
     * Scans the chain in order and stops at the first subject CN that matches. The CNs passed over
     * are joined with ", " only for the error message, which shows null when the chain is empty.
     */
    private void verifySubject(X509Certificate[] certificates)
            throws CertificateException {
        String subjects = null;
        boolean found = false;

        for (X509Certificate cert : certificates) {

            Principal subjectPrincipal = cert.getSubjectX500Principal();
            String cnValue = extractCommonName(subjectPrincipal.getName());

            if (this.uuid.toString().equals(cnValue)) {
                found = true;
                break;
            }

            subjects = subjects == null ? cnValue.toString()
                    : (subjects + ", " + cnValue.toString());
        }

        if (!found) {
            throw new CertificateException("Incorrect chain, required subject ["
                    + this.uuid.toString() + "] is incorrect [" + subjects + "]");
        }
    }

    /**
     * Uses the same scan against issuer CNs. configure must have run first, because allowedIssuers
     * is null until then.
     */
    private void verifyIssuer(X509Certificate[] certificates)
            throws CertificateException {
        int found = 0;
        String issuers = null;
        X509Certificate[] chain = certificates;
        int length = certificates.length;
        for (int index = 0; index < length; index++) {
            X509Certificate cert = chain[index];
            Principal issuer = cert
                .getIssuerX500Principal();
            String commonName = extractCommonName(issuer.getName());
            if (this.owner.allowedIssuers.contains(commonName)) {
                found = 1;
                break;
            }
            issuers = (issuers == null) ? commonName : (issuers + ", " + commonName);
        }
        if (found == 0) {
            throw new CertificateException("Incorrect chain, required issuer ["
                    + Arrays.toString(this.owner.allowedIssuers.toArray())
                    + "] is incorrect [" + issuers + "]");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // The delegate's standard path and validity checks run first, so the name checks only see
        // chains it accepted.
        this.delegate.checkClientTrusted(chain,
            authType);
        verifyIssuer(chain);
        verifySubject(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        this.delegate.checkServerTrusted(chain,
            authType);
        verifyIssuer(chain);
        verifySubject(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports the delegate's issuers, not the allowedIssuers names.
        return this.delegate.getAcceptedIssuers();
    }
}
