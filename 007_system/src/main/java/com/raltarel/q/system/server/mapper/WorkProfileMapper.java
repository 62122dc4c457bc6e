/*
 * Converts work profiles between DTO and UI, with RuleMapper handling each calling rule.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.CallingRuleUI;
import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.WorkProfileDto;

import java.util.List;

public class WorkProfileMapper {

	private RuleMapper ruleMapper = new RuleMapper();

	public WorkProfileDto uiToDto(WorkProfileUI ui) {

		WorkProfileDto workProfileDto = new WorkProfileDto();

		workProfileDto.setId(ui.getId());
		workProfileDto.setName(ui.getName());
		// The default rule is sent first and the exceptions follow it in the same flat list.
		List<CallingRuleDto> rules = ruleMapper.callingRulesToDto(ui.getDefaultRule(), ui.getExceptionRules());
		workProfileDto.setRules(rules);

		return workProfileDto;
	}

	public WorkProfileUI dtoToUi(WorkProfileDto dto, List<QueueUI> allQueues) {
		WorkProfileUI ui = new WorkProfileUI();

		ui.setId(dto.getId());
		ui.setName(dto.getName());

		for (CallingRuleDto rule : dto.getRules()) {

			// A rule without conditions becomes the default. If several rules have none, the last
			// one wins and the earlier ones are not kept anywhere.
			if (rule.getConditions().isEmpty()) {

				// allQueues must already hold the profile's queues, or every queue that is not a
				// pool is dropped from the rule.
				CallingRuleUI defaultRule = ruleMapper.callingRuleToUi(rule, allQueues);
				ui.setDefaultRule(defaultRule);

			} else {

				CallingRuleUI exceptionRule = ruleMapper.callingRuleToUi(rule, allQueues);
				ui.getExceptionRules().add(exceptionRule);
			}
		}

		return ui;
	}

}
