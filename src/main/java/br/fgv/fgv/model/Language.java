/*
 * Parcelable holder of a language name, parceled inside Product's typed language list.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Language of a product.
 */
public class Language implements Parcelable {

    private String name;

    /**
     * This is the only constructor, so instances outside parceling come from Gson reading the
     * products that contain them.
     */
    protected Language(Parcel in) {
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

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
