/*
 * Converts a surface resolution to and from the width-x-height string used in export records. The
 * export side formats the two dimensions; the import side parses the string and looks the
 * resolution up through the DAO given at construction, throwing QException rather than returning
 * null.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public final class SurfaceExportImportHelper {

    private SurfaceResolutionDao resolutionDao;

    public static final String RESOLUTION_SEPARATOR = "x";

    public SurfaceExportImportHelper(SurfaceResolutionDao resolutionDao) {
        this.resolutionDao = resolutionDao;
    }

    /**
     * Builds the surface resolution identifier for export
     *
     * @param surfaceResolution
     * @return
     */
    public String getSurfaceResolutionIdentifier(SurfaceResolutionJpa surfaceResolution) {

        // Null input gives a null identifier; width 1920 and height 1080 give "1920x1080".
        if (surfaceResolution != null) {
            return surfaceResolution.getScreenWidth() + RESOLUTION_SEPARATOR + surfaceResolution.getScreenHeight();
        }
        return null;
    }

    /**
     * Gets the resolution-object from storage
     *
     * @param resolutionIdentifier
     * @return
     * @throws QException
     */
    public SurfaceResolutionJpa getSurfaceResolutionFromStorage(String resolutionIdentifier) throws QException {
        SurfaceResolutionJpa resolutionJpa = null;
        Integer width = null, height = null;
        if (resolutionIdentifier != null) {
            try {
                // split takes a regular expression, and a plain "x" matches literally, so
                // "1280x720" yields ["1280", "720"].
                String[] resolutionParts = resolutionIdentifier.split(RESOLUTION_SEPARATOR);
                width = Integer.parseInt(resolutionParts[0]);
                height = Integer.parseInt(resolutionParts[1]);
            } catch (NumberFormatException exception) {
                //error tolerant, handled with null check below
            }
        }
        if (width != null && height != null) {
            resolutionJpa = resolutionDao.findResolutionByWidthAndHeight(width, height);
        }
        // Reached for a null identifier, unparsable numbers or no stored match; the message
        // includes the raw identifier.
        if (resolutionJpa == null) {
            throw new QException(QExceptionCode.E1002, new String[]{"Unable to locate resolution " + resolutionIdentifier});
        }
        return resolutionJpa;
    }
}
