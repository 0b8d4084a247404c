package es.zensavia.transport.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Certificate helpers: thumbprints and the choice of a token's alias.
 */
public final class b {

    private b() {
    }

    /**
     * The digest of the certificate's encoding with the given algorithm, as uppercase hex.
     */
    public static String a(X509Certificate certificate, String algorithm) {
        try {
            // Example: SHA-256 gives 32 bytes, so 64 uppercase hex digits with no separators.
            return HexFormat.of().withUpperCase()
                    .formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            // An unknown algorithm name or a certificate that cannot be encoded becomes an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The aliases whose certificate is present and valid now, in their order.
     */
    public static String[] b(String[] aliases, X509Certificate[] certificates) {
        List<String> valid = new ArrayList<>();
        // Entries are paired by index, so certificates needs at least aliases.length entries.
        for (int x = 0; x < aliases.length; x++) {
            // A null certificate drops its alias instead of failing.
            if (certificates[x] == null) continue;
            try {
                // Validity is checked against the current clock, so expired and not-yet-valid
                // certificates are both dropped.
                certificates[x].checkValidity();
            } catch (CertificateException e) {
                continue;
            }
            valid.add(aliases[x]);
        }
        return valid.toArray(new String[0]);
    }

    /**
     * The alias whose certificate is the newest, or null when there is none.
     */
    public static String a(String[] aliases, X509Certificate[] certificates) {
        int newest = -1;
        for (int x = 0; x < aliases.length; x++) {
            // Only a strictly later notBefore replaces the pick, so on a tie the first alias wins;
            // a null certificate throws here.
            if (newest < 0 || certificates[x].getNotBefore().after(certificates[newest].getNotBefore())) {
                newest = x;
            }
        }
        // Empty aliases give null.
        return newest < 0 ? null : aliases[newest];
    }
}
