/*
 * Holds one dated article made of narration or poem paragraphs plus verses, and derives its month,
 * day and a single space-separated text from them.
 */
package yuku.morneve.model;

import java.util.List;

public class Article {
	public static final String TAG = Article.class.getSimpleName();
	
	// month and day, two digits each
	public String mmdd;
	
	public int time;
	
	public List<Paragraph> paragraphs;
	public List<Verse> verses;

	public static class Verse {
		public String reference;
		
		public int ari;
		
		public String snippet;
	}
	
	public static abstract class Paragraph {
	}
	
	public static class NarrationParagraph extends Paragraph {
		// berisi teks utama artikel. sehingga textnya adalah ini seutuhnya.
		public String content;
	}
	
	public static class PoemParagraph extends Paragraph {
		public List<String> content;
	}

	public int getMonth() {
		if (mmdd != null) {
			// Takes the first two characters, so "0314" gives month 3.
			return Integer.parseInt(mmdd.substring(0, 2));
		} else {
			return 0;
		}
	}

	public int getDay() {
		if (mmdd == null) {
			return 0;
		}
		
		// Characters two and three are the day, so "0314" gives 14.
		return Integer.parseInt(mmdd.substring(2, 4));
	}

	public String getCombinedString() {
		StringBuilder sb = new StringBuilder();
		
		// Both lists must be non-null, and other Paragraph subclasses add nothing.
		for (Paragraph p: paragraphs) {
			if (p instanceof NarrationParagraph) {
				NarrationParagraph np = (NarrationParagraph) p;
				sb.append(np.content).append(' ');
			} else if (p instanceof PoemParagraph) {
				PoemParagraph pp = (PoemParagraph) p;
				for (String line: pp.content) {
					sb.append(line).append(' ');
				}
			}
		}
		
		// Verse text comes after all paragraph text, and every piece, the last included, ends with
		// a space.
		for (Verse v: verses) {
			sb.append(v.reference).append(' ');
			sb.append(v.snippet).append(' ');
		}
		
		return sb.toString();
	}
}
