/*
 * Lowercases the query and scans it left to right with p_query. Each match yields either a bare
 * whitespace-free token or a quoted phrase, optionally prefixed by '+'. Callers then use the
 * static helpers to read and strip the '+' and to split multiword tokens into words with the same
 * word pattern the index uses.
 */
package yuku.morneve.app.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a search query into lowercased tokens. A leading '+' asks for whole-word matches and stays
 * on the token. A quoted phrase, such as "grace of god" or +"grace of god", becomes one multiword
 * token: its words joined by single spaces, without the quotes.
 */
public class QueryTokenizer {
	/**
	 * Group 1 holds an optional '+' and group 2 the text inside the quotes; any other run of
	 * non-space characters lands in group 3. The closing quote is optional, so an unclosed quote
	 * takes the rest of the query as its phrase.
	 */
	private static final Pattern p_query = Pattern.compile("(\\+?)\"([^\"]*)\"?|(\\S+)");
	/** The same word pattern as {@link TextIndexWriter}'s. */
	private static final Pattern p_word = Pattern.compile("[A-Za-z]+(?:[-'][A-Za-z]+)*");

	public static String[] tokenize(String query) {
		List<String> res = new ArrayList<>();
		Matcher m = p_query.matcher(query.toLowerCase(Locale.US));
		while (m.find()) {
			if (m.group(3) != null) {
				// A lone '+' carries no word and is dropped. A token such as "+grace" keeps its
				// plus.
				if (!m.group(3).equals("+")) res.add(m.group(3));
			} else {
				// For the input +"  Grace   of god ", group 1 is "+" and the phrase becomes "grace
				// of god", giving the token "+grace of god". Empty quotes give an empty phrase and
				// add nothing.
				String phrase = m.group(2).trim().replaceAll("\\s+", " ");
				if (phrase.length() > 0) res.add(m.group(1) + phrase);
			}
		}
		return res.toArray(new String[0]);
	}

	public static boolean isPlussedToken(String token) {
		return token.startsWith("+");
	}

	public static String tokenWithoutPlus(String token) {
		return isPlussedToken(token) ? token.substring(1) : token;
	}

	public static boolean isMultiwordToken(String token) {
		// Only the phrase branch can produce a space, since group 3 tokens contain no whitespace.
		return token.indexOf(' ') >= 0;
	}

	/** The words of a multiword token, split as the index splits words. */
	public static String[] tokenizeMultiwordToken(String token) {
		List<String> res = new ArrayList<>();
		Matcher m = p_word.matcher(token);
		while (m.find()) {
			res.add(m.group());
		}
		return res.toArray(new String[0]);
	}
}
