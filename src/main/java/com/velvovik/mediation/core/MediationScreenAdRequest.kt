package com.velvovik.mediation.core

/**
 * Request for a fullscreen ad.
 */
interface MediationScreenAdRequest : MediationAdUnitRequest
