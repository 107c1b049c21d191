/*
 * Stand-in for the platform's JSON form of CIs over REST, which cannot be had: an item is written
 * with its id, type, token and properties; the children it contains are written in full, the items
 * it refers to by id. A not-found error answers 404, a denied access 403, a wrong argument 400.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.Collection;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class CiJsonProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .registerModule(new SimpleModule()
                    .addSerializer(Type.class, ToStringSerializer.instance)
                    .addSerializer(ConfigurationItem.class, new CiSerializer()));

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }

    static class CiSerializer extends JsonSerializer<ConfigurationItem> {
        @Override
        public void serialize(ConfigurationItem ci, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            gen.writeStringField("id", ci.getId());
            gen.writeStringField("type", ci.getType().toString());
            if (ci.get$token() != null) {
                gen.writeStringField("$token", ci.get$token());
            }
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(ci);
                if (pd.isParentReference() || value == null) {
                    continue;
                }
                gen.writeFieldName(pd.getName());
                if (value instanceof ConfigurationItem reference) {
                    gen.writeString(reference.getId());
                } else if (value instanceof Collection<?> items && !pd.isNested() && (pd.getKind().name().endsWith("_CI"))) {
                    gen.writeStartArray();
                    for (Object item : items) {
                        gen.writeString(((ConfigurationItem) item).getId());
                    }
                    gen.writeEndArray();
                } else {
                    provider.defaultSerializeValue(value, gen);
                }
            }
            if (!ci.get$metadata().isEmpty()) {
                gen.writeFieldName("$metadata");
                provider.defaultSerializeValue(ci.get$metadata(), gen);
            }
            gen.writeEndObject();
        }
    }

    @Provider
    @Component
    public static class NotFoundMapper implements ExceptionMapper<NotFoundException> {
        @Override
        public Response toResponse(NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
    }

    @Provider
    @Component
    public static class AccessDeniedMapper implements ExceptionMapper<AccessDeniedException> {
        @Override
        public Response toResponse(AccessDeniedException e) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
    }

    @Provider
    @Component
    public static class IllegalArgumentMapper implements ExceptionMapper<IllegalArgumentException> {
        @Override
        public Response toResponse(IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
    }
}
