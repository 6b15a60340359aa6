/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package com.valdetro;

public class Startup {
}
