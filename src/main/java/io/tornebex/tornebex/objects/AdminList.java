package io.tornebex.tornebex.objects;

/**
 * Reply to adding an assistant. Callers only check that a body came back, so no field is read.
 */
public class AdminList {
}
