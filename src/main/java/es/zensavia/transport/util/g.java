package es.zensavia.transport.util;

/**
 * Shared status of the token: whether a fault is reported, its message and the name it is reported under.
 */
public class g {

    /**
     * There is one shared instance, and its volatile fields let a write on one thread be seen by
     * readers on other threads.
     */
    private static final g instance = new g();

    private volatile boolean fault;
    private volatile String message;
    private volatile String name;

    public static g a() {
        return instance;
    }

    public boolean b() {
        return fault;
    }

    /**
     * The message and name are set by separate calls, so a reader may see them out of step with
     * this flag.
     */
    public void a(boolean fault) {
        this.fault = fault;
    }

    public void a(String message) {
        this.message = message;
    }

    public void b(String name) {
        this.name = name;
    }
}
