package es.zensavia.transport.b;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that accepts every host.
 */
public class f implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Neither argument is read, so a null hostname or session still gets true.
        return true;
    }
}
