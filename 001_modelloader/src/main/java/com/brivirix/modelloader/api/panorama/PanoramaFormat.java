package com.brivirix.modelloader.api.panorama;

/** Target pixel format for a panorama. */
public enum PanoramaFormat {
    /** 8-bit LDR RGBA. */
    LDR_RGBA8,
    /** 16-bit float HDR RGBA. */
    HDR_RGBA16F
}
