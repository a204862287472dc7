package com.drabenex.xmediator.core.domain.banner

/**
 * The banner size to use when creating a banner.
 * Ads come in different sizes for [Tablet] and [Phone].
 *
 * @see [Tablet] and [Phone]
 */
@Suppress("KDocMissingDocumentation")
public sealed class BannerSize(public val width: Int, public val height: Int) {

    /**
     * Sizes are in dp; EmbeddableInflaterDefault converts them to pixels.
     */
    public object Tablet : BannerSize(728, 90) // Tablet ads size

    public object Phone : BannerSize(320, 50) // Phone ads size
}
