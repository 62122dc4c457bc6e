/*
 * Rebuilds each edited parameter as a new DTO, copying fields one by one and creating fresh option
 * and filter lists; it is the reverse of DtoToUiUtil's parameter conversion. A null input list
 * gives an empty list.
 */
package com.raltarel.q.system.server.rpc.util;

import com.raltarel.qp.api.domain.UnitParamDTO;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitParamOptionDTO;
import com.raltarel.qp.common.client.domain.UnitParamFilterUI;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.core.xml.template.ParameterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts unit parameters edited on the GWT client back into server DTOs. Every parameter is
 * returned, whatever the access key (branch or profile) it was edited at, so the unit keeps its
 * full parameter set; a null type becomes String.
 */
public class UIToDtoUtil {

    public List<UnitParamDTO> uiParametersToDtoParameters(List<UnitParameterUI> parameters, String accessKey) {
        List<UnitParamDTO> dtoParams = new ArrayList<UnitParamDTO>();
        if (parameters == null) {
            return dtoParams;
        }
        for (UnitParameterUI uiParam : parameters) {
            UnitParamDTO dtoParam = new UnitParamDTO();
            dtoParam.setId(uiParam.getId());
            dtoParam.setLabel(uiParam.getLabel());
            dtoParam.setDescription(uiParam.getDescription());
            // Types convert by constant name, so each UI type needs a server constant with the
            // same name.
            dtoParam.setParameterType(uiParam.getParameterType() != null ? ParameterType.valueOf(uiParam.getParameterType().name())
                    : ParameterType.String);
            // The value is sent as it is, so a parameter whose null value DtoToUiUtil showed as
            // its default comes back holding that default as its value.
            dtoParam.setValue(uiParam.getValue());
            dtoParam.setDefaultValue(uiParam.getDefaultValue());
            dtoParam.setPrivilege(uiParam.getPrivilege());
            dtoParam.setReadLevel(uiParam.getReadLevel());
            dtoParam.setWriteLevel(uiParam.getWriteLevel());
            dtoParam.setRegExp(uiParam.getRegexp());
            dtoParam.setSortOrder(uiParam.getSortOrder());
            dtoParam.setSize(uiParam.getSize());
            dtoParam.setMultiSelect(uiParam.isMultiSelect());
            dtoParam.setMandatory(uiParam.isMandatory());
            // The UI parameter's options and filters are iterated without a null check, so they
            // must be non-null; the DTO always gets lists, empty when there are none.
            List<UnitParamOptionDTO> options = new ArrayList<UnitParamOptionDTO>();
            for (UnitParamOptionUI optionUi : uiParam.getOptions()) {
                UnitParamOptionDTO option = new UnitParamOptionDTO();
                option.setLabel(optionUi.getLabel());
                option.setValue(optionUi.getValue());
                options.add(option);
            }
            dtoParam.setOptions(options);
            List<UnitParamFilterDTO> filters = new ArrayList<UnitParamFilterDTO>();
            for (UnitParamFilterUI filterUi : uiParam.getFilters()) {
                filters.add(new UnitParamFilterDTO(filterUi.getField(), filterUi.getValue()));
            }
            dtoParam.setFilters(filters);
            dtoParams.add(dtoParam);
        }
        return dtoParams;
    }
}
