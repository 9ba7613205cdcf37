/*
 * Recipient pairs a name and email with a checked flag that starts false and flips on each
 * toggleCheck call.
 */
package io.tornebex.tornebex.objects;

public class Recipient {
    public String name;
    public String email;
    public boolean isChecked;

    public Recipient(String name, String email) {
        this.name = name;
        this.email = email;
        this.isChecked = false;
    }

    public void toggleCheck(){
        isChecked = !isChecked;
    }
}
