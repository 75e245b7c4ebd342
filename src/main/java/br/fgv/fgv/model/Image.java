/*
 * Parcelable holder of one gallery image, parceled inside Product's typed image list.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gallery image of a product; the url is relative to the endpoint.
 */
public class Image implements Parcelable {

    private String url;

    /**
     * This is the only constructor, so instances outside parceling come from Gson reading the
     * products that contain them.
     */
    protected Image(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
