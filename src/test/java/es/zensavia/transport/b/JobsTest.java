/*
 * Checks that SslBootstrap.init with null and b.getInstance each end in a BootstrapMethodError
 * instead of returning.
 */
package es.zensavia.transport.b;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JobsTest {

    @Test
    void initStopsInsideItsBootstrapMethod() {
        assertThrows(BootstrapMethodError.class, () -> SslBootstrap.init(null));
    }

    @Test
    void getInstanceStopsInsideItsBootstrapMethod() {
        assertThrows(BootstrapMethodError.class, b::getInstance);
    }
}
