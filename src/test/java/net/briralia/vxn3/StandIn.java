package net.briralia.vxn3;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import vxnstub.VxnStandIn;

/**
 * The servers' stand-in that the tests share, started once a test run, and the tests' helpers.
 */
final class StandIn {

    private static VxnStandIn s_standIn;

    /** @return the stand-in: nodes of cost 10 and 900, one Retry a merchant, HTTPS that requires a certificate */
    static synchronized VxnStandIn get() throws Exception {
        if (s_standIn == null) {
            Properties settings = new Properties();
            settings.setProperty("vxnstub.port", "0");
            settings.setProperty("vxnstub.costs", "10,900");
            settings.setProperty("vxnstub.retries", "1");
            settings.setProperty("vxnstub.httpsPort", "0");
            settings.setProperty("vxnstub.clientAuth", "required");
            settings.setProperty("vxnstub.trustStore", System.getProperty("javax.net.ssl.trustStore"));
            s_standIn = new VxnStandIn(settings);
            s_standIn.start();
        }
        return s_standIn;
    }

    static List list(String url) {
        return new ArrayList(Arrays.asList(new String[] { url }));
    }

    /** @return a URL on a loopback port where nothing listens */
    static String deadUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/vxn";
    }

    static VXN vxn(String sdUrl, String svcID) throws VXNException {
        VXN vxn = VXN.getInstance(list(sdUrl), "did", "mid", "tid", svcID, "app");
        vxn.setTimeout(5000);
        return vxn;
    }

    /** @return a new RSA key pair */
    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** @return a certificate for the keys that the stand-in's CA issued from their CSR */
    static Certificate certificate(KeyPair keys) throws Exception {
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=https client"), keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        return new DWCA(list(get().getDiscoveryUrl()), "https", "mid", "tid", "app", "dwca").requestCertificate(csr);
    }

    /** @return a VXN that presents a certificate the stand-in's CA issued from its CSR */
    static VXN certifiedVxn(String sdUrl) throws Exception {
        KeyPair keys = keys();
        VXN vxn = VXN.getInstance(list(sdUrl), "did", "mid", "tid", "echo", "app", certificate(keys), keys.getPrivate());
        vxn.setTimeout(5000);
        return vxn;
    }

    static SimpleTransaction echo(VXN vxn, String payload) throws VXNException {
        SimpleTransaction transaction = vxn.newSimpleTransaction("ref");
        transaction.setPayload(payload.toCharArray());
        transaction.executeXmlRequest();
        return transaction;
    }
}
