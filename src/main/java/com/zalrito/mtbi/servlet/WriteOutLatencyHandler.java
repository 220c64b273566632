/*
 * Answers write_latency_out by turning a JSON-style number array in the latency parameter into one
 * value per line. The result is written as <trial file name>.latency under the monitorData folder
 * of the working data directory, for the currently selected trial.
 */
package com.zalrito.mtbi.servlet;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.logic.reflection.reachability.Reflected;

import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.util.Map;

@Registration(ModelProtocolHandler.class)
@Reflected
public class WriteOutLatencyHandler implements ModelProtocolHandler {

	@Override
	public ModelProtocol handlesRequest() {
		return ModelProtocol.write_latency_out;
	}

	@Override
	public String processRequest(Map<String, String[]> parameterMap)
			throws ModelProtocolException {

		try {
			String jsonArray = parameterMap.get("latency")[0];
			String latency = jsonArray.replaceAll("^\\[|\\]$", "");
			latency = latency.replaceAll("\\s*,\\s*", "\n");

			// With no selected trial, currentTrial is null and the write fails with the generic
			// message below.
			Trial currentTrial = ModelProvider.getInstance().getSelectedTrial();

			FileUtil.writeTextFile(latency, WorkspaceUtil
					.getWorkingDataDirectoryAsFile().getPath()
					+ File.separator
					+ "monitorData"
					+ File.separator
					+ currentTrial.getFileName() + ".latency");

			return null;
		} catch (Exception ex) {
			throw new ModelProtocolException(
					"Failed write latency to file", ex);
		}

	}
}
