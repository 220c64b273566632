/* Stand-in for the host's sensor configuration: placement to sensor case id. */
package com.zalrito.mobilitylab.cs.device;

import com.zalrito.common.util.ReservedLabels;

import java.util.Map;

public class UserHardwareConfiguration {
	private final Map<ReservedLabels, String> placements;

	public UserHardwareConfiguration(Map<ReservedLabels, String> placements) {
		this.placements = placements;
	}

	public Map<ReservedLabels, String> getPlacements() {
		return placements;
	}
}
