/*
 * Tests the search storage layer directly. It covers QueryTokenizer's splitting of raw queries and
 * a TextIndexWriter/TextIndexReader round trip through a temporary file. The reader narrows
 * candidates by index, and a DefaultFullTextEvaluator subclass supplies each document's text for
 * the checks beyond it. Malformed or missing files must fail to load and report a modified time of
 * 0.
 */
package yuku.morneve.app.storage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void tokenizerKeepsPlusesAndQuotedPhrases() {
		String[] tokens = QueryTokenizer.tokenize("Grace  +Light \"Word of   GOD\" +\"the Lamp\" \"\" + \"open");
		// Lowercases, collapses runs of spaces inside a phrase, keeps + attached to the word or
		// phrase after it, drops the empty quotes and the lone +, and reads an unclosed quote as a
		// phrase running to the end.
		assertArrayEquals(new String[] {"grace", "+light", "word of god", "+the lamp", "open"}, tokens);
		assertTrue(QueryTokenizer.isPlussedToken("+the lamp"));
		assertEquals("the lamp", QueryTokenizer.tokenWithoutPlus("+the lamp"));
		assertEquals("grace", QueryTokenizer.tokenWithoutPlus("grace"));
		assertTrue(QueryTokenizer.isMultiwordToken("word of god"));
		assertFalse(QueryTokenizer.isMultiwordToken("+light"));
		// The comma splits words, while the apostrophe and the hyphen stay inside them.
		assertArrayEquals(new String[] {"don't", "well-known", "word"}, QueryTokenizer.tokenizeMultiwordToken("don't, well-known word"));
	}

	String[] search(TextIndexReader reader, String query) {
		String[] res = reader.searchByIndex(query, new TextIndexReader.DefaultFullTextEvaluator() {
			@Override public String getFullText(String documentId) {
				// The document ID is the array index given to addDocument.
				return texts[Integer.parseInt(documentId)];
			}
		});
		// Sorted numerically so the assertions do not depend on the reader's order; string order
		// would put "200" before "3".
		Arrays.sort(res, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
		return res;
	}

	String[] texts = new String[400];

	@Test public void indexRoundTripsFarApartDocumentsAndMatchesWordsPlusesAndPhrases() throws Exception {
		TextIndexWriter writer = new TextIndexWriter();
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "filler text " + i;
			// Documents 3, 200, 201 and 399 spread the phrase over the whole range; only 201 also
			// gets the standalone word "light".
			if (i == 3 || i == 200 || i == 201 || i == 399) texts[i] += " the lamp of daylight";
			if (i == 201) texts[i] += " light of the lamp";
			writer.addDocument("" + i, texts[i]);
		}
		File file = new File(tmp.getRoot(), "index");
		// 7 is stored as the index's modified time and must be read back without loading the
		// index.
		writer.writeIndex(file, 7);
		assertEquals(7, TextIndexReader.getModifiedTime(file));

		TextIndexReader reader = new TextIndexReader(file);
		assertTrue(reader.load());
		// Every word must match, case-folded and as a substring, so document 3's "daylight"
		// satisfies LIGHT.
		assertArrayEquals(new String[] {"3", "200", "201", "399"}, search(reader, "LIGHT lamp"));
		// With + the whole word is needed, and only 201 has it.
		assertArrayEquals(new String[] {"201"}, search(reader, "+light"));
		assertArrayEquals(new String[] {"3", "200", "201", "399"}, search(reader, "\"the lamp\""));
		// Phrase order matters: the other documents have "the lamp of", and only 201 also has "of
		// the lamp".
		assertArrayEquals(new String[] {"201"}, search(reader, "\"of the lamp\""));
		// One word found nowhere empties the whole result.
		assertArrayEquals(new String[0], search(reader, "lamp zebra"));
	}

	@Test public void unreadableIndexIsRefused() throws Exception {
		File file = tmp.newFile();
		java.nio.file.Files.write(file.toPath(), new byte[] {3, 0, 0, 0, 1});
		assertEquals(0, TextIndexReader.getModifiedTime(file));
		// Neither short byte file loads, and bad or absent files report modified time 0 rather
		// than throwing.
		assertFalse(new TextIndexReader(file).load());
		java.nio.file.Files.write(file.toPath(), new byte[] {2, 0, 0, 0, 1, 0, 5});
		assertFalse(new TextIndexReader(file).load());
		assertEquals(0, TextIndexReader.getModifiedTime(new File(tmp.getRoot(), "missing")));
	}
}
