package com.lorvito.dac.util;

/**
 * The SDK's colours. MAIN_COLOR is drawn on the white end screen, PRIMARY_COLOR on the dark wall
 * template.
 */
public final class Theme {

    // dark blue
    public static final int MAIN_COLOR = 0xFF1565C0;

    // amber
    public static final int PRIMARY_COLOR = 0xFFFFC107;

    private Theme() {
    }
}
