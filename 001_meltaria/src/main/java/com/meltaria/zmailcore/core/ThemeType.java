/*
 * Themes that getThemeType can report, a light one and a dark one.
 */
package com.meltaria.zmailcore.core;

public enum ThemeType {
    WebViewLight,
    WebViewDark
}
