/*
 * Stand-in for the platform's repository search, which cannot be had: by type (with its subtypes),
 * parent, ancestor, name pattern, property values, last change, a page and the read depth (by
 * default the whole item with all it contains).
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchParameters {

    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    private Date before;
    private Date after;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private long page;
    private long resultsPerPage = -1;
    private int depth = Integer.MAX_VALUE;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public SearchParameters setAncestor(String ancestor) {
        this.ancestor = ancestor;
        return this;
    }

    /** A name pattern where % stands for any text. */
    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public SearchParameters setLastModifiedBefore(Date before) {
        this.before = before;
        return this;
    }

    public SearchParameters setLastModifiedAfter(Date after) {
        this.after = after;
        return this;
    }

    public SearchParameters addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public SearchParameters setPage(long page) {
        this.page = page;
        return this;
    }

    /** -1 for all results. */
    public SearchParameters setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    public SearchParameters setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public Type getType() { return type; }
    public String getParent() { return parent; }
    public String getAncestor() { return ancestor; }
    public String getName() { return name; }
    public Date getLastModifiedBefore() { return before; }
    public Date getLastModifiedAfter() { return after; }
    public Map<String, String> getProperties() { return properties; }
    public long getPage() { return page; }
    public long getResultsPerPage() { return resultsPerPage; }
    public int getDepth() { return depth; }
}
