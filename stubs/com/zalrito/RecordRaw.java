/* Stand-in for the sensor SDK's raw record: one sensor's sample with its time. */
package com.zalrito;

import com.zalrito.swig.apdm_record_t;

public class RecordRaw {
	private final long epochMilliseconds;
	private final apdm_record_t record;

	public RecordRaw(long epochMilliseconds, apdm_record_t record) {
		this.epochMilliseconds = epochMilliseconds;
		this.record = record;
	}

	public apdm_record_t getRecord() {
		return record;
	}

	public long getEpochMilliseconds() {
		return epochMilliseconds;
	}
}
