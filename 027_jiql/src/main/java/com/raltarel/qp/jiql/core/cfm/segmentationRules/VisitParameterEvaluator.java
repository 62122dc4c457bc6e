/*
 * Segmentation condition that matches when one named visit parameter equals any entry in a
 * comma-separated list of allowed values. setParameters takes the key and the list from a JSON
 * object, setVisit supplies the visit, and evaluate compares them. Failures in either step are
 * logged, and evaluate then answers false.
 */
package com.raltarel.qp.jiql.core.cfm.segmentationRules;

import com.raltarel.qp.api.cfm.CfmVisit;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.cfm.SegmentationConditionEvaluator;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitParameterEvaluator implements SegmentationConditionEvaluator {

    private final Logger log = LoggerFactory.getLogger(VisitParameterEvaluator.class);
    private CfmVisit visit;
    private String key;
    private String[] values;

    @Override
    public void setVisit(CfmVisit visit) {
        this.visit = visit;
    }

    @Override
    public void setParameters(String parameters) {
        try {
            Map<String, String> parameterMap = JsonUtil.convert(parameters, HashMap.class);
            Iterator<String> keyIterator = parameterMap.keySet().iterator();
            // Only one key is used; if the JSON object has several, HashMap iteration order
            // decides which one.
            if (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                key = mapKey;
            }

            // With an empty object, key stays null, the lookup gives null and split throws, which
            // lands in the catch block.
            String parameterValue = parameterMap.get(key);
            values = parameterValue.split(",");
        } catch (Exception e) {
            log.error("Failed set parameters for the VisitParameterEvaluator. Value of parameters :" + parameters + ". Error message: " + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
        }
    }

    @Override
    public void setTimeZone(String timeZone) {

    }

    @Override
    public void setQueueType(QueueType queueType) {

    }

    @Override
    public boolean evaluate() {
        try {
            if (visit.getParameterMap() != null && visit.getParameterMap().get(key) != null) {
                // A parameter value that is not a String fails this cast and ends in the catch
                // block as false.
                String parameter = (String) visit.getParameterMap().get(key);
                for (int i = 0; i < values.length; i++) {
                    // Both sides are trimmed and compared ignoring case, so allowed values "en,
                    // SV" match a visit parameter " sv".
                    String value = values[i].trim();
                    if (value.equalsIgnoreCase(parameter.trim())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to evaluate VisitParameterEvaluator. The following error occured :" + e.getMessage());
            ExceptionUtil.getQStackTrace(e).printStackTrace();
            return false;
        }
    }
}
