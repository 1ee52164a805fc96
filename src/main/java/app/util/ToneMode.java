/*
 * Defines three fixed tone-mode constants that are compared by identity. The protected constructor
 * allows new modes only from subclasses or this package, and the name is stored but never read
 * here.
 */
package app.util;

public class ToneMode {
    /**
     * 不带音调
     */
    public static final ToneMode WITHOUT_TONE = new ToneMode("WITHOUT_TONE");

    /**
     * 带音调音标
     */
    public static final ToneMode WITH_TONE_MARK = new ToneMode("WITH_TONE_MARK");

    /**
     * 带音调数字
     */
    public static final ToneMode WITH_TONE_NUMBER = new ToneMode("WITH_TONE_NUMBER");

    private String name;

    protected ToneMode(String name) {
        this.name = name;
    }
}
