/*
 * Static helpers that decide whether a parameter is readable or writable at a permission level,
 * and turn a parameter's stored value into the display labels of the matching options.
 */
package com.raltarel.qp.common.client.widget.unit;

import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

public class UnitParameterUtil {

    public static boolean isWriteAllowed(UnitParameterUI param, String level) {
        if (param.getWriteLevel() == null) {
            return false;
        }

        // Only the stored level is lowercased, so a level passed in mixed case may not match. With
        // write level "Admin,Operator", "operator" gives true and "Operator" gives false. A null
        // write level means no write access.
        return param.getWriteLevel().toLowerCase().contains(level);
    }

    public static boolean isReadAllowed(UnitParameterUI param, String level) {
        if (param.getReadLevel() == null) {
            return false;
        }

        return param.getReadLevel().toLowerCase().contains(level);
    }

    public static String getSelectedOptionValue(UnitParameterUI param) {
    	StringBuffer buf = new StringBuffer();
    	// Values are split on commas only for a multi-select value that contains one. Each part is
    	// looked up in turn, values with no matching option are dropped, and the labels keep the
    	// order of the value. With options a→Alpha and b→Beta, value "b,a" gives "Beta,Alpha" and
    	// a single "c" gives "".
    	if (param.isMultiSelect() && param.getValue().contains(",")) {
    		String [] values = param.getValue().split(",");
    		for (String value : values) {
    			for (UnitParamOptionUI opt : param.getOptions()) {
    				if (opt.getValue().equals(value)) {
    					buf.append(opt.getLabel() + ",");
    				}
    			}	
    		}
    	} else {
			for (UnitParamOptionUI opt : param.getOptions()) {
				if (opt.getValue().equals(param.getValue())) {
					buf.append(opt.getLabel() + ",");
				}
			}
    	}
    	// Drops the comma after the last label.
    	if (buf.length() > 0) {
    		buf.setLength(buf.length()-1);
    	}
    	return buf.toString();
    }
    
    /**
     * Works like getSelectedOptionValue, but matches against the fetched select items instead of
     * the parameter's own options.
     */
    public static String getSelectedSelectItemUIValues(UnitParameterUI param, List<SelectItemUI> list) {
    	StringBuffer buf = new StringBuffer();
    	if (param.isMultiSelect() && param.getValue().contains(",")) {
    		String [] values = param.getValue().split(",");
    		for (String value : values) {
    			for (SelectItemUI opt : list) {
    				if (opt.getValue().equals(value)) {
    					buf.append(opt.getLabel() + ",");
    				}
    			}	
    		}
    	} else {
			for (SelectItemUI opt : list) {
				if (opt.getValue().equals(param.getValue())) {
					buf.append(opt.getLabel() + ",");
				}
			}
    	}
    	if (buf.length() > 0) {
    		buf.setLength(buf.length()-1);
    	}
    	return buf.toString();
    }    
}
