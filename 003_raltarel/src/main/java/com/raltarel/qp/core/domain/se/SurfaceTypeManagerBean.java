/*
 * Manages which screen resolutions each surface type allows, where a surface type is found by its
 * device type code. Reads map the eagerly loaded resolution set to DTOs sorted by width and then
 * height. Writes change that same set on the entity and persist it with surfaceTypeDao.update, and
 * new resolution rows are created only when no stored row has the same width and height. Removal
 * asks surfaceApplicationManager whether any application surface uses the pair and never drops a
 * type's last resolution. The three collaborators are container-injected; the protected setters
 * allow wiring them directly.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.TinySurfaceType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;

@Stateless
public class SurfaceTypeManagerBean implements SurfaceTypeManager {

    @EJB
    private SurfaceTypeDao surfaceTypeDao;

    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;

    @EJB
    private SurfaceApplicationManager surfaceApplicationManager;

    @Override
    public List<SurfaceResolutionDTO> getAllowedResolutionsForDeviceType(Integer deviceTypeCode) throws QException {
        SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(deviceTypeCode);
        // An unknown device code is reported as E5450, with the code as its message parameter.
        if (surfaceType == null) {
            throw new QException(QExceptionCode.E5450, new String[]{deviceTypeCode.toString()});
        }
        List<SurfaceResolutionDTO> resolutions = getResolutionsDtoFromJpa(surfaceType.getSurfaceResolutions());

        return resolutions;
    }

    private List<SurfaceResolutionDTO> getResolutionsDtoFromJpa(Set<SurfaceResolutionJpa> resolutions) {
        List<SurfaceResolutionDTO> result = new ArrayList<>();
        // Each JPA row becomes a width/height DTO; an empty set gives an empty list.
        for (SurfaceResolutionJpa surfaceResolutionItem : resolutions) {
            SurfaceResolutionDTO dtoItem = getResolutionItemDtoFromJpa(surfaceResolutionItem);
            result.add(dtoItem);
        }
        sortResolutionsByWidth(result);
        return result;
    }

    private SurfaceResolutionDTO getResolutionItemDtoFromJpa(SurfaceResolutionJpa resolution) {
        return new SurfaceResolutionDTO(resolution.getScreenWidth(), resolution.getScreenHeight());
    }

    private void sortResolutionsByWidth(List<SurfaceResolutionDTO> resolutions) {
        // Orders ascending by width, and rows of equal width ascending by height; the comparator
        // returns only -1, 0 or 1.
        Collections.sort(resolutions, new Comparator<SurfaceResolutionDTO>() {
            @Override
            public int compare(SurfaceResolutionDTO first, SurfaceResolutionDTO second) {
               if (first.getWidth() == second.getWidth()) {
                   if (first.getHeight() == second.getHeight()) {
                       return 0;
                   } else {
                        return first.getHeight() > second.getHeight() ? 1 : -1;
                   }
               } else {
                   return first.getWidth() > second.getWidth() ? 1 : -1;
               }

            }
        });
    }

    protected void setSurfaceTypeDao(SurfaceTypeDao surfaceTypeDao) {
        this.surfaceTypeDao = surfaceTypeDao;
    }

    protected void setSurfaceResolutionDao(SurfaceResolutionDao surfaceResolutionDao) {
        this.surfaceResolutionDao = surfaceResolutionDao;
    }

    protected void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }


    @Override
    public List<TinySurfaceType> getSurfaceTypesWithCustomResolutions() throws QException {
        // Surface types whose device code appears in the list from getNoneGenericDeviceTypeIds are
        // skipped; every other type is returned as supporting custom resolutions.
        List<Integer> noneGenericDeviceTypeIds = DefaultDeviceType.getNoneGenericDeviceTypeIds();
        List<SurfaceType> surfaceTypes = surfaceTypeDao.getAll();
        List<TinySurfaceType> result = new ArrayList<>();
        for (SurfaceType surfaceTypeItem : surfaceTypes) {
            Integer deviceId = surfaceTypeItem.getAllowedDevice();
            if (!noneGenericDeviceTypeIds.contains(deviceId)) {
                TinySurfaceType tinySurfaceType = getTinySurfaceType(surfaceTypeItem);
                result.add(tinySurfaceType);
            }
        }
        return result;
    }

    private TinySurfaceType getTinySurfaceType(SurfaceType surfaceType) {
        return new TinySurfaceType(surfaceType.getId(), surfaceType.getAllowedDevice());
    }

    @Override
    public void addSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO resolutionDto) throws QException {
        SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(deviceTypeId);
        SurfaceResolutionJpa resolutionJpa = surfaceResolutionDao.findResolutionByWidthAndHeight(resolutionDto.getWidth(), resolutionDto.getHeight());
        // An existing row with the same width and height is reused, so one resolution row can be
        // shared by several surface types instead of being duplicated.
        if (resolutionJpa == null) {
            resolutionJpa = new SurfaceResolutionJpa();
            resolutionJpa.setScreenWidth(resolutionDto.getWidth());
            resolutionJpa.setScreenHeight(resolutionDto.getHeight());
            // The entity returned by create is the one linked, not the unsaved instance.
            resolutionJpa = surfaceResolutionDao.create(resolutionJpa);
        }

        // The link is written to the join table only when update persists the changed set.
        surfaceType.getSurfaceResolutions().add(resolutionJpa);
        surfaceTypeDao.update(surfaceType);
    }

    @Override
    public void removeSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO resolutionDto) throws QException {
        SurfaceResolutionJpa resolutionJpa = surfaceResolutionDao.findResolutionByWidthAndHeight(resolutionDto.getWidth(), resolutionDto.getHeight());
        // Asking to remove an unknown resolution is silently ignored.
        if (resolutionJpa == null) {
            return;
        }

        SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(deviceTypeId);
        // Likewise, a resolution not linked to this surface type is ignored without error.
        if (!surfaceType.getSurfaceResolutions().contains(resolutionJpa)) {
            return;
        }

        // The usage check comes before the last-one rule, so a used resolution always reports
        // E5470, listing the surface names joined with ", ", for example "main, side".
        List<String> surfaceApplicationsNames = surfaceApplicationManager.getSurfaceNamesOfApplicationsUsingSurfaceTypeAndResolution(surfaceType.getId(), resolutionJpa.getId());
        if (surfaceApplicationsNames.size() > 0) {
            String errorParameter = StringUtils.join(surfaceApplicationsNames, ", ");
            throw new QException(QExceptionCode.E5470, new String[]{errorParameter});
        }

        // A surface type must keep at least one resolution, so removing its only one raises E5460.
        if (surfaceType.getSurfaceResolutions().size() == 1) {
            throw new QException(QExceptionCode.E5460);
        }

        surfaceType.getSurfaceResolutions().remove(resolutionJpa);
        surfaceTypeDao.update(surfaceType);
    }


}
