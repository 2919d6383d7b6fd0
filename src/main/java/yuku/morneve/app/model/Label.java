/*
 * Plain row holder for one Label table record: its id and title.
 */
package yuku.morneve.app.model;

public class Label {
    public long _id;
    public String title;
}
