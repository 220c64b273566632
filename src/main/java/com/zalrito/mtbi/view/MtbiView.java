package com.zalrito.mtbi.view;

import com.zalrito.common.util.FeatureList;
import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.mobilitylab.views.MobilityLabView;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.util.BrowserUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The main View for Moveo mTBI.
 */
public class MtbiView extends MobilityLabView {

    /**
     * Called when the sensor data is received and ready to be displayed
     */
    @Override
    protected void afterDataReady0() {
        // The base class finishes first, then features are set, and only then is the main page
        // loaded.
        super.afterDataReady0();

        // enable the features this app uses
        List<String> features = new ArrayList<String>();
        features.add("MOBILITY_LAB_V2_RESEARCH");
        features.add("MOBILITY_LAB_KINEMATICS");
        // The list passed here holds only these two features.
        FeatureList.getInstance().setFeatures(features);

        // Replaces the loading page from createPartControl with the mTBI main page.
        resetInitialView();
    }

    /**
     * Each Eclipse view requires a method of this type. In our case we use it to initiate the
     * creation of a browser control with first the loading screen and then the main part of the UI
     */
    public void createPartControl(Composite parent) {

        this.parent = parent;

        // Let the parent composite manage the layout of the browser
        parent.setLayout(new FillLayout());
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

        // create the browser that will render the user interface
        browser = BrowserUtil.getBrowser(parent);
        browser.setJavascriptEnabled(true);


        // Kept in a field because resetInitialView builds its URL from the same port.
        jettyPort = Activator.getJettyPort();
        String url = "http://localhost:" + jettyPort + "/mobility_clinic/html/loading.html";
        // The loading page is served from mobility_clinic and stays until afterDataReady0 calls
        // resetInitialView.
        browser.setUrl(url); // initial view
        LoggingUtil.logInfo("Moveo mTBI app being served at URL: " + url);
        LoggingUtil.logInfo("Browser: " + browser.getBrowserType());
        LoggingUtil.logInfo("JavaScript enabled: " + browser.getJavascriptEnabled());

        // create listeners that handle events sent from the browser
        initializeListeners(Display.getCurrent(), browser);

        // Created after the browser listeners are registered, so stateMachine is still null while
        // they are set up.
        stateMachine = new MtbiStateMachine(this);

        // Hardware is reset as soon as the state machine exists.
        stateMachine.handleUiRequest(UiRequest.REQ_RESET_HW);

        // Only the exact value "V2" marks the view configured; any other value leaves it
        // unchanged.
        if (ApplicationPropertyManager.getInstance().getPropertyValue("configured_hardware_type")
                .equals("V2")) {
            setConfigured(true);
        }

        initData();
    }

    public void resetInitialView() {
        // The main page is under moveo_mtbi, a different path from the loading page.
        String url = "http://localhost:" + jettyPort + "/moveo_mtbi/html/main.html";
        browser.setUrl(url);
    }
}
