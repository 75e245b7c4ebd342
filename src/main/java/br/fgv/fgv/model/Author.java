/*
 * Parcelable holder of an author's name, nested in Product and Article through their typed author
 * lists.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Author of a product or article.
 */
public class Author implements Parcelable {

    private String name;

    /**
     * This is the only constructor, so instances outside parceling come from Gson reading the
     * products that contain them.
     */
    protected Author(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
