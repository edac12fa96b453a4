/*
 * Stand-in for the Conekta card tokenizer, a billing service that cannot be had here. It answers
 * unpaid: every card is refused unless a test has called Tokenizer.setApprove(true).
 */
package io.conekta.tokenizer;

import android.app.Activity;

import com.conekta.Error;
import com.conekta.Token;

import org.json.JSONObject;

public class Tokenizer {
    private static boolean approve;

    public Tokenizer(String publicKey, Activity activity) {
    }

    /** Only a test calls this. */
    public static void setApprove(boolean value) {
        approve = value;
    }

    public void tokenizeCard(JSONObject card, TokenizerCallback callback) {
        if (!approve) {
            callback.failure(new Error("No fue posible procesar la tarjeta."));
            return;
        }
        JSONObject data = card.optJSONObject("card");
        String number = data == null ? "" : data.optString("number");
        String last4 = number.length() > 4 ? number.substring(number.length() - 4) : number;
        callback.success(new Token("tok_" + last4 + "_" + Integer.toHexString(card.toString().hashCode())));
    }
}
