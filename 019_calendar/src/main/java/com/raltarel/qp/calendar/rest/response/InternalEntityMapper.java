/*
 * Spring component that builds responses for internal callers. Array responses sort Nameable
 * entities and pass them through unconverted. A single entity is serialized with the shared
 * ObjectMapper into a JSON tree, filtered at top level by the "fields" parameter, and each nested
 * object is reduced to a fixed set of identifying properties: id, name, title, publicId, firstName
 * and lastName. buildEntityWithoutFiltering instead converts the whole tree into nested maps,
 * lists and scalars.
 */
package com.raltarel.qp.calendar.rest.response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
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

import org.springframework.stereotype.Component;

@Component
public class InternalEntityMapper extends BaseEntityMapper implements EntityMapper
{
    
	  @Override
    public HashMap<String, Serializable> buildArrayResponse(Class clazz, Collection entities, Map<String, List<String>> params) {
	        return buildArrayResponse(clazz, buildArrayFieldName(clazz),entities, params);
	  }

    @Override
    public HashMap<String, Serializable> buildArrayResponse(Class clazz, String fieldName, Collection entities, Map<String, List<String>> params) {
        HashMap<String, Serializable> r = new HashMap<String, Serializable>();
        sortByName(clazz, entities);
        // The JSON string is discarded; the call only makes a Jackson failure surface here as a
        // RuntimeException, before the response is built.
        try {
    		om.writeValueAsString(entities);    		
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
        // A non-empty collection is stored as-is, cast to Serializable. An empty one becomes an
        // empty array so that the key is still present. A null one leaves the key out and gives
        // totalResults 0.
        if(entities!=null && entities.size()>0){
            r.put(fieldName, (Serializable) entities);
        }else if(entities!=null && entities.size()==0){
            r.put(fieldName, new Serializable[0]);
        }
        r.put("meta",buildMeta(entities!=null? entities.size() : 0, params));
        r.put("notifications",new ArrayList<>());
        return r;
    }

    /**
     * Build the pure internal entity response
     */
    @Override
    public HashMap<String, Serializable> buildEntity(Serializable entity, Map<String, List<String>> params) throws CalException {
        try {
            // The round trip through a JSON string gives a tree of the properties as Jackson
            // serializes them. Any IOException becomes a CalException with code E170.
            JsonNode pn = om.readTree(om.writeValueAsString(entity));
            List<String> fieldsList = readFieldsFromQueryParams(params);
            Iterator<Entry<String, JsonNode>> i = pn.fields();
            HashMap<String,Serializable>on = new HashMap<>();
            while (i.hasNext()) {
                Entry<String, JsonNode> next = i.next();
                // An empty fields list keeps every top-level property. The filter is never applied
                // inside nested objects, which are reduced by serializeSubObject instead.
                if (fieldsList.size() == 0 || fieldsList.contains(next.getKey())) {
                    writeFilteredValue(on, next);
                }
            }
            return on;
        } catch (IOException e) {
            throw new CalException(e.getMessage(), CalExceptionCode.E170);
        }
    }

    /**
     * Build the entity without considering query parameters.
     */
    public Object buildEntityWithoutFiltering(Serializable entity) throws CalException {
        try {
            String s = om.writeValueAsString(entity);
            JsonNode pn = om.readTree(s);
            return buildTree(pn);
        } catch (IOException e) {
            throw new CalException(e.getMessage(), CalExceptionCode.E170);
        }
    }

    /**
     * Recursive conversion. A null node gives null, text gives a String, a numeric node gives the
     * Number type Jackson chose, a boolean gives a Boolean, and an array gives an ArrayList of
     * converted elements. Every other node is walked as an object into a HashMap.
     */
    private Serializable buildTree(JsonNode node) {
        if (node instanceof NullNode) {
            return null;
        }
        if (node instanceof TextNode) {
            return node.textValue() != null ? node.textValue() : null;
        }
        if (node instanceof NumericNode) {
            return node.numberValue() != null ? node.numberValue() : null;
        }
        if (node instanceof BooleanNode) {
            return node.booleanValue();
        }
        if (node instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) node;
            ArrayList<Serializable> list = new ArrayList<>();
            Iterator<JsonNode> iterator = arrayNode.iterator();
            while(iterator.hasNext()) {
                list.add(buildTree(iterator.next()));
            }
            return list;
        }
        HashMap<String, Serializable> on = new HashMap<>();
        Iterator<Map.Entry<String,JsonNode>> i = node.fields();
        while(i.hasNext()) {
            Entry<String, JsonNode> next = i.next();
            if(next.getValue() == null){
                return null;
            }
            on.put(next.getKey(), buildTree(next.getValue()));
        }
        return on;
    }

    @Override
    public HashMap<String, Serializable> buildResponse(Serializable entity, Map<String, List<String>> params) throws CalException {
    	// entity.getClass() runs before any null check, so a null entity throws here; callers with
    	// a possibly null entity must pass a field name.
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
	 * Converts one top-level property into the output map. Arrays become lists of reduced objects
	 * and objects are reduced to their identifying fields. Scalars are unwrapped, and text equal
	 * to "null" in any case is stored as null.
	 */
	private void writeFilteredValue(HashMap<String, Serializable> on, Entry<String, JsonNode> next) {
		JsonNode value = next.getValue(); // the value object in the json property tree
		if(value instanceof ArrayNode){
		    ArrayList<Serializable> innerList = new ArrayList<Serializable>();
			serializeArrayNode(innerList, next.getKey(), value);
			on.put(next.getKey(), innerList);
    	} else if(value instanceof ObjectNode){
    		on.put(next.getKey(), serializeSubObject((ObjectNode) value));
    	} else {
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
	}

	/**
	 * Only object elements are kept; scalar elements are skipped, so ["a","b"] yields an empty
	 * list. Kept elements stay in JSON order.
	 */
	private void serializeArrayNode(ArrayList innerList, String key, JsonNode value) {
		sortByName(innerList);
		ArrayNode arr = (ArrayNode)value;
		Iterator<JsonNode> elements = arr.elements(); 
		while (elements.hasNext()) {
		    JsonNode innerNode = elements.next(); 
		    if(innerNode instanceof ObjectNode){
		    	innerList.add(serializeSubObject((ObjectNode)innerNode));
		    }
		}
	}

	/**
	 * Copies only the six listed properties, and only those present on the object. The id is read
	 * with asLong, so the text "12" gives 12 and text that is not numeric gives 0.
	 */
	private HashMap<String, Serializable> serializeSubObject(ObjectNode value) {
		HashMap<String, Serializable> subObject = new HashMap<>();
		JsonNode id = value.get("id");
		if(id != null){
			subObject.put("id", id.asLong());
		}
		JsonNode name = value.get("name");
		if(name != null){
			subObject.put("name", name.asText());
		}
		JsonNode title = value.get("title");
		if(title != null){
			subObject.put("title", title.asText());
		}
		JsonNode publicId = value.get("publicId");
		if(publicId != null){
			subObject.put("publicId", publicId.asText());
		}
		JsonNode firstName = value.get("firstName");
		if(firstName != null){
			subObject.put("firstName", firstName.asText());
		}
		JsonNode lastName = value.get("lastName");
		if(lastName != null){
			subObject.put("lastName", lastName.asText());
		}		
		return subObject;
	}
	
}
