/*
 * Starts the remote node and room unit stand-ins on loopback, with the key material in
 * stubs/keys. Settings (system properties): stub.port (8443; 0 takes a free port), stub.keys
 * (stubs/keys), stub.device.uuid (the room unit's uuid, the CN of its certificate).
 */
package com.syvalio.stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandIns {

    public static final String PASSWORD = "password";
    public static final String DEVICE_UUID = "3f2e1d0c-b9a8-4765-8432-10fedcba9876";

    public final RemoteNodeStub node;
    public final RoomUnitStub roomUnit;

    private StandIns(RemoteNodeStub node, RoomUnitStub roomUnit) {
        this.node = node;
        this.roomUnit = roomUnit;
    }

    public static KeyStore load(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    public static SSLContext sslContext(String keys, String keyStore) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(keys + "/" + keyStore), PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(keys + "/truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    public static StandIns start(int port, String keys, UUID deviceUuid) throws Exception {
        RemoteNodeStub node = new RemoteNodeStub(port, sslContext(keys, "node.p12"));
        RoomUnitStub roomUnit = new RoomUnitStub(deviceUuid, node, sslContext(keys, "device.p12"));
        node.startAndWait();
        return new StandIns(node, roomUnit);
    }

    public String uri() {
        return "wss://127.0.0.1:" + node.getPort() + "/";
    }

    public void stop() throws Exception {
        node.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        // the room unit's sessions are TLSv1.1 and clients of SDK 19 and below reach the remote node
        // with TLSv1; the JDK disables both by default, so this JVM allows them before any SSL context
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms").replace("TLSv1, ", "").replace("TLSv1.1, ", ""));
        StandIns standIns = start(Integer.getInteger("stub.port", 8443), System.getProperty("stub.keys", "stubs/keys"),
                UUID.fromString(System.getProperty("stub.device.uuid", DEVICE_UUID)));
        System.out.println("remote node at " + standIns.uri() + ", room unit "
                + System.getProperty("stub.device.uuid", DEVICE_UUID));
        Thread.currentThread().join();
    }
}
