/*
 * Holds one shared logger; the private constructor blocks instances.
 */
package com.lanvidex.vix;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class VIX {
    public static final Logger LOGGER = LogUtils.getLogger();

    private VIX() {
    }
}
