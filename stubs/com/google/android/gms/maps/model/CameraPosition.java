//Stand-in for the Google Maps v2 camera position (target and zoom) and its Builder.
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/** The target must not be null. */
	public CameraPosition(LatLng target, float zoom) {
		this.target = Objects.requireNonNull(target, "null camera target");
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng m_target;
		private float m_zoom;

		public Builder target(LatLng target) {
			m_target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			m_zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(m_target, m_zoom);
		}
	}
}
