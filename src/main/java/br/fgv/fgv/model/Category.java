/*
 * Parcelable holder of a category name, parceled inside Product's typed category list.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Category of a product.
 */
public class Category implements Parcelable {

    private String name;

    /**
     * This is the only constructor, so instances outside parceling come from Gson reading the
     * products that contain them.
     */
    protected Category(Parcel in) {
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

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
