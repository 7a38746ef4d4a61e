package com.meldetra.livetracker.model;

/** A user of the addedin reply; ids arrive as numbers and are kept as text. */
public class Users_details {
    public String id;
    public String name;
    public String contact_no;
    public String address;
    public String city;
    public String image;
}
