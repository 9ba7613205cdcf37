/*
 * Groups profile fields as private members with no constructor or accessors, so nothing here reads
 * or writes them.
 */
package io.tornebex.tornebex.objects;

import java.util.ArrayList;

public class UserBio {

    private String firstName;
    private String lastName;
    private String email;
    private String prcNumber;
    private String imageUrl;
    private ArrayList<String> specialization;
    private String specialization_since;
    private String affiliations;

}
