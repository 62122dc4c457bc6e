/*
 * Converts queue rules between server DTOs and UI models in both directions, passing each queue to
 * a QueueMapper and copying rule conditions field by field. Segmentation rules going to the UI
 * register their queues in the queuing profile's shared queue list and name set. Calling rules
 * coming to the UI look their queues up in such a list, so those lists must be filled first for
 * the lookups to hit. Going back to the server, deleted segmentation rules become a set of ids,
 * and calling rules become one list with the default rule at its head.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.q.system.shared.domain.cfm.SegmentationRuleUI;
import com.raltarel.q.system.shared.domain.cfm.rules.CallingRuleUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleConditionUI;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.CallingRuleDto;
import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.api.domain.RuleConditionDto;
import com.raltarel.qp.api.domain.SegmentationDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RuleMapper {

	/**
	 * One QueueMapper instance serves every queue conversion in both directions.
	 */
	private QueueMapper queueMapper = new QueueMapper();

	public List<SegmentationRuleUI> segmentationRulesToUi(List<SegmentationDto> dtos, QueuingProfileUI queuingProfile) {

		List<SegmentationRuleUI> uis = new ArrayList<>();

		for (SegmentationDto dto : dtos) {

			SegmentationRuleUI ui = new SegmentationRuleUI();

			ui.setId(dto.getId());
			ui.setName(dto.getName());

			List<RuleConditionUI> conditions = conditionsToUi(dto.getConditions());
			ui.setConditions(conditions);

			QueueUI queue = queueMapper.dtoToUi(dto.getQueue());
			// Registers the converted queue in the profile's shared list and name set.
			// callingRuleToUi later resolves calling-rule queues against such a list, so a queue
			// left out here is dropped there, or rebuilt as a separate object if it is a pool.
			queuingProfile.getAllQueues().add(queue);
			queuingProfile.getUsedQueueNames().add(queue.getName());
			ui.setQueue(queue);

			uis.add(ui);
		}

		return uis;
	}

	public List<SegmentationDto> segmentationRulesToDto(List<SegmentationRuleUI> uis, Set<Integer> toDelete) {
		List<SegmentationDto> dtos = new ArrayList<>();

		for (SegmentationRuleUI ui : uis) {
			// There are three cases. A deleted rule with an id already exists on the server, so
			// only its id goes into toDelete. A live rule is converted whether or not it has an
			// id, and a null id marks a new rule. A deleted rule with no id was never saved and is
			// simply skipped.
			if (ui.getId() != null && ui.isDeleted()) {
				// is from server and should be deleted

				toDelete.add(ui.getId());

			} else if (!ui.isDeleted()) {
				// is not deleted

				SegmentationDto dto = new SegmentationDto();

				dto.setId(ui.getId());
				dto.setName(ui.getName());

				// -- conditions --

				List<RuleConditionDto> conditionDtos = conditionsToDto(ui.getConditions());
				dto.setConditions(conditionDtos);

				// -- queue --

				QueueDTO queue = queueMapper.uiToDto(ui.getQueue());
				dto.setQueue(queue);

				dtos.add(dto);
			}
		}

		return dtos;
	}

	public List<CallingRuleDto> callingRulesToDto(CallingRuleUI defaultRule, List<CallingRuleUI> exceptionRules) {
		List<CallingRuleDto> rules = new ArrayList<>();

		// The default rule always comes first, followed by the exception rules in their given
		// order.
		CallingRuleDto defaultRuleDto = callingRuleToDto(defaultRule);
		rules.add(defaultRuleDto);

		for (CallingRuleUI exceptionRule : exceptionRules) {

			CallingRuleDto exceptionRuleDto = callingRuleToDto(exceptionRule);
			rules.add(exceptionRuleDto);
		}
		return rules;
	}

	public CallingRuleUI callingRuleToUi(CallingRuleDto rule, List<QueueUI> allQueues) {
		CallingRuleUI callingRuleUI = new CallingRuleUI();

		callingRuleUI.setId(rule.getId());

		callingRuleUI.setActionId(rule.getActionId());

		for (QueueDTO queueDto : rule.getQueues()) {

			// look for identical queue in allQueues
			QueueUI queue = new QueueUI();
			queue.setId(queueDto.getId());

			// indexOf compares with QueueUI.equals against a probe that holds only the id, so
			// whether a match is found depends on how equals treats the id. On a hit, the rule
			// reuses the instance already in allQueues, so the rule and the profile share one
			// object.
			int allQueueIndex = allQueues.indexOf(queue);

			if (allQueueIndex >= 0) {
				queue = allQueues.get(allQueueIndex);

				callingRuleUI.getQueues().add(queue);

			} else if (queueDto.getType() == QueueType.USER_POOL || queueDto.getType() == QueueType.SERVICE_POINT_POOL) {

				// An unmatched queue is kept only if it is one of the two pool types, and then as
				// a fresh instance. Any other unmatched queue is left out of the rule.
				callingRuleUI.getQueues().add(queueMapper.dtoToUi(queueDto));
			}
		}

		List<RuleConditionUI> conditions = conditionsToUi(rule.getConditions());
		callingRuleUI.setConditions(conditions);
		return callingRuleUI;
	}

	private CallingRuleDto callingRuleToDto(CallingRuleUI ui) {
		CallingRuleDto dto = new CallingRuleDto();
		// -- queues --
		List<QueueDTO> queues = new ArrayList<>();
		for (QueueUI queueUi : ui.getQueues()) {
			
			QueueDTO queueDto = queueMapper.uiToDto(queueUi);
			queues.add(queueDto);
		}

		// -- basic --
		dto.setId(ui.getId());
		dto.setQueues(queues);
		dto.setActionId(ui.getActionId());

		// -- conditions --
		List<RuleConditionDto> conditionDtos = conditionsToDto(ui.getConditions());
		dto.setConditions(conditionDtos);

		return dto;
	}

	/**
	 * Copies id, condition template id and values one to one, keeping order. An empty input gives
	 * an empty list, and conditionsToDto is the mirror of this method.
	 */
	private List<RuleConditionUI> conditionsToUi(List<RuleConditionDto> dtos) {

		List<RuleConditionUI> uis = new ArrayList<>();

		for (RuleConditionDto dto : dtos) {
			RuleConditionUI ui = new RuleConditionUI();

			ui.setId(dto.getId());
			ui.setConditionTemplateId(dto.getConditionTemplateId());
			ui.setValues(dto.getValues());

			uis.add(ui);
		}

		return uis;
	}

	private List<RuleConditionDto> conditionsToDto(List<RuleConditionUI> uis) {
		List<RuleConditionDto> conditionDtos = new ArrayList<>();
		for (RuleConditionUI conditionUi : uis) {

			RuleConditionDto conditionDto = new RuleConditionDto();

			conditionDto.setId(conditionUi.getId());
			conditionDto.setConditionTemplateId(conditionUi.getConditionTemplateId());
			conditionDto.setValues(conditionUi.getValues());

			conditionDtos.add(conditionDto);
		}
		return conditionDtos;
	}
}
