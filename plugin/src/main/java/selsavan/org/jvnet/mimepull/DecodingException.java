package selsavan.org.jvnet.mimepull;

import java.io.IOException;

/**
 * Used to indicate some exception during data decoding.
 */
public final class DecodingException extends IOException {
    /**
     * Extends IOException, so callers that handle I/O failures also catch decoding errors.
     */
    public DecodingException(String message) {
        super(message);
    }
}
