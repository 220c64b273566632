/* Stand-in for the host's data model: the selections and the subject's trials, kept in <workspace>/model.json. */
package com.zalrito.mobilitylab.cs.modelproviders;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.mobilitylab.cs.persistent.StudySubject;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ModelProvider {
	private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
	private static ModelProvider instance;

	private String selectedStudy;
	private String selectedTest;
	private String selectedCondition;
	private Long selectedTrialId;
	private StudySubject subject = new StudySubject();

	public static synchronized ModelProvider getInstance() {
		if (instance == null) {
			load();
		}
		return instance;
	}

	private static File getFile() {
		return new File(WorkspaceUtil.getWorkspacePath(), "model.json");
	}

	/**
	 * Reads model.json; an empty model when there is none.
	 */
	public static synchronized void load() {
		try {
			instance = getFile().exists() ? MAPPER.readValue(getFile(), ModelProvider.class) : new ModelProvider();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void save() throws IOException {
		MAPPER.writerWithDefaultPrettyPrinter().writeValue(getFile(), this);
	}

	public String getSelectedStudy() {
		return selectedStudy;
	}

	public String getSelectedTest() {
		return selectedTest;
	}

	public String getSelectedCondition() {
		return selectedCondition;
	}

	public StudySubject getSelectedStudySubject() {
		return subject;
	}

	public Trial getTrial(long id, long localId) {
		return subject.provideTrials().stream().filter(t -> t.getId() == id && t.getLocalId() == localId).findFirst()
				.orElse(null);
	}

	public Trial getSelectedTrial() {
		return subject.provideTrials().stream().filter(t -> selectedTrialId != null && t.getId() == selectedTrialId)
				.findFirst().orElse(null);
	}
}
