/*
 * Loads a private key, its certificate and chain from a PKCS#11 token through a SunPKCS11 provider
 * whose configuration is the text of a file, and keeps them in one object handed out by
 * getInstance. load reads that file and takes a library path from it with a regular expression.
 * When resetOnWindows is set, load asks the native PKCS11JNI layer for a slot and adds it to the
 * configuration; it then builds the provider and key store, picks an alias, and reads the key
 * material. verify checks that the key can still be read, reloads once on failure, and records
 * state changes in a status object. unload logs out and can close the native session, and most
 * library calls go through site methods that link one handle each on first use and cache it by
 * index in Linkage$.cells.
 */
package es.zensavia.transport.b;

import es.zensavia.transport.util.g;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;

/**
 * Holds one token session at a time. Fields set by load stay as they are until the next load or
 * unload, and getters return them without checks, so they give null before the first successful
 * load.
 */
public class b {

    private static final Logger log = LoggerFactory.getLogger(b.class);

    /**
     * load reads the whole of this file as the provider configuration, and setFile replaces it
     * before a later load or reload.
     */
    private File file = new File(b$b.F(""));

    private KeyStore keyStore;
    /**
     * Starts as the value site$0 derives from a decoded string. entryPassword below is given the
     * same array reference, so the two match until one setter replaces a field.
     */
    private char[] keyPassword = (char[]) site$0(b$b.F(""));
    /**
     * Used when reading the key entry in load and verify. setKeyPassword does not change it, even
     * though both fields start with the same array.
     */
    private char[] entryPassword = keyPassword;
    /**
     * Stays null until load picks an alias. A later load keeps the current value only while the
     * key store still lists it.
     */
    private String alias = null;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * Cached by getThumbprint. load sets it to null before asking again, so a new certificate gets
     * a new thumbprint.
     */
    private String thumbprint;
    private X509Certificate[] certificateChain;
    /**
     * Set to the configured SunPKCS11 instance by load and cleared by unload. logout casts it to
     * AuthProvider.
     */
    private Provider provider;
    /**
     * When true, load passes the key manager array it builds to site$17.
     */
    private boolean installKeyManagers = true;
    /**
     * Set only when the configuration regex matches in load. With it null, getSlot throws and
     * closeSession logs and returns.
     */
    private String pkcs11Library;

    /**
     * Shared by all callers. It makes load add a slot index to the configuration and, on Windows
     * only, makes unload close the native session.
     */
    public static boolean resetOnWindows = true;
    private static boolean flag = false;

    public static boolean enabled = true;

    /**
     * Returns whatever the call site linked in cell 2 produces, typed as b. No instance is created
     * in this method itself.
     */
    public static b getInstance() {
        return site$1();
    }

    /**
     * Private, so outside code gets instances through getInstance.
     */
    private b() {
    }

    /**
     * Runs the whole setup in order: provider, then key store, then alias, key, certificate,
     * chain, key managers and thumbprint. Checked security and IO failures come out as
     * IllegalStateException, while runtime failures such as a missing library path or certificate
     * pass through unchanged, possibly after provider and keyStore have already been replaced.
     */
    public final void load() {
        log.debug(f$f.J(""));
        try {
            // Gets the text that is logged as the file path.
            final String filePath = site$2(file);
            log.debug(f$f.J(""), filePath);
            // Reads the entire file. A missing or unreadable file raises IOException, which the
            // catch below wraps.
            final String fileContent = FileUtils.readFileToString(file);

            // Logs the full configuration text at trace level.
            log.trace(fileContent);
            final Matcher matcher;
            // Group 1 of the first match becomes the library path. Without a match the previous
            // value stays, which is null on a first load, and getSlot will then throw if
            // resetOnWindows is set.
            if (site$3(matcher = site$4(site$5(f$f.J("")), fileContent))) {
                pkcs11Library = site$6(matcher, 1);
                log.debug(f$f.J(""), pkcs11Library);
            } else {
                log.warn(f$f.J(""));
            }
            // Without resetOnWindows the file text is used as is.
            String configString = fileContent;
            if (resetOnWindows) {
                long slotListIndex;
                // getSlot returns an int that is widened to long here. A negative result such as
                // -1 becomes 0, so slot 0 is used.
                if ((slotListIndex = getSlot()) < 0) slotListIndex = 0;
                // Builds the configuration from the file text, a decoded string and the slot
                // number through StringBuilder-typed calls, and ends with a String.
                configString = site$7(site$8(site$9(new StringBuilder(fileContent), f$f.J("")), slotListIndex));
            }
            log.debug(f$f.J(""), configString);
            final ByteArrayInputStream config = new ByteArrayInputStream((byte[]) site$10(configString));
            // SunPKCS11.configure reads an argument that starts with "--" as inline configuration
            // text rather than as a file name, which is why the prefix is added.
            final SunPKCS11 pkcs11 = (SunPKCS11) new SunPKCS11().configure("--" + configString);
            // Passes the new provider to a linked call and throws away its int result.
            site$11(pkcs11);
            provider = pkcs11;
            // The key store is created from a decoded type name and then given a null stream and
            // keyPassword through site$13. Both steps use the provider that was just configured.
            keyStore = site$12(f$f.J(""));
            site$13(keyStore, null, keyPassword);

            // If the store lists no aliases, alias keeps its previous value, possibly null, and
            // that value is used for the reads below.
            final List list = listAliases();
            // A remembered alias that is still present is kept. Otherwise selectAlias chooses one,
            // but only when the list is not empty.
            if ((alias == null || !list.contains(alias)) && list.size() > 0) {
                alias = selectAlias(list);
            }
            log.debug(f$f.J(""), alias);
            // The key is read with entryPassword and cast to PrivateKey. A key of another type
            // fails with ClassCastException, which is not wrapped.
            privateKey = (PrivateKey) site$14(keyStore, alias, entryPassword);
            certificate = (X509Certificate) site$15(keyStore, alias);
            // A missing certificate stops the load with IllegalArgumentException. That exception
            // falls outside the catch and reaches the caller as is.
            if (certificate == null) {
                throw new IllegalArgumentException(f$f.J(""));
            }
            // The chain is cast to X509Certificate[], so the linked call must return an array of
            // that runtime type.
            certificateChain = (X509Certificate[]) site$16(keyStore, alias);

            log.debug(f$f.J(""), certificate);

            // Built over this instance and installed only when installKeyManagers is true.
            KeyManager[] keyManagers = {new a(this)};
            if (installKeyManagers) site$17(keyManagers);

            // Clearing the cache first makes getThumbprint compute a value from the certificate
            // just loaded instead of returning the old one.
            thumbprint = null;
            thumbprint = getThumbprint();
            log.debug(f$f.J(""));
        } catch (GeneralSecurityException | IOException e) {
            log.debug(f$f.J(""));
            throw new IllegalStateException(e);
        }

    }

    /**
     * Permits one reload followed by one more check.
     */
    public final boolean verify() {
        return verify(true);
    }

    /**
     * Checks that the private key can still be read from the key store,
     * reloading the token once if it cannot.
     */
    private synchronized boolean verify(boolean first) {
        // load must have succeeded at least once, or this throws before any status change.
        if (keyStore == null) throw new IllegalStateException(f$f.J(""));
        // The status object from g.a() is read with b() and changed only when the token state
        // flips. The local alias from site$18 is what goes into the status; the key lookup uses
        // the field this.alias.
        final g status = g.a();
        String alias = site$18(f$f.J(""), f$f.J(""));

        try {
            log.debug(f$f.J(""), this.alias);
            final Key key;
            // A null key becomes an exception so that it goes down the same failure path as a read
            // error.
            if ((key = site$19(keyStore, this.alias, entryPassword)) == null)
                throw new IllegalStateException(f$f.J(""));

            // Touches the key and throws away the result. Anything it throws counts as a failed
            // check.
            key.getAlgorithm();

            // When status.b() is true, a success clears it with a(false) and records the alias.
            // Repeated successes then change nothing.
            if (status.b()) { //going ok
                status.a(false);
                status.b(alias);
            }
            return true;
        } catch (Exception e) {
            log.error(f$f.J(""), e);
            // Only the outer call reloads. The inner verify(false) cannot reload again, so there
            // is at most one reload per call, and the synchronized lock is reentrant, so the
            // recursion does not block.
            if (first) {
                if (reload()) {
                    return verify(false);
                }
            }
            // Failure is recorded only on a change from b() false: the flag goes to true, the
            // message comes from site$20(e), and the alias is stored. A failed inner check records
            // this before the outer call returns the inner result.
            if (!status.b()) { //was ok, lost token
                status.a(true);
                status.a(site$20(e));
                status.b(alias);
            }
            return false;
        }
    }

    /**
     * Returns false instead of throwing when load fails, since load turns its checked failures
     * into IllegalStateException. A failed load may already have replaced provider and keyStore
     * before it stopped.
     */
    private boolean reload() {
        try {
            // A linked call with a decoded string, run before each reload.
            site$21(b$b.F(""));
            load();
            return true;
        } catch (RuntimeException e) {
            log.error(b$b.F(""), e);
        }
        return false;
    }

    public final X509Certificate getCertificate() {
        return certificate;
    }

    public final X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Computed lazily by util.b.a from the current certificate and a decoded algorithm name.
     * Before a load the certificate is null, and that null is what gets passed.
     */
    public final String getThumbprint() {
        if (thumbprint == null) {
            final String algorithm = b$b.F("");
            thumbprint = es.zensavia.transport.util.b.a(certificate, algorithm);
        }
        return thumbprint;
    }

    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    public final Provider getProvider() {
        return provider;
    }

    /**
     * The array is stored as given, without a copy, and takes effect on the next load. The entry
     * password is not changed.
     */
    public final void setKeyPassword(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Used on the next load or verify.
     */
    public final void setEntryPassword(char[] entryPassword) {
        this.entryPassword = entryPassword;
    }

    /**
     * Requires a loaded key store. The enumeration from site$22 is copied in order into a new
     * list, so callers can change the list without affecting the store.
     */
    public final List listAliases() {
        final Enumeration aliases = site$22(keyStore);
        List aliasesList = new ArrayList<>();
        while (aliases.hasMoreElements()) {
            aliasesList.add((String) aliases.nextElement());
        }
        return aliasesList;
    }

    public final String getAlias() {
        return alias;
    }

    /**
     * Builds parallel arrays of aliases and their certificates, with the same index in each.
     * util.b.b returns a new alias array, so certificates are fetched again to keep the indices
     * aligned. For example, [x, y, z] might come back as [z], giving a certificate array of length
     * 1, and util.b.a then picks one alias or returns null.
     */
    private String selectAlias(List list) {
        if (list.isEmpty())
            throw new IllegalStateException(b$b.F(""));
        X509Certificate[] certs = new X509Certificate[list.size()];
        String[] aliases = new String[list.size()];
        for (int x = 0; x < list.size(); x++) {
            String alias = (String) list.get(x);
            aliases[x] = alias;
            certs[x] = (X509Certificate) site$23(keyStore, alias);
        }
        aliases = es.zensavia.transport.util.b.b(aliases, certs);
        // The new length matches the returned aliases, not the original list.
        certs = new X509Certificate[aliases.length];
        for (int x = 0; x < aliases.length; x++) {
            String alias = aliases[x];
            certs[x] = (X509Certificate) site$24(keyStore, alias);
        }

        final String alias;
        // A null pick means no alias was acceptable, and the load fails with
        // IllegalStateException.
        if ((alias = es.zensavia.transport.util.b.a(aliases, certs)) == null)
            throw new IllegalStateException(b$b.F(""));

        return alias;
    }

    /**
     * Takes effect at the next load or reload and does not affect a session already loaded.
     */
    public final void setFile(File file) {
        this.file = file;
    }

    /**
     * Logs out, runs a linked cleanup call and clears the provider. The key store, key and
     * certificates stay set. The finally block closes the native session on Windows even if logout
     * threw an exception that is not a LoginException.
     */
    public final void unload() {
        try {
            try {
                logout();
            } catch (Exception e) {
                // the provider's LoginException reaches here unchecked
                if (!(e instanceof LoginException)) {
                    // Precise rethrow lets this compile without a throws clause, because the try
                    // block declares no checked exceptions.
                    throw e;
                }
                log.info(b$b.F(""), e);
            }
            // A linked call with a decoded string, run only after logout succeeds or fails with
            // LoginException.
            site$25(b$b.F(""));
            // Later logout calls become no-ops, because logout skips a null provider.
            provider = null;
        } finally {
            if (resetOnWindows && SystemUtils.IS_OS_WINDOWS) closeSession();
        }
    }

    /**
     * Needs the library path that load found. The native object is built from that path and passed
     * with a decoded string to site$26, and any failure comes out as IllegalStateException with
     * the cause attached.
     */
    private int getSlot() {
        log.debug(f$f.J(""));
        if (pkcs11Library == null) {
            throw new IllegalStateException(f$f.J(""));
        }
        try {
            return site$26(new PKCS11JNI(pkcs11Library), f$f.J(""));
        } catch (Exception e) {
            throw new IllegalStateException(f$f.J(""), e);
        }
    }

    /**
     * Failures are only logged, so a failure here cannot replace an exception already leaving
     * unload.
     */
    private void closeSession() {
        log.info(b$b.F(""));
        if (pkcs11Library == null) {
            log.error(b$b.F(""));
            return;
        }
        try {
            log.info(b$b.F(""));
            // Opens the library with a second argument of 0L and passes it to the linked call in
            // cell 28.
            site$27(new PKCS11JNI(pkcs11Library, 0L));
            log.info(b$b.F(""));
        } catch (Exception e) {
            log.error(b$b.F(""), e);
        }
    }

    /**
     * Does nothing while the provider is null, for example after unload. A provider that is not an
     * AuthProvider throws ClassCastException here.
     */
    public final void logout() {
        AuthProvider authProvider;
        if ((authProvider = (AuthProvider) this.provider) != null) site$28(authProvider);
    }

    /**
     * The byte argument is not read; this constructor just runs the private constructor.
     */
    b(byte marker) {
        this();
    }

    /**
     * Bootstrap method for the call sites below: decodes the owner class, member name and
     * descriptor from the call site arguments and binds a static or virtual handle to them.
     */
    private static Object pg(Object lookup, Object keyArgument, Object siteType, Object targetArgument) {
        // attempts becomes 2 as soon as the body starts. Any exception then continues into a false
        // loop test and ends in BootstrapMethodError, so there is exactly one attempt.
        int attempts = 0;
        while (attempts == 0) {
            MethodHandle handle;
            try {
                attempts = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] key = new int[4];
                char[] keyChars;
                // Accepts either a char[] or a String. A ClassCastException from the first cast
                // falls back to the String form.
                try {
                    keyChars = (char[]) keyArgument;
                } catch (Exception notChars) {
                    keyChars = ((String) keyArgument).toCharArray();
                }
                // Packs the first eight key characters into four ints, low character first. For
                // example, chars 'A' and 'B' (0x41, 0x42) give 0x00420041. A key shorter than
                // eight characters throws, and the call site fails to link.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data;
                try {
                    // A char[] argument is changed in place, while a String is copied into a new
                    // array.
                    data = (char[]) targetArgument;
                } catch (Exception notChars) {
                    data = ((String) targetArgument).toCharArray();
                }
                int length = data.length;
                // The four int registers carry over from block to block and are never reset. Each
                // block of eight characters starts after 48 more rounds, with arithmetic
                // overflowing silently.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // advance the key stream for the next block of eight characters
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions XOR with the upper 16 bits of s0 or s2, and odd positions
                    // with s1 or s3. The char cast keeps only the low 16 bits.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (s0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (s1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (s2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (s3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (s0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (s1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (s2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (s3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The result is read as a layout: data[1] is the class-name length, the name
                // starts at 2, and the method-name length follows it. For data[1] = 5, the class
                // name is chars 2 to 6, data[7] holds the method-name length, say 3, the name is
                // chars 8 to 10, and the descriptor runs from 11 to the end.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // The first character chooses findStatic for this one value and findVirtual for
                // every other value.
                switch (data[0]) {
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call site type. A type that cannot be converted throws,
                // and linking fails.
                handle = target.asType((MethodType) siteType);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Every site method follows the same pattern: it reads its cell, links on first use, stores
     * either the call site or the LinkageError, and then invokes with exactly the site type. A
     * stored error is thrown again on each later call without a retry. Cell 0 uses (Object)Object
     * and gives the initial key password.
     */
    private static Object site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument and return types here to match type$1 exactly,
            // which is why the Object result is cast outside the call.
            return ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            // Lets checked exceptions from the target leave this method without a throws clause.
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 1 caches the handle to pg. A reflective failure is turned into a matching LinkageError
     * by failure and cached as well.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(b.class, "pg", b.type$0()), null);
            } catch (ReflectiveOperationException object) {
                linked = Linkage$.keep(1, null, Linkage$.failure(object));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * pg's own signature: lookup, key, call site type and data, all as Object.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Object.class, new Class[]{Object.class});
    }

    /**
     * Cell 2 with type ()b, used by getInstance.
     */
    private static b site$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(b.class, new Class[0]);
    }

    /**
     * Cell 3 with type (Object)String, used by load for the logged path.
     */
    private static String site$2(Object p0) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Cell 4 with type (Object)boolean. It decides whether load takes a library path from the
     * configuration.
     */
    private static boolean site$3(Object p0) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class});
    }

    /**
     * Cell 5 with type (Object,Object)Matcher. load passes the pattern and the file text.
     */
    private static Matcher site$4(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(Matcher.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 6 with type (Object)Pattern, built from a decoded string in load.
     */
    private static Pattern site$5(Object p0) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$6(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (Pattern) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType(Pattern.class, new Class[]{Object.class});
    }

    /**
     * Cell 7 with type (Object,int)String. load passes the matcher and group 1.
     */
    private static String site$6(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$7(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType(String.class, new Class[]{Object.class, Integer.TYPE});
    }

    /**
     * Cell 8 reuses type$3 but links separately from cell 3. It turns the builder in load into the
     * configuration String.
     */
    private static String site$7(Object p0) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 9 with type (Object,long)StringBuilder. It takes the slot index after clamping.
     */
    private static StringBuilder site$8(Object p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$8(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Long.TYPE});
    }

    /**
     * Cell 10 with type (Object,Object)StringBuilder. It takes the builder and a decoded string in
     * load.
     */
    private static StringBuilder site$9(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$9(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 11 with type (Object)Object. Its result is cast to byte[] for the input stream in load.
     */
    private static Object site$10(Object p0) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 12 with type (Object)int. It receives the new provider, and the int result is thrown
     * away.
     */
    private static int site$11(Object p0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$10(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Cell 13 with type (Object)KeyStore. It creates the store from a decoded type name, and a
     * stored LinkageError comes out as is.
     */
    private static KeyStore site$12(Object p0) throws KeyStoreException {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType(KeyStore.class, new Class[]{Object.class});
    }

    /**
     * Cell 14 with type (Object,Object,char[])void. It receives the store, null and keyPassword.
     */
    private static void site$13(Object p0, Object p1, char[] p2) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class, char[].class});
    }

    /**
     * Cell 15 with type (Object,Object,char[])Key, used by load to read the key entry.
     */
    private static Key site$14(Object p0, Object p1, char[] p2) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$13(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (Key) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$13() {
        return MethodType.methodType(Key.class, new Class[]{Object.class, Object.class, char[].class});
    }

    /**
     * Cell 16 with type (Object,Object)Certificate, used by load for the alias certificate.
     */
    private static Certificate site$15(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$14() {
        return MethodType.methodType(Certificate.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 17 with type (Object,Object)Object. Its result is cast to X509Certificate[] for the
     * chain.
     */
    private static Object site$16(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$15(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$15() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 18 with type (KeyManager[])void. It is called only when installKeyManagers is true.
     */
    private static void site$17(KeyManager[] p0) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$16(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$16() {
        return MethodType.methodType(Void.TYPE, new Class[]{KeyManager[].class});
    }

    /**
     * Cell 19 with type (Object,Object)String. It gives the status alias used in verify.
     */
    private static String site$18(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$17() {
        return MethodType.methodType(String.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 20 shares the type of cell 15 but has its own linkage. verify uses it to read the key
     * again.
     */
    private static Key site$19(Object p0, Object p1, char[] p2) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$13(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (Key) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 21 with type (Object)String. It takes the exception and gives the message stored in the
     * status on failure.
     */
    private static String site$20(Object p0) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 22 with type (Object)void, run by reload before load.
     */
    private static void site$21(Object p0) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$18() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Cell 23 with type (Object)Enumeration. It receives the key store in listAliases.
     */
    private static Enumeration site$22(Object p0) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$19(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (Enumeration) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$19() {
        return MethodType.methodType(Enumeration.class, new Class[]{Object.class});
    }

    /**
     * Cell 24 gives the certificates for the first pass in selectAlias.
     */
    private static Certificate site$23(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 25 gives the certificates again for the alias array returned by util.b.b in
     * selectAlias.
     */
    private static Certificate site$24(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 26 with type (Object)void, run by unload after logout.
     */
    private static void site$25(Object p0) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 27 with type (Object,Object)int. It gives the slot number returned by getSlot.
     */
    private static int site$26(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    private static MethodType type$20() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 28 with type (Object)void. It receives the native object in closeSession.
     */
    private static void site$27(Object p0) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }

    /**
     * Cell 29 with type (Object)void. It receives the provider cast to AuthProvider in logout.
     */
    private static void site$28(Object p0) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29, Linkage$.site(b.handle$0(), MethodHandles.lookup(), "", b.type$18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable object) {
            throw Linkage$.pass(object);
        }
    }


    /**
     * Holds one linked result or LinkageError per site index, so each site links at most once per
     * class load.
     */
    private static final class Linkage$ {

        /**
         * Thirty cells, one for each index from 0 to 29 used above.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(30);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int n, Object object, LinkageError linkageError) {
            // Only the first writer for an index succeeds. A thread that loses the race gets the
            // winner's entry back, so all callers share one call site.
            cells.compareAndSet(n, null, new Linkage$(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached error is thrown again on every use instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] must be the site type. A result that is not a CallSite, or a target with a
         * different type, is rejected, and any non-Error throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                CallSite callSite;
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(callSite = (CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception type picks
         * the error: IllegalAccessException gives IllegalAccessError, and one with no cause gets
         * the exception itself as its cause.
         */
        static LinkageError failure(ReflectiveOperationException value) {
            if (value.getCause() instanceof LinkageError) {
                return (LinkageError) value.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(value.getMessage());
            if (value instanceof IllegalAccessException) {
                error = new IllegalAccessError(value.getMessage());
            }
            if (value instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(value.getMessage());
            }
            if (value instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(value.getMessage());
            }
            error.initCause(value.getCause() == null ? value : value.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable object) throws T {
            throw (T) object;
        }
    }
}
