/*
 * Stand-in for the platform's CI repository, which cannot be had. Items are kept by id, an id being
 * the path of the item under its parent ("Applications/Folder1/Release1/Phase1"), and the whole
 * store is written to repository.json under the work folder after every change, so the next run
 * reads what this one stored. Each item is stored on its own: the children that a collection
 * property holds (@Property(asContainment = true)) are items under it, in the order of that
 * collection, and the items it refers to are kept by id.
 */
package com.torrotro.deployit.repository.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class FileRepositoryService implements RepositoryService {

    /** One stored item. */
    public static class Node {
        public String type;
        public String token;
        public long lastModified;
        /** The collection property of the parent that holds this item, if any, and the place in it. */
        public String nestedIn;
        public int position;
        public Map<String, Object> values = new LinkedHashMap<>();
        public Set<String> references = new HashSet<>();
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final File file;
    private final TreeMap<String, Node> nodes;

    public FileRepositoryService() {
        this(new File(XlrConfig.getInstance().repository().workDir(), "repository.json"));
    }

    public FileRepositoryService(File file) {
        this.file = file;
        this.nodes = load();
        for (Metadata.ConfigurationItemRoot root : Metadata.ConfigurationItemRoot.values()) {
            if (root.getRootNodeName() != null && !nodes.containsKey(root.getRootNodeName())) {
                Node node = new Node();
                node.type = Type.valueOf(Root.class).toString();
                node.token = UUID.randomUUID().toString();
                nodes.put(root.getRootNodeName(), node);
            }
        }
    }

    private TreeMap<String, Node> load() {
        try {
            return file.exists() ? mapper.readValue(file, new TypeReference<TreeMap<String, Node>>() {}) : new TreeMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the repository " + file, e);
        }
    }

    private void save() {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            Files.createDirectories(parent.toPath());
            File tmp = new File(parent, file.getName() + ".tmp");
            mapper.writeValue(tmp, nodes);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the repository " + file, e);
        }
    }

    static String parentOf(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? null : id.substring(0, slash);
    }

    private Stream<Map.Entry<String, Node>> descendants(String id) {
        return nodes.subMap(id + "/", id + "/\uffff").entrySet().stream();
    }

    private Stream<Map.Entry<String, Node>> children(String id) {
        return descendants(id).filter(e -> e.getKey().indexOf('/', id.length() + 1) < 0);
    }

    @Override
    public synchronized boolean exists(String id) {
        return nodes.containsKey(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return read(id, Integer.MAX_VALUE);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        return read(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends ConfigurationItem> T read(String id, int depth) {
        if (id == null || !nodes.containsKey(id)) {
            throw new NotFoundException("Repository entity [%s] not found", id);
        }
        return (T) materialize(id, depth, new HashMap<>());
    }

    private ConfigurationItem materialize(String id, int depth, Map<String, ConfigurationItem> loaded) {
        ConfigurationItem known = loaded.get(id);
        if (known != null) {
            return known;
        }
        Node node = nodes.get(id);
        Descriptor descriptor = Type.valueOf(node.type).getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(id);
        ci.set$token(node.token);
        loaded.put(id, ci);
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            if (pd.isParentReference()) {
                String parent = parentOf(id);
                if (depth > 0 && parent != null && nodes.containsKey(parent)) {
                    pd.set(ci, materialize(parent, depth - 1, loaded));
                }
            } else if (pd.isNested()) {
                Collection<ConfigurationItem> items = pd.getKind() == PropertyKind.SET_OF_CI ? new LinkedHashSet<>() : new ArrayList<>();
                if (depth > 0) {
                    children(id).filter(e -> pd.getName().equals(e.getValue().nestedIn))
                            .sorted((a, b) -> Integer.compare(a.getValue().position, b.getValue().position))
                            .forEach(e -> items.add(materialize(e.getKey(), depth - 1, loaded)));
                }
                pd.set(ci, items);
            } else if (node.values.containsKey(pd.getName())) {
                pd.set(ci, fromStored(pd, node.values.get(pd.getName()), depth, loaded));
            }
        }
        return ci;
    }

    @SuppressWarnings("unchecked")
    private Object fromStored(PropertyDescriptor pd, Object raw, int depth, Map<String, ConfigurationItem> loaded) {
        if (raw == null) {
            return null;
        }
        return switch (pd.getKind()) {
            case CI -> reference((String) raw, pd, depth, loaded);
            case LIST_OF_CI, SET_OF_CI -> {
                Collection<ConfigurationItem> items = pd.getKind() == PropertyKind.SET_OF_CI ? new LinkedHashSet<>() : new ArrayList<>();
                ((List<String>) raw).stream().map(ref -> reference(ref, pd, depth, loaded)).filter(Objects::nonNull).forEach(items::add);
                yield items;
            }
            case DATE -> new Date(((Number) raw).longValue());
            case INTEGER -> pd.getValueClass() == long.class || pd.getValueClass() == Long.class ? (Object) ((Number) raw).longValue() : (Object) ((Number) raw).intValue();
            case SET_OF_STRING -> new LinkedHashSet<>((Collection<String>) raw);
            case LIST_OF_STRING -> new ArrayList<>((Collection<String>) raw);
            case ENUM, STRING, BOOLEAN, MAP_STRING_STRING -> raw;
            case OBJECT -> mapper.convertValue(raw, pd.getValueClass());
        };
    }

    private ConfigurationItem reference(String id, PropertyDescriptor pd, int depth, Map<String, ConfigurationItem> loaded) {
        Node node = nodes.get(id);
        if (node == null) {
            return null;
        }
        if (depth > 0) {
            return materialize(id, depth - 1, loaded);
        }
        ConfigurationItem stub = Type.valueOf(node.type).getDescriptor().newInstance(id);
        stub.set$token(node.token);
        return stub;
    }

    private void store(ConfigurationItem ci, String nestedIn, Integer position, Set<String> seen) {
        if (!seen.add(ci.getId())) {
            return;
        }
        Node previous = nodes.get(ci.getId());
        Node node = new Node();
        node.type = ci.getType().toString();
        node.token = UUID.randomUUID().toString();
        node.lastModified = System.currentTimeMillis();
        node.nestedIn = nestedIn != null ? nestedIn : previous != null ? previous.nestedIn : nestingOf(ci);
        node.position = position != null ? position : previous != null ? previous.position : nextPosition(ci.getId(), node.nestedIn);
        Descriptor descriptor = ci.getType().getDescriptor();
        List<Runnable> children = new ArrayList<>();
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (pd.isParentReference() || (pd.isNested() && value == null)) {
                continue;
            }
            if (pd.isNested()) {
                int index = 0;
                for (Object child : (Collection<?>) value) {
                    int place = index++;
                    children.add(() -> store((ConfigurationItem) child, pd.getName(), place, seen));
                }
            } else {
                node.values.put(pd.getName(), value == null ? null : toStored(pd, value, node.references));
            }
        }
        nodes.put(ci.getId(), node);
        ci.set$token(node.token);
        children.forEach(Runnable::run);
    }

    private String nestingOf(ConfigurationItem ci) {
        String parent = parentOf(ci.getId());
        Node parentNode = parent != null ? nodes.get(parent) : null;
        if (parentNode == null) {
            return null;
        }
        return Type.valueOf(parentNode.type).getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> pd.isNested() && ci.getType().instanceOf(pd.getReferencedType()))
                .map(PropertyDescriptor::getName).findFirst().orElse(null);
    }

    private int nextPosition(String id, String nestedIn) {
        String parent = parentOf(id);
        return nestedIn == null || parent == null ? 0
                : children(parent).filter(e -> nestedIn.equals(e.getValue().nestedIn)).mapToInt(e -> e.getValue().position + 1).max().orElse(0);
    }

    private Object toStored(PropertyDescriptor pd, Object value, Set<String> references) {
        return switch (pd.getKind()) {
            case CI -> {
                String ref = ((ConfigurationItem) value).getId();
                references.add(ref);
                yield ref;
            }
            case LIST_OF_CI, SET_OF_CI -> {
                List<String> refs = ((Collection<?>) value).stream().map(v -> ((ConfigurationItem) v).getId()).toList();
                references.addAll(refs);
                yield refs;
            }
            case DATE -> ((Date) value).getTime();
            case ENUM -> ((Enum<?>) value).name();
            case SET_OF_STRING, LIST_OF_STRING -> new ArrayList<>((Collection<?>) value);
            case OBJECT -> mapper.convertValue(value, Object.class);
            default -> value;
        };
    }

    @Override
    public synchronized void create(ConfigurationItem... items) {
        for (ConfigurationItem item : items) {
            if (nodes.containsKey(item.getId())) {
                throw new IllegalArgumentException(String.format("Repository entity [%s] already exists", item.getId()));
            }
        }
        write(items);
    }

    @Override
    public synchronized void update(ConfigurationItem... items) {
        for (ConfigurationItem item : items) {
            if (!nodes.containsKey(item.getId())) {
                throw new NotFoundException("Repository entity [%s] not found", item.getId());
            }
        }
        write(items);
    }

    @Override
    public synchronized void createOrUpdate(ConfigurationItem... items) {
        write(items);
    }

    private void write(ConfigurationItem... items) {
        Set<String> seen = new HashSet<>();
        for (ConfigurationItem item : items) {
            store(item, null, null, seen);
        }
        save();
    }

    @Override
    public synchronized void delete(String... ids) {
        for (String id : ids) {
            remove(id);
        }
        save();
    }

    private void remove(String id) {
        if (!nodes.containsKey(id)) {
            throw new NotFoundException("Repository entity [%s] not found", id);
        }
        Set<String> subtree = new HashSet<>();
        subtree.add(id);
        descendants(id).forEach(e -> subtree.add(e.getKey()));
        nodes.entrySet().stream()
                .filter(e -> !subtree.contains(e.getKey()))
                .filter(e -> e.getValue().references.stream().anyMatch(subtree::contains))
                .findFirst()
                .ifPresent(e -> {
                    throw new ItemInUseException("Repository entity [%s] is still referenced by [%s]", id, e.getKey());
                });
        subtree.forEach(nodes::remove);
    }

    @Override
    public synchronized void execute(ChangeSet changeSet) {
        Set<String> seen = new HashSet<>();
        changeSet.getCreates().forEach(ci -> store(ci, null, null, seen));
        changeSet.getUpdates().forEach(ci -> store(ci, null, null, seen));
        changeSet.getDeletes().forEach(this::remove);
        save();
    }

    private List<String> search(SearchParameters parameters) {
        Pattern name = parameters.getName() == null ? null
                : Pattern.compile(Pattern.quote(parameters.getName()).replace("%", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        Stream<String> ids = nodes.entrySet().stream().filter(e -> {
            String id = e.getKey();
            Node node = e.getValue();
            Type type = Type.valueOf(node.type);
            return (parameters.getType() == null || (type.exists() && type.instanceOf(parameters.getType())))
                    && (parameters.getParent() == null || parameters.getParent().equals(parentOf(id)))
                    && (parameters.getAncestor() == null || id.startsWith(parameters.getAncestor() + "/"))
                    && (name == null || name.matcher(id.substring(id.lastIndexOf('/') + 1)).matches())
                    && (parameters.getLastModifiedBefore() == null || node.lastModified < parameters.getLastModifiedBefore().getTime())
                    && (parameters.getLastModifiedAfter() == null || node.lastModified > parameters.getLastModifiedAfter().getTime())
                    && parameters.getProperties().entrySet().stream().allMatch(p -> matches(node.values.get(p.getKey()), p.getValue()));
        }).map(Map.Entry::getKey);
        if (parameters.getResultsPerPage() >= 0) {
            ids = ids.skip(parameters.getPage() * parameters.getResultsPerPage()).limit(parameters.getResultsPerPage());
        }
        return ids.toList();
    }

    private static boolean matches(Object stored, String wanted) {
        if (stored instanceof Collection<?> c) {
            return c.stream().anyMatch(v -> Objects.equals(String.valueOf(v), wanted));
        }
        return stored != null && String.valueOf(stored).equals(wanted);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        return search(parameters).stream().map(id -> (T) materialize(id, parameters.getDepth(), new HashMap<>())).toList();
    }

    @Override
    public synchronized List<ConfigurationItemId> list(SearchParameters parameters) {
        return search(parameters).stream().map(id -> new ConfigurationItemId(id, Type.valueOf(nodes.get(id).type))).toList();
    }
}
