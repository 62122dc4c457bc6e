/*
 * Wraps API results into response maps that hold an entity or list under a field name, a "meta"
 * entry built from the request's query parameters, and an empty "notifications" list. Subclasses
 * supply the filtered and array builders of EntityMapper. This base gives them the deep builders,
 * which store entities unconverted, along with parsing of the "fields" parameter, metadata
 * building and name-based sorting. The ObjectMapper and NameComparator fields are shared by every
 * subclass method that serializes or sorts.
 */
package com.raltarel.qp.calendar.rest.response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.comparator.NameComparator;
import com.raltarel.qp.calendar.model.comparator.Nameable;
import com.raltarel.qp.calendar.rest.dto.QMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseEntityMapper implements EntityMapper {
	protected ObjectMapper om = new ObjectMapper();
    protected NameComparator nameComparator = new NameComparator();

    /**
     * Carries no entity key; the caller's size becomes totalResults as given.
     */
    public HashMap<String, Serializable> buildBareResponse(Map<String, List<String>> params, int size) throws CalException {
        HashMap<String, Serializable> r = new HashMap<String, Serializable>();
        r.put("meta", buildMeta(size, params));
        r.put("notifications",new ArrayList<>());
        return r;
    }

    public HashMap<String, Serializable> buildDeepResponse(Serializable entity, Map<String, List<String>> params) throws CalException {
        HashMap<String, Serializable> r = new HashMap<String, Serializable>();
        // A null entity leaves the entity key out and reports totalResults 0. The key comes from
        // the lower-cased simple class name, so an instance of a class named Event is stored under
        // "event".
        if(entity!=null){
            r.put(buildEntityFieldName(entity.getClass()), entity);
        }
        r.put("meta",buildMeta((entity!=null? 1 : 0), params));
        r.put("notifications",new ArrayList<>());
        return r;
    }

    public HashMap<String, Serializable> buildDeepArrayResponse(Class clazz, ArrayList<? extends Serializable> entities, Map<String, List<String>> params) throws CalException {
        return buildDeepArrayResponse(clazz, buildArrayFieldName(clazz), entities, params);
    }

    public HashMap<String, Serializable> buildDeepArrayResponse(Class clazz, String fieldName, ArrayList<? extends Serializable> entities, Map<String, List<String>> params) throws CalException {
        HashMap<String, Serializable> r = new HashMap<>();
        // The list is stored unconverted; a null list leaves the key out and gives totalResults 0.
        if(entities!=null){
            r.put(fieldName, entities);
        }
        r.put("meta",buildMeta(entities!=null? entities.size() : 0, params));
        r.put("notifications",new ArrayList<>());
        return r;
    }

    /**
     * Only the first "fields" value is read and split on commas without trimming, so "a, b" gives
     * ["a", " b"]. Without the parameter the list is empty, and subclasses treat that as "keep
     * every property".
     */
    protected List<String> readFieldsFromQueryParams(Map<String, List<String>> params){
        String[] fields = null;
        if(params.containsKey("fields")){
            fields = params.get("fields").get(0).split(",");
        }else{
            fields=new String[0];
        }
        return Arrays.asList(fields);
    }

    /**
     * The key must be present in params, or params.get returns null and the isEmpty call throws.
     * An empty value list, or the text "null" in any case, both give null.
     */
    protected String getNullSafeValue(Map<String, List<String>> params, String key){
        String val = (params.get(key)).isEmpty() ? null : (params.get(key)).get(0);
        if(val==null || "null".equalsIgnoreCase(val)){
            return null;
        }else{
            return val;
        }
    }

    /**
     * Each query key is placed in the metadata. Any key that is not recognised goes into the
     * arguments map. The offset and limit values are parsed from their first value, so a value
     * such as "ten" throws NumberFormatException and the response fails.
     */
    protected QMetadata buildMeta(int totalResults, Map<String, List<String>> params) {
        QMetadata meta = new QMetadata();
        meta.setTotalResults(totalResults);
        for(String key : params.keySet()){
            switch (key) {
                case "start": meta.setStart( getNullSafeValue(params, key)); break;
                case "end": meta.setEnd( getNullSafeValue(params,key) ); break;
                case "fields": meta.setFields(getNullSafeValue(params,key) ); break;
                case "offset": meta.setOffset(Integer.parseInt(params.get(key).get(0))); break;
                case "limit": meta.setLimit(Integer.parseInt(params.get(key).get(0))); break;
                default: meta.getArguments().put(key,  getNullSafeValue(params,key) ); break;
            }
        }
        return meta;
    }

    protected String buildEntityFieldName(Class clazz){
        return clazz.getSimpleName().toLowerCase();
    }

    /**
     * A class named Event gives "eventList".
     */
    protected String buildArrayFieldName(Class clazz){
        return clazz.getSimpleName().toLowerCase()+"List";
    }

    /**
     * Only numbers, strings and booleans count as scalars; every other value, including characters
     * and enums, is treated as an entity to be serialized.
     */
    protected boolean isEntity(Serializable item) {
        if((item instanceof Number)||(item instanceof String)||(item instanceof Boolean)){
            return false;
        } else {
            return true;
        }
    }
    
    protected void sortByName(Class clazz, Collection entities){
    	// Sorting happens in place on the caller's collection, and only when the declared class is
    	// Nameable. The cast means a collection that is not a List throws ClassCastException.
    	if (entities != null && Nameable.class.isAssignableFrom(clazz)) {
	    	Collections.sort((List)entities, nameComparator);
	    }    	
    }
    
    protected void sortByName(ArrayList list){
    	// Whether to sort is decided by the first element alone.
    	if(list != null && list.size()> 0){
    		
    		Object o = list.get(0);
    		if(o instanceof Nameable){
    			Collections.sort(list, nameComparator);
    		} 
    	}
    	
    }
}
