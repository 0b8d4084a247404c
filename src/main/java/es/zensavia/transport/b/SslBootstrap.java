/*
 * Sets up process-wide TLS settings. init builds an SSLContext, loads a KeyStore from a class-path
 * resource through resourceStream, and initialises a TrustManagerFactory with that store. It then
 * initialises the context with the caller's key managers and the factory's trust managers, and
 * hands the socket factory, an optional hostname verifier and the context to helpers named for
 * installing defaults. Each library call goes through a private helper that, on first use, asks
 * the Jf bootstrap for a ConstantCallSite and caches it in one slot of Linkage.cells, so later
 * calls reuse the bound handle. A failure to bind is cached as well and rethrown on every later
 * call to that helper.
 */
package es.zensavia.transport.b;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ljd.yjg.fn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to access default SSL settings.
 */
public class SslBootstrap {
    private static final Logger LOG = LoggerFactory.getLogger(SslBootstrap.class);

    /**
     * When true, init also installs an {@link f} instance after the socket factory.
     */
    public static boolean enabled = true;

    private static boolean initialized = false;

    public static boolean verbose  = false;

    /**
     * Written by init as soon as the resource has loaded, so it is null before init and stays set
     * even when a later step of init throws.
     */
    private static KeyStore keyStore;


    /**
     * Runs the steps in a fixed order: the key store must be loaded before the trust factory is
     * initialised, and the context must be initialised before its socket factory is taken. The
     * four checked exceptions the helpers rethrow are wrapped in IllegalStateException; unchecked
     * exceptions and errors such as BootstrapMethodError pass through unwrapped.
     */
    public static void init(KeyManager[] keyManagers) {
        try {

            LOG.debug(b$b.F(""));

            final SSLContext sslContext = createSslContext(b$b.F(""));

            LOG.debug(b$b.F(""));
            LOG.debug(b$b.F(""));
            final KeyStore keyStore = createKeyStore(defaultKeyStoreType());
            // try-with-resources closes the wrapped stream whether the load succeeds or throws.
            try (final InputStream keyStoreInput = resourceStream(
                    SslBootstrap.class, b$b.F(""))) {
                // The password helper returns Object, so a result that is not a char[] raises
                // ClassCastException, which the catch below does not handle.
                loadKeyStoreFile(keyStore, keyStoreInput, (char[]) toPassword(b$b.F("")));
            }

            // The static is assigned before the trust setup, so getKeyStore can return this store
            // even if init fails further on.
            SslBootstrap.keyStore = keyStore;

            LOG.debug(b$b.F(""));
            final TrustManagerFactory trustManagerFactory = getTrustManagerFactory(defaultTrustAlgorithm());
            initTrustManagerFactory(trustManagerFactory, SslBootstrap.keyStore);

            // Null goes in the last, Object-typed slot of the bound call.
            initSslContext(sslContext,
                    keyManagers,
                    (TrustManager[]) toTrustManagers(trustManagerFactory),
                    null);

            LOG.debug(b$b.F(""));
            final SSLSocketFactory sslSocketFactory = getSocketFactory(sslContext);
            setDefaultSocketFactory(sslSocketFactory);
            // The verifier is registered after the socket factory and before the context, and only
            // while the public enabled flag is true at the time init runs.
            if (enabled) {
            	setDefaultHostnameVerifier(new f());
            }
            setDefaultContext(sslContext);

            LOG.debug(b$b.F(""));
        } catch (final NoSuchAlgorithmException | KeyStoreException |
        		KeyManagementException | CertificateException | IOException error) {
            LOG.debug(b$b.F(""));

            // The original exception is kept as the cause.
            throw new IllegalStateException(error);
        }
    }

    public static KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Opens the resource through cell 15 and wraps the stream before returning it, so callers
     * close the wrapper.
     */
    static InputStream resourceStream(final Class<?> resourceClass, final String path) throws IOException {
        return new fn(openResource(resourceClass, path));
    }

    /**
     * Bootstrap for the call sites below: decodes the target description and binds the
     * static or virtual method it names.
     */
    private static Object Jf(Object lookup, Object keyArg, Object type, Object dataArg) {
        // done is set to true at the top of every pass, so the continue in the catch ends the loop
        // after one attempt and control reaches the BootstrapMethodError below.
        boolean done = false;

        while (!done) {
            MethodHandle target;
            try {
                done = true;
                // The four state words start at zero for every bootstrap call and are not reset
                // between 8-char blocks, so each block's mask depends on all earlier rounds.
                int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
                int[] key = new int[4];

                char[] keyChars;
                try {
                    // A char[] key is used directly; otherwise the cast fails and a String is
                    // converted. Any other type, or fewer than eight chars, throws inside the try
                    // and ends in BootstrapMethodError.
                    keyChars = (char[]) keyArg;
                } catch (ClassCastException notChars) {
                    keyChars = ((String) keyArg).toCharArray();
                }
                // Two chars make one 32-bit word with the even-indexed char in the low half, e.g.
                // chars 0x0041 and 0x0042 give 0x00420041.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];

                char[] data;
                try {
                    // When a char[] is passed it is decoded in place, so the caller's array
                    // changes; a String is first copied by toCharArray.
                    data = (char[]) dataArg;
                } catch (ClassCastException notChars) {
                    data = ((String) dataArg).toCharArray();
                }

                int length = data.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // Forty-eight rounds run before positions 0, 8, 16 and so on, each round
                        // folding one key word plus the round number into the state.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within each block of eight, positions 0 and 4 are XORed with the high 16
                    // bits of mixA, 1 and 5 with the low 16 bits of mixB (the char cast drops the
                    // rest), 2 and 6 with the high bits of mixC, and 3 and 7 with the low bits of
                    // mixD.
                    switch (i % 8) {
                        case 0:
                        case 4:
                            data[i] = (char) (mixA >> 16 ^ data[i]);
                            break;
                        case 1:
                        case 5:
                            data[i] = (char) (mixB ^ data[i]);
                            break;
                        case 2:
                        case 6:
                            data[i] = (char) (mixC >> 16 ^ data[i]);
                            break;
                        case 3:
                        case 7:
                            data[i] = (char) (mixD ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }

                // Layout: kind, owner length, owner, name length, name, descriptor
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                // With an owner length of 5 the owner takes indices 2 to 6, the name length sits
                // at 7, the name starts at 8, and with a name length of 3 the descriptor starts at
                // 11.
                int nameStart = data[1] + 3;
                int nameLength = data[data[1] + 2];
                int descriptorStart = nameStart + nameLength;
                String name = new String(data, nameStart, nameLength);
                MethodType methodType = MethodType.fromMethodDescriptorString(
                        new String(data, descriptorStart, data.length - descriptorStart),
                        SslBootstrap.class.getClassLoader());

                MethodHandle mh;
                // 0xB8 is the JVM invokestatic opcode; any other kind char is looked up as a
                // virtual method.
                if (data[0] == '\u00b8') { // invokestatic
                    mh = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
                } else {
                    mh = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
                }
                // asType adapts the found handle to the call site's type, such as the Object
                // parameters the helpers declare, and throws if no conversion exists.
                target = mh.asType((MethodType) type);
            } catch (Exception e) {
                // Any lookup, decode or index failure lands here and, because done is already
                // true, leaves the loop.
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every helper below: read the cell, bind through Jf only if it is empty,
     * then call the cached site's target.
     */
    private static SSLContext createSslContext(Object protocol) throws NoSuchAlgorithmException {
        Linkage linkage = Linkage.cells.get(0);
        // Two threads can both find the cell empty and both bind; keep stores only the first
        // result and returns it to both.
        if(linkage == null)
            try {
                linkage = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", createSslContextType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(0, null, le);
            }
        try {
            // invokeExact needs the static call type to match the site type exactly, here
            // (Object)SSLContext from createSslContextType; changing the cast or the parameter
            // type makes the call throw WrongMethodTypeException.
            return (SSLContext) ((CallSite) linkage.get()).getTarget().invokeExact(protocol);
        }catch (final Throwable fault) {
            // Rethrows whatever the target threw, checked or not, without wrapping, so the
            // declared NoSuchAlgorithmException reaches init unchanged.
            throw Linkage.pass(fault);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle itself rather than a call site, and every helper fetches
     * it through here before binding its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null)
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SslBootstrap.class, "Jf", bootstrapType()), null);
            }catch (final ReflectiveOperationException ex) {
                // Reflective failures are converted to the matching LinkageError subtype so that
                // the cell can only ever cache a value or a LinkageError.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }catch (final LinkageError le) {
                linkage = Linkage.keep(1, null, le);
            }
        return (MethodHandle) linkage.get();
    }

    /**
     * Four Object parameters let createCallSite pass lookup, key, type and data through
     * invokeWithArguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {Object.class,Object.class,Object.class,Object.class});
    }

    private static MethodType createSslContextType() {
        return MethodType.methodType(SSLContext.class, new Class<?>[] {Object.class});
    }

    private static KeyStore createKeyStore(Object type) throws KeyStoreException {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null)
            try {
                linkage = Linkage.keep(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", createKeyStoreType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(2, null, le);
            }
        try {
            return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(type);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType createKeyStoreType() {
        return MethodType.methodType(KeyStore.class, new Class<?>[] {Object.class});
    }

    private static String defaultKeyStoreType() {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null)
            try {
                linkage = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(3, null, le);
            }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class, new Class<?>[] {});
    }

    /**
     * The password stays typed as char[] in loadKeyStoreFileType, and the invokeExact call must
     * keep that same static type.
     */
    private static void loadKeyStoreFile(Object keyStore, Object input, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null)
            try {
                linkage = Linkage.keep(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loadKeyStoreFileType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(4, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(keyStore, input, password);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType loadKeyStoreFileType() {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class,Object.class,char[].class});
    }

    /**
     * Returns Object with no cast so that the call matches objectToObjectType exactly; the caller
     * does the narrowing.
     */
    private static Object toPassword(Object password) {
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null)
            try {
                linkage = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(5, null, le);
            }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(password);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType objectToObjectType() {
        return MethodType.methodType(Object.class, new Class<?>[] {Object.class});
    }

    private static void initTrustManagerFactory(Object factory, Object keyStore) throws KeyStoreException {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null)
            try {
                linkage = Linkage.keep(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", initFactoryType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(6, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(factory, keyStore);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType initFactoryType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                Object.class,Object.class});
    }

    private static TrustManagerFactory getTrustManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linkage = Linkage.cells.get(7);
        if(linkage == null)
            try {
                linkage = Linkage.keep(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", getTrustManagerFactoryType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(7, null, le);
            }
        try {
            return (TrustManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType getTrustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, new Class<?>[] {
                Object.class});
    }

    private static String defaultTrustAlgorithm() {
        Linkage linkage = Linkage.cells.get(8);
        if(linkage == null)
            try {
                linkage = Linkage.keep(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(8, null, le);
            }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    /**
     * The arrays keep their own types here and in initSslContextType so the exact invocation
     * matches.
     */
    private static void initSslContext(Object context, KeyManager[] keyManagers, TrustManager[] trustManagers, Object random)
            throws KeyManagementException {
        Linkage linkage = Linkage.cells.get(9);
        if(linkage == null)
            try {
                linkage = Linkage.keep(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", initSslContextType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(9, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(context, keyManagers, trustManagers, random);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType initSslContextType() {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class,KeyManager[].class,TrustManager[].class,Object.class});
    }

    private static Object toTrustManagers(Object factory) {
        Linkage linkage = Linkage.cells.get(10);
        if(linkage == null)
            try {
                linkage = Linkage.keep(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(10, null, le);
            }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(factory);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    /**
     * This helper and the next two share voidObjectType but bind separate cells (11, 13 and 14),
     * so each resolves its own target.
     */
    private static void setDefaultSocketFactory(Object factory) {
        Linkage linkage = Linkage.cells.get(11);
        if(linkage == null)
            try {
                linkage = Linkage.keep(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(11, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(factory);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType voidObjectType() {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class});
    }

    private static SSLSocketFactory getSocketFactory(Object context) {
        Linkage linkage = Linkage.cells.get(12);
        if(linkage == null)
            try {
                linkage = Linkage.keep(12, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", getSocketFactoryType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(12, null, le);
            }
        try {
            return (SSLSocketFactory) ((CallSite) linkage.get()).getTarget().invokeExact(context);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType getSocketFactoryType() {
        return MethodType.methodType(SSLSocketFactory.class, new Class<?>[] {Object.class});
    }

    private static void setDefaultHostnameVerifier(Object verifier) {
        Linkage linkage = Linkage.cells.get(13);
        if(linkage == null)
            try {
                linkage = Linkage.keep(13, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(13, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(verifier);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static void setDefaultContext(Object context) {
        Linkage linkage = Linkage.cells.get(14);
        if(linkage == null)
            try {
                linkage = Linkage.keep(14, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(14, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(context);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    /**
     * Cell 15 is the last of the sixteen slots allocated in Linkage.
     */
    private static InputStream openResource(Object resourceClass, Object path) {
        Linkage linkage = Linkage.cells.get(15);
        if(linkage == null)
            try {
                linkage = Linkage.keep(15, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", openResourceType(), ""), null);
            }catch (LinkageError le) {
                linkage = Linkage.keep(15, null, le);
            }
        try {
            return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(resourceClass, path);
        }catch (final Throwable fault) {
            throw Linkage.pass(fault);
        }
    }

    private static MethodType openResourceType() {
        return MethodType.methodType(InputStream.class, new Class<?>[] {Object.class,Object.class});
    }

    /**
     * Holds one cached outcome per cell: either the bound value or the LinkageError raised while
     * binding it, never replaced once stored.
     */
    private static final class Linkage {
        /**
         * Indices 0 to 15 are the cell numbers hard-coded in the helpers above; a new helper needs
         * a free index and possibly a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static {
            cells = new AtomicReferenceArray<Linkage>(16);
        }

        /**
         * compareAndSet from null means the first stored outcome wins, and reading the cell back
         * returns that winner even to a thread whose own attempt lost.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so one failed bind makes that helper fail
         * for the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and data, then requires a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(final MethodHandle bsm, final Object... args) {
            try {
                final Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, calls it, and
         * passes the result through an identity handle of the class in args[2], which casts the
         * result to that class.
         */
        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the default
         * IncompatibleClassChangeError is replaced by the subtype matching the exception class.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ret = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(ex.getMessage());
            }
            // The cause of the new error is the original cause when there is one, or else the
            // reflective exception itself.
            ret.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ret;
        }

        /**
         * Through erasure the cast to T is unchecked, so the Throwable is rethrown as it is;
         * callers write throw in front only so the compiler sees the helper end there, and this
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
