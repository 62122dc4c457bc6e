/*
 * Moves surface types between the database and a zip archive. Export loads every surface type,
 * wraps each in a SurfaceTypeJpaExport that swaps entity references for plain keys, and writes the
 * whole list as one zip entry. Import reads that entry back as an array and rebuilds each entity,
 * looking up its component templates by type and its resolutions by width and height. FILE_NAME
 * ties the two directions together, since the same entry name is written and read. Import and
 * deleteOldData each run in a new transaction and report failures to the supplied logger instead
 * of throwing.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.se.export.domain.SurfaceTypeJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SurfaceTypeExportManagerBean {
  /**
   * Entry name used for both writing and reading; an archive whose entry has any other name is not
   * found by importSurfaceTypes.
   */
  private static final String FILE_NAME = "surfaceTypes";
  /**
   * Label under which success counts and failures appear in the import log.
   */
  private static final String LOG_IDENTIFIER = "Surface Types";

  @EJB
  private SurfaceTypeDao surfaceTypeDao;

  @EJB
  private VerticalMessageDao verticalMessageDao;

  @EJB
  private SurfaceApplicationManager surfaceApplicationManager;

  @EJB
  private SurfaceResolutionDao surfaceResolutionDao;

  /**
   * Writes all surface types as a single entry. An empty table still passes an empty list to
   * ExportUtil. An IOException from writing propagates to the caller.
   */
  public void exportSurfaceTypes(ZipOutputStream zipOutStream) throws IOException, QException {
    List<SurfaceType> surfaceTypes = surfaceTypeDao.getAll();

    List<SurfaceTypeJpaExport> surfaceTypeExportList = new ArrayList<SurfaceTypeJpaExport>();
    for (SurfaceType surfaceType : surfaceTypes) {
      surfaceTypeExportList.add(new SurfaceTypeJpaExport(surfaceType));
    }

    ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, surfaceTypeExportList);
  }

  /**
   * REQUIRES_NEW suspends any caller transaction, so this import commits or fails on its own.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importSurfaceTypes(String importDir, ExportImportLogger importLogger) {
    try {
      // Reads the FILE_NAME entry as an array through ExportUtil. When this yields null, nothing
      // is saved and neither success nor failure is logged.
      SurfaceTypeJpaExport[] surfaceTypeExportList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, SurfaceTypeJpaExport[].class);
      int count = 0;
      if (surfaceTypeExportList != null) {
        // Items are rebuilt and saved in order. If one throws, the loop stops, items already
        // passed to save are not undone here, and only a failure is logged, never the count.
        for (SurfaceTypeJpaExport surfaceTypeExport : surfaceTypeExportList) {
          SurfaceType surfaceType = makeJpaObject(surfaceTypeExport);
          verticalMessageDao.save(surfaceType);
          count++;
        }
        importLogger.logSuccess(LOG_IDENTIFIER, count);
      }
    } catch (Exception e) {
      importLogger.logFailure(LOG_IDENTIFIER, e);
    }
  }

  /**
   * Builds a new entity from the imported copy. Scalar fields are copied directly, while component
   * templates and resolutions are resolved against existing records. Throws QException when any
   * resolution string cannot be matched.
   */
  protected SurfaceType makeJpaObject(SurfaceTypeJpaExport export) throws QException {
    SurfaceType surfaceType = new SurfaceType();

    surfaceType.setAllowedDevice(export.getAllowedDevice());
    surfaceType.setAllowedSurfaceGroup(export.getAllowedSurfaceGroup());
    surfaceType.setMultiPage(export.getMultiPage());
    surfaceType.setScreenHeight(export.getScreenHeight());
    surfaceType.setScreenWidth(export.getScreenWidth());

    setAllowedTemplateComponents(export.getAllowedComponentTemplateTypes(), surfaceType);
    setDefinedResolutions(export.getDefinedResolutions(), surfaceType);

    return surfaceType;
  }

  /**
   * Maps each template type to the stored template that surfaceApplicationManager returns for it;
   * equal results collapse in the HashSet.
   */
  private void setAllowedTemplateComponents(Set<TemplateType> componentTemplateTypes, SurfaceType surfaceType) throws QException {
    Set<SurfaceComponentTemplate> componentTemplates = new HashSet<>();

    for (TemplateType templateType : componentTemplateTypes) {
      SurfaceComponentTemplate componentTemplate = surfaceApplicationManager.findByType(templateType);

      componentTemplates.add(componentTemplate);
    }

    surfaceType.setAllowedComponents(componentTemplates);
  }

  /**
   * Parses each WIDTHxHEIGHT string and looks up the matching stored resolution. For "1920x1080",
   * split gives ["1920","1080"], so width 1920 and height 1080 are queried. A string like
   * "abcx768" fails to parse and is recorded as failed, as is any string whose lookup returns
   * null.
   */
  private void setDefinedResolutions(Set<String> importResolutions, SurfaceType surfaceType) throws QException {
    Set<SurfaceResolutionJpa> resolutions = new HashSet<SurfaceResolutionJpa>();
    List<String> failedResolutions = new ArrayList<>();
    for (String importResolution : importResolutions) {
      SurfaceResolutionJpa resolution = null;
      Integer width = null;
      Integer height = null;

      // extract width and height from importResolution String
      try {
        String[] resolutionParts = importResolution.split("x");
        width = Integer.parseInt(resolutionParts[0]);
        height = Integer.parseInt(resolutionParts[1]);
      } catch (NumberFormatException exception) {
      }

      // A failed parse leaves one or both values null, which skips the lookup and sends the string
      // to failedResolutions.
      if (width != null && height != null) {
        resolution = surfaceResolutionDao.findResolutionByWidthAndHeight(width, height);
      }

      if (resolution != null) {
        resolutions.add(resolution);
      } else {
        failedResolutions.add(importResolution);
      }
    }

    // The matched resolutions are attached before the check below, so the entity carries the
    // partial set even when the method then throws.
    surfaceType.setSurfaceResolutions(resolutions);

    // Throw exception if any of the resolutions could not be located
    if (failedResolutions.size() > 0) {
      // The message lists every unmatched string together, not just the first one.
      throw new QException(QExceptionCode.E1002, new String[] {"Unable to locate resolutions: " + failedResolutions
                                                                     + " for surface type " + surfaceType.getId()});
    }
  }

  /**
   * Removes all surface types in its own transaction. A failure is logged under the same label and
   * is not rethrown to the caller.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOldData(ExportImportLogger importLogger) {
    try {
      surfaceTypeDao.deleteAll();
    } catch (Exception e) {
      importLogger.logFailure(LOG_IDENTIFIER, e);
    }
  }
}
