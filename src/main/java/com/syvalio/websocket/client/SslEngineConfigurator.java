/*
 * Jetty SSL context factory that tailors each SSLEngine to the Android SDK level. Levels below 26
 * get fixed protocol and cipher suite lists from RemoteNodeClient, while level 26 and later keep
 * the engine's defaults. RemoteNodeClient.createSslFactory creates it and supplies the stores and
 * the SSLContext.
 */
package com.syvalio.websocket.client;

import android.os.Build;

import com.syvalio.roomunitapplication.widget.Logger;

import javax.net.ssl.SSLEngine;

class SslEngineConfigurator extends org.eclipse.jetty.util.ssl.SslContextFactory {

    final RemoteNodeClient client;

    SslEngineConfigurator(RemoteNodeClient owner) {
        this.client = owner;
    }

    /**
     * Client-auth flags are only raised, never cleared, and only when the factory asks for them.
     * Example: SDK 21 falls into the second branch, enabling TLSv1 to TLSv1.2 and the four modern
     * suites.
     */
    @Override
    public void customize(SSLEngine engine) {
        engine.setSSLParameters(engine.getSSLParameters());

        if(getWantClientAuth())
            engine.setWantClientAuth(getWantClientAuth());
        if(getNeedClientAuth())
            engine.setNeedClientAuth(getNeedClientAuth());

        String[] enabledProtocols;
        String[] enabledCipherSuites;

        Logger.info("SDK level: " + Build.VERSION.SDK_INT);

        if(Build.VERSION.SDK_INT < 20) {
            enabledProtocols = RemoteNodeClient.TLS_V1_PROTOCOLS;
            enabledCipherSuites = RemoteNodeClient.LEGACY_CIPHER_SUITES;
        } else if(Build.VERSION.SDK_INT >= 20 && Build.VERSION.SDK_INT < 22) {
            enabledProtocols = RemoteNodeClient.TLS_V1_TO_V1_2_PROTOCOLS;
            enabledCipherSuites = RemoteNodeClient.MODERN_CIPHER_SUITES;
        } else if(Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT < 26) {
            enabledProtocols = RemoteNodeClient.TLS_V1_1_AND_V1_2_PROTOCOLS;
            enabledCipherSuites = RemoteNodeClient.MODERN_CIPHER_SUITES;
        } else {
            enabledProtocols = engine.getEnabledProtocols();
            enabledCipherSuites = engine.getEnabledCipherSuites();
        }

        // The base class's selection narrows each list to what the engine supports before it is
        // set.
        enabledCipherSuites = selectCipherSuites(enabledCipherSuites, engine.getSupportedCipherSuites());
        engine.setEnabledCipherSuites(enabledCipherSuites);

        enabledProtocols = selectProtocols(enabledProtocols, engine.getSupportedProtocols());
        engine.setEnabledProtocols(enabledProtocols);
    }
}
