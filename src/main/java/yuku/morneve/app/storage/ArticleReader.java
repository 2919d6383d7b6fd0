/*
 * Loads one article from a bundled asset whose file name is built from the month-day string and
 * time given to the constructor. The Bintex stream is decoded in a fixed order: the header fields,
 * then a count-prefixed verse list, then a count-prefixed list of typed paragraphs. An IO failure
 * yields null instead of an article.
 */
package yuku.morneve.app.storage;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import yuku.bintex.BintexReader;
import yuku.morneve.app.App;
import yuku.morneve.model.Article;

public class ArticleReader {
	public static final String TAG = ArticleReader.class.getSimpleName();

	private final String mmdd;
	private final int time;

	public ArticleReader(String mmdd, int time) {
		this.mmdd = mmdd;
		this.time = time;
	}

	/**
	 * Each value must be read in exactly the order it was written, because the stream carries no
	 * field names and every list is preceded by its element count. On IOException the error is
	 * logged and null is returned, and the reader is closed in the finally block either way. An
	 * unsupported paragraph type throws a RuntimeException, which is not caught here.
	 */
	public Article read() {
		BintexReader in = null;

		Article res;

		try {
			in = new BintexReader(App.context.getAssets().open("articles/article_" + mmdd + "_" + time + "_bt.bt"));

			res = new Article();
			res.mmdd = in.readValueString();
			res.time = in.readValueInt();

			{ // read verses
				int verses_size = in.readValueInt();
				res.verses = new ArrayList<>();

				for (int i = 0; i < verses_size; i++) {
					Article.Verse v = new Article.Verse();
					v.snippet = in.readValueString();
					v.reference = in.readValueString();
					// The verse's ari is read with readInt, not readValueInt like the fields
					// around it, so the stream layout differs at this point.
					v.ari = in.readInt();

					res.verses.add(v);
				}
			}

			{ // read paragraphs
				int paragraphs_size = in.readValueInt();
				res.paragraphs = new ArrayList<>();

				for (int i = 0; i < paragraphs_size; i++) {
					// One unsigned type byte chooses the subclass: 1 is a narration holding one
					// string, and 2 is a poem holding a count-prefixed list of line strings.
					int paragraph_type = in.readUint8();

					Article.Paragraph p;

					if (paragraph_type == 1) { // narration
						p = new Article.NarrationParagraph();
						Article.NarrationParagraph pn = (Article.NarrationParagraph) p;
						pn.content = in.readValueString();
					} else if (paragraph_type == 2) { // poem
						p = new Article.PoemParagraph();
						Article.PoemParagraph pp = (Article.PoemParagraph) p;

						pp.content = new ArrayList<>();
						int lines_count = in.readValueInt();
						for (int k = 0; k < lines_count; k++) {
							pp.content.add(in.readValueString());
						}
					} else {
						throw new RuntimeException("Not supported paragraph type: " + paragraph_type);
					}

					res.paragraphs.add(p);
				}
			}

		} catch (IOException e) {
			Log.e(TAG, "IOException when reading " + mmdd + "_" + time, e);
			res = null;
		} finally {
			if (in != null) in.close();
		}

		return res;
	}
}
