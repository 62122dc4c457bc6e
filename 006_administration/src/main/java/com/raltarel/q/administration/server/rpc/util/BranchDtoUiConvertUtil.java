/*
 * Copies unit identifiers between the API DTO form and the client UI form, one item or a whole
 * list at a time. Each copy transfers id, name and logicId into a new object. The list methods
 * pass every element to the single-item converter and return a new ArrayList in input order.
 */
package com.raltarel.q.administration.server.rpc.util;

import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

import java.util.ArrayList;
import java.util.List;

public class BranchDtoUiConvertUtil {

    /**
     * An empty input list yields an empty result list, and a null list is not checked before the
     * loop.
     */
    public List<UnitIdentifierUI> dtoIdentifiersToUi(List<UnitIdentifierDTO> identifiers) {
        List<UnitIdentifierUI> uiIdentifiers = new ArrayList<>();
        for (UnitIdentifierDTO dtoItem : identifiers) {
            UnitIdentifierUI uiItem = dtoIdentifierItemToUi(dtoItem);
            uiIdentifiers.add(uiItem);
        }
        return uiIdentifiers;
    }

    /**
     * The DTO is only read; the result is a fresh UI object.
     */
    public UnitIdentifierUI dtoIdentifierItemToUi(UnitIdentifierDTO dtoItem) {
        UnitIdentifierUI uiItem = new UnitIdentifierUI();
        uiItem.setId(dtoItem.getId());
        uiItem.setName(dtoItem.getName());
        uiItem.setLogicId(dtoItem.getLogicId());
        return uiItem;
    }

    public List<UnitIdentifierDTO> identifierUiListToDto(List<UnitIdentifierUI> uiList) {
        List<UnitIdentifierDTO> dtoList = new ArrayList<>();
        for (UnitIdentifierUI uiItem : uiList) {
            UnitIdentifierDTO dtoItem = identifierUiToDto(uiItem);
            dtoList.add(dtoItem);
        }
        return dtoList;
    }

    public UnitIdentifierDTO identifierUiToDto(UnitIdentifierUI uiItem) {
        UnitIdentifierDTO dto = new UnitIdentifierDTO();
        dto.setId(uiItem.getId());
        dto.setName(uiItem.getName());
        dto.setLogicId(uiItem.getLogicId());
        return dto;
    }
}
