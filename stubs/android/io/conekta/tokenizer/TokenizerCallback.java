/*
 * Stand-in for the Conekta card tokenizer, a billing service that cannot be had here. It answers
 * unpaid: every card is refused unless a test has called Tokenizer.setApprove(true).
 */
package io.conekta.tokenizer;

import com.conekta.Token;

public interface TokenizerCallback {
    void success(Token token);

    void failure(Exception exception);
}
