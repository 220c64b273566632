/*
 * Answers save_mtbi_app_settings by writing the appSettings parameter, exactly as given, to
 * mtbi_app_settings.json in the workspace directory, the file LoadMtbiAppSettingsHandler reads
 * back.
 */
package com.zalrito.mtbi.servlet;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.logic.reflection.reachability.Reflected;

import com.zalrito.common.jvm.util.FileUtil;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.util.Map;

@Registration(ModelProtocolHandler.class)
@Reflected
public class SaveMtbiAppSettingsHandler implements ModelProtocolHandler {

    @Override
    public ModelProtocol handlesRequest() {
        return ModelProtocol.save_mtbi_app_settings;
    }

    @Override
    public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
        try {
            // The text is not parsed or checked as JSON here; a missing parameter throws and is
            // reported as the generic failure below.
            final String appSettings = parameterMap.get("appSettings")[0];
            String filePath = WorkspaceUtil.getWorkspacePath() + File.separator + "mtbi_app_settings.json";
            FileUtil.writeTextFile(appSettings, filePath);
            // There is no response body; success is signalled only by the absence of an exception.
            return null;
        } catch (Exception e) {
            throw new ModelProtocolException("Unable to save application settings.");
        }
    }

}
