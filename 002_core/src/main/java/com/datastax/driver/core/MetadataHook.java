package com.datastax.driver.core;

import java.nio.ByteBuffer;

/**
 * Lives in the driver package so it can reach package-private Metadata.tokenFactory().
 */
public class MetadataHook {
    /** Hashes the given partition key into a token using the metadata's token factory. */
    public static Token newToken(Metadata metadata, ByteBuffer bb) {
        return metadata.tokenFactory().hash(bb);
    }
}
