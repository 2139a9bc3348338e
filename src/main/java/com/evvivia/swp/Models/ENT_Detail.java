/*
 * Plain data holder pairing a numeric id with login id and type strings, each read and written
 * through a getter and setter. The two-argument constructor leaves the id at zero until setEntId
 * is called.
 */
package com.evvivia.swp.Models;

public class ENT_Detail {

    int entId;
    String entLoginId;
    String entType;

    public ENT_Detail(){ }

    public ENT_Detail(String entLoginId, String entType){
        this.entLoginId = entLoginId;
        this.entType = entType;
    }

    public String getEntLoginId() {
        return entLoginId;
    }

    public void setEntLoginId(String entLoginId) {
        this.entLoginId = entLoginId;
    }

    public String getEntType() {
        return entType;
    }

    public void setEntType(String entType) {
        this.entType = entType;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }
}
