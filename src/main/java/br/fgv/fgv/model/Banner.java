/*
 * Banner slide with its image, the kind of target and the matching link or id. It is parceled
 * field by field in a fixed order.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Slide of the catalogue banner. Type 1 opens the link, 2 the publication idPublication and
 * 3 the application idApplication.
 */
public class Banner implements Parcelable {

    private int weight;
    private String imageUrl;
    private int type;
    private String link;
    private String idPublication;
    private String idApplication;

    /**
     * Reads in the same order writeToParcel writes; a change to one method must be made to the
     * other, or later fields are misread.
     */
    protected Banner(Parcel in) {
        weight = in.readInt();
        imageUrl = in.readString();
        // Whatever the type, all three targets are parceled, so the unused ones travel too, often
        // as null.
        type = in.readInt();
        link = in.readString();
        idPublication = in.readString();
        idApplication = in.readString();
    }

    public int getWeight() {
        return weight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getIdPublication() {
        return idPublication;
    }

    public String getIdApplication() {
        return idApplication;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(weight);
        dest.writeString(imageUrl);
        dest.writeInt(type);
        dest.writeString(link);
        dest.writeString(idPublication);
        // Strings may be null; writeString and readString carry null through unchanged.
        dest.writeString(idApplication);
    }

    /**
     * Lets Parcel readers rebuild banners, for example a list written with writeTypedList.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
