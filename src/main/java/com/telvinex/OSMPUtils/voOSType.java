package com.telvinex.OSMPUtils;

/**
 * Types that the player engine hands over.
 */
public class voOSType {

    /**
     * Picture types of the images that the engine deposits for subtitles.
     */
    public enum VOOSMP_IMAGE_TYPE {
        VOOSMP_IMAGE_UNKNOWN(0),
        VOOSMP_IMAGE_JPEG(1),
        VOOSMP_IMAGE_PNG(2),
        VOOSMP_IMAGE_BMP(3);

        private final int value;

        VOOSMP_IMAGE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A code it does not know gives VOOSMP_IMAGE_UNKNOWN.
         */
        public static VOOSMP_IMAGE_TYPE valueOf(int value) {
            for (VOOSMP_IMAGE_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return VOOSMP_IMAGE_UNKNOWN;
        }
    }
}
