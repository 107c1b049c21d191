/*
 * XStream converter for configuration-item elements that defers resolving CI references until a
 * whole batch has been read. With a repository present, each unmarshal records the CI under its ID
 * and the converter's references in thread-local state. postProcess then fills each reference from
 * those recorded CIs, falling back to the repository, and clears the state even when resolving
 * fails. Because everything is per thread, postProcess must run on the same thread after the
 * unmarshal calls, or clear must be called, or leftovers carry into the next deserialization on
 * that thread.
 */
package com.torrotro.deployit.plumbing.xml;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.core.xml.PasswordEncryptingXStreamCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class XStreamCiConverterWithRepository extends PasswordEncryptingXStreamCiConverter {
    // CI ID -> CI
    static final ThreadLocal<Map<String, ConfigurationItem>> DESERIALIZATION_CONTEXT = ThreadLocal.withInitial(HashMap::new);
    /**
     * Accumulates references from every CI unmarshalled on this thread until cleared.
     */
    static final ThreadLocal<List<CiReference>> DESERIALIZATION_REFERENCES = ThreadLocal.withInitial(ArrayList::new);
    /**
     * No initial value; unmarshal sets it in the same call that records references, so it is
     * present whenever postProcess has references to resolve.
     */
    static final ThreadLocal<RepositoryService> REPOSITORY = new ThreadLocal<>();
    private final RepositoryService repository;

    /**
     * Leaves the repository null, so unmarshal defers to the parent and records nothing.
     */
    public XStreamCiConverterWithRepository() {
        this.repository = null;
    }

    // Without a repository, unmarshalling is delegated to the parent
    @Autowired
    public XStreamCiConverterWithRepository(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        if (repository == null) {
            return super.unmarshal(reader, context);
        }

        ConfigurationItemConverter converter = createConverter(context);
        ConfigurationItem ci = converter.readCi(new CiXstreamReader(reader));

        DESERIALIZATION_REFERENCES.get().addAll(converter.getReferences());

        REPOSITORY.set(repository);

        // For a validated wrapper the wrapped CI is stored, so references resolve to the
        // underlying CI while the wrapper itself is returned.
        if (ci instanceof ValidatedConfigurationItem) {
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ((ValidatedConfigurationItem) ci).getWrapped());
        } else {
            // A repeated ID later in the batch replaces the earlier entry.
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ci);
        }

        return ci;
    }


    /**
     * Resolves all recorded references in CiReference objects.
     */
    static void postProcess() {
        try {
            for (CiReference reference : DESERIALIZATION_REFERENCES.get()) {
                resolve(reference);
            }
        } finally {
            XStreamCiConverterWithRepository.clear();
        }
    }


    /**
     * Resolved CIs keep the order of the reference's IDs, and set always receives a list.
     */
    private static void resolve(CiReference reference) {
        List<ConfigurationItem> cis = new ArrayList<>();
        for (String id : reference.getIds()) {
            cis.add(readCi(id));
        }

        reference.set(cis);
    }

    private static ConfigurationItem readCi(String id) {
        // CIs from the current batch win over stored ones with the same ID.
        if (DESERIALIZATION_CONTEXT.get().containsKey(id)) { // Check for already deserialized CIs
            return DESERIALIZATION_CONTEXT.get().get(id);
        }

        return REPOSITORY.get().read(id, WorkDirContext.get());
    }

    /**
     * Helper method to clear thread local storage for deserializer.
     */
    public static void clear() {
        // remove rather than emptying, so withInitial creates fresh collections on next use.
        DESERIALIZATION_REFERENCES.remove();
        DESERIALIZATION_CONTEXT.remove();
        REPOSITORY.remove();
    }
}
