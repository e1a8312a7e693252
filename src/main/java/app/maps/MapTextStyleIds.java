/*
 * Holds three fixed integer identifiers for text appearance styles as compile-time constants.
 */
package app.maps;

public final class MapTextStyleIds {

    public static final int amu_Bubble_TextAppearance_Dark = 2131886621;
    public static final int amu_Bubble_TextAppearance_Light = 2131886622;
    public static final int amu_ClusterIcon_TextAppearance = 2131886623;
}
