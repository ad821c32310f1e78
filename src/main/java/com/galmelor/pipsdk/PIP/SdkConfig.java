package com.galmelor.pipsdk.PIP;

/**
 * Class describing the SDK version information
 */

public final class SdkConfig
{
    /**
     * A compile-time constant, so javac inlines it into code that reads it.
     */
    public static final boolean PRO_VERSION = false;
}
