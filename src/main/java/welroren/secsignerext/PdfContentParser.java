/*
 * Splits a PDF content stream into PdfEncodedData entries, one per recognized operator, each
 * carrying the raw operand byte slices seen since the previous recognized operator. Operator text
 * is packed into an int with the first character in the highest used byte. normalizeOperator
 * accepts only codes from a fixed table, and operatorName maps the same codes to display text.
 * Inline image data between ID and EI is captured as one raw block, and contentToString renders a
 * parsed list back to text, one operator per line.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PdfContentParser {

	/**
	 * Paired by index with END_DELIMITERS: a token starting with '<' ends at an unescaped '>', and
	 * one starting with '(' ends at an unescaped ')'.
	 */
	private static final byte[] START_DELIMITERS = { '<', '(' };
	private static final byte[] END_DELIMITERS = { '>', ')' };
	
	/**
	 * Returns its argument when it is one of the listed one-, two- or three-character operator
	 * codes, and -1 otherwise. For example, cm packs to 'c'<<8|'m' = 99*256+109 = 25453, which is
	 * returned unchanged.
	 */
	public static final int normalizeOperator(int operator) {
		switch(operator) {
			case'"':
				return '"';
			case'\'':
				return '\'';
			case'B':
				return 'B';
			case'F':
				return 'F';
			case'G':
				return 'G';
			case'J':
				return 'J';
			case'K':
				return 'K';
			case'M':
				return 'M';
			case'Q':
				return 'Q';
			case'S':
				return 'S';
			case'W':
				return 'W';
			case'b':
				return 'b';
			case'c':
				return 'c';
			case'd':
				return 'd';
			case'f':
				return 'f';
			case'g':
				return 'g';
			case'h':
				return 'h';
			case'i':
				return 'i';
			case'j':
				return 'j';
			case'k':
				return 'k';
			case'l':
				return 'l';
			case'm':
				return 'm';
			case'n':
				return 'n';
			case'q':
				return 'q';
			case's':
				return 's';
			case'v':
				return 'v';
			case'w':
				return 'w';
			case'y':
				return 'y';
			case'B' << 8 | '*':
				return 'B' << 8 | '*';
			case'B' << 8 | 'I':
				return 'B' << 8 | 'I';
			case'B' << 8 | 'T':
				return 'B' << 8 | 'T';
			case'B' << 8 | 'X':
				return 'B' << 8 | 'X';
			case'C' << 8 | 'S':
				return 'C' << 8 | 'S';
			case'D' << 8 | 'P':
				return 'D' << 8 | 'P';
			case'D' << 8 | 'o':
				return 'D' << 8 | 'o';
			case'E' << 8 | 'I':
				return 'E' << 8 | 'I';
			case'E' << 8 | 'T':
				return 'E' << 8 | 'T';
			case'E' << 8 | 'X':
				return 'E' << 8 | 'X';
			case'I' << 8 | 'D':
				return 'I' << 8 | 'D';
			case'M' << 8 | 'P':
				return 'M' << 8 | 'P';
			case'R' << 8 | 'G':
				return 'R' << 8 | 'G';
			case'S' << 8 | 'C':
				return 'S' << 8 | 'C';
			case'T' << 8 | '*':
				return 'T' << 8 | '*';
			case'T' << 8 | 'D':
				return 'T' << 8 | 'D';
			case'T' << 8 | 'J':
				return 'T' << 8 | 'J';
			case'T' << 8 | 'L':
				return 'T' << 8 | 'L';
			case'T' << 8 | 'c':
				return 'T' << 8 | 'c';
			case'T' << 8 | 'd':
				return 'T' << 8 | 'd';
			case'T' << 8 | 'f':
				return 'T' << 8 | 'f';
			case'T' << 8 | 'j':
				return 'T' << 8 | 'j';
			case'T' << 8 | 'm':
				return 'T' << 8 | 'm';
			case'T' << 8 | 'r':
				return 'T' << 8 | 'r';
			case'T' << 8 | 's':
				return 'T' << 8 | 's';
			case'T' << 8 | 'w':
				return 'T' << 8 | 'w';
			case'T' << 8 | 'z':
				return 'T' << 8 | 'z';
			case'W' << 8 | '*':
				return 'W' << 8 | '*';
			case'b' << 8 | '*':
				return 'b' << 8 | '*';
			case'c' << 8 | 'm':
				return 'c' << 8 | 'm';
			case'c' << 8 | 's':
				return 'c' << 8 | 's';
			case'd' << 8 | '0':
				return 'd' << 8 | '0';
			case'd' << 8 | '1':
				return 'd' << 8 | '1';
			case'f' << 8 | '*':
				return 'f' << 8 | '*';
			case'g' << 8 | 's':
				return 'g' << 8 | 's';
			case'r' << 8 | 'e':
				return 'r' << 8 | 'e';
			case'r' << 8 | 'g':
				return 'r' << 8 | 'g';
			case'r' << 8 | 'i':
				return 'r' << 8 | 'i';
			case's' << 8 | 'c':
				return 's' << 8 | 'c';
			case's' << 8 | 'h':
				return 's' << 8 | 'h';
			case'B' << 16 | 'D' << 8 | 'C':
				return 'B' << 16 | 'D' << 8 | 'C';
			case'B' << 16 | 'M' << 8 | 'C':
				return 'B' << 16 | 'M' << 8 | 'C';
			case'E' << 16 | 'M' << 8 | 'C':
				return 'E' << 16 | 'M' << 8 | 'C';
			case'S' << 16 | 'C' << 8 | 'N':
				return 'S' << 16 | 'C' << 8 | 'N';
			case's' << 16 | 'c' << 8 | 'n':
				return 's' << 16 | 'c' << 8 | 'n';
		}
		return -1;
	}
	
	/**
	 * Uses the same packed codes as normalizeOperator. The two quote operators map to DQuote and
	 * quote, every other known code maps to its own characters, and anything else maps to unknown
	 * command.
	 */
	public static final String operatorName(int operator) {
		switch(operator) {
		case'"':
			return "DQuote";
		case'\'':
			return "quote";
		case'B':
			return "B";
		case'F':
			return "F";
		case'G':
			return "G";
		case'J':
			return "J";
		case'K':
			return "K";
		case'M':
			return "M";
		case'Q':
			return "Q";
		case'S':
			return "S";
		case'W':
			return "W";
		case'b':
			return "b";
		case'c':
			return "c";
		case'd':
			return "d";
		case'f':
			return "f";
		case'g':
			return "g";
		case'h':
			return "h";
		case'i':
			return "i";
		case'j':
			return "j";
		case'k':
			return "k";
		case'l':
			return "l";
		case'm':
			return "m";
		case'n':
			return "n";
		case'q':
			return "q";
		case's':
			return "s";
		case'v':
			return "v";
		case'w':
			return "w";
		case'y':
			return "y";
		case'B' << 8 | '*':
			return "B*";
		case'B' << 8 | 'I':
			return "BI";
		case'B' << 8 | 'T':
			return "BT";
		case'B' << 8 | 'X':
			return "BX";
		case'C' << 8 | 'S':
			return "CS";
		case'D' << 8 | 'P':
			return "DP";
		case'D' << 8 | 'o':
			return "Do";
		case'E' << 8 | 'I':
			return "EI";
		case'E' << 8 | 'T':
			return "ET";
		case'E' << 8 | 'X':
			return "EX";
		case'I' << 8 | 'D':
			return "ID";
		case'M' << 8 | 'P':
			return "MP";
		case'R' << 8 | 'G':
			return "RG";
		case'S' << 8 | 'C':
			return "SC";
		case'T' << 8 | '*':
			return "T*";
		case'T' << 8 | 'D':
			return "TD";
		case'T' << 8 | 'J':
			return "TJ";
		case'T' << 8 | 'L':
			return "TL";
		case'T' << 8 | 'c':
			return "Tc";
		case'T' << 8 | 'd':
			return "Td";
		case'T' << 8 | 'f':
			return "Tf";
		case'T' << 8 | 'j':
			return "Tj";
		case'T' << 8 | 'm':
			return "Tm";
		case'T' << 8 | 'r':
			return "Tr";
		case'T' << 8 | 's':
			return "Ts";
		case'T' << 8 | 'w':
			return "Tw";
		case'T' << 8 | 'z':
			return "Tz";
		case'W' << 8 | '*':
			return "W*";
		case'b' << 8 | '*':
			return "b*";
		case'c' << 8 | 'm':
			return "cm";
		case'c' << 8 | 's':
			return "cs";
		case'd' << 8 | '0':
			return "d0";
		case'd' << 8 | '1':
			return "d1";
		case'f' << 8 | '*':
			return "f*";
		case'g' << 8 | 's':
			return "gs";
		case'r' << 8 | 'e':
			return "re";
		case'r' << 8 | 'g':
			return "rg";
		case'r' << 8 | 'i':
			return "ri";
		case's' << 8 | 'c':
			return "sc";
		case's' << 8 | 'h':
			return "sh";
		case'B' << 16 | 'D' << 8 | 'C':
			return "BDC";
		case'B' << 16 | 'M' << 8 | 'C':
			return "BMC";
		case'E' << 16 | 'M' << 8 | 'C':
			return "EMC";
		case'S' << 16 | 'C' << 8 | 'N':
			return "SCN";
		case's' << 16 | 'c' << 8 | 'n':
			return "scn";
		}
		
		return "unknown command";
	}

	public static List<PdfEncodedData> parseContentStream(byte[] streamData) {
		if (streamData == null || streamData.length  == 0){
			return new ArrayList<PdfEncodedData>();
		}
		// p1 is the scan cursor, p3 and p2 bound the current token, and p4 is the end of the data.
		// newP2 keeps the position just after a BI operator for a following ID.
		int p1 = 0;
		int p2 = 0;
		int p3 = 0;
		int p4 = streamData.length;
		int newP2 = 0;
		List<byte[]> args = new ArrayList<byte[]>(6);
		List<PdfEncodedData> contents = new ArrayList<PdfEncodedData>();
		while (true) {
			while (p1 < p4) {
				p1 = ContentStreamParser.skipWhitespace(streamData, p1);
				if (p1 == p4) {
					return contents;
				}
				byte c1 = streamData[p1];
				byte c2 = 0;
				if (p1 + 1 < p4) {
					c2 = streamData[p1 + 1];
				}

				TokenType tokenType = TokenType.classify(c1, c2);
				if (tokenType == TokenType.COMMENT_DELIMITER) {
					continue;
				}
				p3 = p1;
				// A letter starts an operator token that runs until whitespace or any delimiter.
				// rest is its length minus one, so only tokens of one to three characters can
				// become operators.
				if (tokenType == TokenType.LETTER) {
					do {
						++p1;
					} while (p1 != p4 && !TokenType.isWhitespace(streamData[p1])
							&& !TokenType.isDelimiter(streamData[p1]));
					p2 = p1 - 1;
					int operator = -1;
					int rest = p2 - p3;

					if (rest < 3) {
						int nameValue = 0;
						int nameValueShift = 0;

						// Bytes are added from the last back to the first, each shifted 8 bits
						// more, so Tf gives 'f' + ('T'<<8). Longer or unknown tokens leave
						// operator at -1: nothing is emitted, and their preceding operands stay in
						// args for the next recognized operator.
						for (int index = p2; index > p3 - 1; index--) {
							nameValue += (streamData[index] << nameValueShift);
							nameValueShift += 8;
						}
						operator = normalizeOperator(nameValue);
						// BI packs to 'B'<<8|'I' = 16969; the position after it is kept so that ID
						// can copy everything from there on.
						if (operator == 16969) {// BI
							newP2 = p1;
						} else if (operator == 18756) {// ID
							// ID (18756) scans forward for whitespace, E, I, whitespace and stops
							// on that first whitespace byte. If no match exists, the scan runs to
							// the end of the data.
							for (; p1 < streamData.length; p1++) {
								/*
								 * check if current position matches WHITESPACE + "EI" + WHITESPACE
								 */
								if (p1 + 3 < streamData.length
										&& TokenType.isWhitespace(streamData[p1])
										&& streamData[p1 + 1] == 'E' && streamData[p1 + 2] == 'I'
										&& TokenType.isWhitespace(streamData[p1 + 3])) {
									break;
								}
							}
							++p1;
							// The block runs from just after BI to just before the whitespace
							// preceding EI, so it holds the inline dictionary entries, the ID
							// keyword and the image bytes. Operands gathered since BI are
							// discarded because the block already holds them, and scanning resumes
							// at the E so EI is read as its own operator.
							int idLength = Math.max(0, Math.min(p1 - 1, streamData.length) - newP2);
							byte[] idData = new byte[idLength];
							System.arraycopy(streamData, newP2, idData, 0, idData.length);
							PdfEncodedData opData = new PdfEncodedData(18756, idData);
							contents.add(opData);
							args.clear();
							operator = -1;
						}
					}
					// Each recognized operator except ID is emitted with a copy of the collected
					// operands, and the operand list then starts empty again.
					if (operator > 0) {
						contents.add(new PdfEncodedData(operator, new ArrayList<byte[]>(args)));
						args.clear();
					}
				} else {
					boolean skipped = false;
					int pNestingLevel = 0;
					// Dictionary and array tokens are read to their close in one pass. A
					// dictionary stops at the first '>' followed by '>', with no counting of
					// nested dictionaries. An array stops at the first ']' that is not inside a
					// parenthesized string.
					if (tokenType == TokenType.OBJECT_DELIMITER
							|| tokenType == TokenType.ARRAY_DELIMITER) {
						skipped = true;
						pNestingLevel = 0;
						byte lastChar = ' ';
						do {
							byte nextChar;
							// A backslash following a backslash is recorded as 'x', so a doubled
							// backslash does not escape the next character. CR and LF count as
							// spaces only in c1; the stream bytes are left as they are.
							if (lastChar == '\\' && c1 == '\\') {
								// cancel out the backslash
								nextChar = 'x';
							} else {
								nextChar = c1;
							}
							p1++;
							if (p1 >= p4) {
								break;
							}
							c1 = streamData[p1];
							// replace \r or \n with space
							if (c1 == '\n' || c1 == '\r') {
								c1 = ' ';
							}
							lastChar = nextChar;
							// stop at the closing '>>'
							if (tokenType == TokenType.OBJECT_DELIMITER && lastChar == '>'
									&& c1 == '>') {
								break;
							}
							if (tokenType == TokenType.ARRAY_DELIMITER){
								if (c1 == '(' && lastChar != '\\'){
									// pNestingLevel is only ever 0 or 1: it marks being inside a
									// string without counting nested parentheses.
									pNestingLevel = 1;
								}else if (c1 == ')' && lastChar != '\\'){
									pNestingLevel = 0;
								}
								if (pNestingLevel == 0 && c1 == ']' && lastChar != '\\'){
									break;
								}
							}
						} while (true);

						// p3 moves past the opening << or [, and p2 sits on the last byte scanned,
						// which the copy excludes; for example, [1 2] yields the operand bytes 1
						// 2.
						if (tokenType == TokenType.OBJECT_DELIMITER) {
							p3 += 2;
						}
						if (tokenType == TokenType.ARRAY_DELIMITER) {
							p3++;
						}
						p2 = p1;
					}

					if (!skipped) {
						int nestingLevel = 0;
						byte lastChar = ' ';

						// Strings and hex strings count unescaped repeats of their own opening
						// delimiter, so (a(b)c) ends at the last ')'. Because p2 is p1 + 1, the
						// operand includes both the opening and the closing delimiter.
						for (int loopIndex = 0; loopIndex < START_DELIMITERS.length;  loopIndex++) {
							if (c1 != START_DELIMITERS[loopIndex]) {
								continue;
							}
							skipped = true;
							nestingLevel = 0;
							p3 = p1;
							do {
								byte nextChar;
								if (lastChar == '\\' && c1 == '\\') {
									// cancel out the backslash
									nextChar = 'x';
								} else {
									nextChar = c1;
								}
								p1++;
								if (p1 < p4) {
									c1 = streamData[p1];
									// replace \r or \n with space
									if (c1 == '\n' || c1 == '\r') {
										c1 = ' ';
									}
									lastChar = nextChar;
									if (c1 == START_DELIMITERS[loopIndex] && lastChar != '\\') {
										nestingLevel++;
									}
									if (c1 != END_DELIMITERS[loopIndex] || lastChar == '\\') {
										continue;
									}
									if (nestingLevel != 0) {
										nestingLevel--;
										continue;
									}
								}
								// marks the end of a string or array to skip
								loopIndex = START_DELIMITERS.length;
								break;
							} while (true);
						}
						p2 = p1 + 1;
					}

					// Any other token ends at whitespace or an opening delimiter, and p2 is that
					// stopping position, which is excluded from the operand.
					if (!skipped) {
						do {
							++p1;
						} while (p1 != p4 && !TokenType.isWhitespace(streamData[p1])
								&& !TokenType.isOpeningDelimiter(streamData[p1]));
						p2 = p1;
					}

					int operandLength = p2 - p3;
					// An unterminated string leaves p2 at p4 + 1, so the length is trimmed until
					// the copy fits inside the array, and it never goes below zero.
					while (p3 + operandLength > streamData.length) {
						operandLength -= 1;
					}
					if (operandLength < 0) {
						operandLength = 0;
					}
					
					byte[] operand =  new byte[operandLength];
					System.arraycopy(streamData, p3, operand, 0, operandLength);
					args.add(operand);								
					// Reaching the end right after an operand returns the list; operands that no
					// recognized operator followed are dropped.
					if (p1 >= p4) {
						break;
					}

					// The byte after a token is skipped unless it opens the next token, which must
					// be read from its first byte. For dictionaries, arrays and strings this skips
					// the closing delimiter.
					if (!TokenType.isOpeningDelimiter(streamData[p1])) {
						++p1;
					}
				}
			}
			return contents;
		}
	}
	
	/**
	 * Each entry becomes its operand slices decoded as UTF-8 and separated by spaces, followed by
	 * its kind name and a newline. Entries whose data is null print only the name.
	 */
	public static String contentToString(List<PdfEncodedData> data) {
		StringBuilder sb = new StringBuilder();
		for(PdfEncodedData enc : data) {
			if (enc.data != null) {
				for(byte[] barr : enc.data) {
					sb.append(new String(barr, StandardCharsets.UTF_8)).append(" ");
				}
			}
			sb.append(enc.getKindName());
			sb.append("\n");
		}
		return sb.toString();
	}
}
