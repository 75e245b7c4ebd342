package br.fgv.fgv.activity.enumerated;

/**
 * Subtype of a publication product.
 */
public enum PublicationType {
    PDF(11),
    HTML(12),
    E_BOOK(13),
    SCIENTIFIC_JOURNAL(14);

    private final int mValue;

    PublicationType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the type with this value, or null when there is none
     */
    public static PublicationType getType(int value) {
        for (PublicationType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return null;
    }
}
