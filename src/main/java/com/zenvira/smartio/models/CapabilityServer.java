/*
 * Pairs an id with a name in public fields that the constructor sets.
 */
package com.zenvira.smartio.models;

public class CapabilityServer {

    public String id;
    public String name;
    public CapabilityServer(String id, String name)
    {
        this.id=id;
        this.name=name;
    }
}
