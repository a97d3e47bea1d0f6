package com.brivirix.modelloader.api.model;

/**
 Raw image: encoded bytes plus their MIME type, not yet decoded into pixels.
 */
public final class RawImage
{
    // encoded bytes
    public final byte [] encoded;
    // e.g.  "image/png"
    public final String mimeType;
    // debug name
    public final String name;

    /**
     * The byte array is kept as given, neither copied nor decoded.
     */
    public RawImage (byte [] encoded, String mimeType, String name)
    {
        this.encoded = encoded;
        this.mimeType = mimeType;
        this.name = name;
    }
}
