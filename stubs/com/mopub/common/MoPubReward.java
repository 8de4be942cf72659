// Stand-in for MoPub 4.10's com.mopub.common.MoPubReward: the reward a completed video earns, as
// set up for its ad unit on MoPub's side; the callers read none of it, so it carries nothing here.
package com.mopub.common;

public class MoPubReward {
}
