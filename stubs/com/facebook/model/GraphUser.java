// Stand-in for the Facebook SDK 3.x's GraphUser: a Facebook user's id and properties
// ("id", "name", "email"), as the stand-in's me-request answers them.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public GraphUser(String id, String name, String email) {
        properties.put("id", id);
        properties.put("name", name);
        properties.put("email", email);
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
