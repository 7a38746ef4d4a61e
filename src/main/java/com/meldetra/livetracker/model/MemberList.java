package com.meldetra.livetracker.model;

import java.util.List;

/** The memberList reply: the users who entered the caller's track code. */
public class MemberList {
    private List<Member_details> member_details;

    public List<Member_details> getMember_details() {
        return member_details;
    }
}
