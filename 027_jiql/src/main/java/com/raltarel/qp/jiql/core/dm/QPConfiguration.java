/*
 * Holds configuration values as a map from parameter name to a Serializable value. The map is
 * built from typed XML unit parameters, a JSON string, an existing map or nothing. The XML
 * constructor converts each value by its declared type: point, service, queue, device controller
 * and work profile types become lists of integers, numeric and boolean types become Integer,
 * Double or Boolean, and the rest stay strings. After construction the map is read with get and
 * getParameterNames, changed with set, exposed as-is by getAsMap and rendered as JSON by toString.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that holds configuration properties.
 * 
 */
public class QPConfiguration implements Configuration {
    private static final long serialVersionUID = 1L;

    private Map<String, Serializable> config;

    /**
     * Extract configuration options from the list of options and map the _type_.
     */
    public QPConfiguration(List<JiqlUnitParameterXml> params) throws QException {
        config = new HashMap<String, Serializable>();
        // When two parameters share a name, the later one overwrites the earlier in the map.
        for (JiqlUnitParameterXml param : params) {
            try {
                if (param.getType() != null) {
                    switch (param.getType()) {
                    case ServicePoint:
                    case PresentationPoint:
                    case EntryPoint:
                        config.put(param.getName(), asList(param.getValue()));
                        break;
                    case SurfaceApplication:
                        config.put(param.getName(), param.getValue());
                        break;
                    case IdCode:
                        config.put(param.getName(), new Integer(param.getValue()));
                        break;
                    case SubIdCode:
                        config.put(param.getName(), new Integer(param.getValue()));
                        break;
                    case Service:
                        config.put(param.getName(), asList(param.getValue()));
                        break;
                    case Queue:
                        config.put(param.getName(), asList(param.getValue()));
                        break;
                    case DeviceController:
                        config.put(param.getName(), asList(param.getValue()));
                        break;
                    case Integer:
                        config.put(param.getName(), new Integer(param.getValue()));
                        break;
                    case Double:
                        config.put(param.getName(), new Double(param.getValue()));
                        break;
                    case Boolean:
                        // Boolean.valueOf never throws: any text other than "true", in any letter
                        // case, gives false.
                        config.put(param.getName(), Boolean.valueOf(param.getValue()));
                        break;
                    case WorkProfile:
                        config.put(param.getName(), asList(param.getValue()));
                        break;
                    case TicketTemplate:
                        config.put(param.getName(), param.getValue());
                        break;
                    default:
                        config.put(param.getName(), param.getValue());
                        break;
                    }
                }
                else {
                    config.put(param.getName(), param.getValue());
                }
            } catch (Exception e) {
                // Any conversion failure, such as a NumberFormatException from "abc" on an Integer
                // type, stops the whole build and is rethrown as QException E5132 carrying the
                // parameter's name, type and value.
                throw new QException(QExceptionCode.E5132, new String[] { param.getName(), param.getType().toString(),
                        param.getValue() });
            }
        }
    }

    /**
     * Helper method for handling fields that support multiple values separated by comma (",").
     * 
     * @param value
     * @return list of integers.
     */
    private ArrayList<Integer> asList(String value) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // A null or blank value yields an empty list rather than an error.
        if (value != null && value.trim().length() > 0) {
            if (value.contains(",")) {
                String[] values = value.split(",");
                for (String s : values) {
                    // Each piece is trimmed, so "1, 2,3" gives [1, 2, 3]; an empty piece, as in
                    // "1,,2", makes parseInt throw.
                    list.add(Integer.parseInt(s.trim()));
                }
            }
            else {
                // The single-value path does not trim, so the string must already be a bare
                // integer such as "7".
                list.add(Integer.parseInt(value));
            }
        }
        return list;
    }

    public QPConfiguration() {
        config = new HashMap<String, Serializable>();
    }

    public QPConfiguration(String json) {
        if (json == null) {
            config = new HashMap<String, Serializable>();
        }
        else {
            config = (HashMap) JsonUtil.convert(json, Map.class);
        }
    }

    public QPConfiguration(Map<String, Serializable> config) {
        // The given map itself is kept, not copied, so later changes through set show up in the
        // caller's map, and the reverse.
        this.config = config;
    }

    @Override
    public Serializable get(String key) {
        return config.get(key);
    }

    @Override
    public java.util.List<String> getParameterNames() {
        // Returns a fresh list, so changing it does not alter the configuration.
        return new ArrayList<String>(config.keySet());
    }

    public void set(String key, Serializable value) {
        config.put(key, value);
    }

    public Map<String, Serializable> getAsMap() {
        // Returns the live map; writes to it change this configuration.
        return config;
    }

    @Override
    public String toString() {
        return JsonUtil.convert(config);

    }

}
