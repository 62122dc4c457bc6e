/*
 * Stateless CMSDataMaker whose makeInitData adds nothing, plus shared folder and repository name
 * constants.
 */
package com.raltarel.qp.cms.init;

import com.raltarel.qp.exception.QException;

import javax.ejb.Stateless;

@Stateless
public class CMSDataMakerBean implements CMSDataMaker {

    public static final String CONTENT_ROOT = "media";
    public static final String CMS_REPO = "jcr";
    public static final String WIDGETS_ROOT = "widgets";
    public static final String WIDGETS_UPLOAD_FOLDER = "upload";
    public static final String WIDGETS_DEPLOY_FOLDER = "deploy";
    public static final String WIDGETS_WSERVICE_FOLDER = "wservice";

    /**
     * Holds the system property key "file.separator", not a separator itself; pass it to
     * System.getProperty to get one.
     */
    public static final String FILE_SEPARATOR = "file.separator";

    @Override
    public void makeInitData() throws QException {
    }
}
