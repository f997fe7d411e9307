package com.meltaria.zmailcore.core;

import android.view.View;

/**
 * Colours the border view by whether the watched content view holds focus.
 */
final class Email$3 implements View.OnFocusChangeListener {
    final Email email;
    private final View view;

    Email$3(Email email, View view) {
        this.email = email;
        this.view = view;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Resources come from the application, not from the view's context.
            view.setBackgroundColor(email.getResources().getColor(ColorResources.focused));
        } else {
            view.setBackgroundColor(email.getResources().getColor(ColorResources.unfocused));
        }
    }
}
