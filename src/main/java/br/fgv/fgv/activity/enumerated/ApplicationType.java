package br.fgv.fgv.activity.enumerated;

/**
 * Subtype of an application product.
 */
public enum ApplicationType {
    APK(1),
    HTML(2),
    LINK_URL(3);

    private final int mValue;

    ApplicationType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the type with this value, or null when there is none
     */
    public static ApplicationType getType(int value) {
        for (ApplicationType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return null;
    }
}
