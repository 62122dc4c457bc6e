/*
 * Jackson annotation introspector that reads object identity settings from QPAuditJsonIdentityInfo
 * and QPAuditJsonIdentityReference instead of Jackson's own identity annotations.
 */
package com.raltarel.qp.jackson.annotation;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.ObjectIdInfo;

public  class QPAuditJacksonAnnotationIntrospector extends JacksonAnnotationIntrospector {
	@Override
    public ObjectIdInfo findObjectIdInfo(Annotated ann)
    {
        QPAuditJsonIdentityInfo info = ann.getAnnotation(QPAuditJsonIdentityInfo.class);
        // A missing annotation or the None generator yields null, meaning no object id; otherwise
        // property name, scope and generator are copied over.
        if (info == null || info.generator() == ObjectIdGenerators.None.class) {
            return null;
        }
        return new ObjectIdInfo(new PropertyName(info.property()), info.scope(), info.generator());
    }

    @Override
    public ObjectIdInfo findObjectReferenceInfo(Annotated ann, ObjectIdInfo objectIdInfo) {
        QPAuditJsonIdentityReference ref = ann.getAnnotation(QPAuditJsonIdentityReference.class);
        // Without the reference annotation the incoming info is returned as is; with it,
        // alwaysAsId comes from the annotation.
        if(ref != null)
            objectIdInfo = objectIdInfo.withAlwaysAsId(ref.alwaysAsId());
        return objectIdInfo;
    }
}
