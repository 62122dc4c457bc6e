/*
 * Turns any object into an EventEntity holding the id found by AnnotationHelper and the object's
 * fully qualified class name.
 */
package com.raltarel.qp.core.aaa.audit;

import com.raltarel.qp.core.aaa.audit.api.AnnotationHelper;
import com.raltarel.qp.core.aaa.audit.api.EventEntity;

public class EventEntityFactory {

    AnnotationHelper annotationHelper = new AnnotationHelper();

    public EventEntity createEventEntity(Object entity) {
        EventEntity eventEntity = new EventEntity();
        // A null entity yields an EventEntity with neither id nor name set.
        if (null != entity) {
            String idFromMethodOrFieldWithAnnotation = annotationHelper.getIdFromMethodOrFieldWithAnnotation(entity);
            String name = entity.getClass().getName();
            eventEntity.setEntityId(idFromMethodOrFieldWithAnnotation);
            eventEntity.setEntityName(name);
        }
        
        return eventEntity;
    }

}
