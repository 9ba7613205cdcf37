/*
 * Stand-in for Stripe's client (a billing service; not rebuilt here): a card that passes the
 * checks gets a token id, on the main looper; one that fails them gets an error.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                } else {
                    callback.onError(new IllegalArgumentException("Your card's details are invalid"));
                }
            }
        });
    }
}
