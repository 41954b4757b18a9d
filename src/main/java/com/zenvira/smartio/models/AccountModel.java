/*
 * Holds an account name, set by the constructor, and a type that stays null until setType is
 * called.
 */
package com.zenvira.smartio.models;

public class AccountModel {

    private String name;
    private String accountType;

    public AccountModel(String accountName) {
        this.name = accountName;
    }

    public String getType() {
        return accountType;
    }

    public String getname() {
        return name;
    }

    public void setType(String type) {
        this.accountType = type;
    }

    public void setname(String name) {
        this.name = name;
    }
}
