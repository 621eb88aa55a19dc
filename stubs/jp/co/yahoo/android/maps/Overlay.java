/* Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): base of what lies on the map. */
package jp.co.yahoo.android.maps;

public class Overlay {
}
