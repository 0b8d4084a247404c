package es.zensavia.transport.b;

/**
 * Holder of the hidden string constants of {@link SslBootstrap} and {@link b}; they are absent,
 * so it decodes nothing.
 */
public final class b$b {

    private b$b() {
    }

    /**
     * Passes s through as is, so null in gives null out.
     */
    public static String F(String s) {
        return s;
    }
}
