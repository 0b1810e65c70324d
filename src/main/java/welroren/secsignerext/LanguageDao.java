/*
 * Reads and inserts Language rows through BaseDao, and offers static helpers that map between
 * numeric language indices 1 to 184 and lowercase two-letter codes. findById keeps each loaded
 * Language in a static map shared by every instance and consults it before the database, locking
 * on that map. insert counts rows with the same ID and refuses duplicates before writing. The code
 * tables are built in static initializers that run top to bottom, and the reverse table is derived
 * from the forward one. Unknown or null codes map to index 0, which has no code of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Language;

/**
 * DAO class for the welroren.bo.Language Entity. Utilizes BaseDao.
 * Implements CRUD Operations, easier to maintain and generalized DAO methods
 * from BaseDao with convenience methods
 */
public class LanguageDao extends BaseDao<Language> {
	/**
	 * Cache to prevent to many database accesses concerning the languages.
	 */
	private static Map<Long, Language> languageCache;

	static {
		// Entries are never removed or refreshed, so a cached Language lives as long as the class.
		// HashMap accepts null values, so if the base lookup yields null, that null is stored and
		// returned on later calls without a new query.
		languageCache = new HashMap<>();
	}

	/**
	 * Mapping from index to 2-digit ISO code (lowercase).
	 */
	private static Map<Integer, String> isoCodes;

	static {
		// Keys run 1 to 184 with no gaps and all values are distinct; index 0 is left free as the
		// "unknown" result of indexOfCode. A duplicate code would make the reverse table's toMap
		// throw IllegalStateException.
		isoCodes = new HashMap<>();
		isoCodes.put(1, "aa");
		isoCodes.put(2, "ab");
		isoCodes.put(3, "ae");
		isoCodes.put(4, "af");
		isoCodes.put(5, "ak");
		isoCodes.put(6, "am");
		isoCodes.put(7, "an");
		isoCodes.put(8, "ar");
		isoCodes.put(9, "as");
		isoCodes.put(10, "av");
		isoCodes.put(11, "ay");
		isoCodes.put(12, "az");
		isoCodes.put(13, "ba");
		isoCodes.put(14, "be");
		isoCodes.put(15, "bg");
		isoCodes.put(16, "bh");
		isoCodes.put(17, "bi");
		isoCodes.put(18, "bm");
		isoCodes.put(19, "bn");
		isoCodes.put(20, "bo");
		isoCodes.put(21, "br");
		isoCodes.put(22, "bs");
		isoCodes.put(23, "ca");
		isoCodes.put(24, "ce");
		isoCodes.put(25, "ch");
		isoCodes.put(26, "co");
		isoCodes.put(27, "cr");
		isoCodes.put(28, "cs");
		isoCodes.put(29, "cu");
		isoCodes.put(30, "cv");
		isoCodes.put(31, "cy");
		isoCodes.put(32, "da");
		isoCodes.put(33, "de");
		isoCodes.put(34, "dv");
		isoCodes.put(35, "dz");
		isoCodes.put(36, "ee");
		isoCodes.put(37, "el");
		isoCodes.put(38, "en");
		isoCodes.put(39, "eo");
		isoCodes.put(40, "es");
		isoCodes.put(41, "et");
		isoCodes.put(42, "eu");
		isoCodes.put(43, "fa");
		isoCodes.put(44, "ff");
		isoCodes.put(45, "fi");
		isoCodes.put(46, "fj");
		isoCodes.put(47, "fo");
		isoCodes.put(48, "fr");
		isoCodes.put(49, "fy");
		isoCodes.put(50, "ga");
		isoCodes.put(51, "gd");
		isoCodes.put(52, "gl");
		isoCodes.put(53, "gn");
		isoCodes.put(54, "gu");
		isoCodes.put(55, "gv");
		isoCodes.put(56, "ha");
		isoCodes.put(57, "he");
		isoCodes.put(58, "hi");
		isoCodes.put(59, "ho");
		isoCodes.put(60, "hr");
		isoCodes.put(61, "ht");
		isoCodes.put(62, "hu");
		isoCodes.put(63, "hy");
		isoCodes.put(64, "hz");
		isoCodes.put(65, "ia");
		isoCodes.put(66, "id");
		isoCodes.put(67, "ie");
		isoCodes.put(68, "ig");
		isoCodes.put(69, "ii");
		isoCodes.put(70, "ik");
		isoCodes.put(71, "io");
		isoCodes.put(72, "is");
		isoCodes.put(73, "it");
		isoCodes.put(74, "iu");
		isoCodes.put(75, "ja");
		isoCodes.put(76, "jv");
		isoCodes.put(77, "ka");
		isoCodes.put(78, "kg");
		isoCodes.put(79, "ki");
		isoCodes.put(80, "kj");
		isoCodes.put(81, "kk");
		isoCodes.put(82, "kl");
		isoCodes.put(83, "km");
		isoCodes.put(84, "kn");
		isoCodes.put(85, "ko");
		isoCodes.put(86, "kr");
		isoCodes.put(87, "ks");
		isoCodes.put(88, "ku");
		isoCodes.put(89, "kv");
		isoCodes.put(90, "kw");
		isoCodes.put(91, "ky");
		isoCodes.put(92, "la");
		isoCodes.put(93, "lb");
		isoCodes.put(94, "lg");
		isoCodes.put(95, "li");
		isoCodes.put(96, "ln");
		isoCodes.put(97, "lo");
		isoCodes.put(98, "lt");
		isoCodes.put(99, "lu");
		isoCodes.put(100, "lv");
		isoCodes.put(101, "mg");
		isoCodes.put(102, "mh");
		isoCodes.put(103, "mi");
		isoCodes.put(104, "mk");
		isoCodes.put(105, "ml");
		isoCodes.put(106, "mn");
		isoCodes.put(107, "mr");
		isoCodes.put(108, "ms");
		isoCodes.put(109, "mt");
		isoCodes.put(110, "my");
		isoCodes.put(111, "na");
		isoCodes.put(112, "nb");
		isoCodes.put(113, "nd");
		isoCodes.put(114, "ne");
		isoCodes.put(115, "ng");
		isoCodes.put(116, "nl");
		isoCodes.put(117, "nn");
		isoCodes.put(118, "no");
		isoCodes.put(119, "nr");
		isoCodes.put(120, "nv");
		isoCodes.put(121, "ny");
		isoCodes.put(122, "oc");
		isoCodes.put(123, "oj");
		isoCodes.put(124, "om");
		isoCodes.put(125, "or");
		isoCodes.put(126, "os");
		isoCodes.put(127, "pa");
		isoCodes.put(128, "pi");
		isoCodes.put(129, "pl");
		isoCodes.put(130, "ps");
		isoCodes.put(131, "pt");
		isoCodes.put(132, "qu");
		isoCodes.put(133, "rm");
		isoCodes.put(134, "rn");
		isoCodes.put(135, "ro");
		isoCodes.put(136, "ru");
		isoCodes.put(137, "rw");
		isoCodes.put(138, "sa");
		isoCodes.put(139, "sc");
		isoCodes.put(140, "sd");
		isoCodes.put(141, "se");
		isoCodes.put(142, "sg");
		isoCodes.put(143, "si");
		isoCodes.put(144, "sk");
		isoCodes.put(145, "sl");
		isoCodes.put(146, "sm");
		isoCodes.put(147, "sn");
		isoCodes.put(148, "so");
		isoCodes.put(149, "sq");
		isoCodes.put(150, "sr");
		isoCodes.put(151, "ss");
		isoCodes.put(152, "st");
		isoCodes.put(153, "su");
		isoCodes.put(154, "sv");
		isoCodes.put(155, "sw");
		isoCodes.put(156, "ta");
		isoCodes.put(157, "te");
		isoCodes.put(158, "tg");
		isoCodes.put(159, "th");
		isoCodes.put(160, "ti");
		isoCodes.put(161, "tk");
		isoCodes.put(162, "tl");
		isoCodes.put(163, "tn");
		isoCodes.put(164, "to");
		isoCodes.put(165, "tr");
		isoCodes.put(166, "ts");
		isoCodes.put(167, "tt");
		isoCodes.put(168, "tw");
		isoCodes.put(169, "ty");
		isoCodes.put(170, "ug");
		isoCodes.put(171, "uk");
		isoCodes.put(172, "ur");
		isoCodes.put(173, "uz");
		isoCodes.put(174, "ve");
		isoCodes.put(175, "vi");
		isoCodes.put(176, "vo");
		isoCodes.put(177, "wa");
		isoCodes.put(178, "wo");
		isoCodes.put(179, "xh");
		isoCodes.put(180, "yi");
		isoCodes.put(181, "yo");
		isoCodes.put(182, "za");
		isoCodes.put(183, "zh");
		isoCodes.put(184, "zu");
	}

	/**
	 * Mapping from 2-digit language code to index. Lowercase is used.
	 */
	private static Map<String, Integer> codeToIndex;
	static {
		// Swaps keys and values, for example "en" to 38. It relies on the isoCodes block above
		// having already run, which Java guarantees because static initializers execute in textual
		// order.
		codeToIndex = isoCodes.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
	}

	/**
	 * Creates the DAO.
	 * 
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig
	 */
	public LanguageDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/**
	 * Returns a default constructed instance of the Language.
	 *
	 * @return Instance of a Language.
	 */
	@Override
	protected Language newEntity() {
		return new Language();
	}

	/**
	 * The int is widened to the Long key the cache and BaseDao use, for example id 38 becomes 38L.
	 */
	public Language findById(final int id, Connection con) throws SQLException, ServiceException {
		final Long key = (long) id;
		// The check and the fill happen under one lock, so two threads missing the same id do not
		// both query. All cached lookups are serialized, including the database read on a miss.
		synchronized (languageCache) {
			if (!languageCache.containsKey(key)) {
				languageCache.put(key, super.findById(key, con));
			}
			return languageCache.get(key);
		}
	}

	/**
	 * Finds all persisted languages.
	 * 
	 * @param con
	 *          jdbc connection
	 * @return persisted languages
	 * @throws SQLException
	 *           Is thrown if a database access error occurred.
	 */
	@NotNull
	public List<Language> findAll(Connection con) throws SQLException {
		return super.findAll(con);
	}

	public void insert(@NotNull Language p, Connection con) throws SQLException, ServiceException, DatabaseException {
		Objects.requireNonNull(p, "Cannot insert Language. Given Language object must not be null.");
		final Language select = new Language();
		select.setId(p.getId());
		// The probe carries only the ID, so this checks for any row with that ID. A null ID skips
		// the count and goes straight to the base insert.
		if (p.getId() != null && this.countMatching(select, con) > 0) {
			throw new ServiceException("Cannot insert Language. Language with ID " + select.getId() + " already exists.");
		} else if (p.getId() == null) {
			super.insert(p, con);
		} else {
			super.insert(p, con);
		}
	}

	/**
	 * Maps a language code to the cleaned code (only the first two characters,
	 * depending on language code standard ISO 639-1).
	 * 
	 * @param code
	 *          The language code, may be null or empty.
	 * @return The cleaned code.
	 */
	public static String normalizeCode(String code) {
		// Null and empty input are returned unchanged rather than rejected.
		if (StringUtil.isNullOrEmpty(code)) {
			return code;
		}
		// Only the first two characters are kept and case is not touched, so "en-US" becomes "en",
		// "DE_de" becomes "DE", and "e" stays "e".
		if (code.length() > 2) {
			return code.substring(0, 2);
		}
		return code;
	}

	/**
	 * Lookup is case-insensitive and uses only the first two characters. For example, "EN-us"
	 * becomes "en" and then 38, while "xx" or "" finds no entry and gives 0.
	 */
	public static int indexOfCode(String code) {
		if (code == null) {
			return 0;
		}
		if (code.length() > 2) {
			code = code.substring(0, 2);
		}
		final Integer idx = codeToIndex.get(code.toLowerCase());
		if (idx == null) {
			return 0;
		}
		return idx;
	}

	/**
	 * Returns null for any id outside 1 to 184, including 0.
	 */
	public static String codeOf(int id) {
		return isoCodes.get(id);
	}

	/**
	 * Precondition: id must be in 1 to 184. Otherwise codeOf gives null, and the Locale
	 * constructor throws NullPointerException on a null language.
	 */
	public static Locale toLocale(int id) {
		return new Locale(codeOf(id));
	}

}
