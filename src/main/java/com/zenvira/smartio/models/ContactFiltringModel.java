package com.zenvira.smartio.models;

import java.util.ArrayList;

/**
 * Which contact accounts the sender sends, each as "AccountName-type" ("Local-..." for contacts kept on the phone
 * only). Null sends the contacts of every account.
 */
public class ContactFiltringModel {
    private ArrayList<String> contactAccount;

    public ArrayList<String> getContactAccount() {
        return contactAccount;
    }
}
