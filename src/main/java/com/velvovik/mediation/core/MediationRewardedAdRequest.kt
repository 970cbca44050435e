package com.velvovik.mediation.core

/**
 * Request for a rewarded ad.
 */
interface MediationRewardedAdRequest : MediationScreenAdRequest
