/*
 * Stand-in for the Conekta card tokenizer, a billing service that cannot be had here. It answers
 * unpaid: every card is refused unless a test has called Tokenizer.setApprove(true).
 */
package com.conekta;

public class Error extends Exception {
    public final String message_to_purchaser;

    public Error(String message) {
        super(message);
        message_to_purchaser = message;
    }
}
