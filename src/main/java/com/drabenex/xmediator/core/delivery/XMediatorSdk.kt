package com.drabenex.xmediator.core.delivery

import android.app.Activity
import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import kotlin.jvm.JvmStatic

/**
 * Static facade. Every call is forwarded to the single shared instance below.
 */
public object XMediatorSdk {
    /**
     * Initializes the SDK with the given [appKey] and the [initResultCallback] to get the status of the operation.
     *
     * Use the [initSettings] parameter to pass initial [UserProperties] and [ConsentInformation] values.
     *
     * @param activity [Activity] passed on to the SDK instance.
     * @param appKey [String] with the key required to initialize the SDK.
     * @param initSettings [InitSettings] with extra initial values for [UserProperties] and [ConsentInformation].
     * @param initResultCallback [Function1] invoked with an instance of [InitResult].
     * @param mediationResultCallback [Function1] invoked with a [MediationResult].
     */
    @JvmStatic
    public fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initResultCallback: (InitResult) -> Unit,
        mediationResultCallback: (MediationResult) -> Unit = {},
    ): Unit =
        instance.initialize(activity, appKey, initSettings, initResultCallback, mediationResultCallback)

    /**
     * Updates user properties.
     *
     * @param userProperties [UserProperties] to update.
     */
    @JvmStatic
    public fun setUserProperties(userProperties: UserProperties): Unit = instance.setUserProperties(userProperties)

    /**
     * Saves user consent information.
     *
     * @param consentInformation [ConsentInformation] to save.
     */
    @JvmStatic
    public fun setConsentInformation(consentInformation: ConsentInformation): Unit =
        instance.setConsentInformation(consentInformation)

    /**
     * @see XMediatorSdk.initialize
     */
    @JvmStatic
    public fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initResultCallback: (InitResult) -> Unit,
    ) {
        // Default arguments on a @JvmStatic function without @JvmOverloads give Java only the full
        // signature. These overloads add the shorter forms, with a no-op mediation callback.
        initialize(activity, appKey, initSettings, initResultCallback, {})
    }

    /**
     * @see XMediatorSdk.initialize
     */
    @JvmStatic
    public fun initialize(
        activity: Activity,
        appKey: String,
        initResultCallback: (InitResult) -> Unit,
    ) {
        // Initializes with an empty InitSettings: no user properties, no consent information, no
        // placement ids, and test and verbose false.
        initialize(activity, appKey, InitSettings(), initResultCallback, {})
    }

    /**
     * Created once when XMediatorSdk is first accessed. Ads from Interstitial.create and
     * Rewarded.create resolve through this same object.
     */
    internal val instance = XMediatorSdkInstance()
}
