/*
 * Plain holder pairing two int codes, type and adNetwork, with an untyped data payload; the
 * no-argument constructor leaves both codes 0 and data null, and callers must cast getData
 * themselves.
 */
package com.zenvira.smartio.models;

public class MyApplication {
    private int type;
    private int adNetwork;
    private Object data;

    public MyApplication() {}

    public MyApplication(int type, int adNetwork, Object data) {
        super();
        this.type = type;
        this.adNetwork = adNetwork;
        this.data = data;
    }

    public int getAdNetwork() {
        return adNetwork;
    }

    public Object getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public void setAdNetwork(int adNetwork) {
        this.adNetwork = adNetwork;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }
}
