/*
 * Builds an inverted index of documents and writes it in a compact binary form through
 * BintexWriter. addDocument gives each new document identifier the next sequential number, strips
 * accents, lowercases the text and records that number under every token found. writeIndex then
 * emits a version byte, the modified time, the identifiers in document-number order, and the
 * tokens grouped by length, each followed by its delta-encoded document numbers. Both maps are
 * instance state that writeIndex reads but does not clear, so documents should be added before it
 * is called.
 */
package yuku.morneve.app.storage;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.bintex.BintexWriter;

public class TextIndexWriter {
	public static final String TAG = TextIndexWriter.class.getSimpleName();

	private static final Charset ascii = Charset.forName("ascii"); //$NON-NLS-1$
	/**
	 * A token is a run of letters, optionally joined to further runs by single hyphens or
	 * apostrophes, so "don't" stays one token while "a--b" yields "a" and "b".
	 */
	private static final Pattern p_token = Pattern.compile("[A-Za-z]+(?:[-'][A-Za-z]+)*"); //$NON-NLS-1$
	/**
	 * Matches runs of combining marks left by NFD decomposition, so "é" becomes "e" once they are
	 * removed.
	 */
	private static final Pattern p_normalizer = Pattern.compile("\\p{InCombiningDiacriticalMarks}+"); //$NON-NLS-1$

	/** Key: token. Value: TreeSet of document numbers containing the token */
	private Map<String, TreeSet<Integer>> token_map = new TreeMap<String, TreeSet<Integer>>(new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			// Orders by length first and then lexicographically, so "zz" sorts before "abc".
			int lenc = lhs.length() - rhs.length();
			if (lenc == 0) return lhs.compareTo(rhs); // same length? normal comparison

			return lenc; // differing lengths? use length as the sorting criteria
		}
	});
	
	/** Key: document identifier. Value: document number as per {@link #nextDocumentNumber} */
	private Map<String, Integer> document_map = new TreeMap<String, Integer>();
	/**
	 * Numbers are handed out densely from 0, which writeIndex relies on to place each identifier
	 * at its number in an array.
	 */
	private int nextDocumentNumber = 0;

	public void addDocument(String documentId, String text) {
		final int document_number;
		// Adding the same identifier again reuses its number, and the TreeSet ignores the repeat,
		// so the tokens of both calls merge into one document.
		if (document_map.containsKey(documentId)) {
			document_number = document_map.get(documentId);
		} else {
			document_number = nextDocumentNumber++;
			document_map.put(documentId, document_number);
		}
		
		// strip combining accents and lowercase
		String s = p_normalizer.matcher(normalize(text)).replaceAll("").toLowerCase(Locale.US); //$NON-NLS-1$
		
		Matcher m = p_token.matcher(s);
		while (m.find()) {
			String token = m.group();
			
			// The document set for a token is created on its first occurrence only.
			TreeSet<Integer> document_numbers = token_map.get(token);
			if (document_numbers == null) {
				document_numbers = new TreeSet<Integer>();
				token_map.put(token, document_numbers);
			}
			document_numbers.add(document_number);
		}
	}

	/** decompose text (NFD) so that accents become separate combining marks; unchanged below API 9 */
	@TargetApi(9)
	private String normalize(String text) {
		if (Build.VERSION.SDK_INT >= 9) {
			return Normalizer.normalize(text, Normalizer.Form.NFD);
		} else {
			return text;
		}
	}

	public void writeIndex(File outFile, int modified_time) throws IOException {
		BintexWriter bw = new BintexWriter(new FileOutputStream(outFile));

		bw.writeUint8(2); // version 002
		bw.writeInt(modified_time);

		// Write document map
		bw.writeUint16(document_map.size());
		// Slot i receives the identifier numbered i, so identifiers are written in number order
		// rather than in the map's alphabetical order.
		String[] document_ids = new String[document_map.size()];
		for (Map.Entry<String, Integer> e: document_map.entrySet()) {
			document_ids[e.getValue()] = e.getKey();
		}
		for (int i = 0; i < document_ids.length; i++) {
			bw.writeValueString(document_ids[i]);
		}

		bw.writeInt(token_map.size());

		// The longest token bounds the per-length loop below.
		int maxtokenlen = 0;
		for (Map.Entry<String, TreeSet<Integer>> e: token_map.entrySet()) {
			String token = e.getKey();
			Log.d(TAG, "token " + token + " document_numbers=" + e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			if (token.length() > maxtokenlen) {
				maxtokenlen = token.length();
			}
		}
		
		Log.d(TAG, "Number of tokens: " + token_map.size()); //$NON-NLS-1$
		Log.d(TAG, "Longest token: " + maxtokenlen); //$NON-NLS-1$

		int stat_docnum_relative = 0;
		int stat_docnum_absolute = 0;
		
		// Every token_map entry is scanned once per length; lenmap's natural ordering matches
		// token_map's order because all its keys share one length.
		for (int token_len = 1; token_len <= maxtokenlen; token_len++) {
			// tokens with this length
			Map<String, TreeSet<Integer>> lenmap = new TreeMap<String, TreeSet<Integer>>();
			
			for (Map.Entry<String, TreeSet<Integer>> e: token_map.entrySet()) {
				String token = e.getKey();
				if (token_len == token.length()) {
					lenmap.put(token, e.getValue());
				}
			}

			// write count
			int token_by_len_count = lenmap.size();

			Log.d(TAG, "tokens with length " + token_len + ": " + token_by_len_count); //$NON-NLS-1$ //$NON-NLS-2$

			// Lengths with no tokens write nothing, not even a zero count.
			if (token_by_len_count == 0) continue;

			bw.writeUint8(token_len);
			bw.writeInt(token_by_len_count);

			for (Map.Entry<String, TreeSet<Integer>> e: lenmap.entrySet()) {
				// No per-token length is written; because tokens hold only ASCII letters, hyphens
				// and apostrophes, each is exactly token_len bytes.
				String token = e.getKey();
				TreeSet<Integer> document_numbers = e.getValue();
				
				// write token
				bw.writeRaw(getBytes(token));
				
				// write document numbers
				int document_numbers_count = document_numbers.size();
				bw.writeUint16(document_numbers_count);

				// write document numbers (as array)
				{ // write document numbers using relative values
					// The first number is encoded relative to 0.
					int last_document_number = 0;
					for (int document_number: document_numbers) {
						int delta = document_number - last_document_number;
						
						// The set is ascending, so delta is never negative; for numbers 3, 10, 300
						// this writes 3, then 7, then 300 itself as 0x8000|300, since 290 exceeds
						// 127.
						if (delta <= 127) {
							bw.writeUint8(delta);
							stat_docnum_relative++;
						} else {
							bw.writeUint16(0x8000 | document_number);
							stat_docnum_absolute++;
						}

						// Updated in both branches, so the next delta is taken from this number
						// even after an absolute entry.
						last_document_number = document_number;
					}
				}
				
			}
		}

		// Closing before reading getPos makes the logged size cover all bytes written.
		bw.close();
		
		Log.d(TAG, "Document numbers written using relative = " + stat_docnum_relative); //$NON-NLS-1$
		Log.d(TAG, "Document numbers written using absolute = " + stat_docnum_absolute); //$NON-NLS-1$

		Log.d(TAG, "File size = " + bw.getPos()); //$NON-NLS-1$
	}

	@TargetApi(9)
	private byte[] getBytes(String token) {
		byte[] bytes = null;
		if (Build.VERSION.SDK_INT >= 9) {
			bytes = token.getBytes(ascii);
		} else {
			try {
				// Older platforms look the encoding up by name; if that fails, the error is logged
				// and null is returned.
				bytes = token.getBytes("ascii"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException exception", e); //$NON-NLS-1$
			}
		}
		return bytes;
	}
}
