/* Stand-in for the sensor SDK's record: the SI values of one sample, in the column order of device.csv. */
package com.zalrito.swig;

public class apdm_record_t {
	private final double[] v;

	/**
	 * ax, ay, az, gx, gy, gz, mx, my, mz, q0, q1, q2, q3.
	 */
	public apdm_record_t(double[] values) {
		v = values;
	}

	public double getAccl_x_axis_si() {
		return v[0];
	}

	public double getAccl_y_axis_si() {
		return v[1];
	}

	public double getAccl_z_axis_si() {
		return v[2];
	}

	public double getGyro_x_axis_si() {
		return v[3];
	}

	public double getGyro_y_axis_si() {
		return v[4];
	}

	public double getGyro_z_axis_si() {
		return v[5];
	}

	public double getMag_x_axis_si() {
		return v[6];
	}

	public double getMag_y_axis_si() {
		return v[7];
	}

	public double getMag_z_axis_si() {
		return v[8];
	}

	public double getOrientation_quaternion0() {
		return v[9];
	}

	public double getOrientation_quaternion1() {
		return v[10];
	}

	public double getOrientation_quaternion2() {
		return v[11];
	}

	public double getOrientation_quaternion3() {
		return v[12];
	}
}
