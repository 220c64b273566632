/*
 * Answers the load_mtbi_app_settings protocol by returning the raw text of mtbi_app_settings.json
 * in the workspace directory. SaveMtbiAppSettingsHandler writes that same file, so the two
 * handlers share settings only through the file system.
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
public class LoadMtbiAppSettingsHandler implements ModelProtocolHandler {

    @Override
    public ModelProtocol handlesRequest() {
        return ModelProtocol.load_mtbi_app_settings;
    }

    @Override
    public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
        try {
            String filePath = WorkspaceUtil.getWorkspacePath() + File.separator + "mtbi_app_settings.json";
            File settingsFile = new File(filePath);
            // A missing file is not an error: a workspace that has never saved settings yields
            // "{}" instead of a failure.
            if(!settingsFile.exists()) {
                return "{}";
            }
            return FileUtil.readTextFile(settingsFile);
        } catch (Exception e) {
            // Every failure, including an unreadable file, is reported with this one message and
            // no cause attached.
            throw new ModelProtocolException("Unable to load application settings.");
        }
    }

}
