/*
 * Converts services between the server ServiceDTO and the UI models: a compact list row, the full
 * editable ServiceUI, and mapping items for delivered services and outcomes. The server stores the
 * target serving time as total seconds, while the UI shows minutes and zero-padded seconds, so
 * each direction splits or rebuilds it. The UI mapping is one flat list mixing delivered services,
 * each with outcome children, and top-level outcomes, and uiToDto sorts that list back into two
 * lists by type. System languages are also converted to their UI form here.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.ServiceMappingItemUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.api.domain.DeliveredServiceDto;
import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.common.shared.domain.TimeUI;
import com.raltarel.qp.core.domain.lang.LanguageDto;

import java.util.ArrayList;
import java.util.List;

public class ServiceMapper {
	
	private static final Object DEFAULT_LANGUAGE_FIXME = 1;

	public ServiceListRowUI dtoToRowUi(ServiceDTO dto) {
		ServiceListRowUI ui = new ServiceListRowUI();
		ui.setId(dto.getId());
		ui.setInternalName(dto.getInternalName());
		ui.setExternalName(dto.getExternalName());

		// Splits total seconds into whole minutes and a remainder, so 125 gives 2 and 5, and the 5
		// is padded below to "05". Minutes are never padded and may exceed 59.
		int minutes = dto.getTargetServingTime() / 60;
		int seconds = dto.getTargetServingTime() % 60;

		String minutesStr = Integer.toString(minutes);
		String secondsStr = Integer.toString(seconds);
		// Only a one-digit remainder needs padding, because for non-negative input the remainder
		// is 0 to 59.
		if (secondsStr.length() == 1) {
			secondsStr = "0" + secondsStr;
		}

		ui.setServingTime(new TimeUI(minutesStr, secondsStr));
		ui.setUsed(dto.isUsed());
		for (DeliveredServiceDto deliveredService : dto.getDeliveredServices()) {
			// Only the names of delivered services reach the row, and outcomes are not listed.
			ui.getDeliveredServices().add(deliveredService.getName());
		}
		return ui;
	}

	public ServiceDTO uiToDto(ServiceUI ui) {
		ServiceDTO dto = new ServiceDTO();
		dto.setId(ui.getId());
		dto.setInternalName(ui.getInternalName());
		dto.setInternalDescription(ui.getInternalDescription());
		dto.setExternalName(ui.getExternalName());
		dto.setExternalDescription(ui.getExternalDescription());

		// Both parts are parsed as decimal integers, so "2" and "05" give 2*60+5 = 125. A
		// non-numeric part makes parseInt throw NumberFormatException. Seconds above 59 are not
		// rejected and are simply added.
		int minutes = Integer.parseInt(ui.getTargetServingTime().getMinutes());
		int seconds = Integer.parseInt(ui.getTargetServingTime().getSeconds());

		int totalSeconds = (minutes * 60) + seconds;

		dto.setTargetServingTime(totalSeconds);

		dto.setTicketTemplateId(ui.getTicketTemplateId());

		dto.setMobileEnabled(ui.getMobileEnabled());

		dto.setBookingEnabled(ui.isBookingEnabled());
		
		List<DeliveredServiceDto> deliveredServices = new ArrayList<>();
		List<OutcomeDto> outcomes = new ArrayList<>();
		for (ServiceMappingItemUI item : ui.getMapping()) {

			// Items of any other type are ignored and not sent.
			if (item.getType().equals(ServiceMappingItemUI.Type.DELIVERED_SERVICE)) {
				// is delivered service

				DeliveredServiceDto deliveredService = uiMappingToDeliveredServiceDto(item);
				deliveredServices.add(deliveredService);

			} else if (item.getType().equals(ServiceMappingItemUI.Type.OUTCOME)) {
				// is outcome

				OutcomeDto outcome = uiMappingToOutcomeDto(item);
				outcomes.add(outcome);
			}
		}
		dto.setDeliveredServices(deliveredServices);
		dto.setOutcomes(outcomes);
		return dto;
	}

	private DeliveredServiceDto uiMappingToDeliveredServiceDto(ServiceMappingItemUI item) {
		DeliveredServiceDto dto = new DeliveredServiceDto();

		dto.setId(item.getId());
		dto.setName(item.getName());

		List<OutcomeDto> outcomes = new ArrayList<>();
		// Children of a delivered service are always converted as outcomes, whatever type they
		// carry themselves.
		for (ServiceMappingItemUI child : item.getChildren()) {

			OutcomeDto outcome = uiMappingToOutcomeDto(child);
			outcomes.add(outcome);
		}
		dto.setOutcomes(outcomes);

		return dto;
	}

	private OutcomeDto uiMappingToOutcomeDto(ServiceMappingItemUI item) {
		OutcomeDto dto = new OutcomeDto();

		dto.setId(item.getId());
		dto.setName(item.getName());

		return dto;
	}

	/**
	 * Builds the editable form. The mapping list receives all delivered services first, each with
	 * its outcomes as children, and then the top-level outcomes.
	 */
	public ServiceUI dtoToUi(ServiceDTO dto) {
		ServiceUI ui = new ServiceUI();

		ui.setId(dto.getId());
		ui.setInternalName(dto.getInternalName());
		ui.setInternalDescription(dto.getInternalDescription());
		ui.setExternalName(dto.getExternalName());
		ui.setExternalDescription(dto.getExternalDescription());

		ui.setMobileEnabled(dto.getMobileEnabled());

		ui.setBookingEnabled(dto.isBookingEnabled());

		// Uses the same split and padding as dtoToRowUi, so 60 seconds becomes "1" and "00".
		int minutes = dto.getTargetServingTime() / 60;
		int seconds = dto.getTargetServingTime() % 60;

		String minutesStr = Integer.toString(minutes);
		String secondsStr = Integer.toString(seconds);
		if (secondsStr.length() == 1) {
			secondsStr = "0" + secondsStr;
		}

		ui.setTargetServingTime(new TimeUI(minutesStr, secondsStr));

		ui.setTicketTemplateId(dto.getTicketTemplateId());

		List<ServiceMappingItemUI> deliveredServices = dtoDeliveredServicesToUi(dto.getDeliveredServices());
		ui.getMapping().addAll(deliveredServices);

		List<ServiceMappingItemUI> outcomes = dtoOutcomesToUi(dto.getOutcomes());
		ui.getMapping().addAll(outcomes);

		return ui;
	}

	/**
	 * Overload for languages that copies id, locale code, description and right-to-left flag for
	 * each entry, in order.
	 */
	public List<SystemLanguageUI> dtoToUi(List<LanguageDto> systemLanguagesDto) {
		List<SystemLanguageUI> uis = new ArrayList<>();

		for (LanguageDto dto : systemLanguagesDto) {

			SystemLanguageUI ui = new SystemLanguageUI();
			ui.setId(dto.getId());
			ui.setLocaleCode(dto.getLocaleCode());
			ui.setLanguageDescription(dto.getDescription());
			ui.setIsRtl(dto.isRtl());

			uis.add(ui);
		}
		return uis;
	}

	/**
	 * Each delivered service becomes a DELIVERED_SERVICE item whose children come from
	 * dtoOutcomesToUi, giving a two-level tree.
	 */
	protected List<ServiceMappingItemUI> dtoDeliveredServicesToUi(List<DeliveredServiceDto> dtos) {

		List<ServiceMappingItemUI> uis = new ArrayList<>();

		for (DeliveredServiceDto dto : dtos) {

			ServiceMappingItemUI ui = new ServiceMappingItemUI(ServiceMappingItemUI.Type.DELIVERED_SERVICE);

			ui.setId(dto.getId());
			ui.setName(dto.getName());

			List<ServiceMappingItemUI> outcomes = dtoOutcomesToUi(dto.getOutcomes());
			ui.getChildren().addAll(outcomes);

			uis.add(ui);
		}

		return uis;
	}

	protected List<ServiceMappingItemUI> dtoOutcomesToUi(List<OutcomeDto> dtos) {

		List<ServiceMappingItemUI> uis = new ArrayList<>();

		for (OutcomeDto outcomeDto : dtos) {

			ServiceMappingItemUI outcomeUi = new ServiceMappingItemUI(ServiceMappingItemUI.Type.OUTCOME);

			outcomeUi.setId(outcomeDto.getId());
			outcomeUi.setName(outcomeDto.getName());

			uis.add(outcomeUi);
		}

		return uis;
	}

}
