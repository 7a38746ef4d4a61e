package com.meldetra.livetracker.model;

import java.util.List;

/** The addedin reply: the users whose track code the caller entered. */
public class UserList {
    public List<Users_details> users_details;
}
