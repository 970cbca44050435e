package com.velvovik.mediation.core

/**
 * Request for an app open ad.
 */
interface MediationAppOpenAdRequest : MediationScreenAdRequest
