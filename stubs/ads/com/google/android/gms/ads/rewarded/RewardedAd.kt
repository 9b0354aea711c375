/* Stand-in for the Google Mobile Ads SDK (see ../Ads.kt): a rewarded ad whose show grants its reward. */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor(val adUnitId: String) {
    /**
     * Rewards at once and shows nothing, unlike the real SDK's full-screen ad.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = listener.onUserEarnedReward(RewardItem(1, "reward"))

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdLoaded(RewardedAd(adUnitId))
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
