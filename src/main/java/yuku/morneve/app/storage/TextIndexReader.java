package yuku.morneve.app.storage;

import android.util.Log;
import android.util.TimingLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import yuku.bintex.BintexReader;

/**
 * Reading the general text index data structure.
 */
public class TextIndexReader {
	public static final String TAG = TextIndexReader.class.getSimpleName();

	/**
	 * Helper class to check if a document passes the multiword tokens check
	 */
	public static abstract class DefaultFullTextEvaluator implements FullTextEvaluator {
		/**
		 * Subclass implement to return the full text of a certain document
		 */
		abstract public String getFullText(String documentId);

		/**
		 * Every multiword must appear: plussed ones as a whole word, the others as a substring of
		 * the lowercased text. Empty arrays pass.
		 */
		public boolean checkMultiwordsPassed(String documentId, String[] multiwords_bare, boolean[] multiwords_plussed) {
			final String text_lowercased = getFullText(documentId).toLowerCase(Locale.getDefault());

			boolean passed = true; // until proven otherwise
			for (int j = 0, len2 = multiwords_bare.length; j < len2; j++) {
				final String multiword_bare = multiwords_bare[j];
				final boolean multiword_plussed = multiwords_plussed[j];

				if (multiword_plussed && indexOfWholeWord(text_lowercased, multiword_bare, 0) < 0 // plussed and is not found as a whole word
					|| !multiword_plussed && text_lowercased.indexOf(multiword_bare) < 0           // no plus and is not found as a substring
				) {
					// does not pass test
					passed = false;
					break;
				}
			}

			return passed;
		}
	}

	public interface FullTextEvaluator {
		boolean checkMultiwordsPassed(String documentId, String[] multiwords_bare, boolean[] multiwords_plussed);
	}

	/**
	 * Get the modified time of an index file from the header.
	 *
	 * @return 0 if failed to read it.
	 */
	public static int getModifiedTime(final File indexFile) {
		if (indexFile.canRead()) {
			BintexReader in = null;
			try {
				in = new BintexReader(new FileInputStream(indexFile));
				// The header is a uint8 version then an int. Any version other than 2 returns 0.
				final int version = in.readUint8();
				if (version != 2) {
					Log.w(TAG, "index file version is not supported: " + version);
				} else {
					return in.readInt();
				}
			} catch (IOException e) {
				Log.e(TAG, "when reading modified_time", e);
			} finally {
				if (in != null) in.close();
			}
		}

		return 0;
	}

	/**
	 * Maps each token to the numbers of the documents containing it. A number is an index into
	 * documentIds.
	 */
	static class MemoryTextIndex extends HashMap<String, int[]> {
		String[] documentIds;

		public MemoryTextIndex() {
			super(32768);
		}
	}

	private File indexFile;
	private MemoryTextIndex index;

	public TextIndexReader(final File indexFile) {
		this.indexFile = indexFile;
	}

	/**
	 * Loads the index file to the object's {@link #index} field.
	 */
	public boolean load() {
		// Built in a local and assigned to the field only after a complete read, so a failed load
		// leaves any earlier index in place.
		final MemoryTextIndex index = new MemoryTextIndex();

		BintexReader in = null;
		try {
			in = new BintexReader(new BufferedInputStream(new FileInputStream(indexFile)));
			final int version = in.readUint8();
			// Versions above 2 are refused. Lower versions are read with this same layout.
			if (version > 2) {
				return false;
			}

			in.readInt(); // read however we ignore it for now

			{ // document_ids
				// A uint16 count, so at most 65535 document ids.
				final int total_document_count = in.readUint16();
				index.documentIds = new String[total_document_count];
				for (int i = 0; i < total_document_count; i++) {
					index.documentIds[i] = in.readValueString();
				}
			}

			{ // main part
				final byte[] token_buf = new byte[256]; // for reading a token, up to 255 bytes

				final int total_token_count = in.readInt();
				int token_count = 0;
				// Tokens are grouped by byte length. Each group is a length byte, a count, then
				// that many tokens.
				while (true) { // by key length
					final int token_len = in.readUint8();
					final int token_by_len_count = in.readInt();

					for (int i = 0; i < token_by_len_count; i++) { // by token
						in.readRaw(token_buf, 0, token_len);
						// The 0 is the high byte of every char, so byte 0xE9 becomes U+00E9.
						final String token = new String(token_buf, 0, 0, token_len); // each byte becomes one char
						final int document_number_count = in.readUint16();

						int last_document_number = 0;
						int[] document_numbers = new int[document_number_count];
						for (int j = 0, pos = 0; j < document_number_count; j++) { // for every document number containing this token
							int h = in.readUint8();
							final int document_number; // one byte: delta from last document number; two bytes: absolute number
							// Example: byte 0x05 after document 10 gives 15. Bytes 0x81 0x2C give
							// 0x812C & 0x7FFF = 300.
							if ((h & 0x80) == 0) {
								document_number = last_document_number + h;
							} else {
								final int l = in.readUint8();
								document_number = ((h << 8) | l) & 0x7fff;
							}
							last_document_number = document_number;
							document_numbers[pos++] = document_number;
						} // j
						index.put(token, document_numbers);
					} // i

					token_count += token_by_len_count;
					// >= also ends the loop if a group overshoots the total. A total of 0 still
					// reads one group header.
					if (token_count >= total_token_count) { // we've read everything
						break;
					}
				}
			}

			// we have successfully read and completely created the in memory index. Now we assign it to the outside
			this.index = index;

			return true;
		} catch (IOException e) { // includes EOFException
			Log.e(TAG, "loading index", e);
		} finally {
			if (in != null) in.close();
		}

		return false;
	}

	/**
	 * Searches the query in this index. Returns a list of string document ids.
	 *
	 * @param evaluator the full text of the document will be used if the query contains multiword tokens.
	 */
	public String[] searchByIndex(final String query, final FullTextEvaluator evaluator) {
		final TimingLogger timing = new TimingLogger("TextIndex", "searchByIndex");

		// Call only after load() returned true; index is unset before that.
		final int total_document_count = index.documentIds.length;
		final boolean[] passBitmapOr = new boolean[total_document_count];
		final boolean[] passBitmapAnd = new boolean[total_document_count];
		// Each token ANDs its matches into this all-true bitmap, so a document survives only if
		// every token matched. With no tokens, every document passes.
		Arrays.fill(passBitmapAnd, true);

		// re-tokenize. In this part we treat multiword tokens to two or more words (token objects).
		final Set<String> tokenSetTemp = new LinkedHashSet<>();
		final List<String> multiwords; {
			List<String> tempMultiwords = null;

			// The LinkedHashSet drops duplicate tokens but keeps query order.
			final Set<String> tokenSet = new LinkedHashSet<>(Arrays.asList(QueryTokenizer.tokenize(query)));
			Log.d(TAG, "Tokens before retokenization:");
			for (final String token : tokenSet) {
				Log.d(TAG, "- token: " + token);
			}

			for (final String token : tokenSet) {
				if (QueryTokenizer.isMultiwordToken(token)) {
					if (tempMultiwords == null) tempMultiwords = new ArrayList<>();
					tempMultiwords.add(token);

					final boolean token_plussed = QueryTokenizer.isPlussedToken(token);

					// Components inherit the plus of the whole multiword, so each must then equal
					// an index key exactly.
					for (final String token_component: QueryTokenizer.tokenizeMultiwordToken(QueryTokenizer.tokenWithoutPlus(token))) {
						if (token_plussed) {
							tokenSetTemp.add("+" + token_component);
						} else {
							tokenSetTemp.add(token_component);
						}
					}
				} else {
					tokenSetTemp.add(token);
				}
			}

			multiwords = tempMultiwords;
		}

		// now that we have the re-tokenized query, go ahead searching
		final List<String> tokens = new ArrayList<>(tokenSetTemp);

		timing.addSplit("Tokenize query");

		// algorithm: a token must show up in every iteration
		for (final String token: tokens) {
			final boolean plussed = QueryTokenizer.isPlussedToken(token);
			final String token_bare = QueryTokenizer.tokenWithoutPlus(token);

			// Reset for each token, so the OR bitmap holds only this token's documents.
			Arrays.fill(passBitmapOr, false);

			// search in keys (possible tokens the user wants) of index (index before we have any restrictions, hence the word "or")
			for (final Map.Entry<String, int[]> e: index.entrySet()) {
				final String word = e.getKey();

				final boolean match;
				// Plussed tokens need an exact key. Others match any key containing them, e.g.
				// "love" matches "beloved".
				if (plussed) {
					match = word.equals(token_bare);
				} else {
					match = word.indexOf(token_bare) >= 0;
				}

				if (match) {
					final int[] document_numbers = e.getValue();
					for (final int document_number: document_numbers) {
						passBitmapOr[document_number] = true;
					}
				}
			}

			{ // count set bits in passBitmapOr
				int c = 0;
				for (final boolean b: passBitmapOr) {
					if (b) c++;
				}
				timing.addSplit("gather document numbers for token '" + token + "' (" + c + ")");
			}

			// AND the current tokens set bits to passBitmapAnd
			for (int i = passBitmapOr.length - 1; i >= 0; i--) {
				passBitmapAnd[i] &= passBitmapOr[i];
			}
			timing.addSplit("AND operation");
		}

		// gather all those whose bits are true
		IntArrayList document_numbers = new IntArrayList();
		for (int i = 0, len = passBitmapAnd.length; i < len; i++) {
			if (passBitmapAnd[i]) {
				document_numbers.add(i);
			}
		}

		timing.addSplit("gather matching document numbers (" + document_numbers.size() + ")");

		// The index only shows that each component word occurs. Multiword tokens are then checked
		// against the full text, and evaluator must be non-null here.
		if (multiwords != null) {
			final IntArrayList document_numbers2 = new IntArrayList(document_numbers.size());

			final String[] multiwords_bare = new String[multiwords.size()];
			final boolean[] multiwords_plussed = new boolean[multiwords.size()];
			for (int i = 0, len = multiwords.size(); i < len; i++) {
				final String multiword = multiwords.get(i);
				multiwords_bare[i] = QueryTokenizer.tokenWithoutPlus(multiword);
				multiwords_plussed[i] = QueryTokenizer.isPlussedToken(multiword);
			}

			for (int i = 0, len = document_numbers.size(); i < len; i++) {
				final int document_number = document_numbers.get(i);
				final String documentId = index.documentIds[document_number];

				if (evaluator.checkMultiwordsPassed(documentId, multiwords_bare, multiwords_plussed)) {
					document_numbers2.add(document_number);
				}
			}

			document_numbers = document_numbers2;

			timing.addSplit("filter for multiword tokens (" + document_numbers.size() + ")");
		}

		// gather all the document ids. we already have the document numbers.
		timing.dumpToLog();
		final String[] documentIds = new String[document_numbers.size()];
		for (int i = 0, len = documentIds.length; i < len; i++) {
			documentIds[i] = this.index.documentIds[document_numbers.get(i)];
		}

		return documentIds;
	}

	/**
	 * Returns the character offset of the first occurrence of {@code needle} at or after {@code startOffset}
	 * that is neither preceded nor followed by a letter (defined by {@link Character#isLetter(char)}).
	 * Returns -1 if not found.
	 */
	private static int indexOfWholeWord(final String haystack, final String needle, final int startOffset) {
		final int len = haystack.length();
		int pos = startOffset;

		while (true) {
			// After a hit inside a word, the search moves on by one char. Example: "we" in "awe
			// we" fails at 1, then matches at 4.
			pos = haystack.indexOf(needle, pos);
			if (pos == -1) {
				return -1;
			}
			// found but check before and after

			if (pos != 0 && Character.isLetter(haystack.charAt(pos - 1))) {
				// proceed and continue searching
				pos++;
				continue;
			}

			final int pos2 = pos + needle.length();
			if (pos2 != len && Character.isLetter(haystack.charAt(pos2))) {
				pos++;
				continue;
			}

			break;
		}

		return pos;
	}
}
