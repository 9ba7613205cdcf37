package io.tornebex.tornebex.objects;

/**
 * An appointment with its selection state in a manage list.
 */
public class CheckedAppointment {
    public Appointment appointment;
    public boolean isChecked;

    public CheckedAppointment(Appointment appointment, boolean isChecked) {
        this.appointment = appointment;
        this.isChecked = isChecked;
    }

    public void toggleCheck() {
        isChecked = !isChecked;
    }
}
