/*
 * Stand-in for the JNI binding of the token's native PKCS#11 library, which can't be had here.
 * It keeps what its constructors are given and talks to no library.
 */
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {

    private final String library;
    private long parameter;

    public PKCS11JNI(String library) {
        this.library = library;
    }

    public PKCS11JNI(String library, long parameter) {
        this.library = library;
        this.parameter = parameter;
    }
}
