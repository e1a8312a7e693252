/*
 * Holds three fixed integer view identifiers as compile-time constants.
 */
package app.maps;

public final class MapViewIds {

    public static final int amu_info_window = 2131558430;
    public static final int amu_text_bubble = 2131558431;
    public static final int amu_webview = 2131558432;
}
