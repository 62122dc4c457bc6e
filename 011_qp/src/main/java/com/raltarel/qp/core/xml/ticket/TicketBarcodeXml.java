/*
 * Describes a barcode element, which inherits all text layout and font data and adds a flag
 * telling whether a checksum must be calculated.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;

public class TicketBarcodeXml extends TicketSystemInformationXml implements TicketBarcode {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed so it can be null, which means the flag was never set. Callers that unbox it must
     * allow for that.
     */
    private Boolean isChecksumCalculationNeeded;

    public TicketBarcodeXml() {
    }

    /**
     * Leaves zIndex at 0, because the matching TicketTextXml constructor passes 0 to the base
     * class.
     */
    public TicketBarcodeXml(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                            String dataKey, TicketFontXml font, Boolean isChecksumCalculationNeeded) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
        this.isChecksumCalculationNeeded = isChecksumCalculationNeeded;
    }

    /**
     * Same as above, but with an explicit zIndex, which comes before the flag in the parameter
     * list.
     */
    public TicketBarcodeXml(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                            String dataKey, TicketFontXml font, int zIndex, Boolean isChecksumCalculationNeeded) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font, zIndex);
        this.isChecksumCalculationNeeded = isChecksumCalculationNeeded;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.BARCODE;
    }

    @Override
    public Boolean getChecksumCalculationNeeded() {
        return isChecksumCalculationNeeded;
    }

    public void setChecksumCalculationNeeded(Boolean checksumCalculationNeeded) {
        isChecksumCalculationNeeded = checksumCalculationNeeded;
    }

}
