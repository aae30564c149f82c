/*
 * Holds int identifiers as static constants. Every field but drawerLayoutStyle is a compile-time
 * constant, which javac copies into calling classes. drawerLayoutStyle gets its value in the
 * static initializer, so callers read it from this class at run time.
 */
package attrs;

public final class AttrRes {

    public static final int drawerLayoutStyle;

    static {
        // Assigning here rather than at the declaration keeps this field from being a constant
        // expression, so a changed value reaches callers without recompiling them.
        drawerLayoutStyle = 2130968928;
    }

    public static final int font = 2130969018;

    public static final int alpha = 2130968620;

    public static final int elevation = 2130968936;

    public static final int fontProviderAuthority = 2130969020;
    public static final int fontProviderCerts = 2130969021;
    public static final int fontProviderFetchStrategy = 2130969022;
    public static final int fontProviderFetchTimeout = 2130969023;
    public static final int fontProviderPackage = 2130969024;
    public static final int fontProviderQuery = 2130969025;
    public static final int fontStyle = 2130969027;
    public static final int fontVariationSettings = 2130969028;
    public static final int fontWeight = 2130969029;
    public static final int ttcIndex = 2130969645;
}
