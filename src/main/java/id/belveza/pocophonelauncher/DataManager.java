/*
 * Picks ad behaviour at random: one method flips a fair coin to decide whether an ad is shown, and
 * the other returns one of four fixed interstitial ad unit IDs.
 */
package id.belveza.pocophonelauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DataManager {

    public static boolean isShowAds() {
        // 50% chance for yes and no AD
        Random rand = new Random();
        int n = rand.nextInt(2);

        return n == 0;
    }

    public static String getInterstitialId() {
        List<String> interstitialIds = new ArrayList<>();
        interstitialIds.add("INTERSTITIAL_AD_UNIT_ID_1");
        interstitialIds.add("INTERSTITIAL_AD_UNIT_ID_2");
        interstitialIds.add("INTERSTITIAL_AD_UNIT_ID_3");
        interstitialIds.add("INTERSTITIAL_AD_UNIT_ID_4");

        Random rand = new Random();
        // nextInt(4) returns 0 to 3, so each ID has a one-in-four chance; the list and the Random
        // are rebuilt on every call.
        int randomNum = rand.nextInt(interstitialIds.size());

        return interstitialIds.get(randomNum);

    }
}
