package com.raltarel.qp.jiql.core.cfm;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates parameter values by adding and subtracting the numeric parts of
 * a parameter and concatenating the rest.
 */
public class UnitParamUtil {

	/**
	 * If in a unit input parameter there is a parameter sign. E.g.
	 * +paramAndValue, then it stands inside this Param.
	 */
	private enum PARAM_SIGN {
		PLUS, MINUS
	}

	/**
	 * Which is the param object type
	 */
	private enum PARAM_TYPE {
		INT, STRING
	}

	/**
	 * This takes care of a param
	 */
	private class Param {
		private PARAM_SIGN sign;
		private PARAM_TYPE type;
		private Object val;

		/**
		 * Constructor
		 *
		 * @param sign
		 * @param val
		 */
		public Param(PARAM_SIGN sign, String val) {
			this.sign = sign;
			try {
					// Any piece that is not a whole int, including an empty string or one with
					// spaces, becomes a STRING.
					Integer intVal = new Integer(val);
					this.val = intVal;
					this.type = PARAM_TYPE.INT;
			} catch (Exception e) {
				this.val = val;
				this.type = PARAM_TYPE.STRING;
			}
		}

		/**
		 * @return the sign
		 */
		public PARAM_SIGN getSign() {
			return sign;
		}

		/**
		 * @return the type
		 */
		public PARAM_TYPE getType() {
			return type;
		}

		/**
		 * @return the val
		 */
		public Object getVal() {
			return val;
		}

		/**
		 * Set the new val
		 *
		 * @param val
		 */
		public void setVal(Object val) {
			this.val = val;
		}
	}

	/**
	 * Calculate a param value.
	 *
	 * @param parameter
	 *            In the shape of xxxyyy+85
	 * @return Returns a string like xxxyyy85
	 */
	public String calculateParameterValue(String parameter) {
		List<Param> paramList = new ArrayList<Param>();
		// Example: "abc+5-2" splits to [abc, +5, -2]. The list is reduced to [abc, 3], giving
		// "abc3". "10+5" gives "15".
		splitOnPlusSign(parameter, paramList);
		String ret = "";

		ret = concatenateParams(ret, paramList);

		return ret;
	}

	/**
	 * Split the parameter and put in param list
	 *
	 * @param parameter
	 * @param paramList
	 */
	protected void splitOnPlusSign(String parameter, List<Param> paramList) {
		String[] parameterArr = parameter.split("\\+");
		for (int i = 0; i < parameterArr.length; i++) {
			splitOnMinusSign(parameterArr[i], paramList);
		}
	}

	/**
	 * Split the parameter and put in param list, takes care af PARAM_SIGN
	 * MINUS.
	 *
	 * @param parameter
	 * @param paramList
	 */
	protected void splitOnMinusSign(String parameter, List<Param> paramList) {
		// The first piece is always PLUS and every later piece MINUS: "5-2" becomes +5, -2.
		String[] parameterArr = parameter.split("\\-");
		Param plusParam = new Param(PARAM_SIGN.PLUS, parameterArr[0]);
		paramList.add(plusParam);
		if (parameterArr.length > 1) {
			for (int i = 1; i < parameterArr.length; i++) {
				Param minusParam = new Param(PARAM_SIGN.MINUS, parameterArr[i]);
				paramList.add(minusParam);
			}
		}
	}

	/**
	 * All params are stitched together
	 *
	 * @param ret
	 *            Return string
	 * @param paramList
	 *            Param list for this level.
	 * @return Return string
	 */
	private String concatenateParams(String ret, List<Param> paramList) {
		if (paramList != null && paramList.size() > 0) {
			// A leading text piece, or the last remaining piece, is appended as is, and its sign
			// is dropped.
			if (paramList.size() == 1 || paramList.get(0).getType() == PARAM_TYPE.STRING) {
				ret += getParamVal(paramList.get(0));
				paramList.remove(0);
			} else if (paramList.get(1).getType() == PARAM_TYPE.INT) {
				int intVal = 0;
				if (paramList.get(1).getSign() == PARAM_SIGN.PLUS) {

					// Two leading ints are folded into the first one, so a run like 1+2+3 reduces
					// step by step. Overflow wraps silently.
					intVal = ((Integer) paramList.get(0).getVal()).intValue()
							+ ((Integer) paramList.get(1).getVal()).intValue();
				} else {
					intVal = ((Integer) paramList.get(0).getVal()).intValue()
							- ((Integer) paramList.get(1).getVal()).intValue();
				}
				paramList.get(0).setVal(new Integer(intVal));
				paramList.remove(1);
			} else {
				// An int followed by text: both are appended and the text's sign is lost, e.g.
				// "5-b" gives "5b".
				ret += getParamVal(paramList.get(0));
				ret += getParamVal(paramList.get(1));
				paramList.remove(0);
				paramList.remove(0);
			}
			// Consumes paramList as it goes, one recursion level per step.
			ret = concatenateParams(ret, paramList);
		}

		return ret;
	}

	/**
	 * Get value as a string
	 *
	 * @param param
	 * @return As string
	 */
	private String getParamVal(Param param) {
		if (param.getType() == PARAM_TYPE.STRING) {
			return (String) param.getVal();
		} else {
			return ((Integer) param.getVal()).toString();
		}
	}
}
