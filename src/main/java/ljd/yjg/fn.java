package ljd.yjg;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream around the bundled trust store; its hidden decoding is absent, so it passes the bytes on unchanged.
 */
public class fn extends FilterInputStream {

    /**
     * Closing this stream also closes the stream it wraps.
     */
    public fn(InputStream in) {
        super(in);
    }
}
