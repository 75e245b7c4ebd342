package br.fgv.fgv.activity.enumerated;

import com.google.gson.annotations.SerializedName;

/**
 * Catalogue item kind. The server sends it as a number ("type":1), hence the serialized names.
 */
public enum ProductType {
    @SerializedName("1")
    APPLICATION(1),
    @SerializedName("2")
    PUBLICATION(2);

    private final int mValue;

    ProductType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
