// A stand-in for the line-breaking library org.vimgadgets.linebreak, which can't be had here: a small
// breaker by plain rules, the same for every language: no break inside a Latin word or a number (3.14, 1,000), nor
// before closing or after opening punctuation; a break allowed after spaces and punctuation and around
// CJK characters; a break forced after a line feed.
package org.vimgadgets.linebreak;

public class LineBreaker {
	/** breaks[i]: how the line may break between text[offset + i] and the character after it */
	private static final byte MUSTBREAK = 0;
	private static final byte ALLOWBREAK = 1;
	private static final byte NOBREAK = 2;

	private static final String CLOSING = ",.;:!?)]}>%-'\"、，。；：！？）】》」』〉”’…";
	private static final String OPENING = "([{<$'\"（【《「『〈“‘";

	/** lang: the text's language; these rules are the same for every language. */
	public LineBreaker(String lang) {
	}

	public void setLineBreaks(char[] text, int offset, int length, byte[] breaks) {
		for (int i = 0; i < length; i++) {
			// Surrogate pairs count as two chars and may break between; the library marks such
			// places INSIDEACHAR instead.
			char c = text[offset + i];
			if (i == length - 1 || c == '\n') {
				breaks[i] = MUSTBREAK;
				continue;
			}
			char next = text[offset + i + 1];
			if (Character.isWhitespace(next)
					|| (isWordChar(c) && isWordChar(next))
					|| CLOSING.indexOf(next) >= 0
					|| OPENING.indexOf(c) >= 0
					|| ((c == '.' || c == ',') && i > 0 && Character.isDigit(text[offset + i - 1])
							&& Character.isDigit(next))) {
				breaks[i] = NOBREAK;
			} else {
				breaks[i] = ALLOWBREAK;
			}
		}
	}

	/** A letter or digit of a word written with spaces between words (not CJK) */
	private static boolean isWordChar(char c) {
		if (!Character.isLetterOrDigit(c)) {
			return false;
		}
		Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
		return b != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				&& b != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				&& b != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				&& b != Character.UnicodeBlock.HIRAGANA
				&& b != Character.UnicodeBlock.KATAKANA
				&& b != Character.UnicodeBlock.HANGUL_SYLLABLES;
	}
}
