/*
 * Spring component that builds responses for public clients. Every entity, whether alone or in a
 * collection, is serialized with the shared ObjectMapper into a JSON tree and converted
 * recursively into maps. The "fields" list applies at every nesting level, scalar "id" and "qpId"
 * properties are dropped, and scalar values are unwrapped into Java types. A serialization failure
 * is logged and raised as IllegalArgumentException, which buildEntity turns into a CalException
 * with code E170 and the array builders let propagate.
 */
package com.raltarel.qp.calendar.rest.response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PublicEntityMapper extends BaseEntityMapper implements EntityMapper
{
    
    private Logger log = LoggerFactory.getLogger(PublicEntityMapper.class);

    @Override
    public HashMap<String, Serializable> buildArrayResponse(Class clazz, Collection entities, Map<String, List<String>> params) {
        return buildArrayResponse(clazz, buildArrayFieldName(clazz),entities, params);
    }

    @Override
    public HashMap<String, Serializable> buildArrayResponse(Class clazz, String fieldName, Collection entities, Map<String, List<String>> params) {
        HashMap<String, Serializable> r = new HashMap<String, Serializable>();
        // Sorting in place changes the order of the caller's own collection.
        sortByName(clazz, entities);
        // In a non-empty collection each entity is converted to a filtered map, while numbers,
        // strings and booleans are added as they are. An empty collection becomes an empty array
        // so that the key is still present. A null collection leaves the key out and gives
        // totalResults 0.
        if(entities!=null && entities.size()>0){
            List<String> fieldsList = readFieldsFromQueryParams(params);
            ArrayList<Serializable> serializedList = new ArrayList<>();           
            Iterator<Serializable> entityIterator = entities.iterator();
            while(entityIterator.hasNext()){
            	Serializable item = entityIterator.next();
				if (isEntity(item)) {
            		serializedList.add(genericEntityToFieldFilteredHashMap(fieldsList, item));
            	} else {
            		serializedList.add(item);
            	}
            }
            r.put(fieldName, serializedList);
        }else if(entities!=null && entities.size()==0){
            r.put(fieldName, new Serializable[0]);
        }
        r.put("meta",buildMeta(entities!=null? entities.size() : 0, params));
        r.put("notifications",new ArrayList<>());
        return r;
    }

    /**
     * Build the public entity response, filtered by the requested fields
     */
    @Override
    public HashMap<String, Serializable> buildEntity(Serializable entity, Map<String, List<String>> params) throws CalException {
        // An IllegalArgumentException from serialization is rethrown as a checked CalException
        // with code E170, keeping the cause.
        try {
            List<String> fieldsList = readFieldsFromQueryParams(params);
            return genericEntityToFieldFilteredHashMap(fieldsList, entity);
        } catch (IllegalArgumentException e) {
            throw new CalException("Could not serialize entity into public format: " + e.getMessage(), CalExceptionCode.E170, e);
        }
    }

    /**
     * Not supported by the public mapper; always throws.
     */
    public Object buildEntityWithoutFiltering(Serializable entity) throws CalException {
        throw new CalException("buildEntityWithoutFiltering is not implemented for the public entity mapper ", CalExceptionCode.E170);
    }

    @Override
    public HashMap<String, Serializable> buildResponse(Serializable entity, Map<String, List<String>> params) throws CalException {
    	// entity.getClass() runs before any null check, so a null entity throws here; use the
    	// overload that takes a field name instead.
    	return buildResponse(entity, buildEntityFieldName(entity.getClass()), params);
    }
    
    @Override
    public HashMap<String, Serializable> buildResponse(Serializable entity, String fieldName, Map<String, List<String>> params) throws CalException {
    	HashMap<String, Serializable> r = new HashMap<String, Serializable>();
        if (entity != null) {
        	r.put(fieldName, buildEntity(entity, params));
        }
        r.put("meta", buildMeta((entity!=null? 1 : 0), params));
        r.put("notifications", new ArrayList<>());
        return r;
    }

    /**
     * this is the outmost/generic serialization and filtering method
     */
    private HashMap<String, Serializable> genericEntityToFieldFilteredHashMap(List<String> fieldsList, Serializable entity) {
        // Both values are declared outside the try so the warning can log how far serialization
        // got; a null jsonContent means writeValueAsString itself failed.
        String jsonContent = null;
        JsonNode pn = null;
        try {
            jsonContent = om.writeValueAsString(entity);
            pn = om.readTree(jsonContent);
            return serializeJsonNodeWithPublicFiltering(fieldsList,pn);
        } catch (IOException e) {
            log.warn("Serialization problems. Entity: " + entity.toString() + " " + fieldsList.size() + " fields: " + fieldsList.toString() + " jsonContent: " + jsonContent + " jsonNode: " + pn);
            throw new IllegalArgumentException("Could not serialize entity into JSON: " + e.getMessage(), e);
        }
    }

    /**
     * The same fields list filters the keys at every depth. For example, fields=owner,name keeps
     * owner.name but drops owner.email, and fields=owner alone turns owner into an empty map
     * because none of its keys are listed.
     */
    private HashMap<String, Serializable> serializeJsonNodeWithPublicFiltering(List<String> fieldsList, JsonNode pn) {
        HashMap<String, Serializable> on = new HashMap<String, Serializable>();
        Iterator<Entry<String, JsonNode>> i = pn.fields();
        while(i.hasNext()){
            Entry<String, JsonNode> next = i.next();
            if(fieldsList.size()==0 || fieldsList.contains( next.getKey() )){
                JsonNode value = next.getValue();
                if(value instanceof ObjectNode){
                    on.put(next.getKey(), serializeJsonNodeWithPublicFiltering(fieldsList, value));
                }else if(value instanceof ArrayNode){
                	serializeFilteredSubArray(fieldsList, on, next, (ArrayNode) value);
                }else{
                    serializeFilteredValue(on,next);
                }
            }
        }
        return on;
    }

    private void serializeFilteredValue(HashMap<String, Serializable> on, Entry<String, JsonNode> next) {
        // Only scalar id and qpId are dropped, since object and array values never reach this
        // method.
        if(next.getKey().equals("id") || next.getKey().equals("qpId")){
            return;
        }
        // Text equal to "null" in any case is stored as null. Any other numeric node keeps
        // Jackson's number type, for example an IntNode gives an Integer.
        if(next.getValue()!=null && !next.getValue().asText().equalsIgnoreCase("null")){
        	JsonNode value1 = next.getValue();
			if (value1 instanceof DoubleNode) {
			
			    on.put(next.getKey(), next.getValue().asDouble());
			} else if (value1 instanceof LongNode) {
			
			    on.put(next.getKey(), next.getValue().asLong());
			} else if (value1 instanceof NumericNode) {
			
			    on.put(next.getKey(), next.getValue().numberValue());
			} else if (value1 instanceof BooleanNode) {
			
			    on.put(next.getKey(), next.getValue().asBoolean());
			} else {
			
			    on.put(next.getKey(), next.getValue().asText());
			}
        }else{
            on.put(next.getKey(), null);
        }
    }

	/**
	 * Each element goes through the object filter. Scalar elements have no fields, so ["a","b"]
	 * becomes a list of two empty maps.
	 */
	private void serializeFilteredSubArray(List<String> fieldsList, HashMap<String, Serializable> on, Entry<String, JsonNode> next, ArrayNode value) {
		ArrayList<Map<String,Serializable>> subList = new ArrayList<>();
        ArrayNode arrayNode = value;
        Iterator<JsonNode> jsonNodeIterator = arrayNode.iterator();
        while(jsonNodeIterator.hasNext()){
            JsonNode jsonNode = jsonNodeIterator.next();
            subList.add(serializeJsonNodeWithPublicFiltering(fieldsList, jsonNode));
        }
        on.put(next.getKey(), subList);
	}

}
