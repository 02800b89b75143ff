package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A filter of a web application.
 */
public class FilterDetails implements Serializable {

    private String name;
    private String clazz;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
