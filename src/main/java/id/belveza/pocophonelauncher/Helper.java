/*
 * Holds ad identifier constants; interface fields are implicitly public, static and final.
 */
package id.belveza.pocophonelauncher;

public class Helper {
    public interface Constant {
        String PublisherId = "";
        String InterstitialId = "";
        String BannerId = "";
    }
}
