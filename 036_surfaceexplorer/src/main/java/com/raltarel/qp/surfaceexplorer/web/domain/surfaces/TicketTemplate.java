/*
 * Holds a ticket image path and the position and size of an area on that ticket, set and read
 * through getters and setters.
 */
package com.raltarel.qp.surfaceexplorer.web.domain.surfaces;

public class TicketTemplate {
  
  /**
   * Fixed path with a query string; it has no setter, so every instance returns the same value,
   * while the four area fields stay 0 until set.
   */
  private final String templateImage = "/ticketImage?ticketTemplateId=22";
  private int vmAreaPosX;
  private int vmAreaPosY;
  private int vmAreaWidth;
  private int vmAreaHeight;
  
  public String getTemplateImage() {
    return templateImage;
  }
  
  public int getVmAreaPosX() {
    return vmAreaPosX;
  }
  
  public void setVmAreaPosX(int vmAreaPosX) {
    this.vmAreaPosX = vmAreaPosX;
  }
  
  public int getVmAreaPosY() {
    return vmAreaPosY;
  }
  
  public void setVmAreaPosY(int vmAreaPosY) {
    this.vmAreaPosY = vmAreaPosY;
  }
  
  public int getVmAreaWidth() {
    return vmAreaWidth;
  }
  
  public void setVmAreaWidth(int vmAreaWidth) {
    this.vmAreaWidth = vmAreaWidth;
  }
  
  public int getVmAreaHeight() {
    return vmAreaHeight;
  }
  
  public void setVmAreaHeight(int vmAreaHeight) {
    this.vmAreaHeight = vmAreaHeight;
  }
  
}
