package com.galmelor.pipsdk.PIP;

/**
 * Ordinals index PipTrendAnalyzer's output list; its four entries are added in this order.
 */
public enum PipStandardAnalyzer
{
    CURRENT_TREND_EVENT,
    PREVIOUS_TREND_EVENT,
    ACCUMULATED_TREND,
    SKIN_CONDUCTANCE,
    NUM_OUTPUTS;
}
