/*
 * Flattens the link between a journey and a surface application into serializable values. Both
 * entities become their names, while the content string and component type are kept as the holder
 * returns them.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;

import java.io.Serializable;

/**
 * Export form of the content a journey shows on a surface application; both are named.
 */
public class VerticalMessageDataHolderJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String verticalMessageName;

    private String surfaceApplicationName;

    private String content;

    /**
     * Kept as the enum itself, so reading the export back needs the same
     * VerticalMessageComponentType constants.
     */
    private VerticalMessageComponentType type;

    public VerticalMessageDataHolderJpaExport() {
    }

    /**
     * A null holder fails on its first getter.
     */
    public VerticalMessageDataHolderJpaExport(VerticalMessageDataHolder holder) {
        // Each side is null-checked on its own, so a holder missing either entity still exports,
        // with null in place of that name.
        this.verticalMessageName = holder.getVerticalMessage() != null ? holder.getVerticalMessage().getName() : null;
        this.surfaceApplicationName = holder.getSurfaceApplication() != null ? holder.getSurfaceApplication().getName() : null;
        this.content = holder.getContent();
        this.type = holder.getType();
    }

    public String getVerticalMessageName() {
        return verticalMessageName;
    }

    public void setVerticalMessageName(String verticalMessageName) {
        this.verticalMessageName = verticalMessageName;
    }

    public String getSurfaceApplicationName() {
        return surfaceApplicationName;
    }

    public void setSurfaceApplicationName(String surfaceApplicationName) {
        this.surfaceApplicationName = surfaceApplicationName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public VerticalMessageComponentType getType() {
        return type;
    }

    public void setType(VerticalMessageComponentType type) {
        this.type = type;
    }
}
