/*
 * Read-only view of a lexical token: its matched text and type.
 */
package app.tokens;

import grammar.TokenType;

public interface Token {

    String getText();

    TokenType getType();

}
