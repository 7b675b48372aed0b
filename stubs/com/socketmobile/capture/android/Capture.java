// A plain stand-in for the Socket Mobile barcode SDK (com.socketmobile.capture.android.Capture),
// which the package registries here do not serve. It has only the members that the app calls and
// talks to no scanner; it is not the SDK.
package com.socketmobile.capture.android;

import android.content.Context;

public class Capture {

	public static Builder builder(Context context) {
		return new Builder();
	}

	public static class Builder {
		public Builder enableLogging(boolean logging) {
			return this;
		}

		public Capture build() {
			return new Capture();
		}
	}
}
