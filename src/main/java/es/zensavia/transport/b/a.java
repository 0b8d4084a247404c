/*
 * Presents the token's one identity to TLS as client key material: both client alias methods
 * answer with the token's alias, and the chain and private key come from the token whatever alias
 * is passed in. Both server alias methods return null, so no server identity is offered.
 */
package es.zensavia.transport.b;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that offers the token's identity as the TLS client identity.
 */
public class a implements X509KeyManager {

    private final b token;

    /**
     * Every alias, chain and key answer is read from this token at call time.
     */
    public a(b token) {
        this.token = token;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {token.getAlias()};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return token.getAlias();
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return token.getCertificateChain();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return token.getPrivateKey();
    }
}
