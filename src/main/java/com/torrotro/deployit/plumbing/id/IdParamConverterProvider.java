/*
 * Supplies JAX-RS with a converter for String parameters annotated with IdParam. The converter
 * maps view ids to repository ids and back through the annotation's IdType.
 */
package com.torrotro.deployit.plumbing.id;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.springframework.stereotype.Component;

/**
 * Turns the view id of a parameter marked @IdParam into the repository id.
 */
@Provider
@Component
public class IdParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            // Only String parameters get a converter, and the first IdParam found wins. The
            // idParam captured here fixes the IdType for both directions.
            if (annotation instanceof IdParam idParam && rawType == String.class) {
                return (ParamConverter<T>) new ParamConverter<String>() {
                    @Override
                    public String fromString(String value) {
                        return idParam.value().convertToJcrId(value);
                    }

                    @Override
                    public String toString(String value) {
                        return idParam.value().convertToViewId(value);
                    }
                };
            }
        }
        // A null return tells JAX-RS that this provider has no converter for the parameter, so
        // other conversion applies.
        return null;
    }
}
