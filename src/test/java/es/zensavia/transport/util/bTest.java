/*
 * Tests the certificate helpers on PEM certificates from the test classpath: thumbprint format and
 * failure, dropping of absent or expired certificates, and choosing the latest start date.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class bTest {

    private static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = bTest.class.getResourceAsStream("/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void thumbprintIsKeytoolsFingerprint() throws Exception {
        X509Certificate newer = certificate("newer");
        // The expected value is uppercase hex with no separators, the form the helper builds with
        // HexFormat.
        assertEquals("62901E901C0ADA74EE79AB15B4DE18B28B749A5963A65D9BB3FA5BE754947760", b.a(newer, "SHA-256"));
        // An unknown algorithm makes MessageDigest.getInstance throw, and the helper wraps that in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> b.a(newer, "NO-SUCH-DIGEST"));
    }

    @Test
    void validAliasesKeepTheirOrder() throws Exception {
        String[] aliases = {"older", "expired", "missing", "newer"};
        X509Certificate[] certificates = {certificate("older"), certificate("expired"), null, certificate("newer")};
        // The null entry and the expired certificate are dropped, while the survivors keep their
        // input order.
        assertArrayEquals(new String[] {"older", "newer"}, b.b(aliases, certificates));
    }

    @Test
    void newestAliasIsChosen() throws Exception {
        assertEquals("newer", b.a(new String[] {"newer", "older"},
                new X509Certificate[] {certificate("newer"), certificate("older")}));
        // With no aliases the newest index stays at -1, so null comes back.
        assertNull(b.a(new String[0], new X509Certificate[0]));
    }
}
