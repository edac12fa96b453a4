/*
 * Stand-in for the Conekta card tokenizer, a billing service that cannot be had here. It answers
 * unpaid: every card is refused unless a test has called Tokenizer.setApprove(true).
 */
package com.conekta;

public class Token {
    public final String id;

    public Token(String id) { this.id = id; }
}
