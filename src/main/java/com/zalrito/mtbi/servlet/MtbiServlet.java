/*
 * Serves static files from the plugin bundle through doGet, and defines protocol handlers
 * registered as ModelProtocolHandler. Some handlers read HDF analysis files that
 * resolveAnalysisFilePath confines to the working data "analysis" directory. Others query the live
 * view's state machine, or add target-range and percentage metrics to a trial. Handlers return
 * JSON built with Jackson's ObjectMapper, or null when there is no body. Each handler that opens
 * an H5File closes it in a finally block, and each processRequest reports failure as
 * ModelProtocolException.
 */
package com.zalrito.mtbi.servlet;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.logic.reflection.reachability.Reflected;

import com.zalrito.common.hdf.util.ApdmHDFJointAnglesGroup;
import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.common.jvm.util.HdfExportOptions;
import com.zalrito.common.util.Log;
import com.zalrito.mobilitylab.analysis.AnalysisUtil;
import com.zalrito.mobilitylab.cs.modelproviders.MetricDefinitionsUtil;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.models.MetricDefinition;
import com.zalrito.mobilitylab.cs.persistent.Metric;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.util.BvhExport;
import com.zalrito.mobilitylab.views.ViewBase;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.mtbi.Activator;
import com.zalrito.mtbi.datastream.MtbiLiveMetricStreamingClient;
import com.zalrito.mtbi.view.MtbiStateMachine;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;
import ncsa.hdf.object.h5.H5ScalarDS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class MtbiServlet extends MobilityLabServlet {

	public static int STD_ARRAY_LEN = 200;
	public static int SAMPLE_RATE = 128;

	/**
	 * Built with double-brace initialization, so the list is an anonymous ArrayList subclass
	 * holding X, Y and Z in that order; it is public, static and mutable, so a change by any
	 * caller is seen by all.
	 */
	public static ArrayList<String> jointValuesList = new ArrayList<String>()
			// Joint value axes
	{
		{
			add("X");
			add("Y");
			add("Z");
		}
	};

	/**
	 * Turns an HDF group into a nested map that mirrors its tree. Each member that is exactly an
	 * H5ScalarDS becomes a double[] keyed by dataset name, read from column 0 through HDFUtils;
	 * every other member is recursed into as a group. The argument is cast to Group without a
	 * check.
	 */
	public static Map<String, Object> getGroupMap(HObject h5Obj) {

		Map<String, Object> groupMap = new HashMap<>();
		List<HObject> groupMembers = ((Group) h5Obj).getMemberList();
		// A null member list yields an empty map rather than an exception.
		if (groupMembers != null) {
			groupMembers.stream().forEach(d -> {
				// Exact class equality, not instanceof, so a subclass of H5ScalarDS takes the
				// group branch.
				if (d.getClass().equals(H5ScalarDS.class)) {
					Dataset dataset = (Dataset) d;
					try {
						groupMap.put(dataset.getName(),
								HDFUtils.getDoubleArrayFromOrderedTable(dataset, 0));
					} catch (Exception e) {
						// A dataset that fails to read is printed and left out of the map, while
						// the rest of the group is still filled.
						e.printStackTrace();
					}
				} else {
					groupMap.put(d.getName(), getGroupMap(d));
				}
			});
		}

		return groupMap;
	}

	/**
	 * Maps a caller-supplied analysis file name to a path under <working data>/analysis. The name
	 * is resolved against the absolute, normalized base and rejected if the result leaves it:
	 * "../x.h5" normalizes to the parent of analysis and throws IOException, while "a/../b.h5"
	 * stays inside.
	 */
	private static String resolveAnalysisFilePath(String analysisFile) throws IOException {
		String baseDir = WorkspaceUtil.getWorkingDataDirectoryAsFile().getPath()
				+ File.separator + "analysis";
		Path basePath = new File(baseDir).toPath().toAbsolutePath().normalize();
		Path targetPath = basePath.resolve(analysisFile).normalize();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Analysis file is outside the analysis directory: " + analysisFile);
		}
		// The returned string joins the unnormalized base and the name as given; the normalized
		// form is used only for the containment check.
		return baseDir + File.separator + analysisFile;
	}

	/**
	 * When this method is invoked this method reads the requested file from the plugins jar
	 * 
	 * @param aRequest
	 *            The request
	 * @param aResponse
	 *            The response
	 */
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		// Path info is appended to the bundle's content folder, e.g. /index.html is looked up as
		// content/index.html inside the plugin bundle.
		String urlPath = "content" + aRequest.getPathInfo();

		Bundle bundle = Activator.getContext().getBundle();
		URL url = bundle.getEntry(urlPath);

		// Bundle.getEntry returns null when the bundle has no such entry; that case is logged and
		// answered with 404.
		if (url == null) {
			Log.getInstance().logError("MtbiServlet: Could not find file at URL " + urlPath);
			sendErrorResponse(aResponse, null, HttpServletResponse.SC_NOT_FOUND,
					"Could not find file at: " + urlPath);
			return;
		}

		serveUrl(aResponse, url);
	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class ExportJointAngleDataAsBvhProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.export_joint_angles_to_bvh;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			try {
				final String analysisFile = parameterMap.get("analysisFile")[0];
				final String filePath = resolveAnalysisFilePath(analysisFile);
				ViewBase view = getView();
				// A one-element array is used because the Runnable can capture only effectively
				// final locals and cannot throw checked exceptions, so it hands its failure back
				// to this thread through the array.
				final Exception[] exportError = new Exception[1];
				// syncExec runs the dialog and export on the SWT UI thread and blocks this request
				// thread until they finish, so exportError is already set when it is checked
				// below.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {

						FileDialog fileDialog = new FileDialog(view.parent.getShell(),
								SWT.SAVE);
						String[] extensions = { "*.bvh" };
						fileDialog.setFilterExtensions(extensions);
						// The suggested name is the analysis file name plus .bvh, e.g. trial1.h5
						// becomes trial1.h5.bvh.
						fileDialog.setFileName(analysisFile + ".bvh");
						String saveFile = fileDialog.open();
						// A cancelled dialog returns null; the Runnable then returns before the
						// analysis file is opened, so nothing is written and no error is recorded.
						if (saveFile == null) {
							return;
						}
						H5File file = null;
						try {
							file = HDFUtils.openFileReadOnly(filePath);
							BvhExport bvhExport = new BvhExport(file, saveFile);
							bvhExport.export();
						} catch (Exception ex) {
							// Kept for the request thread, which throws it once the dialog is done.
							exportError[0] = ex;
						} finally {
							// The file is closed even when export fails; a close failure is only
							// printed and does not replace the export error.
							if (file != null) {
								try {
									file.close();
								} catch (HDF5Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

				if (exportError[0] != null) {
					throw exportError[0];
				}
				// null when the user saved or cancelled.
				return null;
			} catch (Exception ex) {
				// Covers a missing analysisFile parameter, a path outside the analysis directory
				// and any export failure rethrown from exportError.
				throw new ModelProtocolException("Unable to get data for joint angles for BVH export.", ex);
			}
		}

	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleDataAsBvhProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.joint_angles_to_bvh;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				String filePath = resolveAnalysisFilePath(analysisFile);

				file = HDFUtils.openFileReadOnly(filePath);
				BvhExport bvhExport = new BvhExport(file, "");
				Map<String, Object> jsonMap = new HashMap<>();
				jsonMap.put("bvhData", bvhExport.exportAsString());
				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);
			} catch (Exception e) {
				// Every failure, including a rejected path or a missing parameter, is reported
				// with this message and no cause.
				throw new ModelProtocolException("Unable to get joint angle data in BVH format");
			} finally {
				// file stays null if opening failed, so close is attempted only on a file that was
				// opened.
				if (file != null) {
					try {
						file.close();
					} catch (HDF5Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleDataProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_joint_angle_data;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				ObjectMapper mapper = new ObjectMapper();
				// Unquoted field names are accepted, so the options parameter may be written as
				// {a:1} as well as {"a":1}.
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

				// Without an options parameter, null is passed on to toJsonMap.
				HdfExportOptions options = null;
				if(parameterMap.get("options") != null) {
				    options = mapper.readValue(parameterMap.get("options")[0], HdfExportOptions.class);
				}

				String filePath = resolveAnalysisFilePath(analysisFile);
				Map<String, Object> jsonMap = new HashMap<>();

				// Checked before opening, so a missing file gives this specific message instead of
				// an HDF open error.
				if (!(new File(filePath)).exists()) {
					throw new ModelProtocolException(
							"Analysis file for test does not exist. Joint angles will not be avalible.");
				}

				file = HDFUtils.openFileReadOnly(filePath);
				ApdmHDFJointAnglesGroup jointAngleGroup = new ApdmHDFJointAnglesGroup(file);

				jsonMap.put("jointAngleGroup", jointAngleGroup.toJsonMap(options));
				// write out to json
				return mapper.writeValueAsString(jsonMap);

			} catch (ModelProtocolException ex) {
				// Rethrown unchanged so the missing-file message above is not replaced by the
				// generic one below.
				throw ex;
			} catch (Exception ex) {
				throw new ModelProtocolException("Unable to get data for joint angles.", ex);
			} finally {
				// Unlike the other handlers, a close failure here is thrown; because it comes from
				// finally, it takes the place of the try block's return value or exception.
				try {
					if (file != null) {
						file.close();
					}
				} catch (HDF5Exception ex) {
					throw new ModelProtocolException("Error handlling HDF analysis file.", ex);
				}
			}
		}

	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleListProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_joint_angle_list;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				String filePath = resolveAnalysisFilePath(analysisFile);
				if (!(new File(filePath)).exists()) {
					// There is no separate catch for ModelProtocolException in this handler, so
					// this message reaches the caller only as the cause of the generic failure
					// below.
					throw new ModelProtocolException("Analysis file for test does not exist.");
				}

				file = HDFUtils.openFileReadOnly(filePath);
				ApdmHDFJointAnglesGroup jointAngleGroup = new ApdmHDFJointAnglesGroup(file);
				Map<String, Object> jsonMap = new HashMap<>();

				jsonMap.put("jointList", jointAngleGroup.getJointNames());

				// write out to json
				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);

			} catch (Exception ex) {
				throw new ModelProtocolException("Failed to retrieve list of joint angles.", ex);
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (HDF5Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetLiveMetricsProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_live_metrics;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			try {
				ViewBase view = getView();
				// The casts require the view's state machine and its live metric client to be the
				// mtbi types; any other type raises ClassCastException, which is reported as a
				// failed retrieval.
				MtbiStateMachine stateMachine = (MtbiStateMachine) view.getStateMachine();
				MtbiLiveMetricStreamingClient client = (MtbiLiveMetricStreamingClient) stateMachine
						.getLiveMetricClient();
				// The resetStabilogram parameter is required; Boolean.valueOf yields true only for
				// "true" in any letter case, so any other value skips the reset.
				Boolean resetStabilogram = Boolean
						.valueOf(parameterMap.get("resetStabilogram")[0]);

				// The reset is done before the metrics are read, within the same request.
				if (resetStabilogram) {
					client.resetStabilogram();
				}
				HashMap<String, Object> jsonMap = new HashMap<>();
				jsonMap.put("metrics", client.getLiveMetrics());
				jsonMap.put("status", client.getCurrentStatus());
				jsonMap.put("latency", view.getLatency());

				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);

			} catch (Exception e) {
				throw new ModelProtocolException("Failed to retrieve live metrics.");
			}
		}

	}

	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class SetTargetValuesProtocolHandler implements ModelProtocolHandler {

		/**
		 * Calculate the percentage of the current metric's values that are within the calculated
		 * target values
		 * 
		 * @param trial
		 *            trial to add the calculated metric to
		 * @param metric
		 *            metric to perfom the calculation on
		 * @param derivedMetrics
		 *            the target range to use during claculation
		 * @param qualifier
		 *            quallifier for the metric name
		 */
		private void calculateTargetPercentage(Trial trial, Metric metric,
				DerivedMetric derivedMetrics, String qualifier) {
			// Get the name of the metric for use in calculating the new metrics
			// name
			String metricName = metric.getMetricName();

			// The side qualifier is stripped so the percentage definition is looked up by base
			// name, and the side is passed separately to addMetric: "Stride Length L" with " L"
			// gives "Stride Length/Target Percentage".
			if (qualifier.equals(" L")) {
				// Remove the qualifier from the metric name
				metricName = metricName.replaceAll("\\p{Blank}L$", "");
			} else if (qualifier.equals(" R")) {
				// Remove the qualifier from the metric name
				metricName = metricName.replaceAll("\\p{Blank}R$", "");
			}

			// Append the new name for the target percentage metric
			String percentageName = metricName + "/Target Percentage";
			String metricGroup = metric.getMetricGroup();

			// Metric is of Gait Lower Bilateral type.
			if (metricGroup.equals("GAIT_LOWER_BI")) {
				// Feedback definitions live in a parallel group: GAIT_LOWER_BI maps to
				// TBI_GAIT_FEEDBACK, and any other group G maps to G_FEEDBACK.
				metricGroup = "TBI_GAIT_FEEDBACK";
			} else {
				metricGroup = metricGroup + "_FEEDBACK";
			}

			MetricDefinition metricDef = MetricDefinitionsUtil
					.getMetricDefinition(metricGroup, percentageName);

			double[] percentage = new double[1];
			double[] metricValues = metric.provideValues();

			Map<String, Float> targetVals = derivedMetrics.getTargets();
			int numInRange = 0;

			for (double value : metricValues) {
				// The range is inclusive at both ends. min and max are unboxed from the map, so a
				// target lacking either key throws NullPointerException as soon as there is a
				// value; that exception is not caught here and fails the request.
				if (value <= targetVals.get("max")
						&& value >= targetVals.get("min")) {
					numInRange++;
				}
			}

			// If there are no values then set the percentage to 0%
			if (metricValues.length == 0) {
				// This guard avoids 0/0, which would give NaN. Example: values 1, 2, 3, 4 with min
				// 2 and max 3 put 2 of 4 in range, giving 50.0.
				percentage[0] = 0.0;
			} else {
				percentage[0] = ((double) numInRange / metricValues.length) * 100;
			}

			// Add the metric to the current trial
			try {
				// The one-element array is the new metric's value list; a failure to add it is
				// logged, so the remaining metrics are still processed.
				AnalysisUtil.addMetric(trial, metricDef, qualifier, percentage, true);
			} catch (Exception e) {
				Log.getInstance().logError(
						"Unable to add " + percentageName + qualifier + " metric to trial.", e);
			}
		}

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.set_target_values;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap)
				throws ModelProtocolException {

			try {
				// All three parameters are required; a missing one or a non-numeric id fails the
				// whole request.
				long trialId = Long.parseLong(parameterMap.get("trialId")[0]);
				long trialLocalId = Long.parseLong(parameterMap.get("trialLocalId")[0]);
				String targetStr = parameterMap.get("targets")[0];

				ObjectMapper mapper = new ObjectMapper();

				// The TypeReference keeps the element type, so Jackson builds DerivedMetric
				// objects through the no-arg constructor and setters rather than plain maps.
				List<DerivedMetric> targetList = mapper.readValue(targetStr,
						new TypeReference<List<DerivedMetric>>() {});

				Trial trial = ModelProvider.getInstance().getTrial(trialId, trialLocalId);
				Set<Metric> metrics = trial.getMetrics();
				setTargetMetrics(trial, targetList);

				metrics.stream().forEach(d ->
				{
					// Each metric is matched against each target's associatedMetricName by group
					// plus "/" plus its base name, with a trailing blank and L or R removed:
					// "Cadence R" in group GAIT matches "GAIT/Cadence". Every matching target adds
					// its own percentage metric.
					if (d.getMetricName().endsWith(" L")) { // metric is associated with the
															// left leg.
						String name = d.getMetricName().replaceAll("\\p{Blank}L$", "");

						String fullName = d.getMetricGroup() + "/" + name;

						for (DerivedMetric target : targetList) {
							if (fullName.equals(target.getAssociatedMetricName())) {
								calculateTargetPercentage(trial, d, target, " L");
							}
						}
						// return leaves only this lambda call, so the loop moves on to the next
						// metric.
						return;
					} else if (d.getMetricName().endsWith(" R")) { // metric is associated with
																	// the
																	// right
																	// leg.
						String name = d.getMetricName().replaceAll("\\p{Blank}R$", "");

						String fullName = d.getMetricGroup() + "/" + name;

						for (DerivedMetric target : targetList) {
							if (fullName.equals(target.getAssociatedMetricName())) {
								calculateTargetPercentage(trial, d, target, " R");
							}
						}
						return;
					} else { // metric does not have a left or right leg associated with it.
						String name = d.getMetricName();

						String fullName = d.getMetricGroup() + "/" + name;

						for (DerivedMetric target : targetList) {
							if (fullName.equals(target.getAssociatedMetricName())) {
								// A target whose associatedMetricName is null never matches, since
								// equals(null) is false.
								calculateTargetPercentage(trial, d, target, "");
							}
						}
					}
				});

				return null;
			} catch (Exception ex) {
				throw new ModelProtocolException(
						"Failed to set target ranges for metrics.", ex);
			}
		}

		/**
		 * Add the metrics with the calculated target max, min values to the passed in trial
		 * 
		 * @param trial
		 *            Trial to add the metrics to
		 * @param targets
		 *            list of metrics containing the target max, min values
		 */
		private void setTargetMetrics(Trial trial, List<DerivedMetric> targets) {
			// Each target name is split as group/rest, e.g. "G/Speed" gives group G and metric
			// Speed. A two-value metric {min, max}, in that order, is then added to the trial.
			targets.stream().forEach(d ->
			{
				// Null entries, and entries without a name, are skipped rather than treated as
				// errors.
				if (d == null || d.getMetricName() == null) {
					return;
				}
				String[] splitTargetName = d.getMetricName().split("/");
				double[] values = { d.getTargets().get("min"), d.getTargets().get("max") };
				String groupName = splitTargetName[0];
				// String.replace removes every occurrence of the group plus slash, not only the
				// leading one.
				String metricName = d.getMetricName().replace(groupName + "/", "");

				MetricDefinition metricDef = MetricDefinitionsUtil
						.getMetricDefinition(groupName, metricName);
				// Only addMetric is guarded; a missing min or max throws NullPointerException
				// while the values array is built, which ends the whole forEach.
				try {
					AnalysisUtil.addMetric(trial, metricDef, "", values, true);
				} catch (Exception e) {
					Log.getInstance().logError(
							"Unable to add " + d.getMetricName() + " metric to trial.", e);
				}
			});
		}

		/**
		 * Jackson-bound bean for one entry of the targets parameter. metricName is the group/name
		 * of the range metric, associatedMetricName is the group/name of the measured metric it is
		 * matched to, and targets holds min and max.
		 */
		static class DerivedMetric {

			private String metricName;
			private String associatedMetricName = null;
			private HashMap<String, Float> targets;
			private long timeOn;

			public DerivedMetric() {}

			public String getAssociatedMetricName() {
				return associatedMetricName;
			}

			public String getMetricName() {
				return metricName;
			}

			/**
			 * Returns the last slash-separated segment, e.g. "G/Speed" gives "Speed"; a name
			 * without a slash is returned whole, and a null name throws.
			 */
			public String getShortMetricName() {
				String[] splitName = metricName.split("/");
				return splitName[splitName.length - 1];
			}

			public HashMap<String, Float> getTargets() {
				return targets;
			}

			public long getTimeOn() {
				return timeOn;
			}

			public void setAssociatedMetricName(String associatedMetric) {
				associatedMetricName = associatedMetric;
			}

			public void setMetricName(String metricName) {
				this.metricName = metricName;

			}

			public void setTargets(HashMap<String, Float> targets) {
				this.targets = targets;
			}

			public void setTimeOn(long timeOn) {
				this.timeOn = timeOn;
			}
		}
	}
}
