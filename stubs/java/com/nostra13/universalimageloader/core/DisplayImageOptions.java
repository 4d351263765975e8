// Stand-in for Universal Image Loader (com.nostra13.universalimageloader), written for this project.
// What ImageLoader shows for an empty URI and while loading, and whether it keeps results in memory.
package com.nostra13.universalimageloader.core;

public final class DisplayImageOptions {

	final int imageForEmptyUrl;
	final int stubImage;
	final boolean cacheInMemory;

	private DisplayImageOptions(Builder b) {
		imageForEmptyUrl = b.imageForEmptyUrl;
		stubImage = b.stubImage;
		cacheInMemory = b.cacheInMemory;
	}

	public static class Builder {
		private int imageForEmptyUrl = 0;
		private int stubImage = 0;
		private boolean cacheInMemory = false;

		public Builder showImageForEmptyUrl(int resId) {
			imageForEmptyUrl = resId;
			return this;
		}

		public Builder showStubImage(int resId) {
			stubImage = resId;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		/** Accepted for the callers' sake; the stand-in keeps no disc cache. */
		public Builder cacheOnDisc() {
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
