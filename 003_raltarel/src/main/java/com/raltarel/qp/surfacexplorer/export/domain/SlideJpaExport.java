/*
 * Copies the displayable fields of a slide into a serializable object: URL, file type, icon path,
 * position, play order and display time. ProgramJpaExport creates one for each slide of a
 * playlist.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.mcm.Slide;

import java.io.Serializable;

/**
 * Export form of a slide of a playlist.
 */
public class SlideJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private String fileType;

    private String iconPath;

    private String position;

    /**
     * Primitive int, so the no-argument constructor leaves it 0 and it can never be null in an
     * export.
     */
    private int playOrder;

    /**
     * Also a primitive that defaults to 0. Its unit is whatever the slide's getTimeToDisplay uses.
     */
    private int timeToDisplay;

    public SlideJpaExport() {
    }

    /**
     * A null slide fails on the first getter.
     */
    public SlideJpaExport(Slide slide) {
        this.url = slide.getUrl();
        this.fileType = slide.getFileType();
        this.iconPath = slide.getIconPath();
        this.position = slide.getPosition();
        this.playOrder = slide.getPlayOrder();
        this.timeToDisplay = slide.getTimeToDisplay();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public int getTimeToDisplay() {
        return timeToDisplay;
    }

    public void setTimeToDisplay(int timeToDisplay) {
        this.timeToDisplay = timeToDisplay;
    }
}
