package com.velvovik.mediation.core

/**
 * Request for a native ad.
 */
interface MediationNativeAdRequest : MediationAdUnitRequest
