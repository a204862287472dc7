package com.drabenex.xmediator.core.delivery

import android.app.Activity
import com.drabenex.xmediator.core.di.DIComponentV2
import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import kotlin.jvm.JvmStatic

/**
 * SDK entry point that delegates to the [DIComponentV2] graph.
 */
public object XMediatorSdkV2 {
    /**
     * Initializes the SDK with the given [appKey] and the [initResultCallback] to get the status of the operation.
     *
     * Use the [initSettings] parameter to pass initial [UserProperties] and [ConsentInformation] values.
     *
     * @param activity [Activity] passed on to the initializer.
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
    ) {
        // This initializes only the DIComponentV2 graph, not XMediatorSdk's instance. Ads must
        // then be created with createV2, which checks that this graph is initialized.
        DIComponentV2.initializer.initialize(
            activity, appKey, initSettings, initResultCallback, mediationResultCallback
        )
    }

    /**
     * @see XMediatorSdkV2.initialize
     */
    @JvmStatic
    public fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initResultCallback: (InitResult) -> Unit,
    ) {
        // Java sees only the full signature of the defaulted overload, so this exposes the form
        // without a mediation callback by passing a no-op.
        initialize(activity, appKey, initSettings, initResultCallback, {})
    }

    /**
     * @see XMediatorSdkV2.initialize
     */
    @JvmStatic
    public fun initialize(
        activity: Activity,
        appKey: String,
        initResultCallback: (InitResult) -> Unit,
    ) {
        // Java-callable form that uses an empty InitSettings, with test and verbose false, and a
        // no-op mediation callback.
        initialize(activity, appKey, InitSettings(), initResultCallback, {})
    }

    /**
     * Updates user properties.
     *
     * @param userProperties [UserProperties] to update.
     */
    @JvmStatic
    public fun setUserProperties(userProperties: UserProperties) {
        // Writes to the DIComponentV2 service directly, not through XMediatorSdk's instance. Use
        // this together with XMediatorSdkV2.initialize.
        DIComponentV2.userPropertiesService.update(userProperties)
    }

    /**
     * Saves user consent information.
     *
     * @param consentInformation [ConsentInformation] to save.
     */
    @JvmStatic
    public fun setConsentInformation(consentInformation: ConsentInformation) {
        // Saves into the DIComponentV2 consent repository only, so it pairs with the V2 initialize
        // and createV2 factories.
        DIComponentV2.consentRepository.save(consentInformation)
    }
}
