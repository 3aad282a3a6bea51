/*
 * Plain data holder for customer identity, attributes, tags and roles, with no behavior.
 */
package com.caldenex.beacon.model;

import java.util.Map;

public class CustomerInfo {
    public String customerID;
    public String email;
    public String name;
    public Map<String, Object> attributes;
    public String[] tags;
    public String roles;
}
