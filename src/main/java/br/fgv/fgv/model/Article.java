/*
 * Article of a journal section that can be built from its fields or rebuilt from a Parcel.
 * JournalSection parcels a list of these, so articles travel inside sections and products.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Article of a scientific journal. fileName is the article's PDF inside the journal's folder.
 */
public class Article implements Parcelable {

    private int id;
    private String title;
    private String summary;
    private String description;
    private String fileName;
    private List<Author> authorList;

    public Article(int id, String title, String summary, String description, String fileName, List<Author> authorList) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.description = description;
        this.fileName = fileName;
        this.authorList = authorList;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field means changing
     * both methods, or every later value is read from the wrong place.
     */
    protected Article(Parcel in) {
        id = in.readInt();
        title = in.readString();
        summary = in.readString();
        description = in.readString();
        fileName = in.readString();
        // writeTypedList writes a null list as a marker that createTypedArrayList turns back into
        // null, so a null authorList stays null after the round trip.
        authorList = in.createTypedArrayList(Author.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public List<Author> getAuthorList() {
        return authorList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeString(fileName);
        // Each author is written through its own writeToParcel, which matches Author.CREATOR on
        // the read side.
        dest.writeTypedList(authorList);
    }

    /**
     * Used by Parcel readers such as JournalSection's createTypedArrayList to rebuild each
     * article.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
