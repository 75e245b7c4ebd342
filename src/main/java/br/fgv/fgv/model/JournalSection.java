/*
 * Journal section with an id, a title and its articles, parceled as a unit. It nests inside
 * Product's section list, so parceling one section copies every article in it.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Section of a scientific journal, with its articles.
 */
public class JournalSection implements Parcelable {

    private int id;
    private String title;
    private List<Article> articleList;

    /**
     * The field order must match writeToParcel exactly, or the title and article list are read
     * from the wrong place.
     */
    protected JournalSection(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // Each article is rebuilt through Article.CREATOR, which in turn rebuilds the article's
        // authors.
        articleList = in.createTypedArrayList(Article.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Article> getArticleList() {
        return articleList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeTypedList(articleList);
    }

    /**
     * Used by Product's createTypedArrayList to rebuild its sections.
     */
    public static final Creator<JournalSection> CREATOR = new Creator<JournalSection>() {
        @Override
        public JournalSection createFromParcel(Parcel in) {
            return new JournalSection(in);
        }

        @Override
        public JournalSection[] newArray(int size) {
            return new JournalSection[size];
        }
    };
}
