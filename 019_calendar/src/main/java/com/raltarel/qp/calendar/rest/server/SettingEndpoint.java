/*
 * Serves HTTP endpoints under /v1/settings for setting CRUD and search, plus a systemInformation
 * endpoint. Reads and searches go through SettingDao and the internal EntityMapper using the
 * request's query parameters. Create and update return the entity directly without the mapper.
 * Before storing, update merges the incoming JSON data into the stored record's data. System
 * information combines local build details with license and language details fetched through the
 * appointment client, on a best-effort basis.
 */
package com.raltarel.qp.calendar.rest.server;

import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.calendar.About;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.model.Setting;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/v1/settings")
public class SettingEndpoint {

	private static final Logger log = LoggerFactory.getLogger(SettingEndpoint.class);

	@Context
	UriInfo uriInfo;

	@Autowired(required = true)
	SettingDao dao;

	@Autowired
	SettingsUtil settingsUtil;
	
    @Autowired
	@Qualifier("internalEntityMapper")
	EntityMapper entityMapper;

	@Autowired
	@Qualifier("appointmentServiceClient")
	AppointmentClient appointmentClient;

	@GET
	@Path("/search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response find() throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
 		List<Setting> all = dao.search(params);
 		return Response.ok(entityMapper.buildArrayResponse(Setting.class, all, params)).build();
 	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(Setting entity) throws CalException {
		dao.create(entity);
		// Returns the posted entity object itself, not a mapper-built response, so any changes
		// create makes to that object show up in the reply.
		return Response.ok(entity).build();
	}

	@DELETE
	@Path("/{id:[0-9][0-9]*}")
	public Response deleteById(@PathParam("id") Long id) throws CalException {
		Setting entity = dao.findById(id);
		if (entity == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		dao.deleteById(entity.getId());
		return Response.noContent().build();
	}

	@GET
	@Path("/{id:[0-9][0-9]*}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response findById(@PathParam("id") Long id) throws CalException {
        Setting entity = dao.findById(id);
		if (entity == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
        return Response.ok(entityMapper.buildResponse(entity, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listAll() throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
 		// Unlike the resource list, these settings are returned in whatever order the DAO gives
 		// them.
 		return Response.ok(entityMapper.buildArrayResponse(Setting.class, dao.getAll(params), uriInfo.getQueryParameters())).build();
	}

	@PUT
	@Path("/{id:[0-9][0-9]*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@PathParam("id") Long id, Setting entity) throws CalException {
		entity.setId(id);
		// Must run before dao.update, because it rewrites the entity's data field with the merged
		// result.
		mergeUpdatedSettingData(id, entity);
		entity = dao.update(entity);
		return Response.ok(entity).build();
	}

	@GET
	@Path("/systemInformation")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVersion() throws CalException {
		// Product name, release name and build version always come from local build information,
		// whether or not the remote call below succeeds.
		SystemInformation systemInformation = new SystemInformation();
		systemInformation.setProductName(About.getProductName());
		systemInformation.setReleaseName(About.getReleaseName());
		systemInformation.setProductVersion(About.getBuildVersion());

		try {
			// Try to fetch license information from Orchestra
			SystemInformation orchestraSystemInformation = appointmentClient.getSystemInformation();
			systemInformation.setLicenseCompanyName(orchestraSystemInformation.getLicenseCompanyName());
			systemInformation.setDefaultLanguage(orchestraSystemInformation.getDefaultLanguage());
		} catch (Throwable t) {
			if (log.isWarnEnabled()) {
				log.warn("An exception occured fetching licensing information from Orchestra: {}", t.getMessage());
			}
		}

		return Response.ok(systemInformation).build();

	}

	/**
	 * Starts from the stored setting's data map and overwrites every key the incoming data also
	 * has. Keys found only in the incoming data are not added. For example, stored {a:1,b:2} and
	 * incoming {b:5,c:7} give {a:1,b:5}. When the stored data yields a null map, the entity keeps
	 * the data it was sent with.
	 */
	private void mergeUpdatedSettingData(Long id, Setting entity) throws CalException {
		Setting dbSetting = dao.findById(id);

		HashMap<String, Object> dbMap = settingsUtil.settingJsonDataToHashMap(dbSetting);

		if (dbMap != null) {
			for (Entry<String, Object> entry : dbMap.entrySet()) {
				HashMap<String, Object> newMap = settingsUtil.settingJsonDataToHashMap(entity);
				for (Entry<String, Object> updatedEntry : newMap.entrySet()) {
					// Keys are matched with equals, and the loop stops at the first match for each
					// stored key.
					if (updatedEntry.getKey().equals(entry.getKey())) {
						entry.setValue(updatedEntry.getValue());
						break;
					}
				}
			}
			// Serializes the merged map back to JSON and writes it onto the incoming entity, which
			// is what dao.update then stores.
			entity.setData(settingsUtil.hashMapToJson(dbMap));
		}
	}
}
