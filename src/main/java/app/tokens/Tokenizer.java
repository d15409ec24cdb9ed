/*
 * Splits an input string into typed tokens using an ordered list of regex rules. At each step the
 * rules are tried in insertion order against the start of the remaining text. The first match
 * wins, so earlier rules take priority over later overlapping ones. Both lists are created in
 * reset(), and each tokenize call clears the previous tokens.
 */
package app.tokens;

import base.Resettable;

import grammar.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer extends Resettable {

	public List<Token> tokens;
	public List<TokenRule> rules;

	@Override
	public void reset() {
		tokens = new ArrayList<>();
		rules = new ArrayList<>();
	}

	public void addRule(TokenType type, String pattern) {
		// Wrapping in ^( ) anchors the match at the start of the remaining input; "\\d+" becomes
		// "^(\\d+)".
		rules.add(TokenRule.create(type, Pattern.compile("^(" + pattern + ")")));
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public void tokenize(String input) {
		String value = input.trim();
		tokens.clear();

		while (!value.equals("")) {
			boolean matchFound = false;
			for (int i = 0, size = rules.size(); i < size; i++) {
				TokenRule rule = rules.get(i);
				Pattern pattern = rule.pattern;
				Matcher matcher = pattern.matcher(value);
				if (matcher.find()) {
					String text = matcher.group().trim();
					// Removes the matched prefix; trimming drops whitespace between tokens, so
					// rules need not match it.
					value = matcher.replaceFirst("").trim();
					tokens.add(new SimpleToken(rule.type, text));
					matchFound = true;
					break;
				}
			}

			// No rule matches at the current start, so the input cannot advance.
			if (!matchFound) {
				throw new RuntimeException("Unexpected " + "character in input: " + value);
			}
		}
	}

	@Override
	public void finalize() throws Throwable {
		tokens.clear();
		tokens = null;
		rules.clear();
		rules = null;
		super.finalize();
	}

	public static class TokenRule {

		public TokenType type;
		public Pattern pattern;

		public TokenRule(TokenType type, Pattern pattern) {
			this.type = type;
			this.pattern = pattern;
		}

		public static TokenRule create(TokenType type, Pattern pattern) {
			return new TokenRule(type, pattern);
		}

		@Override
		public void finalize() throws Throwable {
			type = null;
			pattern = null;
			super.finalize();
		}
	}
}
