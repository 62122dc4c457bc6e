/*
 * Barcode element built on the system information text element: it inherits position, alignment,
 * font and the row limit, adds a flag for whether a checksum must be calculated, and reports
 * itself as BARCODE.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;

/**
 * Class used for generating and transferring barcode information.
 */
public class TicketBarcodeXmlV3 extends TicketSystemInformationXmlV3 implements TicketBarcode {
    private static final long serialVersionUID = 1L;
    /**
     * A boxed Boolean, so the flag can be null as well as true or false, for example when it was
     * never set.
     */
    private Boolean isChecksumCalculationNeeded;

    // Needed for JAXB
    public TicketBarcodeXmlV3() {
    }

    /**
     * Without a zIndex, the text constructor chain stores 0 as the stacking order, and maxRows
     * stays 0 here as well.
     */
    public TicketBarcodeXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                              String dataKey, TicketFontXmlV3 font, Boolean isChecksumCalculationNeeded) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
        this.isChecksumCalculationNeeded = isChecksumCalculationNeeded;
    }

    public TicketBarcodeXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                              String dataKey, TicketFontXmlV3 font, int zIndex, Boolean isChecksumCalculationNeeded) {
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
