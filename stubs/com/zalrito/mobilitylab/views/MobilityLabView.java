/* Stand-in for the host's browser view: the browser, its requests to the state machine, and the data loading. */
package com.zalrito.mobilitylab.views;

import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.motionstudio.util.LoggingUtil;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Display;

public abstract class MobilityLabView extends ViewBase {
	protected Browser browser;
	protected int jettyPort;
	private boolean configured;

	/**
	 * Registers the browser function uiRequest(name), which hands the UiRequest of that name to the state machine.
	 */
	protected void initializeListeners(Display display, Browser browser) {
		new BrowserFunction(browser, "uiRequest") {
			@Override
			public Object function(Object[] arguments) {
				stateMachine.handleUiRequest(UiRequest.valueOf((String) arguments[0]));
				return null;
			}
		};
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	/**
	 * Loads the model, then calls afterDataReady0 on the UI thread.
	 */
	protected void initData() {
		ModelProvider.load();
		Display.getCurrent().asyncExec(this::afterDataReady0);
	}

	protected void afterDataReady0() {
		LoggingUtil.logInfo("Data ready: " + ModelProvider.getInstance().getSelectedStudySubject().provideTrials().size()
				+ " trials");
	}
}
