// Stand-in for the game's full name: a person's first and last name and gender.
package com.fs.starfarer.api.characters;

public class FullName {
    public enum Gender {
        MALE, FEMALE, ANY
    }

    private String first, last;
    private Gender gender;

    public FullName(String first, String last, Gender gender) {
        this.first = first;
        this.last = last;
        this.gender = gender;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public Gender getGender() {
        return gender;
    }

    /** First and last name with a space between (either may be empty). */
    public String getFullName() {
        String f = first == null ? "" : first, l = last == null ? "" : last;
        return (f + " " + l).trim();
    }
}
