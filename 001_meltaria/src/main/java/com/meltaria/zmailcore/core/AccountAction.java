/*
 * Kinds of pending account operation; None means no operation is pending.
 */
package com.meltaria.zmailcore.core;

public enum AccountAction {
    None,
    AddAccount,
    RemoveAccount
}
