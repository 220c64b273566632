/* Stand-in for the host's protocol names: those that the plug-in's handlers answer. */
package com.zalrito.mobilitylab.cs.modelproviders;

public enum ModelProtocol {
	export_joint_angles_to_bvh, joint_angles_to_bvh, get_joint_angle_data, get_joint_angle_list, get_live_metrics,
	set_target_values, load_mtbi_app_settings, save_mtbi_app_settings, write_latency_out
}
