/*
 * Static helpers that copy branch objects and persistence entities into connector DTOs. Branch
 * lists become TinyBranch lists holding only id and name. A BranchJpa becomes a full
 * BranchInformation, with its parameter map turned into a set of key/value BranchParameter
 * objects. Outcomes and delivered services are copied field by field, and a delivered-service
 * configuration also carries its converted outcomes. The only state is the shared TimeUtilV2,
 * which formats time zone offsets.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.DeliveredServiceConfiguration;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectorMappingUtil {

    /**
     * Shared by every call; only createFullBranch uses it, to turn the branch time zone into an
     * offset string.
     */
    private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private static TinyBranch createBranch(Branch fromBranch) {
        TinyBranch branch = new TinyBranch();
        branch.setId(fromBranch.getId());

        branch.setName(fromBranch.getName());
        return branch;
    }

    public static BranchInformation createFullBranch(BranchJpa fromBranch) {
        BranchInformation dto = new BranchInformation();
        dto.setId(fromBranch.getId());
        dto.setName(fromBranch.getName());
        // fromBranch must have a time zone, because both the offset string here and the ID on the
        // next line are read from it.
        dto.setTimeZone(timeUtilV2.timeZoneOffsetAsString(fromBranch.getTimeZone()));
        dto.setTimeZoneID(fromBranch.getTimeZone().getID());
        dto.setEnabled(fromBranch.getEnabled());

        // Puts the description under the key "description" in the parameter map, replacing any
        // value already stored there, before that map is read again for conversion.
        fromBranch.getParameterMap().put("description", fromBranch.getDescription());

        dto.setBranchParameters(convertMapToSet(fromBranch.getParameterMap()));

        dto.setDescription(fromBranch.getDescription());
        dto.setOpeningHour(fromBranch.getOpeningHour());
        dto.setClosingHour(fromBranch.getClosingHour());


        return dto;
    }

    /**
     * Each map entry becomes one BranchParameter, and a null map gives an empty set. Values are
     * cast to String, so a non-String Serializable value raises ClassCastException.
     */
    private static Set<BranchParameter> convertMapToSet(Map<String, Serializable> map) {
        Set<BranchParameter> set = new HashSet<>();
        if (map != null) {
            for (Map.Entry<String, Serializable> entry : map.entrySet()) {
                BranchParameter param = new BranchParameter();
                param.setKey(entry.getKey());
                param.setValue((String) entry.getValue());
                set.add(param);
            }
        }
        return set;
    }

    /**
     * A null input gives an empty list rather than null, and the output keeps the input order.
     */
    public static List<TinyBranch> createBranchList(List<Branch> fromBranches) {
        List<TinyBranch> connectorBranches = new ArrayList<>();

        if (fromBranches != null) {
            for (Branch fromBranch : fromBranches) {
                connectorBranches.add(createBranch(fromBranch));
            }
        }
        return connectorBranches;
    }

    public static Outcome createOutcome(OutcomeJpa fromOutcome) {
        Outcome connectorOutcome = new Outcome();
        connectorOutcome.setId(fromOutcome.getId());
        connectorOutcome.setCode(fromOutcome.getCode());
        connectorOutcome.setName(fromOutcome.getName());
        return connectorOutcome;
    }

    public static List<Outcome> createOutcomes(List<OutcomeJpa> fromOutcomes) {
        List<Outcome> connectorOutcomes = new ArrayList<>();

        if (fromOutcomes != null) {
            for (OutcomeJpa fromOutcome : fromOutcomes) {
                connectorOutcomes.add(createOutcome(fromOutcome));
            }
        }

        return connectorOutcomes;
    }

    /**
     * The DTO id comes from getOrigId rather than from a plain id getter.
     */
    public static DeliveredService createDeliveredService(DeliveredServiceJpa fromDeliveredService) {
        DeliveredService connectorDeliveredService = new DeliveredService();
        connectorDeliveredService.setId(fromDeliveredService.getOrigId());
        connectorDeliveredService.setName(fromDeliveredService.getName());
        return connectorDeliveredService;
    }

    /**
     * Same id and name as createDeliveredService, plus the outcomes converted by createOutcomes,
     * which gives an empty list when the entity returns null.
     */
    public static DeliveredServiceConfiguration createDeliveredServiceConfiguration(DeliveredServiceJpa fromDeliveredService) {
        DeliveredServiceConfiguration connectorDeliveredService = new DeliveredServiceConfiguration();
        connectorDeliveredService.setId(fromDeliveredService.getOrigId());
        connectorDeliveredService.setName(fromDeliveredService.getName());
        connectorDeliveredService.setOutcomes(createOutcomes(fromDeliveredService.getOutcomes()));
        return connectorDeliveredService;
    }
}
