package ru.landaria.player;

/**
 * The attribute arrays the custom views read, as declared in res/values/attrs.xml.
 */
public final class Styleables {
    public static final int[] SettingsItemAttrs = R.styleable.SettingsItemAttrs;
    public static final int[] SettingsMainAttrs = R.styleable.SettingsMainAttrs;
    public static final int[] MenuAttrs = R.styleable.MenuAttrs;
    public static final int[] CompoundMainMenu = R.styleable.CompoundMainMenu;
    public static final int[] SpectrumBandAttrs = R.styleable.SpectrumBandAttrs;
    public static final int[] ConstrainedLinearLayout = R.styleable.ConstrainedLinearLayout;

    private Styleables() {
    }
}
