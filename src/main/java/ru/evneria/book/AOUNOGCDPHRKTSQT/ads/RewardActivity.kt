/*
 * Loads a rewarded ad when the screen is created and shows it as soon as it has loaded. The reward
 * listener stores flag 1 and the current epoch second in the app's preferences and then closes the
 * screen. A failed load closes the screen with nothing stored.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.ads

import android.content.Context
import android.os.Bundle

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.time.Instant

import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/**
 * Shows a rewarded ad; its reward turns the interstitials off for sevenDays (see StartActivity).
 */
class RewardActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RewardedAd.load(this, AD_REWARDED_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                rewardedAd.show(this@RewardActivity) {
                    // apply updates the preferences in memory at once and writes them to disk in
                    // the background, so code that runs after finish already reads the new values.
                    getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putInt(APP_PREFERENCES_REWARDED_OK, 1)
                        .putLong(APP_PREFERENCES_REWARDED_TIME, Instant.now().epochSecond)
                        .apply()
                    finish()
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                finish()
            }
        })
    }
}
