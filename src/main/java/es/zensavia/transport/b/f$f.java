package es.zensavia.transport.b;

/**
 * Holder of the hidden string constants of {@link b}; they are absent, so it decodes nothing.
 */
public final class f$f {

    private f$f() {
    }

    /**
     * Passes s through as is, so null in gives null out.
     */
    public static String J(String s) {
        return s;
    }
}
