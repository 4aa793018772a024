package com.minonia.p2p.containers;

/** One entry of the contact list served to older peers. */
public class Contact {

    private final String id;
    private final String name;
    private final String phone;
    private final String email;
    private final String address;

    public Contact(String id, String name, String phone, String email, String address) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
    }
}
