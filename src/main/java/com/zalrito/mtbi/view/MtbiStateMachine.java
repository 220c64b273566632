/*
 * Runs live-metric analysis alongside the base streaming and recording flow. startStreaming loads
 * the sensor configuration, builds the live-metric client and registers it with a new data stream
 * before starting it. startRecording looks up the selected test's definition, derives two analysis
 * flags from its name, and tells the client to start pushing to analysis before the base recording
 * begins. stopRecording stops that pushing before the base stop. The shared client field means
 * startRecording expects startStreaming to have run first.
 */
package com.zalrito.mtbi.view;

import com.zalrito.APDMException;
import com.zalrito.mobilitylab.cs.device.TrialRecordingState;
import com.zalrito.mobilitylab.cs.device.UserHardwareConfiguration;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.modelproviders.TestTypesUtil;
import com.zalrito.mobilitylab.cs.persistent.TestDefinition;
import com.zalrito.mobilitylab.views.AppStreamingStateMachineBase;
import com.zalrito.mobilitylab.views.ViewBase;
import com.zalrito.motionstudio.datastream.DataStream;
import com.zalrito.motionstudio.datastream.DataStreamingClient;
import com.zalrito.mtbi.datastream.MtbiLiveMetricStreamingClient;

public class MtbiStateMachine extends AppStreamingStateMachineBase {
    MtbiLiveMetricStreamingClient liveMetricStreamingClient = null;

    public MtbiStateMachine(ViewBase view) {
        super(view);
    }

    /**
     * Returns null until startStreaming has built the client.
     */
    public DataStreamingClient getLiveMetricClient() {
        return liveMetricStreamingClient;
    }

    @Override
    protected void startRecording() {
        ModelProvider provider = ModelProvider.getInstance();
        TestDefinition testDef =
                TestTypesUtil.getTestDefinition(
                        provider.getSelectedStudy(),
                        provider.getSelectedTest(), provider.getSelectedCondition());

        {
            // Both flags stay false for any test name not listed below.
            boolean isHorizontal = false;
            boolean detectTurns = false;
            // The sway window is 10 for every test, whatever its name.
            int swayWindowDuration = 10;
            String testName = testDef.getTestName();

            if (testName.equals("Head and Eyes Separate:Side-Side") ||
                    testName.equals("Head and Eyes Together:Side-Side") ||
                    testName.equals("Balance with Head Turns:Side-Side") ||
                    testName.equals("Walking with Head Turns:Side-Side") ||
                    testName.equals("Horizontal Standing") ||
                    testName.equals("Horizontal Walking") ||
                    testName.equals("Core Horizontal Standing") ||
                    testName.equals("Core Horizontal Walking")
                    ) {
                isHorizontal = true;
            }

            // Names can match both lists: "Horizontal Walking" gives isHorizontal and detectTurns
            // both true, while "Vertical Walking" sets only detectTurns.
            if (testName.equals("Walking with Head Turns:Side-Side") ||
                    testName.equals("Walking with Head Turns:Up-Down") ||
                    testName.equals("Vertical Walking") ||
                    testName.equals("Horizontal Walking") ||
                    testName.equals("Core Vertical Walking") ||
                    testName.equals("Core Horizontal Walking")
                    ) {
                detectTurns = true;
            }
            liveMetricStreamingClient.startPushingToAnalysis(isHorizontal,
                    detectTurns, swayWindowDuration);
        }
        // Pushing starts before the base recording, so analysis is already running when recording
        // begins.
        super.startRecording();
    }

    protected void startStreaming() throws APDMException {
        try {
            UserHardwareConfiguration configuration = view.loadSensorConfiguration();

            // Each call replaces the client with one built from the configuration just loaded.
            liveMetricStreamingClient =
                    new MtbiLiveMetricStreamingClient(configuration);
            dataStream = new DataStream(1000, this, true);
            dataStream.registerStreamingClient(liveMetricStreamingClient);
            dataStream.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported through the recording state rather than thrown to the caller.
            trialRecordingState = TrialRecordingState.HW_ERROR;
        }
    }

    @Override
    protected void stopRecording() {
        // Guards against streaming never having created the client.
        if (liveMetricStreamingClient != null) {
            liveMetricStreamingClient.stopPushingToAnalysis();
        }
        super.stopRecording();
    }
}
