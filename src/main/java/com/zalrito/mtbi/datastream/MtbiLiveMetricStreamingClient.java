/*
 * Buffers batches of raw sensor records and feeds them in order to a native MTBI analysis engine.
 * Alongside this it keeps two low-pass-filtered tilt "stabilograms", one from the lumbar sensor
 * and one from the sternum sensor. The constructor maps configured placements to numeric case IDs.
 * startPushingToAnalysis must run first: it builds caseIdList, which gives the sensor at each
 * record position, and initializes the engine, and until then pushRecords drops every batch.
 * pushRecords holds the newest 32 batches and processes older ones. getLiveMetrics polls the
 * engine's feedback and adds the latest stabilogram points, and resetStabilogram re-zeros those
 * points.
 */
package com.zalrito.mtbi.datastream;

import cc.alcina.framework.common.client.util.Ax;

import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.RecordRaw;
import com.zalrito.algorithms.swig.DoubleArray;
import com.zalrito.algorithms.swig.DoubleVector;
import com.zalrito.algorithms.swig.Feedback;
import com.zalrito.algorithms.swig.IntVector;
import com.zalrito.algorithms.swig.MTBI;
import com.zalrito.algorithms.swig.Metric;
import com.zalrito.algorithms.swig.MetricVector;
import com.zalrito.algorithms.swig.Sample;
import com.zalrito.algorithms.swig.SampleVector;
import com.zalrito.common.jvm.util.ApdmFile;
import com.zalrito.common.util.Log;
import com.zalrito.common.util.ReservedLabels;
import com.zalrito.mobilitylab.cs.device.UserHardwareConfiguration;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.persistent.StudySubject;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.motionstudio.datastream.DataStreamingClient;
import com.zalrito.motionstudio.util.LoggingUtil;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.swig.apdm_record_t;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IStatus;

public class MtbiLiveMetricStreamingClient implements DataStreamingClient {
	/**
	 * The number of batches held back in the queue; when a 33rd batch arrives, the oldest one is
	 * processed, leaving 32.
	 */
	static final int BUFFER_SIZE = 32;
	/**
	 * Passed as the sample rate to InitializeState.
	 */
	static final double SAMPLE_RATE = 128;
	static final int STEPS_AVERAGE = 3;

	private MTBI mtbiAnalysis = null;
	private ArrayList<ArrayList<RecordRaw>> queue = new ArrayList<>();
	private boolean pushToAnalysis = false;

	/**
	 * Case ID numbers of the placed sensors; when a placement is not configured, forehead and
	 * lumbar stay 0 and sternum stays -1.
	 */
	private int forehead = 0;
	private int lumbar = 0;
	private int sternum = -1;
	private ArrayList<Integer> assignedCaseIds;
	/**
	 * Position i holds the case ID of the i-th record in every batch; batches are read by index
	 * against this list, so a batch longer than it makes get throw IndexOutOfBoundsException.
	 */
	private ArrayList<Integer> caseIdList = new ArrayList<>();

	/**
	 * Replaced on every getLiveMetrics call with the engine's status description.
	 */
	private String currentStatus = "";

	// instance variables for stabilogram filter functionality
	private double xValAngleFiltered = 0;
	private double yValAngleFiltered = 0;
	/**
	 * Baseline angles subtracted from the current angles; resetStabilogram copies the current
	 * angles into them.
	 */
	private double startXValAngleFiltered = xValAngleFiltered;
	private double startYValAngleFiltered = yValAngleFiltered;
	/**
	 * Filter histories with index 0 as the newest entry: xn holds the last five inputs and yn the
	 * last five outputs, for the x and y axes separately.
	 */
	private double[] xnX = { 0, 0, 0, 0, 0 };
	private double[] ynX = { 0, 0, 0, 0, 0 };
	private double[] xnY = { 0, 0, 0, 0, 0 };
	private double[] ynY = { 0, 0, 0, 0, 0 };
	private double lastXPoint = 0;
	private double lastYPoint = 0;
	/**
	 * A stabilogram point is emitted only once samplesRetrieved exceeds this, so after a reset the
	 * first 21 polls return no point and the 22nd does.
	 */
	private int samplesToSkip = 20;
	private int samplesRetrieved = 0;
	/**
	 * Numerator (b) coefficients of the low-pass filter; the lumbar and sternum filters share
	 * them.
	 */
	double[] filterNumerator = new double[] { 4.3922091786774e-05, 0.000175688367147098, 0.000263532550720647,
			0.000175688367147098, 4.3922091786774e-05 };
	/**
	 * Denominator (a) coefficients; a[0] is 1, so the division by it in the filter step leaves the
	 * value unchanged.
	 */
	double[] filterDenominator = new double[] { 1., -3.551314455626207, 4.751877894580879, -2.837744507611112,
			0.637883822125028 };

	// instance variables for trunk stabilogram filter functionality
	private double trunk_xValAngleFiltered = 0;
	private double trunk_yValAngleFiltered = 0;
	private double trunk_startXValAngleFiltered = xValAngleFiltered;
	private double trunk_startYValAngleFiltered = yValAngleFiltered;
	private double[] trunk_xnX = { 0, 0, 0, 0, 0 };
	private double[] trunk_ynX = { 0, 0, 0, 0, 0 };
	private double[] trunk_xnY = { 0, 0, 0, 0, 0 };
	private double[] trunk_ynY = { 0, 0, 0, 0, 0 };
	private double trunk_lastXPoint = 0;
	private double trunk_lastYPoint = 0;
	/**
	 * Epoch milliseconds of the last sternum record that was filtered, reported with the trunk
	 * point.
	 */
	private long trunk_lastTime = 0;
	private int trunk_samplesToSkip = 20;
	private int trunk_samplesRetrieved = 0;

	public MtbiLiveMetricStreamingClient(final UserHardwareConfiguration config) {
		mtbiAnalysis = new MTBI();

		// Renames whichever thread runs the constructor, not a thread owned by this client.
		Thread.currentThread().setName("MtbiLiveMetricStreamingClient");
		Map<ReservedLabels, String> sensorMap = config.getPlacements();
		String caseId = sensorMap.get(ReservedLabels.FOREHEAD);
		assignedCaseIds = new ArrayList<>();
		if (caseId != null) {
			// Only the first number parsed from the case ID string is used.
			forehead = ApdmFile.getCaseIdNumbers(caseId).get(0);
			assignedCaseIds.add(forehead);
		}
		caseId = sensorMap.get(ReservedLabels.LUMBAR);
		if (caseId != null) {
			lumbar = ApdmFile.getCaseIdNumbers(caseId).get(0);
			assignedCaseIds.add(lumbar);
		}
		caseId = sensorMap.get(ReservedLabels.STERNUM);
		if (caseId != null) {
			sternum = ApdmFile.getCaseIdNumbers(caseId).get(0);
			assignedCaseIds.add(sternum);
		}
	}

	/**
	 * Runs a 4th order low-pass filter to smooth out the lumbar signal
	 * 
	 * @param records
	 */
	private void calculateStabilogramValues(ArrayList<RecordRaw> records) {
		double xVal = 0;
		double yVal = 0;
		// grab the latest lumbar value in the given records
		for (int j = 0; j < records.size(); j++) {
			// Every lumbar record in the batch steps the filter once, so after the loop the angles
			// reflect the last lumbar record.
			if (caseIdList.get(j) == lumbar) {
				// The filter's x input is the negated Y acceleration and its y input is the Z
				// acceleration.
				xVal = -records.get(j).getRecord().getAccl_y_axis_si();
				yVal = records.get(j).getRecord().getAccl_z_axis_si();

				// run the filter algorithm
				// shuffle the arrays first
				for (int i = ynX.length - 1; i > 0; i--) {
					ynX[i] = ynX[i - 1];
					xnX[i] = xnX[i - 1];
					ynY[i] = ynY[i - 1];
					xnY[i] = xnY[i - 1];
				}
				xnX[0] = xVal;
				xnY[0] = yVal;
				// Difference equation y0 = (sum of b[k]*x[k] minus sum over k>=1 of a[k]*y[k]) /
				// a[0]. From an all-zero history with input 1, the first output is b[0], about
				// 4.39e-05, so the output rises slowly toward the input.
				ynX[0] = ((1 / filterDenominator[0])
						* (((filterNumerator[0] * xnX[0]) + (filterNumerator[1] * xnX[1]) + (filterNumerator[2] * xnX[2])
								+ (filterNumerator[3] * xnX[3]) + (filterNumerator[4] * xnX[4]))
								- (filterDenominator[1] * ynX[1]) - (filterDenominator[2] * ynX[2])
								- (filterDenominator[3] * ynX[3]) - (filterDenominator[4] * ynX[4])));
				ynY[0] = ((1 / filterDenominator[0])
						* (((filterNumerator[0] * xnY[0]) + (filterNumerator[1] * xnY[1]) + (filterNumerator[2] * xnY[2])
								+ (filterNumerator[3] * xnY[3]) + (filterNumerator[4] * xnY[4]))
								- (filterDenominator[1] * ynY[1]) - (filterDenominator[2] * ynY[2])
								- (filterDenominator[3] * ynY[3]) - (filterDenominator[4] * ynY[4])));

				xVal = ynX[0];
				yVal = ynY[0];

				// convert the filtered acceleration into a tilt angle in degrees,
				// relative to the angle at the last stabilogram reset
				// Divides by gravity to get a sine of tilt, for example 4.905 m/s² gives asin(0.5)
				// = 30°. Magnitudes above 9.81 give NaN.
				xValAngleFiltered = ((Math.asin(xVal / 9.81) * 180) / Math.PI);
				yValAngleFiltered = ((Math.asin(-yVal / 9.81) * 180) / Math.PI);

				// Stored relative to the baseline, so right after a reset the point starts near 0
				// and then drifts with tilt.
				lastXPoint = xValAngleFiltered - startXValAngleFiltered;
				lastYPoint = yValAngleFiltered - startYValAngleFiltered;
			}
		}
	}

	/**
	 * Runs a 4th order low-pass filter to smooth out the sternum signal
	 * 
	 * @param records
	 */
	private void calculateTrunkStabilogramValues(ArrayList<RecordRaw> records) {
		double xVal = 0;
		double yVal = 0;
		// grab the latest sternum value in the given records
		for (int j = 0; j < records.size(); j++) {
			// Same filter steps as the lumbar version, with the same coefficients but separate
			// histories, applied to the sternum records.
			if (caseIdList.get(j) == sternum) {
				xVal = -records.get(j).getRecord().getAccl_y_axis_si();
				yVal = records.get(j).getRecord().getAccl_z_axis_si();

				// run the filter algorithm
				// shuffle the arrays first
				for (int i = trunk_ynX.length - 1; i > 0; i--) {
					trunk_ynX[i] = trunk_ynX[i - 1];
					trunk_xnX[i] = trunk_xnX[i - 1];
					trunk_ynY[i] = trunk_ynY[i - 1];
					trunk_xnY[i] = trunk_xnY[i - 1];
				}
				trunk_xnX[0] = xVal;
				trunk_xnY[0] = yVal;
				trunk_ynX[0] = ((1 / filterDenominator[0])
						* (((filterNumerator[0] * trunk_xnX[0]) + (filterNumerator[1] * trunk_xnX[1]) + (filterNumerator[2] * trunk_xnX[2])
								+ (filterNumerator[3] * trunk_xnX[3]) + (filterNumerator[4] * trunk_xnX[4]))
								- (filterDenominator[1] * trunk_ynX[1]) - (filterDenominator[2] * trunk_ynX[2])
								- (filterDenominator[3] * trunk_ynX[3]) - (filterDenominator[4] * trunk_ynX[4])));
				trunk_ynY[0] = ((1 / filterDenominator[0])
						* (((filterNumerator[0] * trunk_xnY[0]) + (filterNumerator[1] * trunk_xnY[1]) + (filterNumerator[2] * trunk_xnY[2])
								+ (filterNumerator[3] * trunk_xnY[3]) + (filterNumerator[4] * trunk_xnY[4]))
								- (filterDenominator[1] * trunk_ynY[1]) - (filterDenominator[2] * trunk_ynY[2])
								- (filterDenominator[3] * trunk_ynY[3]) - (filterDenominator[4] * trunk_ynY[4])));

				xVal = trunk_ynX[0];
				yVal = trunk_ynY[0];

				// convert the filtered acceleration into a tilt angle in degrees,
				// relative to the angle at the last stabilogram reset
				trunk_xValAngleFiltered = ((Math.asin(xVal / 9.81) * 180) / Math.PI);
				trunk_yValAngleFiltered = ((Math.asin(-yVal / 9.81) * 180) / Math.PI);

				trunk_lastXPoint = trunk_xValAngleFiltered - trunk_startXValAngleFiltered;
				trunk_lastYPoint = trunk_yValAngleFiltered - trunk_startYValAngleFiltered;
				// The time is taken from the same record that fed the filter, so the time and the
				// point stay paired.
				trunk_lastTime = records.get(j).getEpochMilliseconds();
			}
		}
	}

	/**
	 * Discards queued batches without sending them to the engine or the filters.
	 */
	public void clear() {
		queue.clear();
	}

	@Override
	public String getCurrentStatus() {
		return currentStatus;
	}

	@Override
	public Map<String, Object> getLiveMetrics() {
		// Polls the engine on every call; the returned metrics come only from this feedback.
		Feedback mtbiFeedback = mtbiAnalysis.GetFeedback();

		currentStatus = mtbiFeedback.getStatus().getDescription();

		Map<String, Object> metricMap = new HashMap<>();

		// "MTBI" appears only in the debug log text; metrics are keyed by their own names.
		processFeedbackMetrics(mtbiFeedback.getMetrics(), metricMap, "MTBI");

		if (samplesRetrieved > samplesToSkip) {
			Map<String, Double> point = new HashMap<>();

			point.put("x", lastXPoint);
			// The lumbar point negates y, while the trunk point below negates x instead.
			point.put("y", -lastYPoint);
			metricMap.put("stabilogram", point);
		}

		if (trunk_samplesRetrieved > trunk_samplesToSkip) {
			Map<String, Double> point = new HashMap<>();
			point.put("x", -trunk_lastXPoint);
			point.put("y", trunk_lastYPoint);
			// Cast because the point map holds only Double values.
			point.put("time", (double)trunk_lastTime);
			metricMap.put("trunkStabilogram", point);
		}

		// Both counters advance once per poll, not once per record, so the skip window is counted
		// in getLiveMetrics calls.
		samplesRetrieved++;
		trunk_samplesRetrieved++;
		return metricMap;
	}

	public String getPathToTemplate() {
		// Looks up the trials of the subject currently selected in the shared model provider.
		StudySubject subject = ModelProvider.getInstance().getSelectedStudySubject();
		List<Trial> allTrials = subject.provideTrials();
		// Keeps trials whose test name is exactly "Walk" and sorts them by ascending date, so the
		// last one is the newest.
		List<Trial> walkTrials = allTrials.stream().filter(d -> {
			String testName = d.getTestDefinition().getTestName();

			return testName.equals("Walk");

		}).sorted((a, b) -> {
			return (a.getDate().compareTo(b.getDate()));
		}).collect(Collectors.toList());

		if (walkTrials.isEmpty()) {
			return null;
		}

		String trialFileName = walkTrials.get(walkTrials.size() - 1).getDataUpload().getFileName();

		// this is the file name with the extension, we want to exchange the extension
		// to _template.h5, located in the template folder
		String trimmedFileName = FilenameUtils.removeExtension(trialFileName);
		// For example, "walk1.h5" becomes "<working dir>/template/walk1_template.h5"; the method
		// returns null when no Walk trial exists or the file is absent.
		String templatePath = getTemplateFolder() + trimmedFileName + "_template.h5";

		if (Files.notExists(Paths.get(templatePath))) {
			return null;
		}
		return templatePath;
	}

	public String getTemplateFolder() {
		// templates are contained in the working data directory in a
		// directory named template
		String templateDataFolder = WorkspaceUtil.getWorkingDataDirectoryAsFile().getPath() + File.separator
				+ "template" + File.separator;

		try {
			// Creates the folder on every call; a failure is only printed and the path is still
			// returned.
			Files.createDirectories(Paths.get(templateDataFolder));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return templateDataFolder;
	}

	/**
	 * For each metric with at least one value, records only the last value, time and validity
	 * flag; metrics without values are skipped, and a later metric with the same name replaces an
	 * earlier one.
	 */
	private void processFeedbackMetrics(MetricVector metrics, Map<String, Object> metricMap, String liveAnalysisName) {
		if (metrics == null || metrics.size() == 0) {
			return;
		}

		for (int i = 0; i < metrics.size(); i++) {
			Metric metric = metrics.get(i);
			FeedbackMetric fbMetric = new FeedbackMetric();

			fbMetric.setMetricName(metric.getName());
			DoubleVector values = metric.getValues();

			if (values.size() > 0) {
				double metricValue = values.get(values.size() - 1);

				fbMetric.setMetricValue(metricValue);

				DoubleVector times = metric.getTimes();
				if (!times.isEmpty()) {
					double time = times.get(times.size() - 1);

					// When times or validity are empty, those fields keep their default of 0.
					fbMetric.setTime(time);
				}

				IntVector validity = metric.getValidityFlag();

				if (!validity.isEmpty()) {
					int flag = validity.get(validity.size() - 1);
					fbMetric.setValidityFlag(flag);
				}

				Log.getInstance().logDebug(Ax.format("Metric from %s\nMetric name: %s\nValue: %s\nTime: %s", 
						liveAnalysisName,
						metric.getName(), 
						fbMetric.getMetricValue(), 
						fbMetric.getTime()));
				
				metricMap.put(metric.getName(), fbMetric);
			}
		}
	}

	@Override
	public synchronized void pushRecords(ArrayList<RecordRaw> records) {
		// Until startPushingToAnalysis succeeds, or after stopPushingToAnalysis, incoming batches
		// are dropped rather than queued.
		if (pushToAnalysis == false) {
			return;
		}
		queue.add(records);

		// if this isn't being pushed to the analysis engine, then we don't need a queue
		while (pushToAnalysis == false && queue.size() > BUFFER_SIZE) {
			queue.remove(0);
		}

		// push the queue to the analysis engine data interface
		if (pushToAnalysis == true && queue.size() > BUFFER_SIZE) {
			// Batches leave the queue oldest first; both stabilograms are updated from a batch
			// before it is removed and sent, so the filters see the same order as the engine.
			while (queue.size() > BUFFER_SIZE) {
				// the corrected xValAngleFiltered, yValAngleFiltered has been created for
				// stabilogram plotting
				calculateStabilogramValues(queue.get(0));
				// the corrected trunk_xValAngleFiltered, trunk_yValAngleFiltered has been created for
				// stabilogram plotting
				calculateTrunkStabilogramValues(queue.get(0));

				sendSampleToAnalysis(queue.remove(0));
			}
		}
	}

	@Override
	public synchronized ArrayList<RecordRaw> read() {
		return null;
	}

	@Override
	public synchronized ArrayList<RecordRaw> read(long timeThreshold) {
		return null;
	}

	@Override
	public ArrayList<RecordRaw> readDeviceAtIdx(int iDevice) {
		return null;
	}

	@Override
	public ArrayList<RecordRaw> readDeviceAtIdx(int iDevice, long timeThreshold) {
		return null;
	}

	/*
	 * Reset the zero point of the stabilogram to the current point.
	 *
	 */
	public void resetStabilogram() {
		// Zeroing the counters hides points for the next 21 polls, and copying the current angles
		// makes the next points start from 0.
		samplesRetrieved = 0;
		startXValAngleFiltered = xValAngleFiltered;
		startYValAngleFiltered = yValAngleFiltered;
		trunk_samplesRetrieved = 0;
		trunk_startXValAngleFiltered = trunk_xValAngleFiltered;
		trunk_startYValAngleFiltered = trunk_yValAngleFiltered;
	}

	/**
	 * Builds one Sample per record whose case ID matches a configured sensor, skips every other
	 * record, and sends the whole batch in one ProcessSample call, even when it is empty.
	 */
	private void sendSampleToAnalysis(ArrayList<RecordRaw> records) {
		SampleVector sampleVector = new SampleVector();

		for (int i = 0; i < records.size(); i++) {
			Integer caseId = caseIdList.get(i);

			if (caseId == forehead || (caseId == lumbar) || (caseId == sternum)) {
				Sample sample = new Sample();
				sample.setMonitorId(caseIdList.get(i));

				apdm_record_t record = records.get(i).getRecord();

				// Accelerometer, gyroscope and magnetometer are passed in x, y, z order, and the
				// orientation quaternion in component order 0 to 3.
				DoubleArray accArray = new DoubleArray(3);
				accArray.setitem(0, record.getAccl_x_axis_si());
				accArray.setitem(1, record.getAccl_y_axis_si());
				accArray.setitem(2, record.getAccl_z_axis_si());

				sample.setAccelerometer(accArray.cast());

				DoubleArray gyroArray = new DoubleArray(3);
				gyroArray.setitem(0, record.getGyro_x_axis_si());
				gyroArray.setitem(1, record.getGyro_y_axis_si());
				gyroArray.setitem(2, record.getGyro_z_axis_si());

				sample.setGyroscope(gyroArray.cast());

				DoubleArray magArray = new DoubleArray(3);
				magArray.setitem(0, record.getMag_x_axis_si());
				magArray.setitem(1, record.getMag_y_axis_si());
				magArray.setitem(2, record.getMag_z_axis_si());

				sample.setMagnetometer(magArray.cast());

				DoubleArray orientArray = new DoubleArray(4);
				orientArray.setitem(0, record.getOrientation_quaternion0());
				orientArray.setitem(1, record.getOrientation_quaternion1());
				orientArray.setitem(2, record.getOrientation_quaternion2());
				orientArray.setitem(3, record.getOrientation_quaternion3());

				sample.setOrientation(orientArray.cast());

				sampleVector.add(sample);
			}
		}

		mtbiAnalysis.ProcessSample(sampleVector);
	}

	@Override
	public int size() {
		// Counts queued batches, not records.
		return queue.size();
	}

	@Override
	public void startPushingToAnalysis(boolean isHorizontalMovement, boolean detectTurns, int swayWindowDuration) {
		// clear out the old queue
		clear();

		Context context = Context.getInstance();
		try {
			List<String> caseStringIds = context.getCaseIdList();
			// Unlike the constructor, this keeps every number parsed from each case ID string,
			// flattened in order, to match record positions.
			caseIdList = caseStringIds.stream()
					.map(id -> ApdmFile.getCaseIdNumbers(id))
					.flatMap(Collection::stream)
					.collect(Collectors.toCollection(ArrayList::new));
		} catch (APDMException ex) {
			LoggingUtil.logEntry(IStatus.ERROR, "com.zalrito.motionstudio", "", ex);
			// On failure, pushing is not enabled and the engine is not initialized.
			return;
		}
		// The argument order is forehead, sternum, lumbar.
		mtbiAnalysis.InitializeState(SAMPLE_RATE, forehead, sternum, lumbar, isHorizontalMovement, detectTurns,
				swayWindowDuration);

		// Set last, so pushRecords accepts batches only after caseIdList and the engine are ready.
		pushToAnalysis = true;
		Log.getInstance().logDebug("Started pushing to live analysis.");
	}

	@Override
	public void stopPushingToAnalysis() {
		// Batches already queued stay there until the next start clears them.
		pushToAnalysis = false;
		Log.getInstance().logDebug("Stopped pushing to live analysis.");
		Log.getInstance().logInfo("Stopped pushing to live analysis.");
	}

}
