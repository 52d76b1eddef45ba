/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members Card calls. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Hears that the user earned a reward. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
