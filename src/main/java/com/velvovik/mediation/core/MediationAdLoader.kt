package com.velvovik.mediation.core

/**
 * What an adapter returns to load one ad: a MediationAdLoaderWork, a MediationAdLoaderUI, or both.
 */
interface MediationAdLoader
