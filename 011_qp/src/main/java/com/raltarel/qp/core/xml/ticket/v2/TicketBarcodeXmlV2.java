/*
 * Maps a barcode element: a system-information element, and so a text element with alignment and
 * font, plus a checksum flag. It reports BARCODE instead of SYSTEM_INFORMATION. The checksum flag
 * is a Boolean object, so it can be null as well as true or false.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;

public class TicketBarcodeXmlV2 extends TicketSystemInformationXmlV2 implements TicketBarcode {

    private static final long serialVersionUID = 1L;

    /**
     * This is a Boolean wrapper, so it stays null unless it is passed to a constructor or set.
     * Callers that unbox it must allow for null.
     */
    private Boolean isChecksumCalculationNeeded;

    /**
     * Used when JAXB creates the object from XML. All values start at their defaults and the flag
     * is null.
     */
    public TicketBarcodeXmlV2() {
    }

    /**
     * Without a zIndex argument, the chain reaches TicketTextXmlV2's eight-argument constructor,
     * so zIndex becomes 0.
     */
    public TicketBarcodeXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font,
                              Boolean isChecksumCalculationNeeded) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
        this.isChecksumCalculationNeeded = isChecksumCalculationNeeded;
    }

    public TicketBarcodeXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font,
                              int zIndex, Boolean isChecksumCalculationNeeded) {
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
