package com.raltarel.qp.core.widget.connector;

import java.io.IOException;
import java.util.HashMap;

/**
 * This interface defines the general Wookie Server API, to be used within the
 * system.
 */
public interface IWookieConnectorService {

	/**
	 * Set new connection to Wookie Server
	 * 
	 * @param connection
	 *            Wookie connection to create/update
	 * @throws WookieConnectorException
	 */
	 void setConnection(WookieServerConnection connection) throws WookieConnectorException;

	/**
	 * Returns Wookie Server connection
	 * 
	 * @return Connection
	 */
	 WookieServerConnection getConnection();

	/**
	 * Returns the current logged in user
	 * 
	 * @return User
	 */
	 User getCurrentUser();

	/**
	 * Sets the current logged in user
	 * 
	 * @param user
	 */
	 void setCurrentUser(User user);

	/**
	 * Create a new User on Wookie Server with the given userId
	 * 
	 * 
	 * @param uid
	 *            user Id to create
	 * @return a {@link User} with the just registered id and name.
	 */
	 User getUser(String uid);

	/**
	 * Returns Wookie Widget Instance by widget template and instanceId on
	 * Wookie Server
	 * 
	 * @param widget
	 * @param instanceId
	 * @return Wookie widget instance
	 * @throws WookieConnectorException
	 * @throws IOException
	 */
	 WidgetInstance getOrCreateInstance(Widget widget, String instanceId) throws IOException, WookieConnectorException;

	/**
	 * Returns Wookie Widget Instance by widgetId and instanceId on Wookie Server
	 * 
	 * @param widgetId
	 *            to identify which widget to use
	 * @param instanceId
	 *            to identify what instance to return
	 * @return Wookie widget instance
	 * @throws IOException 
	 */
	 WidgetInstance getOrCreateInstance(String widgetId, String instanceId) throws IOException, WookieConnectorException;

	/**
	 * Add participant to a Widget Instance
	 * 
	 * @param instance
	 *            widget instance to add the user
	 * @param user
	 *            user to attach to a widget instance
	 * @throws WookieConnectorException
	 */
	 void addParticipant(WidgetInstance instance, User user)
			throws WookieConnectorException;

	/**
	 * Retrieve list of available/defined widget templates from Wookie Server
	 * 
	 * @param technologyType
	 *            filter returned widget templates to only include those with
	 *            this technology.
	 * @return mapping of widget templates
	 * @throws WookieConnectorException
	 */
	 HashMap<String, Widget> getAvailableWidgets(String technologyType) throws WookieConnectorException;
	 
	 /**
	  * Get registered widget instances that are served by Wookie
	  * @return
	  */
	 WidgetInstances getInstances();

}
