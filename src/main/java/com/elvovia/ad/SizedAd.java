/*
 * Binds an ad to its format and to the pixel geometry computed for it: the ad unit size, the
 * movie's area within the unit, the movie size and the crop area. These are held in the nested
 * immutable AreaPx and SizePx values. selectDisplayRegion picks the display region from the
 * creative variant that matches the format, and getDeliveryName picks a delivery name from the ad.
 * The geometry fields remain assignable after construction.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

class SizedAd {

	private static String TAG = SizedAd.class.getName();

	/**
	 * Immutable x, y, width and height in pixels; its toString feeds SizedAd.toString.
	 */
	static final class AreaPx {
		final int x;
		final int y;
		final int width;
		final int height;
		AreaPx(final int x, final int y, final int width, final int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public final String toString() {
			return "AreaPx{" +
					"x=" + this.x +
					", y=" + this.y +
					", width=" + this.width +
					", height=" + this.height +
					'}';
		}
	}

	static final class SizePx {
		final int width;
		final int height;
		SizePx(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public final String toString() {
			return "SizePx{" +
					"width=" + this.width +
					", height=" + this.height +
					'}';
		}
	}

	final AdData ad;
	final FiveAdFormat adFormat;
	SizePx adUnitSize;
	AreaPx movieUnitArea;
	SizePx movieSize;
	AreaPx cropArea;
	final boolean isContentDelivery;
	/**
	 * Starts at 0; nothing in this class changes it.
	 */
	long impressionTimestampMs = 0;

	SizedAd(final AdData ad, final FiveAdFormat adFormat, final SizePx adUnitSize,
			final AreaPx movieUnitArea, final SizePx movieSize, final AreaPx cropArea) {
		this.ad = ad;
		this.adFormat = adFormat;
		this.adUnitSize = adUnitSize;
		this.movieUnitArea = movieUnitArea;
		this.movieSize = movieSize;
		this.cropArea = cropArea;
		this.isContentDelivery = false;
	}

	public final String getDeliveryName() {
		// isContentDelivery is final and the only constructor sets it to false, so this returns
		// defaultDeliveryName.
		return this.isContentDelivery ? this.ad.delivery.contentDeliveryName : this.ad.delivery.defaultDeliveryName;
	}

	@Nullable
	public final AdData.AdCreative.DisplayRegion selectDisplayRegion(
			@Nullable final AdData.AdCreative adCreative) {

		AdData.AdCreative.DisplayRegion region = null;

		// Returns null when the creative is null, when its variant for this format is null, or
		// when the format matches none of the six cases. adFormat must be non-null, because a
		// switch on a null enum throws NullPointerException.
		if (adCreative != null) {
			switch (this.adFormat) {
				case INTERSTITIAL_LANDSCAPE:
					if (adCreative.interstitialLandscape != null) {
						region = adCreative.interstitialLandscape.displayRegion;
					}
					break;
				case INTERSTITIAL_PORTRAIT:
					if (adCreative.interstitialPortrait != null) {
						region = adCreative.interstitialPortrait.displayRegion;
					}
					break;
				case IN_FEED:
					if (adCreative.inFeed != null) {
						region = adCreative.inFeed.displayRegion;
					}
					break;
				case BOUNCE:
					if (adCreative.bounce != null) {
						region = adCreative.bounce.displayRegion;
					}
					break;
				case W320_H180:
					if (adCreative.w320h180 != null) {
						region = adCreative.w320h180.displayRegion;
					}
					break;
				case W300_H250:
					if (adCreative.w300h250 != null) {
						region = adCreative.w300h250.displayRegion;
					}
					break;
			}
		}

		return region;
	}

	@Override
	public String toString() {
		return "SizedAd{" +
				"ad=" + this.ad +
				", adFormat=" + this.adFormat +
				", adUnitSizePx=" + this.adUnitSize +
				", movieUnitAreaPx=" + this.movieUnitArea +
				", movieSizePx=" + this.movieSize +
				", cropAreaOfMoviePx=" + this.cropArea +
				", isContentDelivery=" + this.isContentDelivery +
				", impressionTimestampMs=" + this.impressionTimestampMs +
				'}';
	}
}
