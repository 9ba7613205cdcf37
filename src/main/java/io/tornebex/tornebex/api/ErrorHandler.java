/*
 * Declares an empty class with no fields or methods.
 */
package io.tornebex.tornebex.api;

public class ErrorHandler {
}
