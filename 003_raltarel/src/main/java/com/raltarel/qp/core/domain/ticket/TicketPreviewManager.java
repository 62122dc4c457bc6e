package com.raltarel.qp.core.domain.ticket;

import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Renders preview pictures of a surface application's ticket layout, one byte array per picture,
 * on the central side.
 */
public interface TicketPreviewManager {

    /**
     * @param appName name of surface application.
     * @return a list of pictures.
     * @throws QException on communication failure of failure on server.
     */
    List<byte[]> renderPreview(String appName) throws QException;
    /**
     * @param parameters optional parameters to replace the dummy parameters.
     * @param appName name of surface application.
     * @return a list of pictures.
     * @throws QException on communication failure of failure on server.
     */
    List<byte[]> renderPreview(Map<String, Serializable> parameters, String appName) throws QException;
}
