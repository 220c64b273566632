/* Stand-in for the host's study subject with its trials. */
package com.zalrito.mobilitylab.cs.persistent;

import java.util.ArrayList;
import java.util.List;

public class StudySubject {
	private List<Trial> trials = new ArrayList<>();

	public List<Trial> provideTrials() {
		return trials;
	}
}
