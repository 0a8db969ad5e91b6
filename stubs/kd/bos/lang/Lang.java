/*
 * Stand-in for the platform's languages: the language of the current request, per thread,
 * starting from the JVM's default locale (simplified Chinese when that is none of these).
 */
package kd.bos.lang;

import java.util.Arrays;
import java.util.Locale;

public enum Lang {
    zh_CN, zh_TW, en_US;

    private static final ThreadLocal<Lang> CURRENT = ThreadLocal.withInitial(() -> Arrays.stream(values())
        .filter(lang -> lang.getLangTag().equalsIgnoreCase(Locale.getDefault().toLanguageTag()))
        .findFirst().orElse(zh_CN));

    public static Lang get() {
        return CURRENT.get();
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
