/*
 * Checks the parameter list of a parsed unit template. Checks run in a fixed order and the first
 * failure throws a QException. A failure code tells which rule broke, and its arguments give the
 * parameter's position, id or label. The order matters for those arguments. Ids are checked before
 * labels, so the label error can name the id. Labels are checked before regexps, types and levels,
 * so their errors always carry a label. No state is kept, so one instance can validate any number
 * of templates.
 */
package com.raltarel.q.administration.api;

import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UnitTemplateXmlValidator {

	public void validate(UnitXml unitXml) throws QException {
		List<UnitParameterXml> unitParameters = unitXml.getUnitParameters();
		validateParameterIds(unitParameters);
		validateParametersUnique(unitParameters);
		validateParameterLabels(unitParameters);
		validateParameterRegExps(unitParameters);
		validateParameterTypes(unitParameters);
		validateExpectedReadWriteLevels(unitParameters);
	}

	private void validateParameterIds(List<UnitParameterXml> unitParameters) throws QException {
		// The count is 1-based and is reported in place of the missing id.
		int i = 1;
		for (UnitParameterXml xml : unitParameters) {
			if (xml.getId() == null) {
				throw new QException(QExceptionCode.E5080, new String[]{i + ""});
			}
			i++;
		}
	}

	private void validateParameterLabels(List<UnitParameterXml> unitParameters) throws QException {
		for (UnitParameterXml xml : unitParameters) {
			if (xml.getLabel() == null) {
				throw new QException(QExceptionCode.E5079, new String[]{xml.getId()});
			}
		}
	}

	private void validateParameterTypes(List<UnitParameterXml> unitParameters) throws QException {
		for (UnitParameterXml xml : unitParameters) {
			if (xml.getType() == null) {
				throw new QException(QExceptionCode.E5075, new String[]{xml.getLabel()});
			}
		}
	}

	private void validateExpectedReadWriteLevels(List<UnitParameterXml> unitParameters) throws QException {

		for (UnitParameterXml xml : unitParameters) {
			// A read level passes when it holds "global", "profile" or "branch" anywhere, ignoring
			// case. A comma list such as "Global,other" passes this test as a whole.
			if (xml.getReadLevel() != null && !isValidReadWriteLevel(xml.getReadLevel())) {
				throw new QException(QExceptionCode.E5070, new String[]{xml.getLabel(), xml.getReadLevel()});
			}

			// Each comma-separated part must then pass on its own, so "global,branch" is accepted
			// and "global,other" fails with E5070.
			if (xml.getReadLevel() != null && xml.getReadLevel().contains(",")) {
				String[] levels = xml.getReadLevel().split(",");
				for (String level : levels) {
					if (!isValidReadWriteLevel(level)) {
						throw new QException(QExceptionCode.E5070, new String[]{xml.getLabel(), xml.getReadLevel()});
					}
				}
			}

			if (xml.getWriteLevel() != null && !isValidReadWriteLevel(xml.getWriteLevel())) {
				throw new QException(QExceptionCode.E5071, new String[]{xml.getLabel(), xml.getWriteLevel()});
			}

			// A write level must be a single value: "global,branch" passes the keyword test but is
			// rejected here with E5072.
			if (xml.getWriteLevel() != null && xml.getWriteLevel().contains(",")) {
				throw new QException(QExceptionCode.E5072, new String[]{xml.getLabel(), xml.getWriteLevel()});
			}

		}

	}

	/**
	 * This is a substring test, so values such as "branches" are accepted too.
	 */
	private boolean isValidReadWriteLevel(String level) {
		return level.toLowerCase().contains("global") || level.toLowerCase().contains("profile") || level.toLowerCase().contains("branch");
	}

	private void validateParametersUnique(List<UnitParameterXml> unitParameters) throws QException {
		Set<UnitParameterXml> uniqueParams = new HashSet<UnitParameterXml>();
		uniqueParams.addAll(unitParameters);
		// The HashSet drops elements that the element type's equals and hashCode report as
		// duplicates. A size difference such as 3 versus 2 therefore means at least one duplicate.
		if (unitParameters.size() != uniqueParams.size()) {
			throw new QException(QExceptionCode.E5068);
		}
	}

	private void validateParameterRegExps(List<UnitParameterXml> unitParameters) throws QException {
		for (UnitParameterXml xml : unitParameters) {
			// Null, empty or whitespace-only expressions are skipped. Any other expression is
			// compiled only to check its syntax, and the compiled pattern is discarded.
			if (xml.getRegExp() != null && xml.getRegExp().trim().length() > 0) {
				try {
					Pattern.compile(xml.getRegExp());
				} catch (PatternSyntaxException e) {
					throw new QException(QExceptionCode.E5069, new String[]{xml.getLabel(), xml.getRegExp()});
				}
			}
		}

	}

}
