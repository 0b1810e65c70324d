package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Token parser for decoded stream data (PDF / PostScript-like syntax)
 * 
 */
public class TokenParser {
	private ByteBuffer buffer;
	private Token current;
	private Token previous;
	private Token lookbehind;

	/**
	 * Create a new token parser for a given (decoded) stream
	 * @param decodedStreamData A decoded PDF Stream
	 * @throws ParseException 
	 */
	public TokenParser(byte[] decodedStreamData) throws ParseException {
		this.buffer = ByteBuffer.wrap(decodedStreamData);
		// The parser always holds one token of lookahead, so the constructor reads the first token
		// to make currentToken() usable at once.
		this.current = parseToken(null);
	}

	/**
	 * Step back by one token
	 * @return the previous token
	 */
	public Token restoreLast() {
		// Seeks to where the scan for the current token began, so the next call parses it again.
		// Only one step back is kept, because lookbehind is cleared.
		if (current != null) seek(current.position);
		this.current = previous;
		this.previous = lookbehind;
		this.lookbehind = null;
		return previous;
	}

	/**
	 * Advance to the next token in the stream
	 * @return the "next" token for this position
	 * @throws ParseException
	 */
	public Token nextToken() throws ParseException {
		lookbehind = previous;
		previous = current;
		// Taken before parsing, so a token's position is where skipping of white-space and
		// comments began, not its first character.
		int pos = position();
		current = parseToken(previous);
		if(current != null) current.position = pos;
		// Returns the token that was current before this call, not the newly parsed one.
		return previous;
	}

	/**
	 * @return the current position in the stream data
	 */
	public int position() {
		return buffer.position();
	}
	
	/**
	 * Seek to an absolute position within the stream buffer
	 * @param pos - The absolute position to seek to (0-based)
	 */
	public void seek(int pos) {
		buffer.position(pos);
	}
	
	/**
	 * @return the current token for this position
	 */
	public Token currentToken() {
		return this.current;
	}

	private final Token parseToken(Token prior) throws ParseException {
		while (buffer.hasRemaining()) {
			char chr = readChar();
			switch (chr) {
			case '%': // Skip comment
				readComment();
				continue;
			case '[':
				return new Token(chr, Token.ARRAY_START);
			case ']':
				return new Token(chr, Token.ARRAY_END);
			case '{':
				return new Token(chr, Token.PROC_START);
			case '}':
				return new Token(chr, Token.PROC_END);
			case '<':
				char chr2 = readChar();
				if(chr2 == chr) {
					return new Token("<<", Token.DICT_START);
				} else {
					// A single '<' becomes an operator. Step back so the following character
					// starts the next token.
					buffer.position(buffer.position() - 1);
					return new Token(chr, Token.OPERATOR);
				}
			case '>':
				chr2 = readChar();
				if(chr2 == chr) {
					return new Token(">>", Token.DICT_END);
				} else {
					buffer.position(buffer.position() - 1);
					return new Token(chr, Token.OPERATOR);
				}
			case '(':
				return readString();
			case '/':
				return new Token(readName(), Token.NAME);
			case ')':
				throw new ParseException("Unexpected closing parenthesis", buffer.position());
			default:
				// NUL and white-space are skipped
				if (chr != 0 && !Character.isWhitespace(chr)) {
					// Step back so readNumber sees this character. If it finds no number, it
					// resets here for readName.
					buffer.position(buffer.position() - 1);
					Token tok = readNumber();
					if(tok != null) {
						return tok;
					} else {
						String name = readName();
						if(name == null) throw new ParseException(
								"Segment data is corrupt. Could not read name/token at position " + buffer.position(), buffer.position());
						if(name.equals("RD") || name.equals("-|")) {
							// RD / -| introduces binary data
							if(prior != null && prior.type == Token.INTEGER) {
								// prior.intValue() contains the number of bytes to read beginning at
								// current position
								int size = prior.intValue();
								// readBinary consumes one separator before the data, so size must
								// stay below remaining: with 10 bytes left, at most 9 are
								// accepted.
								if (size < 0 || size >= buffer.remaining()) {
									throw new ParseException(
											"Invalid binary data length " + size + " at position " + buffer.position(), buffer.position());
								}
								return readBinary(size);
							} else {
								throw new ParseException(
										"Expected integer number before token '-|' or 'RD'", buffer.position());
							}
						} else {
							return new Token(name, Token.OPERATOR);
						}
					}
				}
				continue;
			}
		}
		return null;
	}

	private final char readChar() {
		return (char) buffer.get();
	}

	private final char readCharOrNul() {
		return buffer.hasRemaining() ? readChar() : 0;
	}

	private final Token readNumber() {
		// Every rejection resets to this mark, so the caller can reread the same characters as a
		// name.
		buffer.mark();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbBase = null;
		char chr = readChar();
		boolean hasDigits = false;
		if (chr == '+' || chr == '-') {
			sb.append(chr);
			chr = readChar();
		}
		while (Character.isDigit(chr)) {
			hasDigits = true;
			sb.append(chr);
			chr = readCharOrNul();
		}
		if (chr == '.') {
			sb.append('.');
			chr = readChar();
		} else if (chr == '#') {
			// Number with explicit base: base#digits
			sbBase = sb;
			sb = new StringBuilder();
			chr = readChar();
		} else if (sb.length() == 0 || !hasDigits) {
			// Only sign with no digit
			// Neither '-' nor '+' is a valid number
			buffer.reset();
			return null;
		} else {
			// We have only digits
			// Roll back last read char
			if (buffer.hasRemaining() || chr != 0) buffer.position(buffer.position() - 1);
			return new Token(sb.toString(), Token.INTEGER);
		}
		// At least one digit must follow '.' or '#'. "5." alone is rejected and later read as a
		// name.
		if (Character.isDigit(chr)) {
			// Append the last digit
			sb.append(chr);
			chr = readCharOrNul();
			while (Character.isDigit(chr)) {
				sb.append(chr);
				chr = readCharOrNul();
			}
			// See if we now got an exponent...
			if (chr == 'E') {
				sb.append('E');
				char sign = readChar();
				if (sign == '-') {
					sb.append('-');
					sign = readChar();
				}
				if (!Character.isDigit(sign)) {
					// No digits in the exponent: not a number
					buffer.reset();
					return null;
				}
				sb.append(sign);
				chr = readCharOrNul();
				while (Character.isDigit(chr)) {
					sb.append(chr);
					chr = readCharOrNul();
				}
			}
			// Roll back last read char
			if (buffer.hasRemaining() || chr != 0) buffer.position(buffer.position() - 1);
			if (sbBase != null) {
				// Base and digits must both be decimal digit strings: "8#17" yields INTEGER "15".
				int value = Integer.parseInt(sb.toString(), Integer.parseInt(sbBase.toString()));
				return new Token(String.valueOf(value), Token.INTEGER);
			} else {
				return new Token(sb.toString(), Token.REAL);
			}
		} else {
			// Not a number
			buffer.reset();
			return null;
		}
	}
	
	private final String readName() {
		StringBuilder sb = new StringBuilder();
		while (buffer.hasRemaining()) {
			// Marked per character, so reset undoes only the delimiter and leaves it for the next
			// token.
			buffer.mark();
			char chr = readChar();
			if(chr == '[' ||
					chr == ']' ||
					chr == '{' ||
					chr == '}' ||
					chr == '/' ||
					chr == '<' ||
					chr == '>' ||
					chr == '(' ||
					chr == ')' ||
					chr == '%' ||
					Character.isWhitespace(chr)) {
				// chr is no part of the following name
				// Roll back last read char
				buffer.reset();
				break;
			} else {
				sb.append(chr);
			}
		}
		String name = sb.toString();
		if(name.isEmpty()) {
			return null;
		}
		return name;
	}
	
	private final String readComment() {
		StringBuilder sb = new StringBuilder();
		// The terminating line break is consumed as well.
		while (buffer.hasRemaining()) {
			char chr = readChar();
			if(chr == '\r' || chr == '\n') {
				break;
			}
			sb.append(chr);
		}
		return sb.toString();
	}

	private final Token readString() throws ParseException {
		StringBuilder sb = new StringBuilder();
		// Counts unescaped '(' still open, so balanced parentheses stay part of the string.
		int braces = 0;
		while (buffer.hasRemaining()) {
			char chr = readChar();
			switch (chr) {
			case '\r':
			case '\n':
				// Line breaks are normalized to "\n"
				sb.append("\n");
				continue;
			case '(':
				braces++;
				sb.append('(');
				continue;
			case ')':
				if (braces == 0) {
					return new Token(sb.toString(), Token.STRING);
				} else {
					sb.append(')');
					braces--;
				}
				continue;
			case '\\':
				// Handle escape sequences
				chr = readChar();
				switch (chr) {
				case ')':
					sb.append(')');
					break;
				case '(':
					sb.append('(');
					break;
				case '\\':
					sb.append('\\');
					break;
				case 'n':
				case 'r':
					sb.append("\n");
					break;
				case 't':
					sb.append('\t');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				}
				// An octal escape takes exactly three characters: "\101" gives 'A' (65). Fewer
				// octal digits raise ParseException. Other unlisted escapes are dropped together
				// with their backslash.
				if (Character.isDigit(chr)) {
					// \d{3} - octal number
					char[] buf = new char[3];
					buf[0] = chr;
					buf[1] = readChar();
					buf[2] = readChar();
					String dudu = String.valueOf(buf);
					try {
						int val = Integer.parseInt(dudu, 8);
						sb.append((char) val);
					} catch (NumberFormatException e) {
						throw new ParseException(e.getMessage(), buffer.position());
					}
				}
				continue;
			default:
				sb.append(chr);
				continue;
			}
		}
		// Reached only when the data ends before the closing parenthesis.
		return null;
	}

	private final Token readBinary(int size) {
		// Read the space preceding binary data
		readChar();
		byte[] data = new byte[size];
		buffer.get(data);
		return new Token(data, Token.BINARY);
	}

	/**
	 * Expect a certain type of token by reading it from the stream
	 * @param expectedType
	 * @return the token read from the stream
	 * @throws ParseException
	 */
	public Token expectType(Token.TokenType expectedType) throws ParseException {
		// nextToken returns the token already looked ahead, so this checks currentToken() and then
		// advances.
		Token tok = nextToken();
		if(tok == null || tok.type != expectedType) {
			throw new ParseException("Found " + tok + " but expected " + expectedType, 0);
		} else {
			return tok;
		}
	}
	
	/**
	 * Expect a certain value represented by a certain type of token
	 * by reading it from the stream
	 * @param expectedType
	 * @param value
	 * @return the token read from the stream
	 * @throws ParseException
	 */
	public Token expectValue(Token.TokenType expectedType, String value) throws ParseException {
		Token tok = expectType(expectedType);
		if(!tok.stringValue().equals(value)) {
			throw new ParseException("Found " + tok + " but expected " + value, 0);
		}
		return tok;
	}
	
	public Token expectOrPeek(Token.TokenType expectedType, String value, boolean peek) throws ParseException {
		// Peeking advances only on a match. Otherwise null is returned and the position is kept.
		if(peek) {
			// peek
			Token tok = currentToken();
			if(tok != null && tok.type == expectedType && tok.stringValue().equals(value)) {
				// Read this token
				return nextToken();
			} else {
				return null;
			}
		} else {
			// Must expect
			return expectValue(expectedType, value);
		}
	}
}
