package com.meldetra.livetracker.model;

/** A user of the memberList reply: the same fields as a user of the addedin reply. */
public class Member_details extends Users_details {
}
