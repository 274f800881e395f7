/*
 * Maps MEDIA_FORMAT constants to fixed integer codes and back. define returns the matching
 * constant, or NONE for an unknown code. convertString returns the constant's name or, if no
 * constant matches, the code in decimal.
 */
package kr.co.zalnevik.libanchorlive.screenCore;

public class Defines {
public enum MEDIA_FORMAT {

    NONE(0),
    KEYFRAME(1),
    SCREEN(2),
    SPLIT_DATA(3),
    CLEAR(4),
    VOICE(5),
    TEXT(6),
    MESSAGE(7),
    REG_CHILD(8),

    SPLIT_KEYFRAME(9)

    ;


    public int num;
    private MEDIA_FORMAT(int n) {
        num = n;
    }
    public int Int() {
        return this.num;
    }

    public static MEDIA_FORMAT define(int value) {
        for (MEDIA_FORMAT mf : MEDIA_FORMAT.values()) {
            if (mf.Int() == value) return mf;
        }
        return MEDIA_FORMAT.NONE;
    }

    /**
     * For example, convertString(9) gives SPLIT_KEYFRAME and convertString(42) gives 42.
     */
    public static String convertString(int value) {
        String name = String.valueOf(value);
        for (MEDIA_FORMAT mf : MEDIA_FORMAT.values()) {
            if (mf.Int() == value) {
                name = mf.toString();
                break;
            }
        }
        return name;
    }
}
}
