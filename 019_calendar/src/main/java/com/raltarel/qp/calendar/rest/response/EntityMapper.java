/*
 * Contract for turning entities, collections or bare counts into response maps. Each builder keys
 * its result by a caller-given field name or by one derived from the class. The base class and the
 * internal and public mappers share this contract: the base handles bare and deep responses, and
 * each mapper decides how entities are serialized and filtered.
 */
package com.raltarel.qp.calendar.rest.response;

import com.raltarel.qp.calendar.common.CalException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface EntityMapper {

    /**
     * The overload without a field name derives the key from the class.
     */
    public HashMap<String, Serializable> buildArrayResponse(Class clazz, Collection entityList, Map<String, List<String>> params);

    public HashMap<String, Serializable> buildArrayResponse(Class clazz, String fieldName, Collection entityList, Map<String, List<String>> params);

    /**
     * Returns only the converted entity, without the meta and notifications wrapper.
     */
    public HashMap<String, Serializable> buildEntity(Serializable entity, Map<String, List<String>> params) throws CalException;

    public HashMap<String, Serializable> buildResponse(Serializable entity, Map<String, List<String>> params) throws CalException;

    public HashMap<String, Serializable> buildResponse(Serializable entity, String fieldName, Map<String, List<String>> params) throws CalException;

    public HashMap<String, Serializable> buildBareResponse(Map<String, List<String>> params, int size) throws CalException;

    public HashMap<String, Serializable> buildDeepArrayResponse(Class clazz, ArrayList<? extends Serializable> entities, Map<String, List<String>> params) throws CalException;

    public HashMap<String, Serializable> buildDeepArrayResponse(Class clazz, String fieldName, ArrayList<? extends Serializable> entities, Map<String, List<String>> params) throws CalException;

    public HashMap<String, Serializable> buildDeepResponse(Serializable entity, Map<String, List<String>> params) throws CalException;

    /**
     * Returns the entity as plain maps, lists and scalars with no field filtering; implementations
     * may refuse.
     */
    public Object buildEntityWithoutFiltering(Serializable entity) throws CalException;

}
