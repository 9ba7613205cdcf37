/*
 * Declares an empty public class with no fields or methods.
 */
package io.tornebex.tornebex;

public class Bio {
}
