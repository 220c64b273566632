/* Stand-in for the analysis engine's sample: one sensor's readings. */
package com.zalrito.algorithms.swig;

public class Sample {
	int monitorId;
	double[] accelerometer;
	double[] gyroscope;
	double[] magnetometer;
	double[] orientation;

	public void setMonitorId(int monitorId) {
		this.monitorId = monitorId;
	}

	public void setAccelerometer(double[] accelerometer) {
		this.accelerometer = accelerometer;
	}

	public void setGyroscope(double[] gyroscope) {
		this.gyroscope = gyroscope;
	}

	public void setMagnetometer(double[] magnetometer) {
		this.magnetometer = magnetometer;
	}

	public void setOrientation(double[] orientation) {
		this.orientation = orientation;
	}
}
