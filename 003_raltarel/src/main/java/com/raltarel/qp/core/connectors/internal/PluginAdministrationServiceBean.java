/*
 * Implements the plugin REST resource on top of PluginManager. Reads and deletes look the plugin
 * up by name first and answer 404 when it is absent. Listing gathers the plugins of three plugin
 * types into one list of DTOs. Creation adds the plugin and then reads it back by name. Updates
 * copy a fixed set of fields onto a fresh PluginJpa built from the stored plugin and save it
 * through the manager.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginDTO;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.plugins.PluginManager;
import com.raltarel.qp.core.plugins.domain.PluginJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless
@Local(PluginAdministrationService.class)
public class PluginAdministrationServiceBean implements PluginAdministrationService {
	
	@EJB
	private PluginManager pluginManager;
	
	@Override
	public Response getPlugin(String name) throws QException {
		// A null result is the only not-found signal used here; it becomes a 404 with no body.
		Plugin p = pluginManager.getPlugin(name);
		if (p == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(new PluginDTO(p)).build();
	}


	@Override
	public Response deletePlugin(String name) throws QException {
		Plugin p = pluginManager.getPlugin(name);
		if (p == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// Deletion happens only after the lookup above has found the plugin, so an unknown name
		// gives 404 rather than reaching the manager.
		pluginManager.delete(name);
		return Response.ok().build();
	}

	@Override
	public Response getPlugins() throws QException {
		// Collects segmentation rules, then calling rules, then rule conditions, and the response
		// keeps that order; plugins of any other type are not listed.
		List<Plugin> plugins = new ArrayList<Plugin>();
		plugins.addAll(pluginManager.getPlugins(PluginType.SEGMENTATION_RULE));
		plugins.addAll(pluginManager.getPlugins(PluginType.CALLING_RULE));
		plugins.addAll(pluginManager.getPlugins(PluginType.RULE_CONDITION));
		List<PluginDTO> pluginDTOList = new ArrayList<PluginDTO>();
		for (Plugin p : plugins) {
			PluginDTO dto = new PluginDTO(p);
			pluginDTOList.add(dto);
		}
		return Response.ok(pluginDTOList).build(); 
	}

	@Override
	public Response createPlugin(PluginDTO plugin) throws QException {
		pluginManager.add(plugin);
		// The reply is built by reading the plugin back by its name, so it reflects what was
		// stored, or is a 404 if nothing is found under that name.
		return getPlugin(plugin.getName());
	}





	@Override
	public Response updatePlugin(String name, PluginDTO plugin)
			throws QException {
		Plugin existing = pluginManager.getPlugin(name);
		if(existing == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		if(existing instanceof PluginJpa) {
			// Copies the stored plugin, then overwrites only implementation, implementation type,
			// plugin type and parameters from the body; other fields, such as the name, keep their
			// stored values.
			PluginJpa jpa = new PluginJpa(existing);
            jpa.setImplementation(plugin.getImplementation());
            jpa.setImplementationType(plugin.getImplementationType());
            jpa.setPluginType(plugin.getPluginType());
            jpa.setParameters(plugin.getParameters());
            Plugin p = pluginManager.update(jpa);
	        return Response.ok(new PluginDTO(p)).build();
		}
		
		// A stored plugin that is not a PluginJpa is left untouched and the reply is 304 Not
		// Modified.
		return Response.notModified().build();
		

	}

}
