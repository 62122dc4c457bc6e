/*
 * Contract between the profile edit activity and its view. The view renders parameters, a loaded
 * profile and scanned folder contents, and reports from uploadFile whether an upload began, so the
 * activity skips its saved message. The view calls the presenter methods to save, scan, force a
 * media scan or discard.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;

public interface AgentProfileEditPresenter {

    public interface View extends IsWidget {
        public void setPresenter(AgentProfileEditPresenter presenter);

        public void renderParameters(ParameterHolderUI parameterHolder, Integer id);

        public void renderScannedDisc(SimpleFileUI file);

        public void renderProfile(AgentProfileUI profile);

        boolean uploadFile();
    }

    public void saveProfile(String title, String folderName);

    public void scanDisc(String folderName);

    public void forceMediaScan();

    public void discard();
}
