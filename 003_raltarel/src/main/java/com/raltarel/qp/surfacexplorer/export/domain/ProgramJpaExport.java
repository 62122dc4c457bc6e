/*
 * Turns a playlist into a serializable tree: name, description, icon and modify time. It adds one
 * SlideJpaExport per slide, each built through that class's copying constructor.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.mcm.Slide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Export form of a playlist with its slides.
 */
public class ProgramJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private String icon;

    private Date modifyTime;

    /**
     * Starts empty, so a playlist without slides exports an empty list, never null, unless
     * setExportSlides passes null.
     */
    private List<SlideJpaExport> exportSlides = new ArrayList<>();

    public ProgramJpaExport() {
    }

    public ProgramJpaExport(Program program) {
        this.name = program.getName();
        this.description = program.getDescription();
        this.icon = program.getIcon();
        this.modifyTime = program.getModifyTime();
        // A null slide collection is skipped. Otherwise slides are converted in the order the
        // collection yields them. A playlist of three slides gives three entries in the same
        // order, each carrying its own playOrder.
        if (program.getSlides() != null) {
            for (Slide slide : program.getSlides()) {
                exportSlides.add(new SlideJpaExport(slide));
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<SlideJpaExport> getExportSlides() {
        return exportSlides;
    }

    public void setExportSlides(List<SlideJpaExport> exportSlides) {
        this.exportSlides = exportSlides;
    }
}
