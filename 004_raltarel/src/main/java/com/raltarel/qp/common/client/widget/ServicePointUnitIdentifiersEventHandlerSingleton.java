/*
 * Process-wide relay that registers one handler for ServicePointUnitIdentifiersEvent and forwards
 * each event to every subscribed unit identifier select widget. All of its state is static: the
 * lazily created instance, the bound bus, its registration and the subscriber list. Widgets call
 * initHandlerIfRequired and then addSubscriber. Only the first bus passed in is bound, until
 * resetHandler removes the registration and forgets both the bus and all subscribers.
 */
package com.raltarel.qp.common.client.widget;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

import java.util.ArrayList;
import java.util.List;

public class ServicePointUnitIdentifiersEventHandlerSingleton implements ServicePointUnitIdentifiersEventHandler {
	
	private static ServicePointUnitIdentifiersEventHandlerSingleton instance = null;
	private static HandlerRegistration handlerRegistration = null;
	/**
	 * Non-null once a bus is bound, and it serves as the flag that blocks a second registration.
	 */
	private static EventBus eventBus = null;
	
	private static List<UnitIdentifierSelectParameterWidget> subscribers = new ArrayList<UnitIdentifierSelectParameterWidget>();
	
	private ServicePointUnitIdentifiersEventHandlerSingleton() {}

	@Override
	public void updatePresentationPointUnitIdentifiers(List<UnitIdentifierUI> unitIdentifiers) {
		for ( UnitIdentifierSelectParameterWidget widget : subscribers ) {
			widget.updateOptions( unitIdentifiers );
		}
	}
	
	@Override
	public void identifierRenamed(String oldName, String newName) {
		for ( SelectParameterWidget widget : subscribers ) {
			widget.renameOptionLabel(oldName, newName);
		}
	}



	public static ServicePointUnitIdentifiersEventHandlerSingleton getInstance() {
		if(instance == null) {
			instance = new ServicePointUnitIdentifiersEventHandlerSingleton();
		}
		return instance;
	}
	

	public void initHandlerIfRequired(EventBus eventBus) {
		// While a bus is recorded, later calls are ignored, including calls that pass a different
		// bus.
		if ( ServicePointUnitIdentifiersEventHandlerSingleton.eventBus == null ) {
			ServicePointUnitIdentifiersEventHandlerSingleton.eventBus = eventBus;
			bindHandler();
		}
	}
	
	
	private void bindHandler() {
		handlerRegistration = eventBus.addHandler(ServicePointUnitIdentifiersEvent.TYPE, this);
	}

	
	public static void resetHandler() {
		// Does nothing unless a registration exists, so subscribers are kept if no bus was ever
		// bound.
		if ( handlerRegistration != null ) {
			handlerRegistration.removeHandler();
			handlerRegistration = null;
			eventBus = null;
			subscribers.clear();
		}
	}


	public void addSubscriber(UnitIdentifierSelectParameterWidget widget) {
		// Duplicate adds are ignored, so each widget receives an event only once.
		if ( !subscribers.contains( widget ) ) {
			subscribers.add( widget );
		}
	}
	

}
