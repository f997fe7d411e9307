/*
 * Declares no members.
 */
package com.meltaria.zmailcore.core;

public final class ViewConstants {
}
