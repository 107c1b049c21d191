package com.torrotro.deployit.plumbing.xltype.serialization.json;

import java.io.Reader;
import javax.json.JsonReader;
import javax.json.spi.JsonProvider;

/**
 * JSON-P readers from one provider, looked up once: finding the provider scans the class path.
 */
public final class JsonWithCachedProvider {

    private static final JsonProvider PROVIDER = JsonProvider.provider();

    private JsonWithCachedProvider() {
    }

    public static JsonReader createReader(Reader reader) {
        return PROVIDER.createReader(reader);
    }
}
