/*
 * Token holding a type and its matched text, as built by Tokenizer. finalize clears both fields
 * before delegating to the superclass.
 */
package app.tokens;

import grammar.TokenType;

public class SimpleToken implements Token {

    public String text;
    public TokenType type;

    public SimpleToken(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void finalize() throws Throwable {
        type = null;
        text = null;
        super.finalize();
    }

    @Override
    public TokenType getType() {
        return type;
    }
}
