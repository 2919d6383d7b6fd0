/*
 * Row holder for one Tag record, linking an article number to a label id.
 */
package yuku.morneve.app.model;

public class Tag {
    public long _id;
    public String article_num;
    public long label_id;
}
